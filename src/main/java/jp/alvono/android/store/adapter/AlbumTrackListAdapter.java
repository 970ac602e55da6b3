/*
 * Binds a list of MediaParcelable items to rows that all inflate one layout holding several
 * alternative sections: a track row, a promotion item, a "more" item, a cma list block and a disc
 * label. Each getView call first hides every section and then, switching on the media type, shows
 * and fills exactly one of them. Promotion thumbnails come from an ImageLoader that scales each
 * bitmap to the thumbnail dimensions. Track rows get a disc label, a track number, an artist line,
 * a hi-res badge and context buttons. Each context button forwards its click to the parent
 * ListView as an item click at position plus mPositionOffset, so the parent must be a ListView.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;

public class AlbumTrackListAdapter extends ArrayAdapter<MediaParcelable> {

    @SuppressWarnings("unused")
    private static final String TAG = AlbumTrackListAdapter.class.getSimpleName();

    private ImageLoader mThumbnailLoader;
    /**
     * Added to the adapter position whenever a context button forwards a click through
     * performItemClick. For example, offset 2 on adapter row 3 reports position 5 to the ListView.
     */
    private int mPositionOffset = 0;
    /**
     * Compared with each track's resolved artist name to decide whether the artist line is shown.
     * getView calls equals on it, so it must not be null when a track row is bound.
     */
    private String mAlbumArtist;
	/**
	 * Kept to resolve the label strings for the -6 and -3 promotion rows.
	 */
	private Context context;

    public AlbumTrackListAdapter(Context context, int resource, int positionOffset, String albumArtist) {
        super(context, resource);
        mPositionOffset = positionOffset;
        mAlbumArtist = albumArtist;
		this.context = context;
        final Resources res = context.getResources();
        final int thumbWidth = res.getDimensionPixelSize(R.dimen.thumbnail_width);
        final int thumbHeight = res.getDimensionPixelSize(R.dimen.thumbnail_height);
        final Bitmap defaultThumbnail = BitmapFactory.decodeResource(res, R.drawable.noimg_music);
        // Built once per adapter. Every bitmap loaded through the base class passes through
        // AdvertisingHelper.scaleBitmapToFill at the thumbnail width and height before display,
        // and noimg_music is the loader's default bitmap.
        mThumbnailLoader = new ImageLoader(defaultThumbnail) {
            @Override
            protected Bitmap loadBitmap(Uri data) {
                return AdvertisingHelper.scaleBitmapToFill(super.loadBitmap(data), thumbWidth,
                        thumbHeight);
            }
        };
    }

    /**
     * Inflates the layout and builds a TrackViewHolder only when no recycled view is given, then
     * rebinds the row from getItem(position). Click listeners are created anew on every bind so
     * that each one captures the current position and parent.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        TrackViewHolder holder;
        // A recycled view already carries its holder as its tag, so the view lookups happen once
        // per inflated view.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_albumtracklist_group_item, parent,
                    false);

            holder = new TrackViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.text_title);
            holder.bodyText = (TextView) convertView.findViewById(R.id.text_body);
            holder.numText = (TextView) convertView.findViewById(R.id.text_num);
            holder.labelTitleText = (TextView) convertView.findViewById(R.id.text_label_title);
            holder.mainItem = convertView.findViewById(R.id.main_item);
            holder.promotionItem = convertView.findViewById(R.id.promotion_item);
            holder.promotionMore = convertView.findViewById(R.id.promotion_more);
            holder.cmaList = convertView.findViewById(R.id.cma_list);
            holder.productHires = (ImageView) convertView.findViewById(R.id.product_hires);
            holder.promoHires = (ImageView) convertView.findViewById(R.id.promo_hires);
            convertView.setTag(holder);
        }

        // A null item skips every step below, and the view is returned unchanged.
        final MediaParcelable media = getItem(position);
        if (media != null) {
            holder = (TrackViewHolder) convertView.getTag();
            // Recycled views keep whatever visibility the row type they last showed left behind.
            // Resetting every section first lets each case turn on only its own section.
            holder.mainItem.setVisibility(View.VISIBLE);
            holder.promotionItem.setVisibility(View.GONE);
            holder.promotionMore.setVisibility(View.GONE);
            holder.labelTitleText.setVisibility(View.GONE);
            holder.cmaList.setVisibility(View.GONE);
            // Types -8/-5, -7/-4, -6/-3 and 9 pick the non-track sections. Any other type falls
            // through to default and is drawn as a track row.
            switch (media.getMediaType()) {
                case -8:
                case -5:
                    // 「もっと見る」枠の表示
                    holder.mainItem.setVisibility(View.GONE);
                    holder.promotionMore.setVisibility(View.VISIBLE);
                    break;
                // Promotion row without a label: the title and artist go into the promotion
                // section, and the thumbnail comes from getImageUrl.
                case -7:
                case -4:
                    holder.mainItem.setVisibility(View.GONE);
                    holder.promotionItem.setVisibility(View.VISIBLE);
	                media.getTrackNo();
	                final View promotionItemView = holder.promotionItem;
	                TextView textView = (TextView) promotionItemView.findViewById(R.id.text_label_title);
	                textView.setVisibility(View.GONE);
                    TextView textTitle = (TextView) promotionItemView.findViewById(R.id.text_title);
                    TextView textSubTitle = (TextView) promotionItemView.findViewById(R.id.text_body);
                    textTitle.setText(MediaUtils.getTrackName(getContext(), media.getTitle()));
                    textSubTitle.setText(MediaUtils.getArtistName(getContext(), media.getArtistName()));
                    // プロモーション枠の画像表示
                    ImageView imageViewBonus = (ImageView) promotionItemView.findViewById(R.id.img_thumbnail);
                    String imageUrl = media.getImageUrl();
                    // An empty or null URL shows the bundled noimg_music image instead of starting
                    // a load.
                    if(TextUtils.isEmpty(imageUrl)) {
                        imageViewBonus.setImageResource(R.drawable.noimg_music);
                    } else {
                        mThumbnailLoader.display(Uri.parse(imageUrl), imageViewBonus);
                    }

                    // The promotion badge follows the item's own isHires flag, whereas track rows
                    // compute their badge from the sample rate and bit depth.
                    holder.promoHires.setVisibility(media.isHires() ? View.VISIBLE : View.GONE);
                    break;
                // Same binding as the -7/-4 case, except that the label is made visible and its
                // text is chosen by type: artist_new_song_popular for -6 and artist_new_song for
                // -3.
                case -6:
                case -3:
                    holder.mainItem.setVisibility(View.GONE);
                    holder.promotionItem.setVisibility(View.VISIBLE);
	                media.getTrackNo();
	                final View liveReleasedView = holder.promotionItem;
					textView = (TextView) liveReleasedView.findViewById(R.id.text_label_title);
					textView.setVisibility(View.VISIBLE);
					if (media.getMediaType() == -6) {
						textView.setText(context.getString(R.string.artist_new_song_popular));
					} else if (media.getMediaType() == -3) {
						textView.setText(context.getString(R.string.artist_new_song));
					}
					textTitle = (TextView) liveReleasedView.findViewById(R.id.text_title);
                    textSubTitle = (TextView) liveReleasedView.findViewById(R.id.text_body);
                    textTitle.setText(MediaUtils.getTrackName(getContext(), media.getTitle()));
                    textSubTitle.setText(MediaUtils.getArtistName(getContext(), media.getArtistName()));
                    // プロモーション枠の画像表示
                    imageViewBonus = (ImageView) liveReleasedView.findViewById(R.id.img_thumbnail);
                    imageUrl = media.getImageUrl();
                    if(TextUtils.isEmpty(imageUrl)) {
                        imageViewBonus.setImageResource(R.drawable.noimg_music);
                    } else {
                        mThumbnailLoader.display(Uri.parse(imageUrl), imageViewBonus);
                    }
                    holder.promoHires.setVisibility(media.isHires() ? View.VISIBLE : View.GONE);
				break;
                // The album id is stored as the cma section's tag. The button background, arrow
                // icon, message and white text colour selector are reapplied on every bind.
                case 9:
                    holder.mainItem.setVisibility(View.GONE);
                    holder.cmaList.setVisibility(View.VISIBLE);
                    holder.cmaList.setTag(media.getAlbumId());
                    RelativeLayout relativeLayout = (RelativeLayout)holder.cmaList.findViewById(R.id.layout_btn_group);
                    ImageView bitmap = (ImageView)holder.cmaList.findViewById(R.id.img_arrow);
                    relativeLayout.setBackgroundResource(R.drawable.btn_common_pink_selector);
                    bitmap.setImageResource(R.drawable.icon_common_arrow_wh);
                    TextView textView1 = (TextView)holder.cmaList.findViewById(R.id.btn_cma_question);
                    textView1.setText(R.string.cma_library_msg);
                    textView1.setTextColor(getContext().getResources().getColorStateList(R.color.font_color_white_selector));
                    break;
                default:
	                // The disc label shows when position is 0, or when the previous item has a
	                // non-null disc number that differs from this one. For discs 1, 1, 2, rows 0
	                // and 2 get a label and row 1 keeps the GONE set by the reset above. A null
	                // disc number, or one whose string equals "10000", hides the label.
	                Integer discNo = media.getDiscNo();
					if (discNo != null && !TextUtils.equals(Integer.toString(discNo), String.valueOf(10000))) {
						/* ディスク番号枠の表示処理 */
						if (position == 0) {
							holder.labelTitleText.setVisibility(View.VISIBLE);
							holder.labelTitleText.setText(String.format(getContext().getString(R.string.disc_number_msg), Integer.toString(discNo)));
						} else {
							// Reads the neighbouring item, so the result depends on the list
							// order. The items must be grouped by disc for each disc to get a
							// single label.
							MediaParcelable prevMediaParcelable = getItem(position - 1);
							if (prevMediaParcelable.getDiscNo() != null && !prevMediaParcelable.getDiscNo().equals(discNo)) {
								holder.labelTitleText.setVisibility(View.VISIBLE);
								holder.labelTitleText.setText(String.format(getContext().getString(R.string.disc_number_msg), Integer.toString(discNo)));
							}
						}
					} else {
						holder.labelTitleText.setVisibility(View.GONE);
					}
					// Shows the track section again by an id lookup on convertView, after the
					// reset above hid holder.mainItem.
					View mainItemView = convertView.findViewById(R.id.main_item);
					mainItemView.setVisibility(View.VISIBLE);
                    /* トラック番号枠の表示処理 */
					Integer trackNo = media.getTrackNo();
					// Uses the same rule as the disc number: null or "10000" hides the number.
					// Otherwise the number is formatted through index_number_msg.
					if (trackNo != null && !TextUtils.equals(Integer.toString(trackNo), String.valueOf(10000))) {
						holder.numText.setVisibility(View.VISIBLE);
						holder.numText.setText(String.format(getContext().getString(R.string.index_number_msg), Integer.toString(trackNo)));
					} else {
						holder.numText.setVisibility(View.GONE);
					}
                    holder.titleText.setText(MediaUtils.getTrackName(getContext(), media.getTitle()));
                    String artist = MediaUtils.getArtistName(getContext(), media.getArtistName());
                    // The hi-res badge is decided by AdvertisingHelper.isHiResSupported from the
                    // track's sample rate and bits value.
                    if(AdvertisingHelper.isHiResSupported(media.getSampleRate(), media.getBitsPer())) {
                        holder.productHires.setVisibility(View.VISIBLE);
                    } else {
                        holder.productHires.setVisibility(View.GONE);
                    }

                    // The artist line shows only when the resolved artist differs from the album
                    // artist. With album artist "A", a track by "B" shows "B" and a track by "A"
                    // hides the line.
                    if(!mAlbumArtist.equals(artist)) {
                        holder.bodyText.setText(artist);
                        holder.bodyText.setVisibility(View.VISIBLE);
                    } else {
                        holder.bodyText.setVisibility(View.GONE);
                    }

                    // The spinner button reports layoutSpinner as its clicked view, not itself,
                    // unlike the other five buttons below.
                    final LinearLayout layoutSpinner = (LinearLayout)convertView.findViewById(R.id.layout_spinner);
					ImageButton button;
					button = (ImageButton) convertView.findViewById(R.id.button_spinner);
					final ImageButton contextSpinnerBtn = button;
					// A focusable child inside a ListView row stops the row from receiving its own
					// item clicks, so each context button is made non-focusable.
					contextSpinnerBtn.setFocusable(false);
					// The cast happens only at click time, so a parent that is not a ListView
					// fails only when the button is pressed.
					contextSpinnerBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ListView) parent).performItemClick(layoutSpinner, position + mPositionOffset, 0);
						}
					});
					// Swaps the background between its pressed and normal drawables. Returning
					// false leaves the event unconsumed, so the click listener still fires.
					contextSpinnerBtn.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									contextSpinnerBtn.setBackgroundResource(R.drawable.context_spinner_on);
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_OUTSIDE:
									contextSpinnerBtn.setBackgroundResource(R.drawable.context_spinner);
									break;
							}
							return false;
						}
					});
					// Each of the remaining buttons repeats the same pattern: not focusable, the
					// click forwarded with the button itself as the view, and a touch listener
					// that swaps pressed and normal images.
					button = (ImageButton) convertView.findViewById(R.id.spinner_delete);
					final ImageButton contextDeleteBtn = button;
					contextDeleteBtn.setFocusable(false);
					contextDeleteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ListView) parent).performItemClick(contextDeleteBtn, position + mPositionOffset, 0);
						}
					});
					contextDeleteBtn.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									// This button and the ones after it change their image rather
									// than their background.
									contextDeleteBtn.setImageResource(R.drawable.list_context_delete_on);
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_OUTSIDE:
									contextDeleteBtn.setImageResource(R.drawable.list_context_delete);
									break;
							}
							return false;
						}
					});
					button = (ImageButton) convertView.findViewById(R.id.spinner_quickplaylist);
					final ImageButton contextQuickPlaylistBtn = button;
					contextQuickPlaylistBtn.setFocusable(false);
					contextQuickPlaylistBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ListView) parent).performItemClick(contextQuickPlaylistBtn, position + mPositionOffset, 0);
						}
					});
					contextQuickPlaylistBtn.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									contextQuickPlaylistBtn.setImageResource(R.drawable.list_context_addquick_on);
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_OUTSIDE:
									contextQuickPlaylistBtn.setImageResource(R.drawable.list_context_addquick);
									break;
							}
							return false;
						}
					});
					button = (ImageButton) convertView.findViewById(R.id.spinner_playlist);
					final ImageButton contextAddPlaylistBtn = button;
					contextAddPlaylistBtn.setFocusable(false);
					contextAddPlaylistBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ListView) parent).performItemClick(contextAddPlaylistBtn, position + mPositionOffset, 0);
						}
					});
					contextAddPlaylistBtn.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									contextAddPlaylistBtn.setImageResource(R.drawable.list_context_addplaylist_on);
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_OUTSIDE:
									contextAddPlaylistBtn.setImageResource(R.drawable.list_context_addplaylist);
									break;
							}
							return false;
						}
					});
					button = (ImageButton) convertView.findViewById(R.id.spinner_trackinfo);
					final ImageButton contextInformationBtn = button;
					contextInformationBtn.setFocusable(false);
					contextInformationBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ListView) parent).performItemClick(contextInformationBtn, position + mPositionOffset, 0);
						}
					});
					contextInformationBtn.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									contextInformationBtn.setImageResource(R.drawable.list_context_information_on);
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_OUTSIDE:
									contextInformationBtn.setImageResource(R.drawable.list_context_information);
									break;
							}
							return false;
						}
					});
					button = (ImageButton) convertView.findViewById(R.id.spinner_ringtone);
					final ImageButton contextRingtoneBtn = button;
					contextRingtoneBtn.setFocusable(false);
					contextRingtoneBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ListView) parent).performItemClick(contextRingtoneBtn, position + mPositionOffset, 0);
						}
					});
					contextRingtoneBtn.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									contextRingtoneBtn.setImageResource(R.drawable.list_context_call_on);
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_OUTSIDE:
									contextRingtoneBtn.setImageResource(R.drawable.list_context_call);
									break;
							}
							return false;
						}
					});
            }
        }

        return convertView;
    }

    /**
     * Caches the view lookups for one inflated row. The fields are filled once in getView and read
     * back through the view's tag on every later bind.
     */
    private static class TrackViewHolder {
        TextView titleText;
        TextView bodyText;
        TextView numText;
        TextView labelTitleText;
        View mainItem;
        View promotionItem;
        View promotionMore;
        View cmaList;
        ImageView productHires;
        ImageView promoHires;
    }

}
