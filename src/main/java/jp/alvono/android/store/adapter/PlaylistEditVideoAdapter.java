/*
 * Video variant of the playlist edit list. It overrides getView with its own layout and
 * ViewHolder, so no part of the parent's row binding runs. Each row shows the track name, the
 * artist name and a thumbnail. The thumbnail comes from the item's album-art path through one
 * shared JacketImageLoader, and a fixed placeholder is used when the path is empty.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.MediaUtils;

/**
 * ビデオ用のリストアダプター
 * 
 */
public class PlaylistEditVideoAdapter extends PlaylistEditAdapter {

    private static final String TAG = PlaylistEditVideoAdapter.class.getSimpleName();

    /**
     * Created once per adapter and reused for every row, so all thumbnails share its settings.
     */
    private JacketImageLoader thumbnailLoader;

    public PlaylistEditVideoAdapter(Context context, int resource) {
        super(context, resource);

        Resources resource_s = context.getResources();
        // The sizes are read in pixels from dimension resources, so the loader gets values scaled
        // for the device density.
        int width = resource_s.getDimensionPixelSize(R.dimen.thumbnail_width);
        int height = resource_s.getDimensionPixelSize(R.dimen.thumbnail_height);
        // Default bitmap handed to the loader, decoded once here rather than for each row.
        Bitmap defaultImg = BitmapFactory.decodeResource(resource_s, R.drawable.noimg_video);
        thumbnailLoader = new JacketImageLoader(context, defaultImg, width, height);
    }

    /**
     * 画面表示項目を制御
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        // アダプターの構築
        if (convertView == null) {
            // This class's own ViewHolder is nested and private, separate from the parent's, and
            // holds the thumbnail in place of the hi-res badge.
            view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_playlisteditvideo_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.text_title);
            holder.body = (TextView) view.findViewById(R.id.text_body);
            holder.thumbnail = (ImageView) view.findViewById(R.id.img_capture);
            // Only rows inflated here carry this holder, and getView returns no others, so the
            // cast below matches.
            view.setTag(holder);
        } else {
            view = convertView;
        }

        // パラメータの取得
        MediaParcelable item = getItem(position);

        if (item != null) {

            ViewHolder holder = (ViewHolder) view.getTag();

            String trackName = MediaUtils.getTrackName(getContext(), item.getTitle());
            holder.title.setText(trackName);

            // bodyにアーティスト名を表示
            String artistName = MediaUtils.getArtistName(getContext(), item.getArtistName());
            // The body shows only the artist, with no album part, unlike the parent's rows.
            holder.body.setText(artistName);

            // パスの取得を試み、あればサムネイルの取得を試みる
            String path = item.getAlbumArt();
            if (TextUtils.isEmpty(path)) {
                // An empty or null path sets the placeholder directly, which also replaces a
                // thumbnail left on a recycled row.
                holder.thumbnail.setImageResource(R.drawable.noimg_video);
            } else {
                // The path, the literal 1 and the target view are handed to the shared loader.
                thumbnailLoader.loadImage(path, 1, holder.thumbnail);
            }
        }
        return view;
    }

    /**
     * ViewHolder
     * 
     */
    private static class ViewHolder {

        /**
         * Track name.
         */
        TextView title;

        /**
         * Artist name.
         */
        TextView body;

        /**
         * Video thumbnail.
         */
        ImageView thumbnail;
    }
}
