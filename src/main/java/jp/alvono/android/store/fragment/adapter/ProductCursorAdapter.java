/*
 * Binds each row of a product cursor to a list item, filling in the title, artist, tie-up,
 * promotional text, jacket image, badge icons, a type label and the trial and purchase buttons.
 * Column indices are resolved by name when the adapter is built and again on every swapCursor, and
 * bindView reads the row through those indices. newView inflates the row layout and stores its
 * child views in a ViewHolder as the view's tag, which bindView reads back. Jacket images are
 * loaded through a ReducedSizeImageLoader sized to the thumbnail height, with a placeholder chosen
 * by product type. Button clicks go to the OnItemActionListener with the row position and the
 * clicked view's id.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ReducedSizeImageLoader;

/**
 * 商品一覧表示用Adapter
 */
public class ProductCursorAdapter extends ResourceCursorAdapter {

    /**
     * Built in the constructor with a default bitmap and the thumbnail height as its size;
     * bindView also passes a per-type placeholder on each display call.
     */
    private ReducedSizeImageLoader imageLoader;

    /**
     * Layout inflated by newView for every new row view.
     */
    private int layoutId;

    /**
     * Column indices filled by loadColumnIndices; they stay at 0 when the constructor gets a null
     * cursor and no later swapCursor has supplied one, and a column missing from the cursor gives
     * -1.
     */
    private int typeIndex;

    private int photoUrlIndex;

    private int artistIndex;

    private int titleIndex;

    private int tieupIndex;

    private int promotionIndex;

    private int keepIndex;

    private int limitedIndex;

    private int privilegeIndex;

    /**
     * Read as a string; bindView only checks whether it is empty to decide whether the purchase
     * button is enabled.
     */
    private int priceIndex;

    /**
     * Callback for the trial and purchase buttons; actionId is the id of the clicked group view
     * and position is the cursor row at bind time.
     */
    public interface OnItemActionListener {
        public void onItemAction(View view, int position, int actionId);
    }

    /**
     * Child views looked up once in newView and reused by every bindView on the same row view.
     */
    private static class ViewHolder {
        TextView itemTitle;

        ImageView titleIcon;

        TextView title;

        TextView artist;

        TextView tieup;

        TextView promotion;

        ImageView keepImage;

        ImageView limitedImage;

        ImageView privilegeImage;

        TextView trialText;

        // 試聴
        RelativeLayout trialGroup;

        // 購入
        RelativeLayout purchaseGroup;

        TextView purchaseText;

        // 商品タイプ
        TextView typeLabel;

        ImageView productImage;

    }

    /**
     * Receives the trial and purchase clicks wired up in bindView.
     */
    private OnItemActionListener listener;

    /**
     * 商品一覧表示用Adapter
     *
     * @param context
     * @param layout
     *            レイアウト
     * @param cursor
     *            カーソル
     * @param autoRequery
     *            再クエリ処理
     * @param l
     *            リスナ
     */
    public ProductCursorAdapter(Context context, int layout, Cursor cursor, boolean autoRequery, OnItemActionListener l) {
        super(context, layout, cursor, autoRequery);
        layoutId = layout;
        listener = l;


        // Indices must be resolved before the first bindView; a null cursor leaves them unset.
        loadColumnIndices(cursor);

        Resources res = context.getResources();
        // Thumbnail height in pixels, used as the loader's target size.
        int defaultSize = res.getDimensionPixelSize(R.dimen.pick_up_list_thumb_height);
        Bitmap defaultImage = BitmapFactory.decodeResource(res,
                        R.drawable.noimg_music);

        // 変形サイズ用ImageLoader
        imageLoader = new ReducedSizeImageLoader(context, defaultImage);
        imageLoader.setSize(defaultSize);
    }

