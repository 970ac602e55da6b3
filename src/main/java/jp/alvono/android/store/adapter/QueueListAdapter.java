/*
 * Binds play-queue rows: a title, an "album / artist" line, a hi-res badge and a now-playing
 * indicator. setPlaybackState stores the playing row and whether playback is running, and getView
 * reads both on each bind. The list therefore has to redraw, for example through
 * notifyDataSetChanged, before a new state shows.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;

public class QueueListAdapter extends ArrayAdapter<MediaParcelable> {

    private static final String TAG = QueueListAdapter.class.getSimpleName();

    private boolean isPlaying = false;
    /**
     * Defaults to 0, so until setPlaybackState is first called, row 0 is treated as the playing
     * row.
     */
    private int playingPosition;

    private static class QueueListViewHolder {
        ImageView playingView;
        TextView titleView;
        TextView bodyView;
        ImageView hiresView;
    }

    public QueueListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_queuelist_item, parent, false);

            QueueListViewHolder holder = new QueueListViewHolder();
            holder.playingView = (ImageView) convertView.findViewById(R.id.image_playing);
            holder.titleView = (TextView) convertView.findViewById(R.id.text_title);
            holder.bodyView = (TextView) convertView.findViewById(R.id.text_body);
            holder.hiresView = (ImageView) convertView.findViewById(R.id.product_hires);
            convertView.setTag(holder);
        }

        MediaParcelable item = getItem(position);
        if (item != null) {
            QueueListViewHolder holder = (QueueListViewHolder) convertView.getTag();

            if (position == playingPosition) {
                holder.playingView.setImageResource(R.drawable.visualizer_anim);
                holder.playingView.setVisibility(View.VISIBLE);
                holder.titleView.setSelected(true);
                holder.bodyView.setSelected(true);
                try {
                    // The cast expects visualizer_anim to load as an AnimationDrawable; when
                    // paused, the animation stops and a static icon replaces it. Any exception
                    // here is swallowed, leaving the row as set above.
                    AnimationDrawable drawable = (AnimationDrawable) holder.playingView
                            .getDrawable();
                    if (isPlaying) {
                        drawable.start();
                    } else {
                        drawable.stop();
                        holder.playingView.setImageResource(R.drawable.icon_play_playing);
                    }
                } catch (Exception e) {
                }
            } else {
                // Other rows hide the indicator with INVISIBLE, which keeps its space so titles
                // stay aligned across rows.
                holder.playingView.setBackgroundResource(R.drawable.trans_mini);
                holder.playingView.setVisibility(View.INVISIBLE);
                holder.titleView.setSelected(false);
                holder.bodyView.setSelected(false);
            }

            holder.titleView.setText(MediaUtils.getTrackName(getContext(), item.getTitle()));
            // Badge visibility comes from the item's sample rate and bit depth via
            // AdvertisingHelper; both branches set it because rows are recycled.
            if (AdvertisingHelper.isHiResSupported(item.getSampleRate(), item.getBitsPer())) {
                holder.hiresView.setVisibility(View.VISIBLE);
            } else {
                holder.hiresView.setVisibility(View.GONE);
            }

            String album = "-";
            // The album name is used only when getFileType() equals the Long 1; any other value
            // keeps "-", giving a line such as "- / Artist".
            if (Long.valueOf(1).equals(item.getFileType())) {
                album = MediaUtils.getAlbumName(getContext(), item.getAlbumName());
            }
            String artist = MediaUtils.getArtistName(getContext(), item.getArtistName());

            holder.bodyView.setText(album + " / " + artist);
        }
        return convertView;
    }

    /**
     * 再生状態を表示
     * 
     * @param position 再生中のポジション
     * @param isPlaying 再生・一時停止区分
     */
    public void setPlaybackState(int position, boolean isPlaying) {
        this.playingPosition = position;
        this.isPlaying = isPlaying;
    }
}
