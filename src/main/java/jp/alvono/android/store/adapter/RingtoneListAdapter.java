/*
 * Lists tracks for ringtone use, with optional index-letter headers and a row of context buttons
 * per item, and implements SectionIndexer for a fast-scroll index. Every button forwards its tap
 * to the parent ListView as an item click at the row position plus positionOffset. The tapped view
 * is passed along so the list's item-click handler can tell the actions apart. Section labels and
 * their start positions come in through setSections and setSectionPositions, and
 * notifyDataSetChanged asks an IndexableListView to rebuild and redraw its index after each data
 * change.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.view.IndexableListView;

public class RingtoneListAdapter extends ArrayAdapter<MediaParcelable> implements SectionIndexer {

    private static final String TAG = RingtoneListAdapter.class.getSimpleName();
    /**
     * Added to every reported position, e.g. offset 1 makes row 0 arrive at the item-click
     * listener as position 1.
     */
    private int positionOffset = 0;
    /**
     * Indexed by section index; each entry is the adapter position where that section starts.
     */
    private ArrayList<Integer> sectionPositions;
    private String[] sections;
    /**
     * Kept for index refreshes; updateIndexPosition needs it to be an IndexableListView.
     */
    private ListView listView;

    public RingtoneListAdapter(Context context, int textViewResourceId, int offset, ListView lv) {
        super(context, textViewResourceId);
        this.positionOffset = offset;
        this.listView = lv;
    }

    private static class RingtoneListViewHolder {
        TextView titleView;
        TextView indexView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_ringtonelist_item, parent, false);

            RingtoneListViewHolder holder = new RingtoneListViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.text_title);
            holder.indexView = (TextView) convertView.findViewById(R.id.text_index_title);
            convertView.setTag(holder);
        }

        MediaParcelable m = getItem(position);
        if (m != null) {
            RingtoneListViewHolder holder = (RingtoneListViewHolder) convertView.getTag();

            // A non-empty header letter shows the index title above the row; an empty or null one
            // hides it with GONE so no space is left.
            String indexLetter = m.getIndexHeader();
            if (!TextUtils.isEmpty(indexLetter)) {
                holder.indexView.setVisibility(View.VISIBLE);
                holder.indexView.setText(indexLetter);
            } else {
                holder.indexView.setVisibility(View.GONE);
            }
            holder.titleView.setText(MediaUtils.getTrackName(getContext(), m.getTitle()));

            // Captured by every listener below; listeners are replaced on each bind, so a recycled
            // row reports its current position.
            final int pos = position;

            // spinnerLayout, not the button, is passed as the clicked view, so the handler sees
            // the menu toggle as a tap on the layout.
            final LinearLayout spinnerLayout = (LinearLayout) convertView
                    .findViewById(R.id.layout_spinner);
            final ImageButton spinnerButton = (ImageButton) convertView.findViewById(R.id.button_spinner);
            spinnerButton.setFocusable(false);
            spinnerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(spinnerLayout, pos + positionOffset, 0);
                }
            });
            // Gives pressed feedback only; returning false lets the click listener still run. Each
            // button below repeats this pattern with its own pressed and normal images.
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

            // The delete, track info, quick playlist, playlist and ringtone buttons each pass
            // themselves as the clicked view, and the handler tells them apart by that view.
            ImageButton spinnerDelete = (ImageButton) convertView.findViewById(R.id.spinner_delete);
            spinnerDelete.setFocusable(false);
            spinnerDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(v, pos + positionOffset, 0);
                }
            });
            spinnerDelete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v).setImageResource(R.drawable.list_context_delete_on);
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

            ImageButton contextTrackInfo = (ImageButton) convertView
                    .findViewById(R.id.spinner_trackinfo);
            contextTrackInfo.setFocusable(false);
            contextTrackInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(v, pos + positionOffset, 0);
                }
            });
            contextTrackInfo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v)
                                    .setImageResource(R.drawable.list_context_information_on);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            ((ImageButton) v).setImageResource(R.drawable.list_context_information);
                            break;
                    }
                    return false;
                }
            });

            ImageButton contextQuickPlaylist = (ImageButton) convertView
                    .findViewById(R.id.spinner_quickplaylist);
            contextQuickPlaylist.setFocusable(false);
            contextQuickPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(v, pos + positionOffset, 0);
                }
            });
            contextQuickPlaylist.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v)
                                    .setImageResource(R.drawable.list_context_addquick_on);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            ((ImageButton) v).setImageResource(R.drawable.list_context_addquick);
                            break;
                    }
                    return false;
                }
            });

            ImageButton contextPlaylist = (ImageButton) convertView
                    .findViewById(R.id.spinner_playlist);
            contextPlaylist.setFocusable(false);
            contextPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(v, pos + positionOffset, 0);
                }
            });
            contextPlaylist.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v)
                                    .setImageResource(R.drawable.list_context_addplaylist_on);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            ((ImageButton) v).setImageResource(R.drawable.list_context_addplaylist);
                            break;
                    }
                    return false;
                }
            });

            ImageButton contextCall = (ImageButton) convertView.findViewById(R.id.spinner_ringtone);
            contextCall.setFocusable(false);
            contextCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(v, pos + positionOffset, 0);
                }
            });
            contextCall.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v).setImageResource(R.drawable.list_context_call_on);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            ((ImageButton) v).setImageResource(R.drawable.list_context_call);
                            break;
                    }
                    return false;
                }
            });

        }
        return convertView;
    }

    public void setSections(String[] sections) {
        this.sections = sections;
    }

    public void setSectionPositions(ArrayList<Integer> positions) {
        this.sectionPositions = positions;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no positions set, every section maps to row 0; an index past the list throws
        // IndexOutOfBoundsException. Example: positions [0, 12, 30] make section 2 jump to row 30.
        return sectionPositions != null ? sectionPositions.get(sectionIndex) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Always 0, so the indexer never maps a row back to a section other than the first.
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Null until setSections is called.
        return sections;
    }

    @Override
    public void notifyDataSetChanged() {
        // The superclass is notified first so the list sees the new data before the index entries
        // are recomputed; only an IndexableListView has an index to refresh.
        super.notifyDataSetChanged();
        if (listView instanceof IndexableListView) {
            ((IndexableListView) listView).updateIndexEntries();
            ((IndexableListView) listView).refreshIndexer();
        }
    }

    public void updateIndexPosition() {
        // Passes the first visible position to scrollToSection; the cast throws if listView is not
        // an IndexableListView.
        int position = listView.getFirstVisiblePosition();
        ((IndexableListView) listView).scrollToSection(position);
    }
}
