/*
 * Shows a list of MediaParcelable items with one row layout that holds every kind of row: a track
 * row, a promotion row, a promotion "more" row and a CMA album row. getView inflates the layout
 * once per recycled view, hides every section except the track row, and then uses the item's media
 * type to show the section it needs. Track rows get a disc header when the disc number changes,
 * plus a track number and an artist name that can be hidden. Promotion thumbnails go through an
 * ImageLoader that scales each loaded bitmap to the thumbnail size from the dimension resources.
 */
package jp.alvono.android.store.adapter2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;

public class MediaListAdapter extends ArrayAdapter<MediaParcelable> {

    private static final String TAG = MediaListAdapter.class.getSimpleName();

    /**
     * Holds the views shared by all row kinds. The promotion and CMA sections are containers, and
     * getView looks up their children by id on each bind.
     */
    private static class ViewHolder {
        public TextView titleView;

        public TextView bodyView;

        public TextView numView;

        public TextView labelTitleView;

        public View mainItem;

        public View promotionItem;

        public View promotionMore;

        public View cmaList;
    }

    /**
     * Artist text equal to this value is hidden on track rows. It is compared after
     * MediaUtils.getArtistName has processed the item's artist.
     */
    private String unknownArtistName;

    private Context context;

    /**
     * Built once per adapter, so every row shares the same loader and the same placeholder bitmap.
     */
    private ImageLoader thumbnailLoader;

    private int displayMode = 0;

