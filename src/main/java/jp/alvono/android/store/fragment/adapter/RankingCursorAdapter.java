/*
 * Turns the rows of a ranking cursor into list rows. The constructor and swapCursor call
 * bindColumns to cache column positions, and newView stores the child views in a RankingViewHolder
 * tag. bindView uses both to set the title, rank badge and colour, rank-movement arrow, tie-up,
 * hi-res quality line, jacket image, privilege icon and the trial/enabled state of the jacket
 * area. The mediaType set through setMediaType is shared by all rows and changes the privilege and
 * trial icons. Whether a hi-res album can be tapped also depends on a boolean in the default
 * SharedPreferences.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.Thumbnail;

public class RankingCursorAdapter extends ResourceCursorAdapter {

    /**
     * Receives jacket taps. It is called without a check, so it must be non-null whenever an
     * enabled jacket can be tapped.
     */
    private RankingItemClickListener itemClickListener;

    /**
     * Column positions in the cursor currently held, set by bindColumns. A column the cursor lacks
     * gets -1.
     */
    private int rankIndex;
    private int typeIndex;
    private int musicTitleIndex;
    private int artistNameIndex;
    private int albumTitleIndex;
    private int albumPriceIndex;
    private int linkPhotoIndex;
    private int tieupIndex;
    private int previousRankIndex;
    private int trialIndex;
    private int presentIndex;

    /**
     * rate and bit feed the quality line, which only HIRES_ALBUM rows show.
     */
    private int rateIndex;
    private int bitIndex;
    /**
     * Applies to every row. It stays null until setMediaType is called, and null counts as neither
     * RBT nor RINGTONE.
     */
    private String mediaType;
    private Thumbnail imageLoader;

    public interface RankingItemClickListener {
        public void onItemClick(View v, int position, int purchase);
    }

    private static class RankingViewHolder {
        ImageView productImage;
        ImageView jacketImage;
        ImageView trialImage;
        RelativeLayout jacketLayout;
        ImageView titleIcon;
        TextView titleText;
        TextView artistText;
        TextView tieupText;
        TextView numText;
        ImageView fluctuateIcon;
        TextView trialText;
        RelativeLayout trialGroup;
        TextView purchaseText;
        RelativeLayout purchaseGroup;
        ImageView singleIcon;
        ImageView voiceIcon;
        ImageView videoIcon;
        ImageView ringtoneIcon;
        ImageView rbtIcon;
        ImageView privilegeIcon;
        View topDivider;
        View bottomDivider;
        TextView qualityText;
    }

    public RankingCursorAdapter(Context context, int resourceId, Cursor cursor,
            boolean traceAll, RankingItemClickListener listener) {
        super(context, resourceId, cursor, traceAll);
        itemClickListener = listener;

        bindColumns(cursor);

        final Resources res = context.getResources();
        // Unlike the product adapter, Thumbnail gets no default bitmap here. Each display call
        // passes its own placeholder instead.
        final int size = res.getDimensionPixelSize(R.dimen.thumbnail_width);
        imageLoader = new Thumbnail();
        imageLoader.setSize(size);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indexes are updated before the superclass swap, which may trigger bindView calls on the
        // new cursor.
        bindColumns(c);
        return super.swapCursor(c);
    }

    /**
     * A null cursor leaves the previous indexes unchanged.
     */
    private void bindColumns(Cursor c) {
        if (c != null) {
            rankIndex = c.getColumnIndex("rank");
            previousRankIndex = c.getColumnIndex("previous_rank");
            typeIndex = c.getColumnIndex("type");
            musicTitleIndex = c.getColumnIndex("music_title");
            artistNameIndex = c.getColumnIndex("artist_name");
            albumTitleIndex = c.getColumnIndex("album_title");
            tieupIndex = c.getColumnIndex("tieup");
            linkPhotoIndex = c.getColumnIndex("link_photo");
            albumPriceIndex = c.getColumnIndex("album_price");
            trialIndex = c.getColumnIndex("trial");
            presentIndex = c.getColumnIndex("present");
            bitIndex = c.getColumnIndex("bit");
            rateIndex = c.getColumnIndex("rate");
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RankingViewHolder holder = (RankingViewHolder) view.getTag();

        // The position is captured for the click listener and used to decide the bottom divider.
        final int position = cursor.getPosition();
        String title = cursor.getString(musicTitleIndex);
        int rank = cursor.getInt(rankIndex);
        int previousRank = cursor.getInt(previousRankIndex);
        String type = cursor.getString(typeIndex);
        String artistName = cursor.getString(artistNameIndex);
        String tieup = cursor.getString(tieupIndex);
        String albumTitle = cursor.getString(albumTitleIndex);
        String linkPhoto = cursor.getString(linkPhotoIndex);
        String albumPrice = cursor.getString(albumPriceIndex);
        int trial = cursor.getInt(trialIndex);
        int present = cursor.getInt(presentIndex);
        String rate = cursor.getString(rateIndex);
        String bit = cursor.getString(bitIndex);

        // 商品の境界線
        holder.topDivider.setVisibility(View.VISIBLE);
        holder.bottomDivider.setVisibility(View.GONE);
        if (position + 1 == getCount()) {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }

        // 商品種別アイコン
        holder.singleIcon.setVisibility(View.GONE);
        holder.videoIcon.setVisibility(View.GONE);
        holder.ringtoneIcon.setVisibility(View.GONE);
        holder.voiceIcon.setVisibility(View.GONE);
        holder.rbtIcon.setVisibility(View.GONE);

        // タイアップ
        holder.tieupText.setVisibility(View.GONE);
        // ALBUM and HIRES_ALBUM rows show the album title in place of the music title and keep the
        // tie-up hidden. Other types show the tie-up only when it is non-empty.
        if (TextUtils.equals(type, "ALBUM")
                || TextUtils.equals(type, "HIRES_ALBUM")) {
            title = albumTitle;
        } else {
            if (!TextUtils.isEmpty(tieup)) {
                holder.tieupText.setVisibility(View.VISIBLE);
            } else {
                holder.tieupText.setVisibility(View.GONE);
            }

            // Text is set even when empty, which clears any tie-up left by a recycled row.
            holder.tieupText.setText(tieup);
        }

        if (TextUtils.equals(type, "HIRES_ALBUM")) {
            holder.qualityText.setVisibility(View.VISIBLE);
            // A missing rate or bit becomes an empty string. For example, rate "96" and bit "24"
            // pass format_khz("96") and format_bits("24") as the two arguments of
            // store_track_bitrate_hires.
            String bitRateText = mContext.getString(R.string.store_track_bitrate_hires,
                    ((!TextUtils.isEmpty(rate)) ? mContext.getString(R.string.format_khz, rate) : ""),
                    ((!TextUtils.isEmpty(bit)) ? mContext.getString(R.string.format_bits, bit) : ""));
            holder.qualityText.setText(bitRateText);
        } else {
            holder.qualityText.setVisibility(View.GONE);
        }

        // 楽曲名
        holder.titleText.setText(title);

        // No
        holder.numText.setText(String.valueOf(rank));

        // 順位表示の設定
        int rankResource = R.drawable.btn_common_rank_6;
        int rankFontColor = R.color.font_color_white;
        if (context != null) {
            Resources res = context.getResources();
            // Ranks 1 to 5 get their own badge with white text. Any other rank, including 0 or a
            // negative number, gets rank_6 with black text.
            switch (Integer.valueOf(rank)) {
                case 1:

                    rankResource = R.drawable.btn_common_rank_1;
                    rankFontColor = res.getColor(R.color.font_color_white);
                    break;
                case 2:
                    rankResource = R.drawable.btn_common_rank_2;
                    rankFontColor = res.getColor(R.color.font_color_white);
                    break;
                case 3:
                    rankResource = R.drawable.btn_common_rank_3;
                    rankFontColor = res.getColor(R.color.font_color_white);
                    break;
                case 4:
                    rankResource = R.drawable.btn_common_rank_4;
                    rankFontColor = res.getColor(R.color.font_color_white);
                    break;
                case 5:
                    rankResource = R.drawable.btn_common_rank_5;
                    rankFontColor = res.getColor(R.color.font_color_white);
                    break;
                default:
                    rankResource = R.drawable.btn_common_rank_6;
                    rankFontColor = res.getColor(R.color.font_color_black);
                    break;
            }
            holder.numText.setTextColor(rankFontColor);
        }
        holder.numText.setBackgroundResource(rankResource);

        // アーティスト名
        if (!TextUtils.isEmpty(artistName)) {
            holder.artistText.setVisibility(View.VISIBLE);
            holder.artistText.setText(artistName);
        } else {
            holder.artistText.setVisibility(View.INVISIBLE);
        }

        // 順位の変動を取得
        int fluctuateId = R.drawable.icon_rankup;
        if (rank == previousRank) {
            fluctuateId = R.drawable.icon_rankkeep;
        } else if (rank < previousRank || previousRank == -1) {
            fluctuateId = R.drawable.icon_rankup;
        } else if (rank >= previousRank) {
            fluctuateId = R.drawable.icon_rankdown;
        }
        holder.fluctuateIcon.setImageResource(fluctuateId);

        // 画像を取得
        int defaultResId = getPlaceholderResource(type);
        // A null or empty link_photo shows the placeholder directly. Otherwise the decoded
        // placeholder bitmap goes to Thumbnail.display.
        if (TextUtils.isEmpty(linkPhoto)) {
            holder.jacketImage.setImageResource(defaultResId);
        } else {
            Uri photoUri = Uri.parse(linkPhoto);
            imageLoader.display(photoUri,
                    holder.jacketImage,
                    BitmapFactory.decodeResource(mContext.getResources(), defaultResId));
        }

        // The privilege icon needs present == 1 and a media type that is not RBT.
        holder.privilegeIcon.setVisibility(
                ((present == 1) && !isRbt()) ? View.VISIBLE : View.GONE);

        if (isRbt()) {
            holder.trialImage.setVisibility(View.GONE);
        } else if (isRingtone()) {
            holder.trialImage.setVisibility(View.GONE);
        } else {
            holder.trialImage.setVisibility(View.VISIBLE);
        }

        // 購入／再生ボタンイベント設定
        final RelativeLayout jacketLayout = holder.jacketLayout;
        // The listener captures this bind's position, so a reused view reports the row it
        // currently displays.
        jacketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(jacketLayout, position,
                        jacketLayout.getId());
            }
        });

        // Every branch below sets both the jacket's enabled state and the trial icon. SINGLE,
        // VIDEO, ALVONO and HIRES_SINGLE need trial == 1. HIRES_ALBUM needs a non-null album_price
        // and the device preference. ALBUM needs only a non-null album_price. For example, a
        // SINGLE row with trial 0 falls to the last branch and is disabled.
        if ((TextUtils.equals(type, "SINGLE")
                || TextUtils.equals(type, "VIDEO")
                || TextUtils.equals(type, "ALVONO")
                || TextUtils.equals(type, "HIRES_SINGLE"))
                && trial == 1) {
            jacketLayout.setEnabled(true);
            holder.trialImage.setVisibility(View.VISIBLE);
        } else if ((TextUtils.equals(type, "HIRES_ALBUM"))
                && (albumPrice != null)) {
            // The preference defaults to false, so hi-res albums stay disabled until the flag is
            // stored as true.
            boolean isHiresPurchaseAvailable = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getBoolean("is_support_hires_device", false);
            if (isHiresPurchaseAvailable == false) {
                holder.jacketLayout.setEnabled(false);
                holder.trialImage.setVisibility(View.GONE);
            } else {
                jacketLayout.setEnabled(true);
                holder.trialImage.setVisibility(View.VISIBLE);
            }
        } else if ((TextUtils.equals(type, "ALBUM"))
                && (albumPrice != null)) {
            jacketLayout.setEnabled(true);
            holder.trialImage.setVisibility(View.VISIBLE);
        } else {
            holder.jacketLayout.setEnabled(false);
            holder.trialImage.setVisibility(View.GONE);
        }
    }

    /**
     * Both album types get the album placeholder, and all other types, including null, get the
     * music placeholder.
     */
    private int getPlaceholderResource(String type) {
        int resId = TextUtils.equals(type, "ALBUM")
                || TextUtils.equals(type, "HIRES_ALBUM")
                        ? R.drawable.noimg_album : R.drawable.noimg_music;
        return resId;
    }

    /**
     * The product image, trial group and purchase group are hidden once when the row is created,
     * and bindView never changes them.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rtn = super.newView(context, cursor, parent);
        RankingViewHolder holder = new RankingViewHolder();
        holder.productImage = (ImageView) rtn.findViewById(R.id.product_image);
        holder.titleIcon = (ImageView) rtn.findViewById(R.id.product_title_icon);
        holder.titleText = (TextView) rtn.findViewById(R.id.product_title);
        holder.artistText = (TextView) rtn.findViewById(R.id.product_artist);
        holder.tieupText = (TextView) rtn.findViewById(R.id.product_tieup);
        holder.numText = (TextView) rtn.findViewById(R.id.text_num);
        holder.fluctuateIcon = (ImageView) rtn.findViewById(R.id.img_fluctuate);
        holder.trialText = (TextView) rtn.findViewById(R.id.text_trial);
        holder.trialGroup = (RelativeLayout) rtn.findViewById(R.id.layout_trial_group);
        holder.purchaseGroup = (RelativeLayout) rtn.findViewById(R.id.layout_purchase_group);
        holder.purchaseText = (TextView) rtn.findViewById(R.id.text_purchase);
        holder.singleIcon = (ImageView) rtn.findViewById(R.id.product_single);
        holder.videoIcon = (ImageView) rtn.findViewById(R.id.product_video);
        holder.ringtoneIcon = (ImageView) rtn.findViewById(R.id.product_ringtone);
        holder.voiceIcon = (ImageView) rtn.findViewById(R.id.product_voice);
        holder.rbtIcon = (ImageView) rtn.findViewById(R.id.product_rbt);
        holder.privilegeIcon = (ImageView) rtn.findViewById(R.id.product_privilege);
        holder.topDivider = rtn.findViewById(R.id.item_top_divier);
        holder.bottomDivider = rtn.findViewById(R.id.item_bottom_divier);
        holder.qualityText = (TextView) rtn.findViewById(R.id.product_quality);
        holder.jacketLayout = (RelativeLayout) rtn
                .findViewById(R.id.layout_cma_jacket_image);
        holder.jacketImage = (ImageView) rtn.findViewById(R.id.layout_track_image_jacket);
        holder.trialImage = (ImageView) rtn.findViewById(R.id.store_track_image_trial);

        holder.productImage.setVisibility(View.GONE);
        holder.trialGroup.setVisibility(View.GONE);
        holder.purchaseGroup.setVisibility(View.GONE);

        rtn.setTag(holder);
        return rtn;
    }

    /** メディア種別を設定する */
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /** RBT か判定する */
    private boolean isRbt() {
        // Calling equals on the constant keeps a null mediaType from throwing.
        return "RBT".equals(mediaType);
    }

    /** RINGTONE か判定する */
    private boolean isRingtone() {
        return "RINGTONE".equals(mediaType);
    }
}
