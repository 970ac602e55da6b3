/*
 * Builds playlist rows, each with a title and a context spinner button, plus delete, edit and info
 * buttons that are looked up and rebound on every getView call. Each button reports a tap by
 * calling performItemClick on the parent ListView. It passes a different view per action and the
 * row position plus offset, so one item-click listener tells apart both the row and the action.
 * Touch listeners only swap the pressed image and return false, so the click still reaches the
 * button. The parent passed to getView must be a ListView, since every click handler casts it.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.MediaParcelable;

public class PlaylistItemAdapter extends ArrayAdapter<MediaParcelable> {

    private static final String TAG = PlaylistItemAdapter.class.getSimpleName();

    /**
     * Added to each row position before it is reported, e.g. offset 2 and row 0 reports position
     * 2.
     */
    private int offset = 0;

    /**
     * offset is kept for the adapter's lifetime, and every click handler adds it.
     */
    public PlaylistItemAdapter(Context context, int resource, int offset) {
        super(context, resource);
        this.offset = offset;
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
            view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_playlist_item, parent, false);

            ViewHolder holder = new ViewHolder();
            // Only the title is cached; the buttons are found again on every bind.
            holder.title = (TextView) view.findViewById(R.id.text_title);

            view.setTag(holder);
        } else {
            view = convertView;
        }

        // データを反映
        MediaParcelable item = getItem(position);

        if (item != null) {
            // The tag is set on every inflated row, so it is present here.
            ViewHolder holder = (ViewHolder) view.getTag();
            //当該プレイリストがムービー(種別2)のときはアイコンをつける。
            if (TextUtils.equals(String.valueOf(2),
                    item.getPlaylistType())) {
                // Playlist type is a string compared with TextUtils.equals, so a null type simply
                // gets no icon.
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0,
                        0, R.drawable.playlist_video_icon, 0);
            } else {
                // Removes an icon a recycled row may still show.
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0,
                        0, 0, 0);
            }
            holder.title.setText(item.getTitle());

            // The surrounding layout, not the button, is passed as the clicked view, so the list
            // listener can tell a spinner tap from the action buttons.
            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_spinner);
            final ImageButton button = (ImageButton) view.findViewById(R.id.button_spinner);
            // A focusable child inside a ListView row stops the row from taking focus and item
            // clicks, so each button is made non-focusable.
            button.setFocusable(false);
            // Listeners are replaced on each bind, because position is captured in the closure and
            // a recycled row would otherwise report its old position.
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((ListView) parent).performItemClick(layout, position + offset, 0);
                }
            });
            // Returning false keeps the event flowing to the button's own handling, so onClick
            // still runs after the pressed background is shown.
            button.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        	button.setBackgroundResource(R.drawable.context_spinner_on);
                            break;
                        case MotionEvent.ACTION_UP:
                        // Release, an outside touch and cancel all restore the normal background,
                        // so the pressed look does not stick when the finger slides off.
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

            // The delete button reports itself as the clicked view, at the same shifted position.
            final ImageButton buttonDelete = (ImageButton) view
                    .findViewById(R.id.spinner_delete);
            buttonDelete.setFocusable(false);
            buttonDelete.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((ListView) parent).performItemClick(buttonDelete, position + offset, 0);
                }
            });
            // Changes the image, not the background, between normal and pressed states.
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

            // The edit button follows the same pattern, passing itself to performItemClick.
            final ImageButton buttonEdit = (ImageButton) view
                    .findViewById(R.id.spinner_edit);
            buttonEdit.setFocusable(false);
            buttonEdit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((ListView) parent).performItemClick(buttonEdit, position + offset, 0);

                }
            });
            // Pressed image while down, normal image on release, outside touch or cancel.
            buttonEdit.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            buttonEdit.setImageResource(R.drawable.list_context_editplaylist_on);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_CANCEL: {
                            buttonEdit.setImageResource(R.drawable.list_context_editplaylist);
                            break;
                        }
                        default:
                        	break;
                    }
                    return false;
                }
            });

            // The info button is wired up the same way, even though it is hidden below.
            final ImageButton buttonInfo = (ImageButton) view
                    .findViewById(R.id.spinner_trackinfo);
            buttonInfo.setFocusable(false);
            buttonInfo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((ListView) parent).performItemClick(buttonInfo, position + offset, 0);
                }
            });
            // Image swap for the info button, same states as the others.
            buttonInfo.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            buttonInfo.setImageResource(R.drawable.list_context_information_on);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_CANCEL: {
                            buttonInfo.setImageResource(R.drawable.list_context_information);
                            break;
                        }
                        default:
                        	break;
                    }
                    return false;
                }
            });

            // Delete and edit are shown on every bound row and info is hidden, which resets
            // whatever a recycled row had.
            buttonDelete.setVisibility(View.VISIBLE);
            buttonEdit.setVisibility(View.VISIBLE);
            buttonInfo.setVisibility(View.GONE);

        }
        return view;
    }

    /**
     * ViewHolder。
     * 
     */
    private static class ViewHolder {

        TextView title;
    }
}
