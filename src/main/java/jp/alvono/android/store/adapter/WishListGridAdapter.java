/*
 * Binds WishListItem entries into cells inflated from the layout id given to the constructor,
 * showing title, artist, an optional tie-up line and a jacket loaded by key. An edit-mode flag
 * chooses between a delete button and a trial-listen group. The album-row layout also gets a
 * purchase area outside edit mode, showing the item's cpItemNumber and enabling the purchase
 * button only when it is non-empty. Clicks are forwarded to the parent's performItemClick with the
 * trial group's or purchase button's view id as the item id, or 0 for delete, so one listener on
 * the parent handles every action. The parent is cast to ListView.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.WishListBaseFragment.WishListItem;
import jp.alvono.android.store.media.JacketImageLoader;

public class WishListGridAdapter extends ArrayAdapter<WishListItem> {
    private static final String logTag = AlbumListAdapter.class.getSimpleName();

    /**
     * Created once in the constructor and used for every cell that has a non-empty key.
     */
    private JacketImageLoader thumbnailLoader;
    /**
     * Used both to inflate new cells and to decide whether the purchase area applies.
     */
    private int layoutResId;
    /**
     * Read only in getView, so a change shows on cells as they are next bound.
     */
    private boolean editMode = false;

    /**
     * Constructor
     *
     * @param context
     *            コンテキスト
     * @param resource
     *            リソースID
     */
    public WishListGridAdapter(Context context, int resource) {
        super(context, resource);

        // The album-row layout id stored here is what enables the purchase area in getView.
        layoutResId = resource;
        Resources res = context.getResources();

        // サムネイルイメージローダーを生成
        int width = res.getDimensionPixelSize(R.dimen.grid_thumbnail_width);
        int height = res.getDimensionPixelSize(R.dimen.grid_thumbnail_height);
        // The package placeholder is decoded once and given to the loader.
        Bitmap defaultImage = BitmapFactory.decodeResource(res, R.drawable.noimg_package);
        thumbnailLoader = new JacketImageLoader(context, defaultImage, width, height);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // ビューがなければインフレート
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater
                    .inflate(layoutResId, parent, false);

            WishListGridViewHolder viewHolder = new WishListGridViewHolder();

            viewHolder.trialGroup = (RelativeLayout)convertView.findViewById(R.id.layout_trial_group);
            viewHolder.purchaseGroup = (RelativeLayout)convertView.findViewById(R.id.layout_purchase_group);
            viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.img_icon);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.text_title);
            viewHolder.artistView = (TextView)convertView.findViewById(R.id.text_artist);
            viewHolder.tieupView = (TextView)convertView.findViewById(R.id.text_tieup);
            // The holder keeps all child views; the purchase area and price view are instead
            // looked up on each bind.
            viewHolder.deleteButton = (ImageButton)convertView.findViewById(R.id.btn_img_delete);

            convertView.setTag(viewHolder);
        }
        // データの取り出し
        WishListItem bean = getItem(position);
        // Text, listeners and mode-dependent visibility are all applied only for a non-null item,
        // so a null item leaves the reused cell as it was.
        if (bean != null) {
            WishListGridViewHolder viewHolder = (WishListGridViewHolder)convertView.getTag();

            viewHolder.titleView.setText(bean.title);
            viewHolder.artistView.setText(bean.artist);

            // Layouts without text_tieup leave this view null, so the album name is written only
            // where the view exists.
            if (viewHolder.tieupView != null) {
                viewHolder.tieupView.setText(bean.album);
            }

            // The item's key is used as the image URL; an empty key shows the placeholder.
            String url = bean.key;
            if (TextUtils.isEmpty(url)) {
                viewHolder.thumbnail.setImageResource(R.drawable.noimg_package);
            } else {
                thumbnailLoader.loadImage(Uri.parse(url), viewHolder.thumbnail);
            }

            // 試聴
            final RelativeLayout trialGroup = viewHolder.trialGroup;

            // Not focusable, so the cell can still receive item clicks.
            viewHolder.trialGroup.setFocusable(false);
            // Forwards with the trial group's view id as the item id, letting the listener tell a
            // trial tap apart from a purchase or a delete.
            viewHolder.trialGroup.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    ((ListView)parent).performItemClick(trialGroup, position, trialGroup.getId());
                }
            });

            // 削除
            viewHolder.deleteButton.setOnClickListener(new OnClickListener() {
                // Delete reports the clicked view with id 0.
                @Override
                public void onClick(View v)
                {
                    ((ListView)parent).performItemClick(v, position, 0);
                }
            });

            // 編集モード制御
            if (editMode) {
                // INVISIBLE keeps the trial group's space in the layout while the delete button is
                // shown; outside edit mode the delete button is GONE.
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.trialGroup.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.trialGroup.setVisibility(View.VISIBLE);
            }

            // アルバム列の場合は購入ボタンを付加
            if (layoutResId == R.layout.adapter_wishlist_album_item) {
                // In edit mode the purchase area is made INVISIBLE, keeping its space; otherwise
                // it is shown with a price and a bound button.
                if (!editMode) {
                    // 表示
                    convertView.findViewById(R.id.layout_btn_purchase).setVisibility(View.VISIBLE);

                    // 購入
                    final Button button = (Button)convertView.findViewById(R.id.btn_purchase);

                    // 金額表示
                    TextView priceView = (TextView) convertView.findViewById(R.id.text_price);

                    // A non-empty cpItemNumber is shown as the price and enables purchase;
                    // otherwise "0" is shown and the button is disabled.
                    if (!TextUtils.isEmpty(bean.cpItemNumber)) {
                        priceView.setText(bean.cpItemNumber);
                        button.setEnabled(true);
                    } else {
                        priceView.setText("0");
                        button.setEnabled(false);
                    }

                    button.setFocusable(false);
                    // The purchase click carries the button's view id as the item id.
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            ((ListView)parent).performItemClick(button, position, button.getId());
                        }
                    });
                } else {
                    convertView.findViewById(R.id.layout_btn_purchase).setVisibility(View.INVISIBLE);
                }
            }
        }

        return convertView;
    }

    /**
     * 編集モードを設定する
     */
    public void setEditMode(boolean editMode) {
        // Only stores the flag; cells already on screen change when getView binds them again, for
        // example after notifyDataSetChanged.
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * ViewHolder
     */
    private static class WishListGridViewHolder {
        ImageView thumbnail;
        RelativeLayout trialGroup;
        RelativeLayout purchaseGroup;
        ImageButton deleteButton;
        TextView titleView;
        TextView artistView;
        TextView tieupView;
    }
}
