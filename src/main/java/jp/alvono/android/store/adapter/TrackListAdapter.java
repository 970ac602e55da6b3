/*
 * Draws track rows and manages reordering the list by dragging. Each row gets a title with an icon
 * chosen by file type (16 video; 2, 4 and 8 ringtone), an "album / artist" line, a hi-res badge
 * found by track id, and greyed colours for items flagged as non-supported. When showSpinner is
 * set, rows also get a spinner and a delete button that report through ListView.performItemClick
 * at position plus offset, and a handle whose touch-down starts a drag. The host then reads
 * isDragging and getDragPosition, calls moveTrack as the target row changes, and calls resetDrag
 * at the end. moveTrack keeps the adapter and the caller's list in the same order by swapping
 * neighbours.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;

/**
 * 楽曲一覧リスト描画用アダプター
 */
public class TrackListAdapter extends ArrayAdapter {

    private static final String TAG = TrackListAdapter.class.getSimpleName();

    /**
     * Added to row positions reported through performItemClick; protected, so subclasses can read
     * it.
     */
    protected int offset = 0;

    /**
     * When false, no spinner, delete button or drag handle is set up, and those views keep their
     * layout defaults.
     */
    protected boolean showSpinner;

    /**
     * Row being dragged, with -1 meaning none; updated by the handle's touch, setDragPosition and
     * each moveTrack.
     */
    protected int dragPosition = -1;

    /**
     * Set on touch-down of a handle and cleared only by resetDrag.
     */
    protected boolean dragging = false;

    /**
     * The adapter is a raw ArrayAdapter, so getItem is routed through getMediaAt to hand out the
     * typed item.
     */
    @Override
    public Object getItem(int position) {
        return getMediaAt(position);
    }

    /**
     * The resource passed to super is not used for rows, since getView always inflates its own
     * layout.
     */
    public TrackListAdapter(Context context, int resource, int offset,
            boolean showSpinner) {
        super(context, resource);
        this.offset = offset;
        this.showSpinner = showSpinner;
    }

