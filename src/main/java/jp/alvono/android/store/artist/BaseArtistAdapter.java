/*
 * Base for the artist list adapters. Every row uses one inflated layout whose sub-views are cached
 * in a ViewHolder, and each bind method switches groups of views on or off to turn that row into
 * an album, track, "more"/loading, empty, blank, spacer or point-promotion row. Subclasses call
 * getView here first to inflate or reuse the row, then pick a bind method by their own
 * getItemViewType. Because rows are reused across kinds, bind methods reset the groups they rely
 * on. Flags set by subclasses or callers steer the binding, and the static musicPosition is shared
 * by every instance.
 */
package jp.alvono.android.store.artist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.util.Thumbnail;

public abstract class BaseArtistAdapter extends BaseAdapter {

	// Position of the music row that last showed the music header.
	public static int musicPosition = 0;

	private boolean showTopDivider = false;

	private boolean showHeader = false;

	/**
	 * When true, "more" rows show the loading group instead of the "more" label; it also gates
	 * setShowReadMoreProgress.
	 */
	private boolean loading = false;

	/**
	 * Honored only while loading is true. When both are set, isEnabled disables the "more" rows.
	 */
	private boolean readMoreProgressShown = false;
	
	private boolean trialDisabled = false;

	protected Context context;

	protected LayoutInflater inflater;

	protected Thumbnail thumbnailLoader;

	/**
	 * Attached to each row's jacket layout. Album rows tag that layout with the Album2 and track
	 * rows with the Integer position, so the listener must handle both.
	 */
	private View.OnClickListener clickListener;
	
	protected Artist2 artist;

