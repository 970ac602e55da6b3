/*
 * Binds WishResponse entries into rows inflated from the layout id given to the constructor, each
 * showing a name and a jacket image. The name and image URL come from the entry's music when
 * present, otherwise from its parent album's typical album, using the "ja" title and the "photo"
 * link. Images are shown through a Thumbnail helper whose size is set once from a dimension
 * resource.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse;
import jp.alvono.android.store.util.Thumbnail;

public class PurchaseWishListAdapter extends ArrayAdapter<WishResponse> {

    @SuppressWarnings("unused")
    private static final String logTag = PurchaseWishListAdapter.class.getSimpleName();

    /** ジャケット画像ローダー */
    private Thumbnail jacketLoader;

    /** レイアウトID */
    private int layoutResId;

    /**
     * Constructor
     *
     * @param context
     *            コンテキスト
     * @param resource
     *            リソースID
     */
    public PurchaseWishListAdapter(Context context, int resource) {
        super(context, resource);

        // Kept because getView inflates this layout for every new row.
        layoutResId = resource;
        Resources res = context.getResources();
        int gridThumbSize = res.getDimensionPixelSize(R.dimen.purchase_wishlist_jacket_size);
        jacketLoader = new Thumbnail();
        // The size is set once here and applies to every image shown through jacketLoader.
        jacketLoader.setSize(gridThumbSize);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // ビューがなければインフレート
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutResId, parent, false);
            PurchaseWishListViewHolder viewHolder = new PurchaseWishListViewHolder();
            viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.wishlist_music_thumbnail);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.wishlist_music_name);
            convertView.setTag(viewHolder);
        }
        // データの取り出し
        WishResponse bean = getItem(position);
        if (bean != null) {
            PurchaseWishListViewHolder viewHolder = (PurchaseWishListViewHolder)convertView.getTag();
            // The URL and name are reset on each bind so that a reused row whose item has neither
            // music nor a typical album shows no leftover name or image.
            String url = "";
            viewHolder.nameView.setText("");
            // Music takes precedence; the parent album is consulted only when music is null.
            if (bean.music != null) {
                viewHolder.nameView.setText(bean.music.title.get("ja"));
                url = bean.music.link.get("photo");
            } else if ((bean.parentAlbum != null) && (bean.parentAlbum.getTypicalAlbum() != null)) {
                // The typical album is fetched again for each field, and the title is read from
                // the "ja" key of its title map.
                viewHolder.nameView.setText(bean.parentAlbum.getTypicalAlbum().title.get("ja"));
                url = bean.parentAlbum.getTypicalAlbum().link.get("photo");
            }

            // With no URL, the thumbnail view is cleared.
            if (!TextUtils.isEmpty(url)) {
                // The string is parsed to a Uri before being passed to the loader.
                jacketLoader.display(Uri.parse(url), viewHolder.thumbnail);
            } else {
                viewHolder.thumbnail.setImageDrawable(null);
            }
        }
        return convertView;
    }

    private static class PurchaseWishListViewHolder {
        ImageView thumbnail;
        TextView nameView;
    }
}