    /**
     * カーソルから各カラムインデックスを取得する
     *
     * @param cursor
     *            カーソル
     */
    private void loadColumnIndices(Cursor cursor) {
        // A null cursor, as from swapCursor(null), keeps the previous indices instead of clearing
        // them.
        if (cursor != null) {
            titleIndex = cursor.getColumnIndex("title");
            typeIndex = cursor.getColumnIndex("type");
            photoUrlIndex = cursor.getColumnIndex("photo_url");
            artistIndex = cursor.getColumnIndex("artist_name");
            priceIndex = cursor.getColumnIndex("price");
            tieupIndex = cursor.getColumnIndex("tieup");
            promotionIndex = cursor.getColumnIndex("pr_text");
            keepIndex = cursor.getColumnIndex("keep");
            limitedIndex = cursor.getColumnIndex("limited");
            privilegeIndex = cursor.getColumnIndex("previlege");
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indices are refreshed before the cursor is handed to the superclass, so any later bind
        // reads the new cursor's column order.
        loadColumnIndices(c);
        return super.swapCursor(c);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Holder attached in newView.
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Kept final so the click listeners built below report this row even after the cursor has
        // moved on.
        final int position = cursor.getPosition();

        // 商品タイトル
        String title = cursor.getString(titleIndex);
        // アーティスト名
        String artistName = cursor.getString(artistIndex);
        // タイアップ名
        String tieupName = cursor.getString(tieupIndex);
        // PRテキスト
        String promotion = cursor.getString(promotionIndex);
        // 商品タイプ
        String type = cursor.getString(typeIndex);
        // 価格
        String priceType = cursor.getString(priceIndex);
        // ジャケット画像
        String imagePath = cursor.getString(photoUrlIndex);

        // Each badge flag counts only when the value is exactly 1; 0 or any other value hides the
        // badge.
        int keepIcon = cursor.getInt(keepIndex);
        // オンライン限定特典アイコンの表示状態データを取得する
        int limitedIcon = cursor.getInt(limitedIndex);
        // 特典があるアイコンの表示状態データを取得する
        int containsPrivileges = cursor.getInt(privilegeIndex);

        // 商品名称設定
        holder.title.setText(title);

        // アーティスト名称設定
        if (!TextUtils.isEmpty(artistName)) {
            holder.artist.setText(artistName);
            holder.artist.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the artist line's space, while the tie-up and promotion lines below
            // use GONE and collapse.
            holder.artist.setVisibility(View.INVISIBLE);
        }

        // Reset first because row views are recycled; the tie-up then shows only for non-ALBUM
        // rows with text, so an ALBUM row with a tie-up keeps it hidden and gets the album icon.
        holder.tieup.setVisibility(View.GONE);
        if (TextUtils.equals(type, "ALBUM")) {
            holder.titleIcon.setImageResource(R.drawable.icon_common_album_subnormal);
        }
        else {
            if (!TextUtils.isEmpty(tieupName)) {
                holder.tieup.setText(tieupName);
                holder.tieup.setVisibility(View.VISIBLE);
            }
            holder.titleIcon.setImageResource(R.drawable.icon_common_music_subnormal);
        }

        // PRテキスト
        if (!TextUtils.isEmpty(promotion)) {
            holder.promotion.setVisibility(View.VISIBLE);
            holder.promotion.setText(promotion);
        } else {
            holder.promotion.setVisibility(View.GONE);
        }

        // ジャケット画像設定
        int defaultImage = getDefaultImage(type);
        // An empty path shows the type's placeholder directly; otherwise the loader shows the
        // image, with the same placeholder decoded to a bitmap on every bind.
        if (TextUtils.isEmpty(imagePath)) {
            holder.productImage.setImageResource(defaultImage);
        } else {
            imageLoader.display(Uri.parse(imagePath), holder.productImage,
                    BitmapFactory.decodeResource(mContext.getResources(), defaultImage));
        }

        // 最初はタイトルを表示する
        if (cursor.getPosition() == 0) {
            // Only cursor row 0 shows the section heading; every other row hides it, which also
            // clears a heading left on a recycled view.
            holder.itemTitle.setVisibility(View.VISIBLE);
        } else {
            holder.itemTitle.setVisibility(View.GONE);
        }

        // アイコン周り制御
        holder.keepImage.setVisibility(View.GONE);
        // All three badges start hidden so a recycled row does not keep badges from an earlier
        // item.
        holder.limitedImage.setVisibility(View.GONE);
        holder.privilegeImage.setVisibility(View.GONE);

        // アルバムの場合は表示しない
        if (!TextUtils.equals(type, "ALBUM")) {
            // The limited badge shows for non-ALBUM rows with flag 1; ALBUM rows keep the hidden
            // state set above.
            if (limitedIcon == 1) {
                holder.limitedImage.setVisibility(View.VISIBLE);
            } else {
                holder.limitedImage.setVisibility(View.GONE);
            }
        }

        // ☆：キープアイコン
        if (keepIcon == 1) {
            holder.keepImage.setVisibility(View.VISIBLE);
        } else {
            holder.keepImage.setVisibility(View.GONE);
        }

        // 特典アイコン
        // RBTの場合は表示しない
        if (containsPrivileges == 1 && !TextUtils.equals(type, "RBT")) {
            // Needs flag 1 and a type other than RBT, so an RBT row with flag 1 still hides the
            // badge.
            holder.privilegeImage.setVisibility(View.VISIBLE);
        } else {
            holder.privilegeImage.setVisibility(View.GONE);
        }

        // 試聴ボタン周り制御
        final RelativeLayout trialGroup = holder.trialGroup;
        // Background, icon and line count are reset on each bind; the standard trial icon is
        // swapped for the album icon below only for ALBUM.
        trialGroup.setBackgroundResource(R.drawable.btn_common_black_selector);
        holder.trialText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_common_unit_tri_s, 0, 0);
        holder.trialText.setMinLines(1);
        // 試聴ボタン（SINGLE・ALBUM・VIDEOのみ試聴可能）
        if (TextUtils.equals(type, "SINGLE") || TextUtils.equals(type, "ALBUM")
                || TextUtils.equals(type, "VIDEO")) {
            // Trial is enabled only for SINGLE, ALBUM and VIDEO.
            trialGroup.setClickable(true);
            trialGroup.setEnabled(true);

            trialGroup.setFocusable(false);

            if (TextUtils.equals(type, "ALBUM")) {
                holder.trialText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_common_unit_tri_a, 0, 0);
            }
            trialGroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the group view, the captured row position and the group's id.
                    listener.onItemAction(trialGroup, position, trialGroup.getId());
                }
            });

            AdvertisingHelper.setBlackButtonStyle(trialGroup);
        } else {
            // Other types are disabled, so a click listener set in an earlier bind of this
            // recycled view does not fire.
            trialGroup.setEnabled(false);
        }

        final RelativeLayout purchaseGroup = holder.purchaseGroup;
        // Purchase button styling and clickability are reset on every bind.
        purchaseGroup.setBackgroundResource(R.drawable.btn_common_pink_selector);
        holder.purchaseText.setMinLines(1);
        purchaseGroup.setClickable(true);
        // 価格パラメータがない場合、ボタンの状態
        if (TextUtils.isEmpty(priceType)) {

            // An empty price disables both buttons, overriding the trial enabling above, so a
            // SINGLE row with no price has a disabled trial button too.
            trialGroup.setBackgroundResource(R.drawable.btn_common_black_selector);

            trialGroup.setEnabled(false);
            purchaseGroup.setEnabled(false);

            // ALBUM, VIDEO, VOICE, RINGTONE and RBT each get their own label; any other value,
            // including null, gets the single label.
            boolean flag = TextUtils.equals(type, "ALBUM");
            if (flag) {
                holder.typeLabel.setText(context.getString(R.string.album));
            } else if (TextUtils.equals(type, "VIDEO")) {
                holder.typeLabel.setText(context.getString(R.string.video));
            } else if (TextUtils.equals(type, "VOICE")) {
                holder.typeLabel.setText(context.getString(R.string.voice));
            } else if (TextUtils.equals(type, "RINGTONE")) {
                holder.typeLabel.setText(context.getString(R.string.chakuuta));
            } else if (TextUtils.equals(type, "RBT")) {
                holder.typeLabel.setText(context.getString(R.string.rbt));
            } else {
                holder.typeLabel.setText(context.getString(R.string.single));
            }

        } else {

            // Same type-to-label mapping as the no-price branch; then the purchase button is
            // enabled and wired to the listener.
            boolean flag = TextUtils.equals(type, "ALBUM");
            if (flag) {
                holder.typeLabel.setText(context.getString(R.string.album));
            } else if (TextUtils.equals(type, "VIDEO")) {
                holder.typeLabel.setText(context.getString(R.string.video));
            } else if (TextUtils.equals(type, "VOICE")) {
                holder.typeLabel.setText(context.getString(R.string.voice));
            } else if (TextUtils.equals(type, "RINGTONE")) {
                holder.typeLabel.setText(context.getString(R.string.chakuuta));
            } else if (TextUtils.equals(type, "RBT")) {
                holder.typeLabel.setText(context.getString(R.string.rbt));
            } else {
                holder.typeLabel.setText(context.getString(R.string.single));
            }

            purchaseGroup.setEnabled(true);

            purchaseGroup.setFocusable(false);
            purchaseGroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemAction(purchaseGroup, position, purchaseGroup.getId());
                }
            });

            AdvertisingHelper.setPinkButtonStyle(purchaseGroup);
        }
    }

    /**
     * ALBUM gets the album placeholder; every other type, including null, gets the music
     * placeholder.
     */
    private int getDefaultImage(String type) {
        int image = R.drawable.noimg_music;
        if (TextUtils.equals(type, "ALBUM")) {
            image = R.drawable.noimg_album;
        }
        return image;
    }

    /**
     * Inflates the row layout, fills a ViewHolder and stores it as the view's tag, which bindView
     * depends on.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        super.newView(context, cursor, parent);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(layoutId, null);
        final ViewHolder holder = new ViewHolder();

        holder.itemTitle = (TextView) v.findViewById(R.id.text_item_title);
        holder.productImage = (ImageView) v.findViewById(R.id.product_image);
        holder.titleIcon = (ImageView) v.findViewById(R.id.product_title_icon);
        holder.title = (TextView) v.findViewById(R.id.product_title);
        holder.artist = (TextView) v.findViewById(R.id.product_artist);
        holder.tieup = (TextView) v.findViewById(R.id.product_tieup);
        holder.promotion = (TextView) v.findViewById(R.id.product_promotion);

        // Looked up by the same id as purchaseText below, so both fields refer to the same view in
        // the row.
        holder.typeLabel = (TextView) v.findViewById(R.id.text_purchase);
        holder.trialText = (TextView) v.findViewById(R.id.text_trial);
        holder.trialGroup = (RelativeLayout) v.findViewById(R.id.layout_trial_group);

        holder.purchaseGroup = (RelativeLayout) v.findViewById(R.id.layout_purchase_group);
        holder.purchaseText = (TextView) v.findViewById(R.id.text_purchase);

        holder.keepImage = (ImageView) v.findViewById(R.id.product_keep);
        holder.limitedImage = (ImageView) v.findViewById(R.id.product_online_limits);
        holder.privilegeImage = (ImageView) v.findViewById(R.id.product_privilege);

        v.setTag(holder);

        return v;
    }
}