	public BaseArtistAdapter(Context context, Artist2 artist, View.OnClickListener listener) {
		this.context = context;
		this.artist = artist;
		this.clickListener = listener;
		
		thumbnailLoader = new Thumbnail();
		// Thumbnails are requested at the pixel size of R.dimen.thumbnail_width.
		int albumArtSize = this.context.getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
		thumbnailLoader.setSize(albumArtSize);

		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a freshly inflated row is set up here. A reused convertView already carries its
		// ViewHolder tag and is returned unchanged, leaving all binding to the subclass.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_store_artist_item, null);
			ViewHolder holder = new ViewHolder();

			holder.topDivider = convertView.findViewById(R.id.layout_top_divider);

			holder.header = convertView.findViewById(R.id.product_header);
			holder.headerTitle = (TextView) convertView.findViewById(R.id.text_item_title);

			holder.topItemLayout = convertView.findViewById(R.id.layout_common_store_top_item);
			holder.image = (ImageView) convertView.findViewById(R.id.product_image);
			holder.titleIcon = (ImageView) convertView.findViewById(R.id.product_title_icon);
			holder.artistIcon = (ImageView) convertView.findViewById(R.id.product_artist_icon);
			holder.title = (TextView) convertView.findViewById(R.id.product_title);
			holder.artist = (TextView) convertView.findViewById(R.id.product_artist);
			holder.newIcon = (ImageView) convertView.findViewById(R.id.product_new);
			holder.tieup = (TextView) convertView.findViewById(R.id.product_tieup);

			holder.hiresAlbumIcon = (ImageView) convertView.findViewById(R.id.product_album_hires);
			holder.albumIcon = (ImageView) convertView.findViewById(R.id.product_album);
			holder.keepIcon = (ImageView) convertView.findViewById(R.id.product_keep);
			holder.onlineLimitsIcon = (ImageView) convertView.findViewById(R.id.product_online_limits);
			holder.privilegeIcon = (ImageView) convertView.findViewById(R.id.product_privilege);
			holder.shortSoundIcon = (ImageView) convertView.findViewById(R.id.product_short_sound);

			holder.singleIcon = (ImageView) convertView.findViewById(R.id.product_single);
			holder.videoIcon = (ImageView) convertView.findViewById(R.id.product_video);
			holder.ringtoneIcon = (ImageView) convertView.findViewById(R.id.product_ringtone);
			holder.voiceIcon = (ImageView) convertView.findViewById(R.id.product_voice);
			holder.rbtIcon = (ImageView) convertView.findViewById(R.id.product_rbt);

			holder.hiresIcon = (ImageView) convertView.findViewById(R.id.product_hires);
			holder.hiresFullIcon = (ImageView) convertView.findViewById(R.id.product_hires_full);

			holder.presentLayout = (PredicateLayout) convertView.findViewById(R.id.product_layout);

			holder.trialGroup = convertView.findViewById(R.id.layout_trial_group);

			holder.purchaseGroup = convertView.findViewById(R.id.layout_purchase_group);
			holder.cmaJacketLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cma_jacket_image);
			holder.trackJacketImage = (ImageView) convertView.findViewById(R.id.layout_track_image_jacket);
			holder.trialImage = (ImageView) convertView.findViewById(R.id.store_track_image_trial);
			// These three views are hidden only here. No bind method in these adapters shows them
			// again, so they also stay hidden on reused rows.
			holder.trialGroup.setVisibility(View.GONE);
			holder.purchaseGroup.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);
			
			holder.trialText = (TextView) convertView.findViewById(R.id.text_trial);
			holder.purchaseText = (TextView) convertView.findViewById(R.id.text_purchase);

			holder.moreGroup = convertView.findViewById(R.id.layout_more_group);
			holder.moreLoadingGroup = convertView.findViewById(R.id.layout_more_loading_group);

			holder.pointPromoteText = (TextView) convertView.findViewById(R.id.point_promote);
			holder.pointPromoteSpace = convertView.findViewById(R.id.space_point_promote);
			holder.readMoreProgress = convertView.findViewById(R.id.read_more_progress);
			
			holder.partitionText = (TextView) convertView.findViewById(R.id.list_partition);

			holder.divider = convertView.findViewById(R.id.layout_divider);

			holder.qualityText = (TextView) convertView.findViewById(R.id.product_quality);

			// The holder travels with the view as its tag, and subclasses read it back after
			// calling this method.
			convertView.setTag(holder);
		}
		return convertView;
	}

	/**
	 * Resets the groups that track, loading or promotion rows may have changed, then fills in
	 * album data. album and its typeList must be non-null.
	 */
	protected void bindAlbum(ViewHolder holder, Album2 album, boolean isHeader, int position) {
		holder.newIcon.setVisibility(View.GONE);
		holder.topDivider.setVisibility(View.GONE);
		holder.topItemLayout.setVisibility(View.VISIBLE);
		holder.divider.setVisibility(View.VISIBLE);
		holder.moreGroup.setVisibility(View.GONE);
		holder.pointPromoteText.setVisibility(View.GONE);
		holder.moreLoadingGroup.setVisibility(View.GONE);
		holder.partitionText.setVisibility(View.GONE);

		if (isHeader) {
			// The album header honors showTopDivider, whereas the track header in bindMusic always
			// shows the divider.
			holder.topDivider.setVisibility(showTopDivider ? View.VISIBLE : View.GONE);
			if (showHeader) {
				holder.header.setVisibility(View.VISIBLE);
				holder.headerTitle.setText(R.string.artist_tab_album);
			} else {
				holder.header.setVisibility(View.GONE);
			}
		} else {
			holder.header.setVisibility(View.GONE);
		}

		// The placeholder is set first so a reused row never keeps the previous row's picture when
		// this album has no photo link.
		holder.image.setImageResource(R.drawable.noimg_album);
		holder.trackJacketImage.setImageResource(R.drawable.noimg_album);
		
		if (album.link != null) {
			String photo = album.link.get("photo");
			if (photo != null) {
				thumbnailLoader.display(Uri.parse(photo), holder.image, BitmapFactory.decodeResource(context.getResources(),
						R.drawable.noimg_album));
				thumbnailLoader.display(Uri.parse(photo), holder.trackJacketImage, BitmapFactory.decodeResource(context.getResources(),
						R.drawable.noimg_album));
			}
		}
		
		if (album.title != null) {
			// Titles and artist names are maps keyed by language, and only the "ja" entry is
			// shown.
			holder.title.setText(album.title.get("ja"));
		} else {
			holder.title.setText("");
		}

		holder.titleIcon.setVisibility(View.GONE);
		holder.artistIcon.setVisibility(View.GONE);

		// The page artist's name takes priority; album.artistName is used only when the artist or
		// its name map is null.
		if(artist != null && artist.name != null) {
			holder.artist.setText(artist.name.get("ja"));
		}
		else {
			if (!TextUtils.isEmpty(album.artistName)) {
				holder.artist.setText(album.artistName);
			} else {
				holder.artist.setText("");
			}
		}

		// The tie-up line is hidden in both branches; only the empty-count branch also clears its
		// text.
		if (!TextUtils.isEmpty(album.trackCount)) {
			holder.tieup.setVisibility(View.GONE);
		} else {
			holder.tieup.setVisibility(View.GONE);
			holder.tieup.setText("");
		}

		if (album.presents != null && !album.presents.isEmpty()) {
			holder.privilegeIcon.setVisibility(View.VISIBLE);
		} else {
			holder.privilegeIcon.setVisibility(View.GONE);
		}
		holder.keepIcon.setVisibility(View.GONE);
		holder.onlineLimitsIcon.setVisibility(View.GONE);
		// Boolean.valueOf is true only for "true" in any letter case, so any other non-empty value
		// hides the icon.
		holder.shortSoundIcon.setVisibility(!TextUtils.isEmpty(album.shortSound) && Boolean.valueOf(album.shortSound) ? View.VISIBLE : View.GONE);

		holder.singleIcon.setVisibility(View.GONE);
		holder.videoIcon.setVisibility(View.GONE);
		holder.ringtoneIcon.setVisibility(View.GONE);
		holder.voiceIcon.setVisibility(View.GONE);
		holder.rbtIcon.setVisibility(View.GONE);

		holder.hiresIcon.setVisibility(View.GONE);
		holder.hiresFullIcon.setVisibility(View.GONE);

		// "HIRES_ALBUM" and "ALBUM" are checked independently, so both badges can show at once.
		if (album.typeList.contains("HIRES_ALBUM")) {
			holder.hiresAlbumIcon.setVisibility(View.VISIBLE);
			holder.hiresAlbumIcon.setImageResource(R.drawable.tag_common_hires_album);
		} else {
			holder.hiresAlbumIcon.setVisibility(View.GONE);
		}

		holder.albumIcon.setVisibility(album.typeList.contains("ALBUM") ? View.VISIBLE : View.GONE);

		// The listener gets the Album2 through the tag. The enabled state set on the next line is
		// always replaced below: the jacket ends up enabled only when the price map has a
		// non-empty "include" entry.
		holder.cmaJacketLayout.setTag(album);
		holder.cmaJacketLayout.setEnabled(true);
		holder.cmaJacketLayout.setOnClickListener(clickListener);

		if(album.price != null) {
			String include = album.price.get("include");
			if(!TextUtils.isEmpty(include)) {
				holder.cmaJacketLayout.setEnabled(true);
			} else {
				holder.cmaJacketLayout.setEnabled(false);
			}
		} else {
			holder.cmaJacketLayout.setEnabled(false);
		}
	}
	
	/**
	 * music and the adapter's artist must be non-null, since music.link and artist.name are read
	 * without checks.
	 */
	protected void bindMusic(ViewHolder holder, Music2 music, boolean isHeader, int position) {
		holder.topDivider.setVisibility(View.GONE);
		holder.topItemLayout.setVisibility(View.VISIBLE);
		holder.divider.setVisibility(View.VISIBLE);
		holder.moreGroup.setVisibility(View.GONE);
		holder.pointPromoteText.setVisibility(View.GONE);
		holder.moreLoadingGroup.setVisibility(View.GONE);
		holder.partitionText.setVisibility(View.GONE);
		holder.qualityText.setVisibility(View.GONE);

		if (isHeader) {
			// The track header always shows the top divider. musicPosition is recorded only when
			// the header is actually shown, and because it is static, the value from the most
			// recent bind in any instance wins.
			holder.topDivider.setVisibility(View.VISIBLE);
			if (showHeader) {
				holder.header.setVisibility(View.VISIBLE);
				holder.headerTitle.setText(R.string.artist_tab_music);
				musicPosition = position;
			} else {
				holder.header.setVisibility(View.GONE);
			}
		} else {
			holder.header.setVisibility(View.GONE);
		}

		holder.image.setImageResource(R.drawable.noimg_music);
		holder.trackJacketImage.setImageResource(R.drawable.noimg_music);
		
		if (music.link != null) {
			String photo = music.link.get("photo");
			if (photo != null) {
				thumbnailLoader.display(Uri.parse(photo), holder.image, BitmapFactory.decodeResource(context.getResources(),
						R.drawable.noimg_music));
				thumbnailLoader.display(Uri.parse(photo), holder.trackJacketImage, BitmapFactory.decodeResource(context.getResources(),
						R.drawable.noimg_music));
			}
		}

		if (music.title != null) {
			holder.title.setText(music.title.get("ja"));
		} else {
			holder.title.setText("");
		}

		holder.titleIcon.setVisibility(View.GONE);
		holder.artistIcon.setVisibility(View.GONE);

		if (artist.name != null) {
			holder.artist.setText(artist.name.get("ja"));
		} else {
			holder.artist.setText("");
		}

		if (music.comment != null && !music.comment.isEmpty()) {
			holder.tieup.setVisibility(View.VISIBLE);
			// Only the first comment is shown as the tie-up line.
			holder.tieup.setText(music.comment.get(0));
		} else {
			holder.tieup.setVisibility(View.GONE);
			holder.tieup.setText("");
		}

		//icon
		if (music.holds != null) {
			// Each badge follows one entry of holds; the hi-res image is set even when that badge
			// is hidden.
			holder.hiresIcon.setVisibility(music.holds.contains("HIRES_SINGLE") ? View.VISIBLE : View.GONE);
			holder.hiresIcon.setImageResource(R.drawable.tag_common_hires_single);
			holder.singleIcon.setVisibility(music.holds.contains("SINGLE") ? View.VISIBLE : View.GONE);
			holder.videoIcon.setVisibility(music.holds.contains("VIDEO") ? View.VISIBLE : View.GONE);
			holder.ringtoneIcon.setVisibility(music.holds.contains("RINGTONE") ? View.VISIBLE : View.GONE);
			holder.voiceIcon.setVisibility(music.holds.contains("VOICE") ? View.VISIBLE : View.GONE);
			holder.rbtIcon.setVisibility(music.holds.contains("RBT") ? View.VISIBLE : View.GONE);
		} else {
			holder.hiresIcon.setVisibility(View.GONE);
			holder.singleIcon.setVisibility(View.GONE);
			holder.videoIcon.setVisibility(View.GONE);
			holder.ringtoneIcon.setVisibility(View.GONE);
			holder.voiceIcon.setVisibility(View.GONE);
			holder.rbtIcon.setVisibility(View.GONE);
		}

		// recent is a string flag, compared with "true" ignoring case.
		if (!TextUtils.isEmpty(music.recent) && music.recent.equalsIgnoreCase(String.valueOf(true))) {
			holder.newIcon.setVisibility(View.VISIBLE);
		} else {
			holder.newIcon.setVisibility(View.GONE);
		}
		holder.shortSoundIcon.setVisibility(!TextUtils.isEmpty(music.typicalTrackShortSound) && Boolean.valueOf(music.typicalTrackShortSound) ? View.VISIBLE : View.GONE);
		holder.privilegeIcon.setVisibility(music.presents != null && !music.presents.isEmpty() ? View.VISIBLE : View.GONE);
		holder.keepIcon.setVisibility(View.GONE);
		holder.onlineLimitsIcon.setVisibility(View.GONE);

		// Track rows tag the jacket with the Integer position, unlike album rows.
		holder.cmaJacketLayout.setTag(position);
		holder.cmaJacketLayout.setClickable(true);
		holder.cmaJacketLayout.setOnClickListener(clickListener);
		
		// The jacket is enabled and the trial image shown only when trials are allowed and
		// isTrialAvailable finds a hold matched by a trial of the same type.
		if (!trialDisabled) {
			if (isTrialAvailable(music)) {
				holder.cmaJacketLayout.setEnabled(true);
				holder.trialImage.setVisibility(View.VISIBLE);
			} else {
				holder.cmaJacketLayout.setEnabled(false);
				holder.trialImage.setVisibility(View.GONE);
			}
		} else {
			holder.cmaJacketLayout.setEnabled(false);
			holder.trialImage.setVisibility(View.GONE);
		}
		
		// For RINGTONE, RBT or VOICE holds, the trial image is set again from isTrialAvailable
		// alone, regardless of trialDisabled, while the jacket keeps the enabled state set above.
		// Example: trialDisabled true, holds SINGLE and VOICE, and a SINGLE trial leave the jacket
		// disabled but the image visible.
		if (hasRingtoneRbtOrVoice(music)) {
			if (isTrialAvailable(music)) {
				holder.trialImage.setVisibility(View.VISIBLE);
			} else if (!isTrialAvailable(music)) {
				holder.trialImage.setVisibility(View.GONE);
			}
		}
	}

	protected void bindLoading(ViewHolder holder) {
		holder.topDivider.setVisibility(View.GONE);
		holder.header.setVisibility(View.GONE);
		holder.divider.setVisibility(View.GONE);
		holder.topItemLayout.setVisibility(View.GONE);
		holder.partitionText.setVisibility(View.GONE);

		// While loading, the loading group replaces the "more" label and the progress view follows
		// readMoreProgressShown; otherwise the "more" label shows.
		if (loading) {
			holder.moreGroup.setVisibility(View.GONE);
			holder.moreLoadingGroup.setVisibility(View.VISIBLE);
			holder.readMoreProgress.setVisibility(readMoreProgressShown ? View.VISIBLE : View.GONE);
		} else {
			holder.moreGroup.setVisibility(View.VISIBLE);
			holder.moreLoadingGroup.setVisibility(View.GONE);
		}
	}

	protected void bindEmpty(ViewHolder holder, boolean isAlbum) {
		holder.topDivider.setVisibility(View.GONE);
		holder.header.setVisibility(View.GONE);
		holder.topItemLayout.setVisibility(View.GONE);
		holder.divider.setVisibility(View.GONE);
		holder.moreGroup.setVisibility(View.GONE);
		holder.moreLoadingGroup.setVisibility(View.GONE);

		holder.partitionText.setVisibility(View.VISIBLE);
		// Both subclasses pass false, which selects the no-contents text and the framed
		// background.
		holder.partitionText.setText(isAlbum ? R.string.artist_no_albums : R.string.artist_no_contents);
		holder.partitionText.setBackgroundResource(R.drawable.common_view_frame);
	}

	protected void bindPointPromote(ViewHolder holder) {
		holder.pointPromoteText.setVisibility(View.VISIBLE);
		// Only the promotion text stays visible; the content, header and "more" groups are hidden
		// so a reused row shows nothing else.
		holder.topDivider.setVisibility(View.GONE);
		holder.header.setVisibility(View.GONE);
		holder.topItemLayout.setVisibility(View.GONE);
		holder.divider.setVisibility(View.GONE);
		holder.moreGroup.setVisibility(View.GONE);
		holder.moreLoadingGroup.setVisibility(View.GONE);
		holder.partitionText.setVisibility(View.GONE);
	}

	protected void bindBlank(ViewHolder holder) {
		holder.topDivider.setVisibility(View.GONE);
		holder.header.setVisibility(View.GONE);
		holder.topItemLayout.setVisibility(View.GONE);
		holder.divider.setVisibility(View.GONE);
		holder.moreGroup.setVisibility(View.GONE);
		holder.moreLoadingGroup.setVisibility(View.GONE);

		holder.partitionText.setVisibility(View.VISIBLE);
		// Text and background are cleared so the visible partition row is a bare filler, not the
		// framed empty message that bindEmpty may have left on a reused row.
		holder.partitionText.setText(null);
		holder.partitionText.setBackgroundDrawable(null);
	}

	protected void bindSpace(ViewHolder holder) {
		// Hides the content, header and "more" groups so that only the spacer view below is shown.
		holder.topDivider.setVisibility(View.GONE);
		holder.header.setVisibility(View.GONE);
		holder.topItemLayout.setVisibility(View.GONE);
		holder.divider.setVisibility(View.GONE);
		holder.moreGroup.setVisibility(View.GONE);
		holder.moreLoadingGroup.setVisibility(View.GONE);
		holder.partitionText.setVisibility(View.GONE);

		holder.pointPromoteSpace.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean isEnabled(int position) {
		boolean enabled = true;

		// The numeric cases match the subclasses' constants: 2 and 3 are the album and track
		// "more"/loading rows, 4 is blank and 5 is empty. Renumbering those types changes the
		// result here.
		switch (getItemViewType(position)) {
			// "more" rows
			case 2:
			case 3:

				// "More" rows are disabled only while loading with the progress view shown, so
				// they cannot be tapped while that progress is visible.
				if (loading && readMoreProgressShown) {
					enabled = false;
				}
				break;
			// blank and empty rows
			case 4:
			case 5:
				enabled = false;
				break;
			default:
				break;
		}

		return enabled;
	}

	@Override
	public int getViewTypeCount() {
		// Must exceed every value getItemViewType returns; the page adapter uses 0 to 9.
		return 10;
	}

	protected void setShowTopDivider(boolean showTopDivider) {
		this.showTopDivider = showTopDivider;
	}

	protected void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	protected void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setShowReadMoreProgress(boolean show) {
		// Ignored unless loading is already true, so setLoading must be called first. Turning
		// loading off later does not reset this flag.
		if (loading) {
			this.readMoreProgressShown = show;
		}
	}
	
	public void setTrialDisabled(boolean trialDisabled) {
		this.trialDisabled = trialDisabled;
	}
	
	private boolean isTrialAvailable(Music2 music) {
		List<String> holds = music.holds;
		// True when SINGLE, HIRES_SINGLE or VIDEO appears in holds and
		// StoreTrackFragment.hasTrialOfType reports a trial of that same type. Example: holds
		// [VIDEO] with only a SINGLE trial gives false.
		boolean trialAvailable = holds != null
				&& ((holds.contains("SINGLE") && StoreTrackFragment.hasTrialOfType(music.trials, "SINGLE")) ||
						(holds.contains("HIRES_SINGLE") && StoreTrackFragment.hasTrialOfType(music.trials, "HIRES_SINGLE")) ||
						(holds.contains("VIDEO") && StoreTrackFragment.hasTrialOfType(music.trials, "VIDEO")));
		return trialAvailable;
	}
	
	private boolean hasRingtoneRbtOrVoice(Music2 music) {
		List<String> holds = music.holds;
		// Only decides whether bindMusic sets the trial image a second time.
		boolean hasRingtoneRbtOrVoice = holds != null
				&& (holds.contains("RINGTONE") ||
						holds.contains("RBT") || holds.contains("VOICE"));
		return hasRingtoneRbtOrVoice;
	}
	
	/**
	 * Filled once per inflated row in getView and stored as that row's tag. Fields have package
	 * access, so the subclasses in this package read them directly.
	 */
	protected static class ViewHolder {
		View topDivider;

		View header;
		TextView headerTitle;

		View topItemLayout;
		ImageView image;
		ImageView titleIcon;
		ImageView artistIcon;
		TextView title;
		TextView artist;
		ImageView newIcon;
		TextView tieup;

		ImageView hiresAlbumIcon;
		ImageView albumIcon;
		ImageView keepIcon;
		ImageView onlineLimitsIcon;
		ImageView privilegeIcon;
		ImageView shortSoundIcon;

		ImageView singleIcon;
		ImageView videoIcon;
		ImageView ringtoneIcon;
		ImageView voiceIcon;
		ImageView rbtIcon;
		PredicateLayout presentLayout;

		ImageView hiresIcon;
		ImageView hiresFullIcon;

		View trialGroup;

		View purchaseGroup;
		RelativeLayout cmaJacketLayout;
		ImageView trackJacketImage;
		ImageView trialImage;
		TextView trialText;
		TextView purchaseText;

		View moreGroup;
		View moreLoadingGroup;

		TextView pointPromoteText;
		View pointPromoteSpace;
		View readMoreProgress;

		TextView partitionText;

		View divider;

		TextView qualityText;
	}

}
