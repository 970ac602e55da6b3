/*
 * Builds the rows of a store list from album and track response items, reusing each inflated row
 * through a holder of looked-up views. getView works in two passes: it first derives per-row
 * strings and flags from the item (Album2 or Track2), albumMode, titleResId and the position-keyed
 * static maps in StoreAlbumFragment, then applies them to visibility, text, images, colors and
 * click listeners. titleResId is both set from outside and rewritten while rows are bound, and
 * isEnabled reads it, so its answer depends on the last value left by a bound row. setTracks fills
 * the list and sets listLoaded, which switches artist layout, trial button and color rules. Every
 * click listener forwards to the parent ListView's performItemClick with the tapped sub-view, so
 * one item click handler can tell which part was pressed.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.BaseResponseData;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.fragment.StoreAlbumFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ImageLoader;

/**
 * Adapter to view items belonging to the list.
 */
public class StoreTrackAdapter extends ArrayAdapter<BaseResponseData> {

    /** ログ用のタグ */
    private static final String TAG = StoreTrackAdapter.class.getSimpleName();

    /** The view layout. */
    private int layoutResId;

    /**
     * the list title.
     */
    private int titleResId = -1;

    /**
     * the caption for the giving list.
     */
    private String caption;

    private int unusedCount = 0;

    /**
     * Header type text; set by setTracks and overwritten from the "album_type" entry of any header
     * section bound in getView, so it holds whatever the last such row supplied.
     */
    private SpannableStringBuilder typeSpan;

    /**
     * Bold header type text shown in the first row's header; setTracks sets it and every Album2
     * row rebuilds it from store_track_title_type_single.
     */
    private SpannableStringBuilder titleSpan;

    /**
     * Text for the album purchase button in the first row's header; when null that button is
     * hidden.
     */
    private SpannableStringBuilder albumPurchaseSpan;

    /**
     * Position-to-text map read only for Album2 rows outside albumMode; a missing map or entry
     * leaves the row without a disc title.
     */
    private HashMap<Integer, String> discNoTexts;

    /**
     * When true, every track row except type RBT is treated as having presents, so the privilege
     * icon and option row show.
     */
    private boolean forcePresents = false;

    /**
     * Becomes true at the end of setTracks; from then on rows use the artist-dependent layout,
     * show the trial group and get highlight or muted colors.
     */
    private boolean listLoaded;

    /**
     * When true, Album2 rows are bound as album entries, the purchase group is hidden and album
     * placeholders are used.
     */
    private boolean albumMode;

    /**
     * Compared with each track's artist: an equal artist adds " / " after the title when a track
     * number shows, a different one moves the artist line below the title.
     */
    private String artistName;

    /**
     * Loader whose bitmaps are scaled to the grid thumbnail size before being shown.
     */
    private ImageLoader imageLoader;

    /**
     * Kept for the AdvertisingHelper.isDevServer check that picks where a track's artist name is
     * read from.
     */
    private Context context;

    /**
     * @param context
     *            the context.
     * @param layoutResId
     *            the layout ressource id.
     */
    public StoreTrackAdapter(Context context, int layoutResId) {
        // The layout id is kept as well because getView inflates it itself rather than relying on
        // ArrayAdapter's default view.
        super(context, layoutResId);
        this.layoutResId = layoutResId;
        Resources res = context.getResources();
        // Thumbnail size is read once here and captured by the anonymous loader below, so every
        // loaded image is scaled to the same box.
        final int thumbnailWidth = res.getDimensionPixelSize(R.dimen.grid_thumbnail_width);
        final int thumbnailHeight = res.getDimensionPixelSize(R.dimen.grid_thumbnail_height);

        // Overrides loadBitmap so each fetched bitmap is passed through scaleBitmapToFill with the
        // captured width and height before display.
        imageLoader = new ImageLoader() {
            @Override
            protected Bitmap loadBitmap(Uri target) {
                return AdvertisingHelper.scaleBitmapToFill(super.loadBitmap(target), thumbnailWidth, thumbnailHeight);
            }
        };
        this.context = context;
    }

    /**
     * View holder.
     */
    private static class ViewHolder {

        ImageView trialButton;

        LinearLayout buttonGroups;

        TextView captionText;

        LinearLayout commonItemLayout;

        RelativeLayout jacketGroup;

        TextView albumPurchaseButton;

        TextView headerTypeText;

        TextView headerType;

        LinearLayout headerGroup;

        LinearLayout discNoGroup;

        RelativeLayout purchaseGroup;

        TextView discNoText;

        TextView trackNoText;

        TextView titleText;

        TextView qualityText;

        TextView boughtText;

        TextView artistText;

        RelativeLayout topItemLayout;

        TextView purchaseText;

        TextView tieupText;

        ImageView newIcon;

        ImageView onlineLimitsIcon;

        ImageView privilegeIcon;

        ImageView albumIcon;

        ImageView hiresAlbumIcon;

        ImageView productImage;

        View albumLine;

        ImageView discountIcon;

        ImageView shortSoundIcon;

        RelativeLayout trackNoTrialGroup;

        TextView summaryTitle;

        LinearLayout albumButtonGroup;

        LinearLayout summaryTitleGroup;

        ImageView trialMark;

        LinearLayout optionLayout;

        FrameLayout seeMoreLayout;

        LinearLayout qualityBoughtGroup;

        LinearLayout itemGroup;

        /**
         * The three saved params are the layout params the row had when inflated; getView puts
         * them back on reused rows after another row replaced them.
         */
        LayoutParams artistParams;

        LayoutParams qualityBoughtParams;

        LayoutParams itemGroupParams;

    }

