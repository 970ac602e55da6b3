/*
 * Binds playlist video rows: a title with a trailing video icon, an artist line, and a thumbnail
 * filled by a JacketImageLoader or a placeholder, with dimmed colors for unsupported items. When
 * the inherited showSpinner flag is set, each row also shows a menu button, a delete button and a
 * reorder handle. Both buttons report taps by calling performItemClick on the parent ListView with
 * the row position plus the inherited offset. The handle sets the inherited dragging and
 * dragPosition fields when pressed.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.MediaUtils;

public class PlaylistVideoAdapter extends TrackListAdapter {

    private static final String TAG = PlaylistVideoAdapter.class.getSimpleName();
    /**
     * Built once per adapter from the thumbnail dimension resources and the noimg_video bitmap as
     * its default image, and shared by every row.
     */
    private JacketImageLoader thumbnailLoader;

    private static class PlaylistVideoViewHolder {
        TextView titleView;
        TextView bodyView;
        ImageView thumbnailView;
    }

    public PlaylistVideoAdapter(Context context, int textViewResourceId, int offset,
            boolean showSpinner) {
        super(context, textViewResourceId, offset, showSpinner);
        this.offset = offset;
        Resources res = context.getResources();
        // Sizes come in pixels from dimension resources, so they follow screen density.
        int insRecycleW = res.getDimensionPixelSize(R.dimen.thumbnail_width);
        int insRecycleH = res.getDimensionPixelSize(R.dimen.thumbnail_height);
        Bitmap defaultImg = BitmapFactory.decodeResource(res, R.drawable.noimg_video);
        thumbnailLoader = new JacketImageLoader(context, defaultImg, insRecycleW, insRecycleH);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // Inflated against the parent without attaching, so the layout's own params apply; the
        // holder is stored as the tag so a recycled view skips the findViewById calls.
        if (convertView == null) {
            itemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_playlistvideo_item, parent, false);

            PlaylistVideoViewHolder holder = new PlaylistVideoViewHolder();
            holder.titleView = (TextView) itemView.findViewById(R.id.text_title);
            holder.bodyView = (TextView) itemView.findViewById(R.id.text_body);
            holder.thumbnailView = (ImageView) itemView.findViewById(R.id.img_capture);
            itemView.setTag(holder);
        }

        // A null item leaves the view unbound, showing whatever it held when inflated or recycled.
        MediaParcelable m = getMediaAt(position);
        if (m != null) {
            PlaylistVideoViewHolder holder = (PlaylistVideoViewHolder) itemView.getTag();

            holder.titleView.setText(MediaUtils.getTrackName(getContext(), m.getTitle()));
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.playlist_video_icon, 0);

            String artistName = MediaUtils.getArtistName(getContext(), m.getArtistName());
            holder.bodyView.setText(artistName);

            String imgPath = m.getAlbumArt();
            // A null or empty art path sets the placeholder directly, which also replaces a
            // recycled row's old thumbnail; otherwise the loader fills the view.
            if (TextUtils.isEmpty(imgPath)) {
                holder.thumbnailView.setImageResource(R.drawable.noimg_video);
            } else {
                thumbnailLoader.loadImage(imgPath, 1, holder.thumbnailView);
            }
            // Colors are set in both branches because rows are recycled; a row that last showed an
            // unsupported item would otherwise keep the dimmed colors.
            if (m.getNonSupport() == false) {
                holder.titleView.setTextColor(getContext().getResources().getColor(
                        R.color.library_item_title));
                holder.bodyView.setTextColor(getContext().getResources().getColor(
                        R.color.library_item_body));
            } else {
                holder.titleView.setTextColor(getContext().getResources().getColor(
                        R.color.library_item_title_nonsupport));
                holder.bodyView.setTextColor(getContext().getResources().getColor(
                        R.color.library_item_body_nonsupport));
            }

            if (showSpinner) {
                // Captured by the listeners below; new listeners are attached on every bind, so a
                // recycled row never reports its previous position.
                final int pos = position;
                final LinearLayout spinnerLayout = (LinearLayout) itemView
                        .findViewById(R.id.layout_spinner);
                final ImageButton spinnerButton = (ImageButton) itemView.findViewById(R.id.button_spinner);
                spinnerButton.setVisibility(View.VISIBLE);
                spinnerButton.setFocusable(false);
                // Forwarded as an item click with spinnerLayout as the view and pos + offset as
                // the position, e.g. row 2 with offset 1 arrives as position 3, so the list's
                // item-click listener can tell a menu tap from a plain row tap by the view it
                // receives.
                spinnerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(spinnerLayout, pos + offset, 0);
                    }
                });
                // Swaps the background for pressed feedback; returning false leaves the event
                // unconsumed so the click listener still fires.
                spinnerButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                spinnerButton.setBackgroundResource(R.drawable.context_spinner_on);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_OUTSIDE:
                                spinnerButton.setBackgroundResource(R.drawable.context_spinner);
                                break;
                        }
                        return false;
                    }
                });

                ImageButton spinnerDelete = (ImageButton) itemView.findViewById(R.id.spinner_delete);
                spinnerDelete.setFocusable(false);
                // The delete button passes itself as the clicked view, which separates it from the
                // menu button's spinnerLayout.
                spinnerDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, pos + offset, 0);
                    }
                });
                spinnerDelete.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                ((ImageButton) v)
                                        .setImageResource(R.drawable.list_context_delete_on);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_OUTSIDE:
                                ((ImageButton) v).setImageResource(R.drawable.list_context_delete);
                                break;
                        }
                        return false;
                    }
                });

                ImageView lineChange = (ImageView) itemView.findViewById(R.id.img_thumbnail);
                lineChange.setVisibility(View.VISIBLE);
                // With a single item there is nothing to reorder, so the inactive handle image is
                // shown and the touch listener below does not start a drag.
                if (getCount() > 1) {
                    lineChange.setImageResource(R.drawable.list_linechang);
                } else {
                    lineChange.setImageResource(R.drawable.list_linechang_un);
                }
                lineChange.setFocusable(false);
                // 並べ替えハンドルが押されたらドラッグ開始位置を記録する
                lineChange.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN is handled: it records this row as the drag start when
                        // there is more than one item, and returning false lets the list keep
                        // receiving the gesture.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (getCount() > 1) {
                                    dragging = true;
                                    dragPosition = pos;
                                }
                                break;
                        }
                        return false;
                    }
                });
            }
        }
        return itemView;
    }

}
