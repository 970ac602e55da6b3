/*
 * Turns the rows of a product cursor into list rows. The constructor and swapCursor both call
 * bindColumns, which looks up the cursor's column positions once, so bindView can read each row by
 * cached index. newView inflates the row layout, stores its child views in a ProductViewHolder and
 * puts that holder in the view's tag. bindView then reuses the holder to set texts, icons,
 * dividers and the jacket image. Jacket images load through a ReducedSizeImageLoader with a
 * placeholder that depends on the product type. Taps on the jacket area go to the
 * ProductItemClickListener along with the row position.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.ReducedSizeImageLoader;

public class ProductCursorAdapter2 extends ResourceCursorAdapter {

    /**
     * Receives jacket taps. onClick calls it directly, so it must be non-null whenever an enabled
     * jacket area can be tapped.
     */
    private ProductItemClickListener itemClickListener;

    /**
     * Column positions in the cursor currently held, written by bindColumns. Cursor.getColumnIndex
     * returns -1 for a column the cursor lacks.
     */
    private int titleIndex;
    private int typeIndex;
    private int photoUrlIndex;
    private int artistNameIndex;
    private int priceIndex;
    private int keepIndex;
    private int limitedIndex;
    private int privilegeIndex;
    private int prTextIndex;
    private int tieupIndex;

    /**
     * Display mode given to the constructor. Only bindColumns reads it, to pick which branch looks
     * up the columns.
     */
    private int displayMode;
    private ReducedSizeImageLoader imageLoader;

    /**
     * The third argument of onItemClick receives the view id of the clicked jacket layout.
     */
    public interface ProductItemClickListener {
        public void onItemClick(View v, int position, int purchase);
    }

    /**
     * Holds the child views that newView finds once, so bindView does not search the view tree
     * again each time a row is reused.
     */
    private static class ProductViewHolder {
        ImageView productImage;
        ImageView jacketImage;
        RelativeLayout jacketLayout;
        TextView titleText;
        ImageView titleIcon;
        TextView artistText;
        TextView tieupText;
        TextView promotionText;
        ImageView keepIcon;
        ImageView onlineLimitsIcon;
        ImageView privilegeIcon;
        TextView purchaseLabel;
        RelativeLayout purchaseGroup;
        TextView purchaseText;
        TextView trialText;
        RelativeLayout trialGroup;
        View topDivider;
        View bottomDivider;
    }

    /**
     * resourceId is the row layout that ResourceCursorAdapter inflates, and it must contain every
     * id that newView looks up. traceAll is passed to the superclass constructor as its boolean
     * flag.
     */
    public ProductCursorAdapter2(Context context, int resourceId,
            Cursor cursor, boolean traceAll, ProductItemClickListener listener,
            int displayMode) {
        super(context, resourceId, cursor, traceAll);
        itemClickListener = listener;
        this.displayMode = displayMode;

        // Must run before any bindView so the indexes match the first cursor. With a null cursor
        // the indexes keep their default of 0.
        bindColumns(cursor);

        Resources res = context.getResources();
        // アートワークのサイズを取得
        int size = res.getDimensionPixelSize(R.dimen.pick_up_list_thumb_height);
        Bitmap defaultImage = BitmapFactory.decodeResource(res,
                R.drawable.noimg_music);
        imageLoader = new ReducedSizeImageLoader(context, defaultImage);
        imageLoader.setSize(size);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indexes are refreshed before super.swapCursor, because the swap can notify the list and
        // start bindView calls on the new cursor.
        bindColumns(c);
        return super.swapCursor(c);
    }

    /**
     * With a null cursor the indexes from the previous cursor are left as they were.
     */
    private void bindColumns(Cursor c) {
        if (c != null) {
            if (displayMode == 0) {

                titleIndex = c.getColumnIndex("title");
                typeIndex = c.getColumnIndex("type");
                photoUrlIndex = c.getColumnIndex("photo_url");
                artistNameIndex = c.getColumnIndex("artist_name");
                priceIndex = c.getColumnIndex("price");
                tieupIndex = c.getColumnIndex("tieup");
                prTextIndex = c.getColumnIndex("pr_text");
                keepIndex = c.getColumnIndex("keep");
                limitedIndex = c.getColumnIndex("limited");
                privilegeIndex = c.getColumnIndex("previlege");
            } else {
                titleIndex = c.getColumnIndex("title");
                typeIndex = c.getColumnIndex("type");
                photoUrlIndex = c.getColumnIndex("photo_url");
                artistNameIndex = c.getColumnIndex("artist_name");
                priceIndex = c.getColumnIndex("price");
                tieupIndex = c.getColumnIndex("tieup");
                prTextIndex = c.getColumnIndex("pr_text");
                keepIndex = c.getColumnIndex("keep");
                limitedIndex = c.getColumnIndex("limited");
                privilegeIndex = c.getColumnIndex("previlege");
            }
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is the holder that newView attached, so every view bound here must have come
        // from newView.
        ProductViewHolder holder = (ProductViewHolder) view.getTag();

        final int position = cursor.getPosition();
        String title = cursor.getString(titleIndex);
        String artistName = cursor.getString(artistNameIndex);
        String tieup = cursor.getString(tieupIndex);
        String prText = cursor.getString(prTextIndex);
        String type = cursor.getString(typeIndex);
        cursor.getString(priceIndex);
        String photoUrl = cursor.getString(photoUrlIndex);
        // keep, limited and previlege are read as integer flags, and only the value 1 shows the
        // matching icon.
        int keep = cursor.getInt(keepIndex);
        int limited = cursor.getInt(limitedIndex);
        int previlege = cursor.getInt(privilegeIndex);

        // 楽曲名
        holder.titleText.setText(title);

        // アーティスト名
        if (!TextUtils.isEmpty(artistName)) {
            holder.artistText.setText(artistName);
            holder.artistText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the artist line's space in the row.
            holder.artistText.setVisibility(View.INVISIBLE);
        }

        // 商品の境界線
        holder.topDivider.setVisibility(View.VISIBLE);
        holder.bottomDivider.setVisibility(View.GONE);
        if (position + 1 == getCount()) {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }

        // タイアップ
        holder.tieupText.setVisibility(View.GONE);
        // The tie-up is shown only for non-ALBUM rows whose tie-up text is non-empty. It is hidden
        // first so a recycled row never keeps an old tie-up.
        if (!TextUtils.equals(type, "ALBUM") && !TextUtils.isEmpty(tieup)) {
            holder.tieupText.setText(tieup);
            holder.tieupText.setVisibility(View.VISIBLE);
        }

        // プロモーションタグ
        if (!TextUtils.isEmpty(prText)) {
            holder.promotionText.setVisibility(View.VISIBLE);
            holder.promotionText.setText(prText);
        } else {
            holder.promotionText.setVisibility(View.GONE);
        }

        // 画像を取得
        int defaultResId = getPlaceholderResource(type);
        // A null or empty URL shows the placeholder resource directly. Otherwise the loader
        // receives a placeholder bitmap, decoded again on each bind.
        if (TextUtils.isEmpty(photoUrl)) {
            holder.jacketImage.setImageResource(defaultResId);
        } else {
            Uri photoUri = Uri.parse(photoUrl);
            imageLoader.display(photoUri, holder.jacketImage,
                    BitmapFactory.decodeResource(mContext.getResources(), defaultResId));
        }

        // Icon
        holder.keepIcon.setVisibility(View.GONE);
        holder.onlineLimitsIcon.setVisibility(View.GONE);
        holder.privilegeIcon.setVisibility(View.GONE);
        if (!TextUtils.equals(type, "ALBUM")) {
            if (limited == 1) {
                holder.onlineLimitsIcon.setVisibility(View.VISIBLE);
            } else {
                holder.onlineLimitsIcon.setVisibility(View.GONE);
            }
        }
        if (keep == 1) {
            holder.keepIcon.setVisibility(View.VISIBLE);
        } else {
            holder.keepIcon.setVisibility(View.GONE);
        }
        if ((previlege == 1) && !TextUtils.equals(type, "RBT")) {
            holder.privilegeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.privilegeIcon.setVisibility(View.GONE);
        }

        // 購入／再生ボタンイベント設定
        final RelativeLayout jacketLayout = holder.jacketLayout;
        jacketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(jacketLayout, position,
                        jacketLayout.getId());
            }
        });

        // Only SINGLE, ALBUM and VIDEO enable the jacket area. A disabled View does not run its
        // click listener when touched, so other types never reach itemClickListener.
        if (TextUtils.equals(type, "SINGLE")
                || TextUtils.equals(type, "ALBUM")
                || TextUtils.equals(type, "VIDEO")) {
            jacketLayout.setEnabled(true);
            // Keeps the jacket area from taking focus away from the list row.
            jacketLayout.setFocusable(false);
        } else {
            jacketLayout.setEnabled(false);
        }
    }

    /**
     * ALBUM gets the album placeholder. Every other type, including null, gets the music
     * placeholder.
     */
    private int getPlaceholderResource(String type) {
        int resId = TextUtils.equals(type, "ALBUM") ? R.drawable.noimg_album
                : R.drawable.noimg_music;
        return resId;
    }

    /**
     * The product image, purchase group and trial group are hidden once here, and bindView never
     * shows them again.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rtn = super.newView(context, cursor, parent);
        ProductViewHolder holder = new ProductViewHolder();
        holder.productImage = (ImageView) rtn.findViewById(R.id.product_image);
        holder.titleIcon = (ImageView) rtn.findViewById(R.id.product_title_icon);
        holder.titleText = (TextView) rtn.findViewById(R.id.product_title);
        holder.artistText = (TextView) rtn.findViewById(R.id.product_artist);
        holder.tieupText = (TextView) rtn.findViewById(R.id.product_tieup);
        holder.promotionText = (TextView) rtn.findViewById(R.id.product_promotion);
        holder.purchaseText = (TextView) rtn.findViewById(R.id.text_purchase);
        holder.keepIcon = (ImageView) rtn.findViewById(R.id.product_keep);
        holder.onlineLimitsIcon = (ImageView) rtn.findViewById(R.id.product_online_limits);
        holder.privilegeIcon = (ImageView) rtn.findViewById(R.id.product_privilege);
        holder.trialText = (TextView) rtn.findViewById(R.id.text_trial);
        holder.trialGroup = (RelativeLayout) rtn.findViewById(R.id.layout_trial_group);
        holder.purchaseGroup = (RelativeLayout) rtn.findViewById(R.id.layout_purchase_group);
        // purchaseLabel and purchaseText both point to the same text_purchase view.
        holder.purchaseLabel = (TextView) rtn.findViewById(R.id.text_purchase);
        holder.topDivider = rtn.findViewById(R.id.item_top_divier);
        holder.bottomDivider = rtn.findViewById(R.id.item_bottom_divier);
        holder.jacketLayout = (RelativeLayout) rtn
                .findViewById(R.id.layout_cma_jacket_image);
        holder.jacketImage = (ImageView) rtn
                .findViewById(R.id.layout_track_image_jacket);

        holder.productImage.setVisibility(View.GONE);
        holder.purchaseGroup.setVisibility(View.GONE);
        holder.trialGroup.setVisibility(View.GONE);

        rtn.setTag(holder);
        return rtn;
    }
}