    /**
     * View creation.
     *
     * @param position
     *            the view position.
     * @param convertView
     *            the converted view.
     * @param parent
     *            the view parent.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Rows are recycled by the ListView, so every view state set below must be set again in
        // each branch or it leaks from the previous item bound to this row.
        final ViewHolder holder;
        // A new row is inflated and every sub-view is looked up once into the holder, which is
        // stored as the row's tag; a reused row just reads the holder back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
            holder = new ViewHolder();
            holder.trialButton = (ImageView) convertView.findViewById(R.id.product_trial);
            holder.trackNoTrialGroup = (RelativeLayout) convertView.findViewById(R.id.group_trackno_trial);
            holder.albumButtonGroup = (LinearLayout) convertView.findViewById(R.id.store_album_item_button_group);
            holder.buttonGroups = (LinearLayout) convertView.findViewById(R.id.layout_btn_groups);
            holder.headerGroup = (LinearLayout) convertView.findViewById(R.id.store_track_item_header);
            holder.summaryTitle = (TextView) convertView.findViewById(R.id.store_track_summary_title);
            holder.headerTypeText = ((TextView) convertView.findViewById(R.id.store_track_header_type_text));
            holder.headerType = ((TextView) convertView.findViewById(R.id.store_track_header_type));
            holder.albumPurchaseButton = (TextView) convertView.findViewById(R.id.store_track_header_album_purchase_button);
            holder.commonItemLayout = (LinearLayout) convertView.findViewById(R.id.layout_common_store_item);
            holder.discNoGroup = (LinearLayout) convertView.findViewById(R.id.store_track_item_group_discno);
            holder.purchaseGroup = (RelativeLayout) convertView.findViewById(R.id.layout_purchase_group);
            holder.captionText = (TextView) convertView.findViewById(R.id.store_track_item_text_caption);
            holder.discNoText = (TextView) convertView.findViewById(R.id.store_track_item_text_discno);
            holder.trackNoText = (TextView) convertView.findViewById(R.id.product_trackno);
            holder.titleText = (TextView) convertView.findViewById(R.id.product_title);
            holder.qualityText = (TextView) convertView.findViewById(R.id.product_quality);
            holder.boughtText = (TextView) convertView.findViewById(R.id.product_bought);
            holder.artistText = (TextView) convertView.findViewById(R.id.product_artist);
            holder.tieupText = (TextView) convertView.findViewById(R.id.product_tieup);
            holder.purchaseText = (TextView)convertView.findViewById(R.id.text_purchase);
            holder.newIcon = (ImageView) convertView.findViewById(R.id.product_new);
            holder.onlineLimitsIcon = (ImageView) convertView.findViewById(R.id.product_online_limits);
            holder.privilegeIcon = (ImageView) convertView.findViewById(R.id.product_privilege);
            holder.discountIcon = (ImageView) convertView.findViewById(R.id.product_discount);
            holder.hiresAlbumIcon = (ImageView) convertView.findViewById(R.id.product_album_hires);
            holder.albumIcon = (ImageView) convertView.findViewById(R.id.product_album);
            holder.productImage = (ImageView) convertView.findViewById(R.id.product_image);
            holder.shortSoundIcon = (ImageView) convertView.findViewById(R.id.product_short_sound);
            holder.trialMark = (ImageView) convertView.findViewById(R.id.icon_trial);
            holder.summaryTitleGroup = (LinearLayout) convertView.findViewById(R.id.store_track_item_group_summary_title);
            holder.jacketGroup = (RelativeLayout) convertView.findViewById(R.id.store_track_group_jacket);
            holder.topItemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_common_store_top_item);
            holder.albumLine = convertView.findViewById(R.id.album_line);
            holder.optionLayout = (LinearLayout) convertView.findViewById(R.id.store_track_item_option);
            holder.seeMoreLayout = (FrameLayout) convertView.findViewById(R.id.store_track_see_more);
            holder.qualityBoughtGroup = (LinearLayout) convertView.findViewById(R.id.layout_group_quality_bought);
            holder.itemGroup = (LinearLayout) convertView.findViewById(R.id.group_item);
            // Captured before any binding changes them, so these are the inflated defaults used
            // for restoring in the same-artist case.
            holder.artistParams = holder.artistText.getLayoutParams();
            holder.qualityBoughtParams = holder.qualityBoughtGroup.getLayoutParams();
            holder.itemGroupParams = holder.itemGroup.getLayoutParams();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Per-row derived values start empty or false on every call; the two passes below rely on
        // these defaults for any case a branch does not set.
        String discTitle = null;
        String photo = null;
        String purchaseText = null;
        String tieupText = null;
        String trackNoText = null;
        boolean showPrice = false;
        boolean showTrial = false;
        boolean isFooterEnabled = false;
        // Collects quality and duration text; if it stays empty the quality line is hidden.
        StringBuilder strBuilder = new StringBuilder();
        // A null item skips all binding and returns the row unchanged.
        BaseResponseData item = getItem(position);

        if (item != null) {
            boolean hasPresents = false;
            boolean isSold = false;
            String typeName;
            boolean shortSound = false;
            boolean showTrackNoAndTrial = false;
            String itemTitle;
            boolean onlineLimits = false;
            String itemArtist = null;
            boolean albumOnly = false;
            // Any item that is not an Album2 is cast to Track2 in the else branch, so another
            // BaseResponseData subtype there would throw ClassCastException.
            if (item instanceof Album2) {
                Album2 album = (Album2) item;
                // In albumMode an album is shown as a product with its own title, type icons,
                // price and trial; otherwise it is shown as the album header line of a track list.
                if (albumMode) {
                    itemTitle = album.title.get("ja");
                    // The plain and hi-res album icons are toggled independently from typeList, so
                    // an album listing both types shows both icons.
                    holder.albumIcon.setVisibility(album.typeList.contains("ALBUM") ? View.VISIBLE : View.GONE);
                    holder.hiresAlbumIcon.setVisibility(album.typeList.contains("HIRES_ALBUM") ? View.VISIBLE : View.GONE);

                    if (album.link != null) {
                        photo = album.link.get("photo");
                    }
                    // The price needs an "include" key; a discount price with an "include" key
                    // wins over the normal one, e.g. price include "2000" and discount include
                    // "1500" give "1500". Price and trial are shown only when the chosen text is
                    // non-empty.
                    if (album.price != null && !album.price.isEmpty() && album.price.containsKey("include")) {
                        if (album.discountPrice != null && !album.discountPrice.isEmpty()
                                && album.discountPrice.containsKey("include")) {
                            purchaseText = album.discountPrice.get("include");
                        } else {
                            purchaseText = album.price.get("include");
                        }
                        if (!TextUtils.isEmpty(purchaseText)) {
                            showPrice = true;
                            showTrial = true;
                        } else {
                            showPrice = false;
                            showTrial = false;
                        }
                    } else {
                        purchaseText = null;
                        showPrice = false;
                        showTrial = false;
                    }
                    // Every album row sets titleResId to the single list title, which the header
                    // caption and isEnabled read afterwards.
                    titleResId = R.string.store_track_listtitle_single;
                    typeName = getContext().getString(R.string.type_album);
                    String typeTitle = getContext().getString(R.string.store_track_title_type_single);
                    hasPresents = album.presents != null && !album.presents.isEmpty();
                    // Boolean.valueOf(String) is true only for "true" in any case, so null or
                    // other text gives false.
                    shortSound = Boolean.valueOf(album.shortSound);

                    titleSpan = new SpannableStringBuilder(typeTitle);
                    titleSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, typeTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.headerType.setVisibility(View.GONE);
                    holder.albumButtonGroup.setVisibility(View.GONE);
                } else {
                    // The disc title comes only from discNoTexts at this position; it is shown
                    // later in the summary title.
                    if (discNoTexts != null && discNoTexts.get(position) != null) {
                            discTitle = discNoTexts.get(position);
                    } else {
                        discTitle = null;
                    }
                    // The type test here ignores case, but the bitrate fallback just below
                    // compares "ALBUM" exactly.
                    if ("ALBUM".equalsIgnoreCase(album.type)) {
                        itemTitle = getContext().getString(R.string.album);
                    } else {
                        itemTitle = getContext().getString(R.string.type_hires_album);
                    }
                    String trackCount = album.trackCount;
                    // Quality text comes from the music files; a plain album with no quality text
                    // falls back to the normal bitrate string.
                    String strbitrate = AdvertisingHelper.getQualityText(album.musicfiles, getContext());
                    if (TextUtils.isEmpty(strbitrate) && "ALBUM".equals(album.type)) {
                        strbitrate = getContext().getResources().getString(R.string.store_track_bitrate_normal);
                    }
                    // Quality text is appended unless the album is HIRES_ALBUM and its first
                    // file's bit parses to 0; e.g. bit "0" appends nothing, bit "24" appends it. A
                    // non-numeric bit throws NumberFormatException.
                    if (album.musicfiles == null || album.musicfiles.isEmpty() || !"HIRES_ALBUM".equals(album.type) || TextUtils.isEmpty(album.musicfiles.get(0).bit)
                            || (Integer.parseInt(album.musicfiles.get(0).bit) != 0)) {
                        strBuilder.append(strbitrate);
                    } else {
                        strBuilder.append("");
                    }
                    // Builds "count/duration": with trackCount "12" and a positive playTime the
                    // text is the songs string, a slash, then the formatted duration; either part
                    // alone is used without the slash, and the result is wrapped by
                    // store_track_rate2 after a space if quality text exists.
                    String itemTime = "";
                    if (!TextUtils.isEmpty(trackCount)) {
                        itemTime = itemTime + getContext().getString(R.string.songs, album.trackCount);
                    }
                    // playTime must parse as a number; zero or negative hides the duration part.
                    if (!TextUtils.isEmpty(album.playTime) && Double.parseDouble(album.playTime) > 0) {
                        if (!TextUtils.isEmpty(itemTime)) {
                            itemTime = itemTime + "/";
                        }
                        itemTime = itemTime + AdvertisingHelper.formatDuration(album.playTime);
                    }
                    if (!TextUtils.isEmpty(itemTime)) {
                        if (!TextUtils.isEmpty(strBuilder)) {
                            strBuilder.append(" ");
                        }
                        strBuilder.append(getContext().getString(R.string.store_track_rate2, itemTime));
                    }

                    if (album.link != null) {
                        photo = album.link.get("photo");
                    }
                    // Same discount-first price choice as in albumMode, but only the price is
                    // shown here; trial stays off for this album header line.
                    if (album.price != null && !album.price.isEmpty() && album.price.containsKey("include")) {
                        if (album.discountPrice != null && !album.discountPrice.isEmpty()
                                && album.discountPrice.containsKey("include")) {
                            purchaseText = album.discountPrice.get("include");
                        } else {
                            purchaseText = album.price.get("include");
                        }
                        if (!TextUtils.isEmpty(purchaseText)) {
                            showPrice = true;
                        }
                    }
                    titleResId = R.string.store_track_listtitle_single;

                    typeName = getContext().getString(R.string.type_album);
                    String typeTitle = getContext().getString(R.string.store_track_title_type_single);

                    titleSpan = new SpannableStringBuilder(typeTitle);
                    titleSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, typeTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    hasPresents = album.presents != null && !album.presents.isEmpty();
                    shortSound = Boolean.valueOf(album.shortSound);
                    showTrial = false;
                }

                /*
                 * The first row shows the list header.
                 */
                if (position == 0) {
                    // Only the first row carries the list header with the caption from titleResId,
                    // the album purchase button and the bold type text.
                    holder.summaryTitleGroup.setVisibility(View.VISIBLE);

                    holder.headerGroup.setVisibility(View.VISIBLE);
                    holder.captionText.setVisibility(View.VISIBLE);
                    holder.captionText.setText(getContext().getString(titleResId));

                    if (albumPurchaseSpan != null) {
                        holder.albumPurchaseButton.setText(albumPurchaseSpan);
                        holder.albumPurchaseButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.albumPurchaseButton.setVisibility(View.GONE);
                    }
                    holder.headerTypeText.setVisibility(View.VISIBLE);
                    holder.headerTypeText.setText(titleSpan);

                    // For the album list title the album button group shows and the caption is
                    // replaced by the caption given to setTracks, or hidden when that is empty.
                    if (titleResId == R.string.store_track_listtitle_album) {
                        holder.albumButtonGroup.setVisibility(View.VISIBLE);
                        holder.headerTypeText.setText(titleSpan);
                        if (!TextUtils.isEmpty(caption)) {
                            holder.captionText.setText(caption);
                            holder.captionText.setVisibility(View.VISIBLE);
                        } else {
                            holder.captionText.setVisibility(View.GONE);
                        }
                    }
                    // Any list title other than album or single hides the whole header group
                    // again.
                    if (titleResId != R.string.store_track_listtitle_album && titleResId != R.string.store_track_listtitle_single) {
                        holder.headerGroup.setVisibility(View.GONE);
                    }
                } else {
                    // Rows after the first hide the header and summary groups so a recycled first
                    // row does not carry them over.
                    holder.headerGroup.setVisibility(View.GONE);
                    holder.summaryTitleGroup.setVisibility(View.GONE);
                }

            } else {
                // Tracks are bought when purchase reads "true"; an empty or missing value counts
                // as not bought.
                Track2 track = (Track2) item;
                isSold = !TextUtils.isEmpty(track.purchase) ? Boolean.valueOf(track.purchase) : false;
                String trackTitle = track.title.get("ja");
                // Artist source depends on the server: the nested artist name map's "ja" entry, or
                // the flat artistName field. Null and empty are both treated as no artist later
                // on.
                if (AdvertisingHelper.isDevServer(context)) {
                    if (track.artist != null && track.artist.name != null) {
                        itemArtist = track.artist.name.get("ja");
                    } else {
                        itemArtist = null;
                    }
                } else {
                    if (!TextUtils.isEmpty(track.artistName)) {
                        itemArtist = track.artistName;
                    } else {
                        itemArtist = "";
                    }
                }
                if (track.link != null) {
                    photo = track.link.get("photo");
                } else {
                    photo = null;
                }
                // Tracks use only the normal price with an "include" key; no discount price is
                // read for them.
                if (track.price != null && !track.price.isEmpty() && track.price.containsKey("include")) {
                    purchaseText = track.price.get("include");
                    if (!TextUtils.isEmpty(purchaseText)) {
                        showPrice = true;
                    }
                }

                // The product image is hidden by default for tracks; only the VIDEO case below
                // shows it again.
                holder.commonItemLayout.setGravity(Gravity.CENTER_VERTICAL);
                holder.productImage.setVisibility(View.GONE);

                // When the list title is album, the row is a track inside an album listing: track
                // number, first music comment as tie-up, type label from track.type, and the track
                // number and trial area are shown for every type.
                if (titleResId == R.string.store_track_listtitle_album) {
                    clearStartPadding(holder.commonItemLayout);
                    trackNoText = track.trackNo;

                    showTrial = false;

                    // The tie-up text is the first entry of the music comments list, or none when
                    // the list is absent or empty.
                    if (track.music != null && track.music.comment != null && !track.music.comment.isEmpty()) {
                        tieupText = track.music.comment.get(0);
                    } else {
                        tieupText = null;
                    }
                    titleResId = R.string.store_track_listtitle_album;
                    if (TextUtils.equals("SINGLE", track.type)) {
                        typeName = getContext().getString(R.string.single);
                        itemTitle = trackTitle;
                        showTrackNoAndTrial = true;
                    } else if (TextUtils.equals("VIDEO", track.type)) {
                        typeName = getContext().getString(R.string.video);
                        itemTitle = trackTitle;
                        showTrackNoAndTrial = true;
                    } else if (TextUtils.equals("RINGTONE", track.type)) {
                        typeName = getContext().getString(R.string.chakuuta);
                        itemTitle = trackTitle;
                        showTrackNoAndTrial = true;

                    } else if (TextUtils.equals("VOICE", track.type)) {
                        typeName = getContext().getString(R.string.voice);
                        itemTitle = trackTitle;
                        showTrackNoAndTrial = true;
                    } else if (TextUtils.equals("RBT", track.type)) {
                        typeName = getContext().getString(R.string.rbt);
                        itemTitle = trackTitle;
                        showTrackNoAndTrial = true;
                    } else {
                        typeName = getContext().getString(R.string.album);
                        itemTitle = trackTitle;
                        showTrackNoAndTrial = true;
                    }

                } else {
                    // Outside an album listing each track type sets its own list title and type
                    // label; the row then shows the type label as title and the track title as
                    // tie-up, with no artist and no track number area.
                    if (TextUtils.equals("VIDEO", track.type)) {
                        restorePadding(holder.commonItemLayout);
                        holder.productImage.setImageResource(R.drawable.noimage_vi);
                        holder.productImage.setVisibility(View.VISIBLE);
                        // Video rows keep a left padding equal to the top padding and show the
                        // video placeholder; the other types drop the left padding.
                        titleResId = R.string.store_track_listtitle_video;
                        typeName = getContext().getString(R.string.type_videoclip);

                        // Trial for videos depends on whether the trials include one for this
                        // type; a video in the first row also keeps the row tappable further down
                        // even when isEnabled is false.
                        showTrial = StoreTrackFragment.hasTrialOfType(track.trials, track.type);
                        if (position == 0) {
                            isFooterEnabled = true;
                        }

                    } else if (TextUtils.equals("RINGTONE", track.type)) {
                        clearStartPadding(holder.commonItemLayout);
                        titleResId = R.string.store_track_listtitle_ringtone;
                        typeName = getContext().getString(R.string.chakuuta);

                    } else if (TextUtils.equals("VOICE", track.type)) {
                        clearStartPadding(holder.commonItemLayout);
                        titleResId = R.string.store_track_listtitle_voice;
                        typeName = getContext().getString(R.string.type_voice);

                    } else if (TextUtils.equals("RBT", track.type)) {
                        clearStartPadding(holder.commonItemLayout);
                        titleResId = R.string.store_track_listtitle_rbt;
                        typeName = getContext().getString(R.string.rbt);

                    } else {
                        clearStartPadding(holder.commonItemLayout);
                        // An unrecognized type is treated as an album track and switches
                        // titleResId to the album list title, so rows bound after it take the
                        // album-listing branch above.
                        trackNoText = track.trackNo;
                        titleResId = R.string.store_track_listtitle_album;
                        typeName = getContext().getString(R.string.album);
                    }
                    // the type name is shown as the title and the track title as the tie-up text
                    itemArtist = "";
                    showTrackNoAndTrial = false;
                    itemTitle = typeName;
                    tieupText = trackTitle;
                }

                // Online limits are read only for rows that show the track number and trial area
                // and only outside albumMode.
                if (showTrackNoAndTrial && !albumMode) {
                    onlineLimits = Boolean.valueOf(track.onlineLimits);
                } else {
                    onlineLimits = false;
                }

                // RBT tracks never show presents; other tracks do when the track or its music has
                // presents, or when forcePresents is set.
                if ((TextUtils.equals("RBT", track.type))) {
                    hasPresents = false;
                } else {
                    hasPresents = (track.presents != null && !track.presents.isEmpty())
                            || (track.music != null && track.music.presents != null && !track.music.presents.isEmpty()) || forcePresents;
                }

                // Boolean.parseBoolean gives true only for "true" in any case; an empty value
                // means the track can be bought alone.
                if (!TextUtils.isEmpty(track.albumOnly)) {
                    albumOnly = Boolean.parseBoolean(track.albumOnly);
                } else {
                    albumOnly = false;
                }

                // In an album listing the quality text is followed by the first music file's play
                // time; e.g. a file with playTime "245" appends a space and the rate string around
                // the formatted duration.
                if (titleResId == R.string.store_track_listtitle_album) {
                    ArrayList<MusicFile> audioQualitys = track.musicfiles;
                    strBuilder.append(AdvertisingHelper.getQualityText(audioQualitys, getContext()));
                    if (audioQualitys != null && !audioQualitys.isEmpty()) {
                        final String playTime = audioQualitys.get(0).playTime;
                        final String duration = TextUtils.isEmpty(playTime) ? "" : (" " + getContext().getResources().getString(R.string.store_track_rate2,
                                AdvertisingHelper.formatDuration(playTime)));
                        strBuilder.append(duration);
                    }
                }

                // add header section
                if (StoreAlbumFragment.headerSections.containsKey(position)) {
                    // Header, footer and disc-number entries come from static maps in
                    // StoreAlbumFragment keyed by list position, so they must be filled for the
                    // same positions this adapter holds.
                    HashMap<String, Object> headerSection = (HashMap<String, Object>) StoreAlbumFragment.headerSections.get(position);

                    holder.summaryTitleGroup.setVisibility(View.VISIBLE);
                    holder.headerGroup.setVisibility(View.VISIBLE);
                    holder.captionText.setVisibility(View.VISIBLE);
                    holder.captionText.setText(getContext().getString(titleResId));

                    // A non-null album price shows the purchase button, tagged with the section's
                    // album and is_cma values so the item click handler can read them from the
                    // tapped view.
                    final SpannableStringBuilder albumPrice = (SpannableStringBuilder) headerSection.get("album_price");

                    if (albumPrice != null) {
                        holder.albumPurchaseButton.setText(albumPrice);
                        holder.albumPurchaseButton.setVisibility(View.VISIBLE);
                        // header album section purchase

                        final TextView albumPurchaseButton = holder.albumPurchaseButton;
                        HashMap<String, Object> headerAlbumSection = new HashMap<String, Object>();
                        headerAlbumSection.put("album", headerSection.get("album"));
                        headerAlbumSection.put("is_cma", headerSection.get("is_cma"));
                        holder.albumPurchaseButton.setTag(headerAlbumSection);
                        // The parent is cast to ListView, so this adapter only works inside a
                        // ListView; the click reports the button and its id for this position.
                        holder.albumPurchaseButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((ListView) parent).performItemClick(albumPurchaseButton, position, albumPurchaseButton.getId());
                            }
                        });
                    } else {
                        holder.albumPurchaseButton.setVisibility(View.GONE);
                    }
                    typeSpan = (SpannableStringBuilder) headerSection.get("album_type");
                    SpannableStringBuilder headerType = (SpannableStringBuilder) headerSection.get("header_type");
                    SpannableStringBuilder headerNotSold = (SpannableStringBuilder) headerSection.get("header_type_album_not_sold");

                    // With a price the header uses the 13dip header type text without background
                    // and puts the type in its own view; without one the type and not-sold texts
                    // are joined into one 16dip text on a background, and the joining turns the
                    // spans into plain strings.
                    if (!TextUtils.isEmpty(albumPrice) && albumPrice != null) {
                        holder.headerTypeText.setVisibility(View.VISIBLE);
                        holder.headerTypeText.setText(headerType);
                        holder.headerTypeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                        holder.headerTypeText.setBackgroundResource(0);
                        holder.headerType.setText(typeSpan);

                    } else {
                        holder.headerTypeText.setText(typeSpan + " " + headerNotSold);
                        holder.headerTypeText.setBackgroundResource(R.drawable.bg_store_track_header_type);
                        holder.headerTypeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        holder.headerType.setText("");
                    }

                    // For the album list title the album button group shows and the caption takes
                    // the section's bargain text, or is hidden when there is none.
                    if (titleResId == R.string.store_track_listtitle_album) {

                        holder.albumButtonGroup.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty((String) headerSection.get("bargain"))) {
                            holder.captionText.setText((String) headerSection.get("bargain"));
                            holder.captionText.setVisibility(View.VISIBLE);
                        } else {
                            holder.captionText.setVisibility(View.GONE);
                        }
                    }
                    if (titleResId != R.string.store_track_listtitle_album && titleResId != R.string.store_track_listtitle_single) {
                        holder.headerGroup.setVisibility(View.GONE);
                    }
                } else {
                    // Without a header entry only rows past the first hide the summary group,
                    // since the first row may still show it.
                    holder.headerGroup.setVisibility(View.GONE);
                    if (position != 0) {
                        holder.summaryTitleGroup.setVisibility(View.GONE);
                    }
                }

                // add album section footer
                if (StoreAlbumFragment.albumSections.containsKey(position)) {
                    // The section entry is copied before adding the footer position and the
                    // see-more view, so the shared map entry is not changed; the copy becomes the
                    // view's tag for the click handler.
                    HashMap<String, Object> albumSection = (HashMap<String, Object>) StoreAlbumFragment.albumSections.get(position);
                    HashMap<String, Object> footerSection = new HashMap<String, Object>();
                    footerSection.putAll(albumSection);
                    footerSection.put("position_footer", position);
                    footerSection.put("frame_layout", holder.seeMoreLayout);
                    if ((Boolean) albumSection.get("visible_footer")) {
                        holder.seeMoreLayout.setVisibility(View.VISIBLE);
                        holder.seeMoreLayout.setTag(footerSection);
                        // Re-enabled on each bind because the click handler disables it, which
                        // blocks repeated taps until the row is bound again.
                        holder.seeMoreLayout.setEnabled(true);
                        final FrameLayout seeMoreView = holder.seeMoreLayout;
                            holder.seeMoreLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setEnabled(false);
                                ((ListView) parent).performItemClick(seeMoreView, position, seeMoreView.getId());
                            }
                        });

                    } else {
                        holder.seeMoreLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.seeMoreLayout.setVisibility(View.GONE);
                }

                // add disc number
                if (StoreAlbumFragment.discNumbers.containsKey(position)) {
                    // A disc-number entry shows the disc line in place of the summary group;
                    // shortSound is cleared in both branches, so track rows never show the short
                    // sound icon.
                    holder.discNoGroup.setVisibility(View.VISIBLE);
                    holder.summaryTitleGroup.setVisibility(View.GONE);
                    holder.discNoText.setText(getContext().getString(R.string.disc_number_msg, StoreAlbumFragment.discNumbers.get(position)));
                    shortSound = false;
                } else {
                    holder.discNoGroup.setVisibility(View.GONE);
                    shortSound = false;
                }

            }
            // A track number is shown only when one was set; if the track's artist equals
            // artistName the title gets a trailing separator, e.g. title "Song" and artist equal
            // to artistName give "Song / ".
            if (!TextUtils.isEmpty(trackNoText)) {
                if (!TextUtils.isEmpty(itemTitle) && !TextUtils.isEmpty(itemArtist) && itemArtist.equals(artistName)) {
                    itemTitle = itemTitle + " / ";
                }
                holder.trackNoText.setVisibility(View.VISIBLE);
                holder.trackNoText.setText(trackNoText);
            } else {
                holder.trackNoText.setVisibility(View.GONE);
            }
            // Only Album2 rows outside albumMode can set a disc title; all other rows hide the
            // summary title.
            if (discTitle != null) {
                /**
                 * show the summary title group
                 */
                holder.summaryTitleGroup.setVisibility(View.VISIBLE);
                holder.summaryTitle.setVisibility(View.VISIBLE);
                holder.summaryTitle.setText(discTitle);
            } else {
                holder.summaryTitle.setVisibility(View.GONE);
            }
            // After loading, a track whose artist differs from artistName gets the artist under
            // the title, the quality group under the artist and a fixed item height; a matching
            // artist restores the inflated params, which a reused row needs.
            if (!TextUtils.isEmpty(itemTitle)) {
                if (listLoaded) {
                    if (!TextUtils.isEmpty(itemArtist)) {
                        holder.titleText.setText(itemTitle);
                        holder.artistText.setText(itemArtist);
                        holder.artistText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(artistName) && !artistName.equals(itemArtist)) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.BELOW, R.id.product_title);
                            holder.artistText.setLayoutParams(params);

                            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.BELOW, R.id.product_artist);
                            holder.qualityBoughtGroup.setLayoutParams(params);

                            Context context = getContext();
                            // The item height is an integer resource in dp converted to pixels for
                            // the new LinearLayout params.
                            int itemHeight = (int) AdvertisingHelper.dpToPx((float) context.getResources().getInteger(R.integer.group_item), context);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight);
                            holder.itemGroup.setLayoutParams(layoutParams);
                        } else {
                            holder.artistText.setLayoutParams(holder.artistParams);
                            holder.qualityBoughtGroup.setLayoutParams(holder.qualityBoughtParams);
                            holder.itemGroup.setLayoutParams(holder.itemGroupParams);
                        }
                    } else {
                        holder.titleText.setText(itemTitle);
                    }
                }else {
                    holder.titleText.setText(itemTitle);
                }
                holder.titleText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setVisibility(View.GONE);
            }
            // Before the list is loaded the artist is shown without any layout change.
            if(!TextUtils.isEmpty(itemArtist)) {
                if (!listLoaded) {
                    holder.artistText.setText(itemArtist);
                    holder.artistText.setVisibility(View.VISIBLE);
                }
            }
           
            if (!TextUtils.isEmpty(strBuilder)) {
                holder.qualityText.setVisibility(View.VISIBLE);
                holder.qualityText.setText(strBuilder);
            } else {
                holder.qualityText.setVisibility(View.GONE);
            }
            // The tie-up color is reset on each bind because applyMutedColors may have grayed it
            // for the row's previous item.
            holder.tieupText.setTextColor(getContext().getResources().getColor(R.color.font_color_gray_selector));
            // Bought and tie-up text share the space: a bought item shows the purchased label and
            // hides the tie-up.
            if (isSold) {
                holder.boughtText.setVisibility(View.VISIBLE);
                holder.tieupText.setVisibility(View.GONE);
                holder.boughtText.setTextColor(getContext().getResources().getColor(R.color.font_color_pink));
                holder.boughtText.setText(getContext().getString(R.string.store_track_already_purchased));
            } else {
                if (!TextUtils.isEmpty(tieupText)) {
                    holder.tieupText.setVisibility(View.VISIBLE);
                    holder.tieupText.setText(tieupText);
                    holder.boughtText.setVisibility(View.GONE);
                } else {
                    holder.tieupText.setVisibility(View.GONE);
                    holder.boughtText.setVisibility(View.GONE);
                }
            }
            // A price is formatted with the yen_mark string; otherwise the empty price text is
            // shown.
            if (!TextUtils.isEmpty(purchaseText)) {
                holder.purchaseText.setText(getContext().getString(R.string.yen_mark, purchaseText));
            } else {
                holder.purchaseText.setText(getContext().getString(R.string.empty_price));
            }

            // The new icon is hidden in both cases; online limits can show only for rows with the
            // track number and trial area.
            if (showTrackNoAndTrial) {
                holder.newIcon.setVisibility(View.GONE);

                if (onlineLimits) {
                    holder.onlineLimitsIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.onlineLimitsIcon.setVisibility(View.GONE);
                }
                if (hasPresents) {
                    holder.privilegeIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.privilegeIcon.setVisibility(View.GONE);
                }

            } else {
                holder.newIcon.setVisibility(View.GONE);
                holder.onlineLimitsIcon.setVisibility(View.GONE);

                if (hasPresents) {
                    holder.privilegeIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.privilegeIcon.setVisibility(View.GONE);
                }
            }
            // Only albums can show the short sound icon, since every track path clears shortSound.
            if (item instanceof Album2 && shortSound) {
                holder.shortSoundIcon.setVisibility(View.VISIBLE);
            } else {
                holder.shortSoundIcon.setVisibility(View.GONE);
            }
            // Without a photo a placeholder is chosen by type label: video labels get the video
            // image, others the album or music image by albumMode. With a photo the loader shows
            // the same placeholder until the image arrives.
            if (TextUtils.isEmpty(photo)) {
                if (TextUtils.equals(getContext().getString(R.string.type_videoclip), typeName)|| TextUtils.equals(getContext().getString(R.string.video), typeName)){
                    holder.productImage.setImageResource(R.drawable.noimage_vi);
                } else {
                    if (albumMode) {
                        holder.productImage.setImageResource(R.drawable.noimg_album_l);
                    } else {
                        holder.productImage.setImageResource(R.drawable.noimage_music_l);
                    }
                }
            }else if (TextUtils.equals(getContext().getString(R.string.type_videoclip), typeName)|| TextUtils.equals(getContext().getString(R.string.video), typeName)){
                // The placeholder bitmap is decoded from resources on every bind.
                imageLoader.display(Uri.parse(photo), holder.productImage, BitmapFactory.decodeResource(getContext().getResources(), R.drawable.noimage_vi));
            } else {
                    if (albumMode) {
                        imageLoader.display(Uri.parse(photo), holder.productImage, BitmapFactory.decodeResource(getContext().getResources(), R.drawable.noimg_album_l));
                    } else {
                        imageLoader.display(Uri.parse(photo), holder.productImage, BitmapFactory.decodeResource(getContext().getResources(), R.drawable.noimage_music_l));
                    }
                }
            
            // Jacket taps are reported as item clicks with the jacket group as the view; whether
            // they fire depends on the enabled state set below.
            final RelativeLayout jacketGroup = holder.jacketGroup;
            holder.jacketGroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(jacketGroup, position, jacketGroup.getId());
                }
            });

            // albumMode rows have no purchase group; otherwise it is shown with the pink button
            // background and made non-focusable so the row itself stays clickable.
            if (albumMode) {
                holder.purchaseGroup.setVisibility(View.GONE);
            } else {
                final RelativeLayout purchaseGroup = holder.purchaseGroup;
                holder.purchaseGroup.setVisibility(View.VISIBLE);
                holder.purchaseGroup.setBackgroundResource(R.drawable.btn_common_pink_selector);

                holder.purchaseGroup.setFocusable(false);
                holder.purchaseGroup.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        (((ListView) parent)).performItemClick(purchaseGroup, position, purchaseGroup.getId());
                    }
                });
            }
            
            // Track number and trial area taps are reported with the group as the view; its
            // enabled state is decided below and in trialButtonEnabled.
            final RelativeLayout trackNoTrialGroup = holder.trackNoTrialGroup;
            holder.trackNoTrialGroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(trackNoTrialGroup, position, trackNoTrialGroup.getId());
                }
            });
            AdvertisingHelper.setPinkButtonStyle(holder.albumPurchaseButton);
            AdvertisingHelper.setToggleButtonStyle(holder.trackNoTrialGroup, showTrackNoAndTrial);
            // A row counts as active when the track is not album-only and isEnabled allows it or
            // it is the first-row video; e.g. a priced track gets the selector background and an
            // enabled purchase button.
            if ((!albumOnly && (isEnabled(position) || isFooterEnabled))) {
                holder.commonItemLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.list_selector_wh));
                if (showPrice) {
                    holder.purchaseGroup.setEnabled(true);
                    AdvertisingHelper.setToggleButtonStyle(holder.purchaseGroup, showTrackNoAndTrial);
                } else {
                    // Without a price the purchase button is disabled and trial is dropped, except
                    // for the first-row video, and single list rows hide the purchase group.
                    holder.purchaseGroup.setEnabled(false);
                    if (!isFooterEnabled) {
                        showTrial = false;
                    }

                    if (titleResId == R.string.store_track_listtitle_single) {
                        holder.purchaseGroup.setVisibility(View.GONE);
                    }
                }
            } else {

                // Inactive rows get a plain white background and a disabled purchase button;
                // outside albumMode the price reads album_empty_price once loaded and empty_price
                // before.
                holder.commonItemLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
                // disable the purchase button
                holder.purchaseGroup.setEnabled(false);
                if (!albumMode) {
                    if (listLoaded) {
                        holder.purchaseText.setText(getContext().getString(R.string.album_empty_price));
                    } else {
                        holder.purchaseText.setText(getContext().getString(R.string.empty_price));
                    }
                }
                holder.trackNoTrialGroup.setEnabled(false);
                holder.trialButton.setEnabled(false);
                showTrial = false;
                if (titleResId == R.string.store_track_listtitle_single) {
                    holder.purchaseGroup.setVisibility(View.GONE);
                }
            }

            // Rows with the track number and trial area get a white top layout when active.
            if (showTrackNoAndTrial) {
                if (!albumOnly && (isEnabled(position))) {
                    holder.topItemLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
                }
            }

            // Trial enables the jacket and, in albumMode, the trial mark; video rows then show the
            // black button image over the product image.
            if (showTrial) {
                holder.jacketGroup.setEnabled(true);

                if (albumMode) {
                    holder.trialMark.setVisibility(View.VISIBLE);
                }
                if ((TextUtils.isEmpty(photo)&&TextUtils.equals(getContext().getString(R.string.type_videoclip), typeName))|| TextUtils.equals(getContext().getString(R.string.video), typeName)){
                    holder.productImage.setImageResource(R.drawable.btn_common_black);
                }
                
            } else {
                holder.jacketGroup.setEnabled(false);
                holder.trialMark.setVisibility(View.GONE);
            }
            
            // Runs after the enabled states above, so once the list is loaded its result for the
            // trial group replaces the disable done for inactive rows.
            trialButtonEnabled(holder, typeName, position);

            // After loading, the highlight style is applied first and then normal colors for
            // enabled rows or muted colors for others, so these colors win over the highlight text
            // color.
            if (listLoaded) {
                applyHighlightStyle(holder);
                 if (isEnabled(position) || !listLoaded) {
                    applyNormalColors(holder);
                } else {
                    applyMutedColors(holder);
                }

            } else {
                // Before loading the album line is hidden and the header type text uses 16dip.
                holder.albumLine.setVisibility(View.GONE);
                holder.headerTypeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            }
            
            // The option row shows when any of short sound, presents or online limits applies.
            if (!shortSound && (hasPresents == false && (onlineLimits == false))) {
                holder.optionLayout.setVisibility(View.GONE);
            } else {
                holder.optionLayout.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Before loading the trial group is hidden; after loading it shows, and it is enabled only for
     * tracks with trials whose type label is not the video label. Albums and tracks without trials
     * get the disabled icon.
     */
    private void trialButtonEnabled(final ViewHolder holder, final String type, int position) {
        if (listLoaded) {
            final Track2 item = getItem(position) instanceof Track2 ? (Track2) getItem(position) : null;
            holder.trackNoTrialGroup.setVisibility(View.VISIBLE);
            if (item != null) {
                if (item.trials != null && !item.trials.isEmpty()) {
                    if (type != null && type.equals(getContext().getString(R.string.video))) {
                        holder.trackNoTrialGroup.setEnabled(false);
                        holder.trialButton.setEnabled(false);
                        holder.trialButton.setImageResource(R.drawable.icon_prd_tri_albumlist_un);
                    } else {
                        holder.trackNoTrialGroup.setEnabled(true);
                        holder.trialButton.setEnabled(true);
                        holder.trialButton.setImageResource(R.drawable.icon_prd_tri_albumlist);
                    }
                } else {
                    holder.trackNoTrialGroup.setEnabled(false);
                    holder.trialButton.setEnabled(false);
                    holder.trialButton.setImageResource(R.drawable.icon_prd_tri_albumlist_un);
                }

            } else {
                holder.trackNoTrialGroup.setEnabled(false);
                holder.trialButton.setEnabled(false);
                holder.trialButton.setImageResource(R.drawable.icon_prd_tri_albumlist_un);
            }
        } else {
            holder.trackNoTrialGroup.setVisibility(View.GONE);

        }
    }

    /**
     * Shared loaded-list style: white button backgrounds, the high-rank price color and the
     * visible album line.
     */
    private void applyHighlightStyle(ViewHolder holder) {
        holder.buttonGroups.setBackgroundResource(R.color.white);
        holder.purchaseGroup.setBackgroundResource(R.color.white);
        holder.purchaseText.setTextColor(getContext().getResources().getColor(R.color.wid_store_item_high_rank));
        holder.albumLine.setVisibility(View.VISIBLE);
    }
    /**
     * Grays out an inactive row's texts, but the artist keeps its pink color.
     */
    private void applyMutedColors(ViewHolder holder) {
        holder.purchaseText.setTextColor(getContext().getResources().getColor(R.color.font_color_light_gray));
        holder.titleText.setTextColor(getContext().getResources().getColor(R.color.font_color_light_gray));
        holder.artistText.setTextColor(getContext().getResources().getColor(R.color.font_color_artist_pink));
        holder.tieupText.setTextColor(getContext().getResources().getColor(R.color.font_color_light_gray));
        holder.trackNoText.setTextColor(getContext().getResources().getColor(R.color.font_color_light_gray));
        holder.qualityText.setTextColor(getContext().getResources().getColor(R.color.font_color_light_gray));
    }

    /**
     * Colors for an active row; the tie-up color is not set here because getView resets it on
     * every bind.
     */
    private void applyNormalColors(ViewHolder holder) {
        holder.titleText.setTextColor(getContext().getResources().getColor(R.color.font_color_black));
        holder.trackNoText.setTextColor(getContext().getResources().getColor(R.color.font_color_black));
        holder.artistText.setTextColor(getContext().getResources().getColor(R.color.font_color_artist_pink));
        holder.purchaseText.setTextColor(getContext().getResources().getColor(R.color.wid_store_item_high_rank));
        holder.qualityText.setTextColor(getContext().getResources().getColor(R.color.font_color_gray));
    }

    /**
     * Always false, so the ListView never treats this adapter as empty and never swaps in an empty
     * view.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Non-track items are always enabled. A track is disabled when albumOnly is "true"; otherwise,
     * unless titleResId is the single list title, it is enabled only if its price has a non-empty
     * "include", e.g. include "250" enables it and a missing price disables it.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean singleChecked = true;
        BaseResponseData item = getItem(position);
        if (item instanceof Track2) {
            Track2 track = (Track2) item;
            // get enable state
            if (!TextUtils.isEmpty(track.albumOnly)) {
                singleChecked = Boolean.parseBoolean(track.albumOnly) != true;
            }
            if (singleChecked && titleResId != R.string.store_track_listtitle_single) {
                singleChecked = track.price != null && !track.price.isEmpty() && track.price.containsKey("include")
                        ? !TextUtils.isEmpty(track.price.get("include")) : false;
                
            }
        }
        return singleChecked;
        
    }

    /**
     * getView also rewrites this value while binding rows, so a value set here holds only until
     * the next row changes it.
     */
    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    /**
     * Sets the left padding to the value of the top padding.
     */
    public void restorePadding(View v) {
        // Sets the left padding equal to the top padding, e.g. top 8 gives left 8, keeping right
        // and bottom.
        v.setPadding(v.getPaddingTop(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
    }

    /**
     * Removes the left padding.
     */
    public void clearStartPadding(View v) {
        // Sets left padding to 0 and keeps the other three sides.
        v.setPadding(0, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
    }

    /**
     * Stores the header caption and spans, then appends the tracks to any items already present;
     * tracks must not be null. Change notification is switched off during the adds and one
     * notifyDataSetChanged follows, which in ArrayAdapter also turns notify-on-change back on.
     */
    public void setTracks(List<Track2> tracks, String string, SpannableStringBuilder typeSpan, SpannableStringBuilder title, SpannableStringBuilder albumPurchaseSpan) {
        this.caption = string;
        this.albumPurchaseSpan = albumPurchaseSpan;
        this.titleSpan = title;
        this.typeSpan = typeSpan;
        setNotifyOnChange(false);
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            add(tracks.get(i));
        }
        notifyDataSetChanged();
        // Set only here, so rows bound before the first setTracks use the not-loaded rules.
        listLoaded = true;
    }

    public void setAlbumMode(boolean albumMode) {
        // Should be set before rows are bound, since getView reads it for titles, icons, purchase
        // group and placeholders.
        this.albumMode = albumMode;
    }

    public void setForcePresents(boolean forcePresents) {
        // Read for each non-RBT track when computing presents.
        this.forcePresents = forcePresents;
    }

    public void setArtistName(String artistName) {
        // Compared with each track's artist in getView, for the title separator and the artist
        // line layout.
        this.artistName = artistName;
    }
    
}
