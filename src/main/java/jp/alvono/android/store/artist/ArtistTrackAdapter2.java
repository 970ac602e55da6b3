/*
 * Binds a list of Track2 items to rows of the shared store-artist item layout, showing each
 * track's image, Japanese title, artist name, status icons, and trial and purchase buttons. Both
 * buttons send clicks to the single listener passed in. The trial button's tag holds the row
 * position and the purchase button's tag holds the Track2, so the listener can tell them apart by
 * tag type. setTracks only swaps the list reference; the caller must call notifyDataSetChanged for
 * the list to redraw.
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
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Thumbnail;

public class ArtistTrackAdapter2 extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Track2> tracks;
	/**
	 * Optional artist whose Japanese name, when present, overrides each track's own artist name on
	 * every row.
	 */
	private Artist2 artist;
	/**
	 * Image loader sized to the thumbnail width dimension; it fills row images asynchronously from
	 * the track's photo URL.
	 */
	private Thumbnail imageLoader;
	/**
	 * Shared listener attached to both the trial and purchase buttons of every row.
	 */
	private View.OnClickListener clickListener;

	public ArtistTrackAdapter2(final Context context, final Artist2 artist, final View.OnClickListener listener) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.artist = artist;
        clickListener = listener;
		imageLoader = new Thumbnail();
		// The thumbnail size is read once here, so every row requests images at the same pixel
		// width.
		imageLoader.setSize(this.context.getResources().getDimensionPixelSize(R.dimen.thumbnail_width));
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter is safe to attach before setTracks is
		// called.
		return tracks != null ? tracks.size() : 0;
	}

	@Override
	public Object getItem(final int position) {
		return tracks != null ? tracks.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    /**
     * Replaces the list reference without notifying; the caller triggers the refresh.
     */
    public void setTracks(List<Track2> tracks) {
        this.tracks = tracks;
    }

    public List<Track2> getTracks() {
        return tracks;
    }

    @Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// Uses BaseArtistAdapter's holder so the field set matches the shared item layout.
		final BaseArtistAdapter.ViewHolder holder;
		if (convertView == null) {
			holder = new BaseArtistAdapter.ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_store_artist_item, null);
			holder.topDivider = convertView.findViewById(R.id.layout_top_divider);
			holder.header = convertView.findViewById(R.id.product_header);
			holder.headerTitle = (TextView) convertView.findViewById(R.id.text_item_title);
			holder.topItemLayout = convertView.findViewById(R.id.layout_common_store_top_item);
			holder.image = (ImageView) convertView.findViewById(R.id.product_image);
			holder.titleIcon = (ImageView) convertView.findViewById(R.id.product_title_icon);
			holder.title = (TextView) convertView.findViewById(R.id.product_title);
			holder.artist = (TextView) convertView.findViewById(R.id.product_artist);
			holder.tieup = (TextView) convertView.findViewById(R.id.product_tieup);
			holder.keepIcon = (ImageView) convertView.findViewById(R.id.product_keep);
			holder.onlineLimitsIcon = (ImageView) convertView.findViewById(R.id.product_online_limits);
			holder.privilegeIcon = (ImageView) convertView.findViewById(R.id.product_privilege);
			holder.shortSoundIcon = (ImageView) convertView.findViewById(R.id.product_short_sound);
			holder.singleIcon = (ImageView) convertView.findViewById(R.id.product_single);
			holder.videoIcon = (ImageView) convertView.findViewById(R.id.product_video);
			holder.ringtoneIcon = (ImageView) convertView.findViewById(R.id.product_ringtone);
			holder.voiceIcon = (ImageView) convertView.findViewById(R.id.product_voice);
			holder.rbtIcon = (ImageView) convertView.findViewById(R.id.product_rbt);
			holder.trialGroup = convertView.findViewById(R.id.layout_trial_group);
			holder.trialText = (TextView) convertView.findViewById(R.id.text_trial);
			holder.purchaseGroup = convertView.findViewById(R.id.layout_purchase_group);
			holder.purchaseText = (TextView) convertView.findViewById(R.id.text_purchase);
			holder.moreGroup = convertView.findViewById(R.id.layout_more_group);
			holder.moreLoadingGroup = convertView.findViewById(R.id.layout_more_loading_group);
			holder.readMoreProgress = convertView.findViewById(R.id.read_more_progress);
			holder.partitionText = (TextView) convertView.findViewById(R.id.list_partition);
			holder.divider = convertView.findViewById(R.id.layout_divider);
			// The holder is stored in the view's tag so recycled rows skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (BaseArtistAdapter.ViewHolder) convertView.getTag();
		}

		final Track2 track = (Track2) getItem(position);
		// Rows are recycled, so every visibility is reset on each bind before the
		// position-specific changes below.
		holder.topDivider.setVisibility(View.GONE);
		holder.topItemLayout.setVisibility(View.VISIBLE);
		holder.divider.setVisibility(View.VISIBLE);
		holder.moreGroup.setVisibility(View.GONE);
		holder.moreLoadingGroup.setVisibility(View.GONE);
		holder.partitionText.setVisibility(View.GONE);

		// Only the first row shows the top divider; the header is hidden in both branches.
		if (position == 0) {
			holder.topDivider.setVisibility(View.VISIBLE);
			holder.header.setVisibility(View.GONE);
		} else {
			holder.header.setVisibility(View.GONE);
		}

		// The placeholder is set first so a recycled row never keeps the previous track's image; a
		// missing link or "photo" entry leaves the placeholder showing.
		holder.image.setImageResource(R.drawable.noimg_music);

		if (track.link != null) {
			final String imageUrl = track.link.get("photo");
			if (imageUrl != null) {
                imageLoader.display(Uri.parse(imageUrl), holder.image, BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_music));
			}
		}

		if (track.title != null) {
			// Titles are a localized map and only the "ja" entry is shown; a missing title map
			// clears the text.
			holder.title.setText(track.title.get("ja"));
		} else {
			holder.title.setText("");
		}

		holder.titleIcon.setImageResource(R.drawable.icon_common_music_normal);

		// Artist name fallback order: the adapter's artist name, then track.artistName when
		// non-empty, then track.music.artist.name, otherwise empty text.
		if (artist != null && artist.name != null) {
			holder.artist.setText(artist.name.get("ja"));
		} else {
			if (!TextUtils.isEmpty(track.artistName)) {
				holder.artist.setText(track.artistName);
			} else {
				if (track != null && track.music != null && track.music.artist != null && track.music.artist.name != null) {
					holder.artist.setText(track.music.artist.name.get("ja"));
				} else {
					holder.artist.setText("");
				}
			}
		}

		holder.tieup.setVisibility(View.GONE);
		holder.tieup.setText("");

		// The privilege icon shows only when the track has at least one present entry.
		holder.privilegeIcon.setVisibility(track.presents == null || track.presents.isEmpty() ? View.GONE : View.VISIBLE);
		holder.keepIcon.setVisibility(View.GONE);
		holder.onlineLimitsIcon.setVisibility(Boolean.valueOf(track.onlineLimits) ? View.VISIBLE : View.GONE);
		// Boolean.valueOf is true only for "true" in any case, so "TRUE" shows the short-sound
		// icon while "1" or "yes" hides it.
		holder.shortSoundIcon.setVisibility(!TextUtils.isEmpty(track.shortSound)
				&& Boolean.valueOf(track.shortSound) ? View.VISIBLE : View.GONE);
		holder.singleIcon.setVisibility(View.GONE);
		holder.videoIcon.setVisibility(View.GONE);
		holder.ringtoneIcon.setVisibility(View.GONE);
		holder.voiceIcon.setVisibility(View.GONE);
		holder.rbtIcon.setVisibility(View.GONE);
		holder.trialGroup.setVisibility(View.VISIBLE);
		holder.trialGroup.setBackgroundResource(R.drawable.btn_common_black_selector);
		// The row position is stored as an Integer tag so the shared listener knows which row's
		// trial was tapped.
		holder.trialGroup.setTag(Integer.valueOf(position));
		holder.trialGroup.setOnClickListener(clickListener);
		holder.trialGroup.setClickable(true);
		holder.trialText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_common_unit_tri_s, 0, 0);

		// The trial button stays clickable but is enabled only when a trial matching the track's
		// type exists.
		if (StoreTrackFragment.hasTrialOfType(track.trials, track.type)) {
			AdvertisingHelper.setBlackButtonStyle(holder.trialGroup);
			holder.trialGroup.setEnabled(true);
		} else {
			holder.trialGroup.setEnabled(false);
		}

		holder.purchaseGroup.setVisibility(View.VISIBLE);
		// The purchase tag is the Track2 itself, not the position as on the trial button.
		holder.purchaseGroup.setTag(track);
		holder.purchaseGroup.setClickable(true);
		holder.purchaseGroup.setBackgroundResource(R.drawable.btn_common_pink_selector);
		holder.purchaseGroup.setOnClickListener(clickListener);
		// The price map's "include" entry drives purchase; for example "250" enables the button
		// and shows the single label, a newline, then the yen-mark string formatted with 250.
		if (track.price != null) {
			final String priceText = track.price.get("include");
			if (!TextUtils.isEmpty(priceText)) {
				holder.purchaseGroup.setEnabled(true);
				holder.purchaseText.setText(context.getString(R.string.single) + "\n"
						+ context.getString(R.string.yen_mark, priceText));
				AdvertisingHelper.setPinkButtonStyle(holder.purchaseGroup);
			} else {
				// With no usable price, both buttons are disabled, overriding the trial enable
				// decided above.
				holder.trialGroup.setBackgroundResource(R.drawable.btn_common_black_selector);
				holder.trialGroup.setEnabled(false);
				holder.purchaseGroup.setEnabled(false);
				holder.purchaseText.setText("");
			}

		} else {
			// Same disabled state as an empty price, applied when the price map is missing.
			holder.trialGroup.setBackgroundResource(R.drawable.btn_common_black_selector);
			holder.trialGroup.setEnabled(false);
			holder.purchaseGroup.setEnabled(false);
			holder.purchaseText.setText("");
		}

		return convertView;
	}
}