    /**
     * ビューの取得。
     * 
     */
    @Override
    public View getView(final int position, View convertView,
            final ViewGroup parent) {

        View view;

        // 初回は生成
        if (convertView == null) {

            // Passing false for attachToRoot lets the ListView attach the row itself.
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_playlisttrack_item, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.title = (TextView) view.findViewById(R.id.text_title);
            holder.body = (TextView) view.findViewById(R.id.text_body);
            holder.hires = (ImageView) view.findViewById(R.id.product_hires);

            view.setTag(holder);
        } else {
            view = convertView;
        }

        // データを反映
        final MediaParcelable media = getMediaAt(position);

        if (media != null) {
            // Every row this adapter returns carries a ViewHolder tag set at inflation.
            ViewHolder holder = (ViewHolder) view.getTag();
            // ファイル種別 16: ムービー、2/4/8: 着メロ
            if (Long.valueOf(16L).equals(media.getFileType())) {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.playlist_video_icon, 0);
            } else if (Long.valueOf(2L).equals(media.getFileType())
                    || Long.valueOf(4L).equals(media.getFileType())
                    || Long.valueOf(8L).equals(media.getFileType())) {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.playlist_ringtone_icon, 0);
            } else {
                // Any other file type, including null, clears the icon a recycled row may carry.
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            String trackName = MediaUtils.getTrackName(getContext(),
                    media.getTitle());
            holder.title.setText(trackName);

            // Starts as "-", and video items keep it; every other type gets the name from
            // MediaUtils.
            String albumName = "-";
            if (Long.valueOf(16L).equals(media.getFileType())) {
                albumName = "-";
            } else {
                albumName = MediaUtils.getAlbumName(getContext(),
                        media.getAlbumName());
            }
            if (Long.valueOf(2L).equals(media.getFileType())
                    || Long.valueOf(4L).equals(media.getFileType())
                    || Long.valueOf(8L).equals(media.getFileType())) {
                // Ringtone types hide the album/artist line entirely.
                holder.body.setVisibility(View.GONE);
            } else {
                // Made visible again, since the recycled row may have had it hidden.
                holder.body.setVisibility(View.VISIBLE);
                String artistName = MediaUtils.getArtistName(getContext(),
                        media.getArtistName());

                // For example, album "A" and artist "B" give "A / B".
                holder.body.setText(albumName + " / " + artistName);
            }

            // The badge uses a second record fetched by the parsed track id with the application
            // context, not the list item itself.
            final MediaParcelable mediaParcelable = MediaFileRemover.getMediaByTrackId(RecoApplication.getAppContext(),
                    Long.valueOf(media.getTrackId()));
            boolean isHiRes = AdvertisingHelper.isHiResSupported(mediaParcelable.getSampleRate(),
                    mediaParcelable.getBitsPer());

            if (isHiRes) {
                holder.hires.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the badge's space from the row.
                holder.hires.setVisibility(View.GONE);
            }

            // Both colour pairs are set explicitly, so a recycled row never keeps the
            // non-supported grey.
            if (!media.getNonSupport()) {
                // テキストカラーを戻す
                holder.title.setTextColor(getContext().getResources().getColor(R.color.library_item_title));
                holder.body.setTextColor(getContext().getResources().getColor(R.color.library_item_body));

            } else {
                holder.title.setTextColor(getContext().getResources().getColor(R.color.library_item_title_nonsupport));
                holder.body.setTextColor(getContext().getResources().getColor(R.color.library_item_body_nonsupport));
            }

            if (showSpinner) {
                final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_spinner);
                final ImageButton button = (ImageButton) view.findViewById(R.id.button_spinner);
                // Made visible here, so its layout default applies when showSpinner is false.
                button.setVisibility(View.VISIBLE);
                button.setFocusable(false);
                // Passes the spinner's parent layout as the clicked view, so the list's listener
                // can tell it apart from the delete button.
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((ListView) parent).performItemClick(layout,
                                position + offset, 0);
                    }
                });
                // Swaps the background while pressed; returning false lets the click still fire.
                button.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                button.setBackgroundResource(R.drawable.context_spinner_on);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_OUTSIDE:
                            case MotionEvent.ACTION_CANCEL: {
                                button.setBackgroundResource(R.drawable.context_spinner);
                                break;
                            }
                            default:
                            	break;
                        }
                        return false;
                    }
                });

                // 削除ボタンの処理
                final ImageButton buttonDelete = (ImageButton) view.findViewById(R.id.spinner_delete);
                // Non-focusable so the row itself can still take ListView item clicks.
                buttonDelete.setFocusable(false);
                // Reports the delete button itself at the shifted position.
                buttonDelete.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((ListView) parent).performItemClick(buttonDelete,
                                position + offset, 0);
                    }
                });
                // Swaps the delete image between normal and pressed states.
                buttonDelete.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                buttonDelete.setImageResource(R.drawable.list_context_delete_on);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_OUTSIDE:
                            case MotionEvent.ACTION_CANCEL: {
                                buttonDelete.setImageResource(R.drawable.list_context_delete);
                                break;
                            }
                            default:
                            	break;
                        }
                        return false;
                    }
                });

                // This image serves as the drag handle.
                ImageView imgThumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
                imgThumbnail.setVisibility(View.VISIBLE);

                // リストが1行以下の場合は昇順降順不能
                if (getCount() > 1) {
                    imgThumbnail.setImageResource(R.drawable.list_linechang);
                } else {
                    // With one row or none there is nothing to reorder, so the disabled handle
                    // image is shown.
                    imgThumbnail.setImageResource(R.drawable.list_linechang_un);
                }
                imgThumbnail.setFocusable(false);

                // 昇順降順の処理
                imgThumbnail.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // 移動処理開始
                                if (getCount() > 1) {
                                    // The drag starts only on touch-down and only when there are
                                    // at least two rows; it records the unshifted position,
                                    // because moveTrack works in adapter indexes.
                                    dragging = true;
                                    dragPosition = position;
                                }

                                break;

                        }
                        // Returning false leaves the event to the rest of the touch chain; nothing
                        // here ends the drag.
                        return false;
                    }
                });
            }
        }
        return view;
    }

    /**
     * 要素の取得。
     * 
     * @param position
     *            要素の位置
     * @return 要素
     */
    public MediaParcelable getMediaAt(int position) {

        // The raw super.getItem is cast, so every item added to this adapter must be a
        // MediaParcelable.
        return (MediaParcelable) super.getItem(position);
    }

    /**
     * Lets the host set the drag source directly, e.g. before calling moveTrack.
     */
    public void setDragPosition(int position) {

        dragPosition = position;

    }

    /**
     * 楽曲の移動。
     * 
     * @param position
     *            移動先
     * @param list
     *            リスト
     */
    public void moveTrack(int position, List<MediaParcelable> list) {

        // 上へ移動
        if (dragPosition < position) {

            // 対象からpositionまで移動
            for (int i = dragPosition; i < position; i++) {

                // リストから削除して新しい位置へ挿入
                MediaParcelable media = getMediaAt(i + 1);
                // Each remove and insert notifies the ListView unless notify-on-change has been
                // turned off.
                remove(media);
                insert(media, i);

                // リストから削除して新しい位置へ挿入
                MediaParcelable data = list.get(i + 1);
                // The same swap is applied to the caller's list, which must hold the same items in
                // the same order as the adapter.
                list.remove(data);
                list.add(i, data);
            }

            // 下へ移動
        } else if (dragPosition > position) {

            // 対象からpositionまで移動
            for (int i = dragPosition; i > position; i--) {

                // リストから削除して新しい位置へ挿入
                MediaParcelable media = getMediaAt(i - 1);
                remove(media);
                insert(media, i);

                // リストから削除して新しい位置へ挿入
                MediaParcelable data = list.get(i - 1);
                // The caller's list gets the same swap, to stay aligned with the adapter.
                list.remove(data);
                list.add(i, data);
            }
        }

        // The moved item now sits at position, so the next call starts from there; equal positions
        // move nothing.
        dragPosition = position;
    }

    /**
     * ドラッグ状態の解除。
     */
    public void resetDrag() {

        // -1 and false restore the no-drag state the fields start with.
        dragPosition = -1;
        dragging = false;
    }

    /**
     * ドラッグ中かどうか
     * 
     * @return ドラッグ中ならtrue
     */
    public boolean isDragging() {

        return dragging;
    }

    /**
     * ドラッグポジションを返す
     */
    public int getDragPosition() {

        return dragPosition;
    }

    /**
     * Viewホルダー。
     * 
     */
    private static class ViewHolder {

        TextView title;

        TextView body;

        ImageView hires;
    }
}
