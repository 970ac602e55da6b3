/*
 * Builds the rows of a list of playlists shown when adding a track, one white title per
 * MediaParcelable. An icon is appended when the playlist type is "2", regardless of the track
 * being added. Rows are recycled through a ViewHolder that caches the title view.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.MediaParcelable;

public class PlaylistAddTrackAdapter extends ArrayAdapter<MediaParcelable> {

    private static final String TAG = PlaylistAddTrackAdapter.class.getSimpleName();

    public PlaylistAddTrackAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * ビューの取得。
     * 
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View view;

        // 初回のみ生成
        if (convertView == null) {
            // Passing false for attachToRoot lets the ListView attach the row itself, while parent
            // still supplies layout params.
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_playlist_add_track_choice_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.text_title);
            // The colour is set once when the row is created, because recycled rows keep it and
            // nothing else changes it.
            holder.title.setTextColor(Color.WHITE);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        // データを反映
        MediaParcelable item = getItem(position);

        if (item != null) {
            // The tag is always a ViewHolder, because every row this adapter returns was inflated
            // in the branch above.
            ViewHolder holder = (ViewHolder) view.getTag();
            //当該プレイリストがムービー(種別2)のときはアイコンをつける。リストに追加しようとしているトラックがムービーかどうかに関わらず。
            if (TextUtils.equals(String.valueOf(2),
                    item.getPlaylistType())) {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0,
                        0, R.drawable.playlist_video_icon, 0);
            } else {
                // Clearing the drawables matters on recycled rows, which may still show the video
                // icon from an earlier playlist.
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0,
                        0, 0, 0);
            }
            holder.title.setText(item.getTitle());
        }

        return view;
    }

    /**
     * ViewHolder。
     * 
     */
    private static class ViewHolder {

        /**
         * Cached title view, so findViewById runs only once per inflated row.
         */
        TextView title;
    }
}