    /**
     * The ArrayAdapter starts without items, so callers add them afterwards. The thumbnail size
     * and the placeholder decoded from noimg_music are read once here and captured by the loader.
     */
    public MediaListAdapter(final Context context, final int resource, int displayMode,
            String unknownArtistName) {
        super(context, resource);
        this.displayMode = displayMode;
        this.unknownArtistName = unknownArtistName;
        this.context = context;
        final Resources res = context.getResources();
        final int thumbnailWidth = res.getDimensionPixelSize(R.dimen.thumbnail_width);
        final int thumbnailHeight = res.getDimensionPixelSize(R.dimen.thumbnail_height);
        final Bitmap defaultBitmap = BitmapFactory.decodeResource(res, R.drawable.noimg_music);
        // Each bitmap the base loader returns is scaled to fill thumbnailWidth by thumbnailHeight
        // before it is shown.
        thumbnailLoader = new ImageLoader(defaultBitmap) {
            @Override
            protected Bitmap loadBitmap(final Uri uri) {
                return AdvertisingHelper.scaleBitmapToFill(super.loadBitmap(uri), thumbnailWidth,
                        thumbnailHeight);
            }
        };
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only one layout exists for every media type, so any recycled view can be reused for any
        // item.
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.adapter_albumtracklist_group_alarm_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView)view.findViewById(R.id.text_title);
            holder.bodyView = (TextView)view.findViewById(R.id.text_body);
            holder.numView = (TextView)view.findViewById(R.id.text_num);
            holder.labelTitleView = (TextView)view.findViewById(R.id.text_label_title);
            holder.mainItem = view.findViewById(R.id.main_item);
            holder.promotionItem = view.findViewById(R.id.promotion_item);
            holder.promotionMore = view.findViewById(R.id.promotion_more);
            holder.cmaList = view.findViewById(R.id.cma_list);
            view.setTag(holder);
        }

        final MediaParcelable item = getItem(position);
        if (item != null) {
            ViewHolder holder = (ViewHolder)view.getTag();
            // Every bind first resets all sections to the track-row state, because a recycled view
            // may still show the sections of a different row kind.
            holder.mainItem.setVisibility(View.VISIBLE);
            holder.promotionItem.setVisibility(View.GONE);
            holder.promotionMore.setVisibility(View.GONE);
            holder.labelTitleView.setVisibility(View.GONE);
            holder.cmaList.setVisibility(View.GONE);
            // A negative type selects a promotion variant, 9 selects the CMA row, and any other
            // value is drawn as a normal track.
            switch (item.getMediaType()) {
                // promotion "more" row
                case -8:
                case -5:
                    holder.mainItem.setVisibility(View.GONE);
                    holder.promotionMore.setVisibility(View.VISIBLE);
                    break;
                // promotion row without a label
                case -7:
                case -4:
                    holder.mainItem.setVisibility(View.GONE);
                    holder.promotionItem.setVisibility(View.VISIBLE);
                    final Integer index = item.getTrackNo();
                    // The label inside the promotion section is hidden for these types, because a
                    // recycled promotion view may still show a label from a labeled row.
                    final TextView labelTextView = (TextView)holder.promotionItem
                            .findViewById(R.id.text_label_title);
                    labelTextView.setVisibility(View.GONE);
                    final TextView titleTextView = (TextView)holder.promotionItem
                            .findViewById(R.id.text_title);
                    final TextView bodyTextView = (TextView)holder.promotionItem
                            .findViewById(R.id.text_body);
                    titleTextView.setText(MediaUtils.getTrackName(getContext(), item.getTitle()));
                    bodyTextView
                            .setText(MediaUtils.getArtistName(getContext(), item.getArtistName()));
                    final ImageView promotionImg = (ImageView)holder.promotionItem
                            .findViewById(R.id.img_thumbnail);
                    final String imgUrl = item.getImageUrl();
                    // An empty or null URL shows the bundled placeholder right away without going
                    // to the loader.
                    if (TextUtils.isEmpty(imgUrl)) {
                        promotionImg.setImageResource(R.drawable.noimg_music);
                    } else {
                        thumbnailLoader.display(Uri.parse(imgUrl), promotionImg);
                    }
                    break;
                // promotion row with a label
                case -6:
                case -3:
                    holder.mainItem.setVisibility(View.GONE);
                    holder.promotionItem.setVisibility(View.VISIBLE);
                    final Integer index2 = item.getTrackNo();
                    final TextView promotionTitle = (TextView)holder.promotionItem
                            .findViewById(R.id.text_label_title);
                    promotionTitle.setVisibility(View.VISIBLE);
                    // The two labeled types share one layout and differ only in the label string
                    // they show.
                    if (item.getMediaType() == -6) {
                        promotionTitle.setText(context.getString(R.string.artist_new_song_popular));
                    } else if (item.getMediaType() == -3) {
                        promotionTitle.setText(context.getString(R.string.artist_new_song));
                    }
                    final TextView titleTextView2 = (TextView)holder.promotionItem
                            .findViewById(R.id.text_title);
                    final TextView bodyTextView2 = (TextView)holder.promotionItem
                            .findViewById(R.id.text_body);
                    titleTextView2.setText(MediaUtils.getTrackName(getContext(), item.getTitle()));
                    bodyTextView2
                            .setText(MediaUtils.getArtistName(getContext(), item.getArtistName()));
                    final ImageView promotionImg2 = (ImageView)holder.promotionItem
                            .findViewById(R.id.img_thumbnail);
                    final String imgUrl2 = item.getImageUrl();
                    if (TextUtils.isEmpty(imgUrl2)) {
                        promotionImg2.setImageResource(R.drawable.noimg_music);
                    } else {
                        thumbnailLoader.display(Uri.parse(imgUrl2), promotionImg2);
                    }
                    break;
                // CMA album row
                case 9:
                    holder.mainItem.setVisibility(View.GONE);
                    holder.cmaList.setVisibility(View.VISIBLE);
                    // The album id is stored on the CMA section so code that handles it can find
                    // the album from the view.
                    holder.cmaList.setTag(item.getAlbumId());
                    RelativeLayout layout_video_tracks = (RelativeLayout)holder.cmaList
                            .findViewById(R.id.layout_btn_group);
                    ImageView img_arrow = (ImageView)holder.cmaList.findViewById(R.id.img_arrow);
                    layout_video_tracks.setBackgroundResource(R.drawable.btn_common_pink_selector);
                    img_arrow.setImageResource(R.drawable.icon_common_arrow_wh);
                    TextView btn_detail = (TextView)holder.cmaList.findViewById(R.id.btn_cma_question);
                    btn_detail.setText(R.string.cma_library_msg);
                    btn_detail.setTextColor(getContext().getResources().getColor(
                            R.color.font_color_white_selector));
                    break;
                default:
                    final Integer discNo = item.getDiscNo();
                    // A header is drawn only for a known disc number; a value of 10000 is treated
                    // the same as no disc number. Comparing the decimal strings works the same as
                    // comparing the int with 10000.
                    if (discNo != null
                            && !TextUtils.equals(Integer.toString(discNo.intValue()),
                                    String.valueOf(10000))) {
                        // The first row always starts a disc, so it gets a header whenever the
                        // disc number is usable.
                        if (position == 0) {
                            holder.labelTitleView.setVisibility(View.VISIBLE);
                            holder.labelTitleView.setText(String.format(
                                    getContext().getString(R.string.disc_number_msg),
                                    Integer.toString(discNo.intValue())));
                        } else {
                            // Later rows get a header only when their disc differs from the
                            // previous item's. Example: disc numbers 1, 1, 2 give headers at
                            // positions 0 and 2, and none at 1. When the previous disc number is
                            // null, no header is shown.
                            MediaParcelable lastItem = getItem(position - 1);
                            Integer lastDiscNo = lastItem.getDiscNo();
                            if (lastDiscNo != null && !lastDiscNo.equals(discNo)) {
                                holder.labelTitleView.setVisibility(View.VISIBLE);
                                holder.labelTitleView.setText(String.format(
                                        getContext().getString(R.string.disc_number_msg),
                                        Integer.toString(discNo.intValue())));
                            }
                        }
                    } else {
                        holder.labelTitleView.setVisibility(View.GONE);
                    }
                    view.findViewById(R.id.main_item).setVisibility(View.VISIBLE);
                    // The track number uses the same test as the disc number: null or 10000 hides
                    // the number view.
                    final Integer index3 = item.getTrackNo();
                    if (index3 != null
                            && !TextUtils.equals(Integer.toString(index3.intValue()),
                                    String.valueOf(10000))) {
                        holder.numView.setVisibility(View.VISIBLE);
                        holder.numView.setText(String.format(
                                getContext().getString(R.string.index_number_msg),
                                Integer.toString(index3.intValue())));
                    } else {
                        holder.numView.setVisibility(View.GONE);
                    }
                    holder.titleView.setText(MediaUtils.getTrackName(getContext(), item.getTitle()));
                    final String artistName = MediaUtils.getArtistName(getContext(),
                            item.getArtistName());
                    // The artist line is hidden when it matches the unknown-artist text, so the
                    // title is left alone in the row.
                    if (!unknownArtistName.equals(artistName)) {
                        holder.bodyView.setText(artistName);
                        holder.bodyView.setVisibility(View.VISIBLE);
                    } else {
                        holder.bodyView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        return view;
    }


}
