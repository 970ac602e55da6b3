/*
 * Builds the rows of an artist list backed by MediaParcelable items, and supplies fast-scroll
 * sections to that list. Each row shows an optional index header, the artist name and a favourite
 * marker, plus a menu button and three action buttons. A click on any of these buttons is
 * forwarded to the owning ListView as an item click at the row position shifted by positionOffset.
 * The clicked view passed along is the menu layout or the button itself, so the list's item-click
 * handler can tell which action was chosen. Section labels and their start positions come in
 * through setSections and setSectionPositions. notifyDataSetChanged asks an IndexableListView host
 * to rebuild its index after the data changes.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.view.IndexableListView;

public class ArtistListAdapter extends ArrayAdapter<MediaParcelable> implements SectionIndexer {
    private final static String TAG = ArtistListAdapter.class.getSimpleName();

    /**
     * Added to each adapter position before a click is forwarded, so the reported position matches
     * the row's place in the ListView when rows precede this adapter's items. For example, the
     * item at adapter position 4 with an offset of 1 is reported as position 5.
     */
    private int positionOffset = 0;
    /**
     * Labels returned by getSections. The field stays null until setSections is called.
     */
    private String[] sections;
    /**
     * Start position of each section, index-aligned with sections and read by
     * getPositionForSection. It stays null until setSectionPositions is called.
     */
    private ArrayList<Integer> sectionPositions;
    /**
     * Used to refresh the host's index in notifyDataSetChanged and to read the first visible row
     * in updateSectionIndex. The click listeners instead use the parent passed to getView.
     */
    private ListView listView;

    public ArtistListAdapter(Context context, int viewId, int positionOffset, ListView listView) {
        super(context, viewId);
        this.positionOffset = positionOffset;
        this.listView = listView;
    }

    @Override
    public View getView(final int position, View contentView, final ViewGroup parent) {
        // Inflates only when no recycled row is supplied. The holder caches the header, title and
        // thumbnail views, so a recycled row skips those lookups.
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.adapter_artistlist_item, parent, false);

            ArtistListViewHolder viewHolder = new ArtistListViewHolder();
            viewHolder.thumbnail = (ImageView) contentView.findViewById(R.id.img_thumbnail);
            viewHolder.title = (TextView) contentView.findViewById(R.id.text_title);
            viewHolder.indexTitle = (TextView) contentView.findViewById(R.id.text_index_title);
            contentView.setTag(viewHolder);
        }

        MediaParcelable item = getItem(position);
        // With a null item, a recycled row keeps whatever it last displayed, and a freshly
        // inflated row stays unbound.
        if (item != null) {
            ArtistListViewHolder viewHolder = (ArtistListViewHolder) contentView.getTag();
            String indexTitle = item.getIndexHeader();
            // The header appears only for items with a non-empty index header. Otherwise it is set
            // to GONE, so a recycled row neither keeps a stale header nor reserves space for one.
            if (!TextUtils.isEmpty(indexTitle)) {
                viewHolder.indexTitle.setVisibility(View.VISIBLE);
                viewHolder.indexTitle.setText(indexTitle);
            } else {
                viewHolder.indexTitle.setVisibility(View.GONE);
            }
            viewHolder.title.setText(MediaUtils.getArtistName(getContext(),
                    item.getArtistName()));
            // The marker depends only on whether the item has a non-empty MyArtistId. INVISIBLE
            // keeps the marker's space, so titles stay aligned across rows.
            if (TextUtils.isEmpty(item.getMyArtistId())) {
                viewHolder.thumbnail.setImageResource(R.drawable.trans);
                viewHolder.thumbnail.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.thumbnail.setImageResource(R.drawable.list_fav_on);
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
            }

            // The button views are looked up on every bind, and their listeners are attached again
            // each time. This is needed because the listeners capture this call's position, and a
            // recycled row must report its current item.
            final LinearLayout menuLayout = (LinearLayout) contentView.findViewById(R.id.layout_spinner);
            final ImageButton menuButton = (ImageButton) contentView.findViewById(R.id.button_spinner);
            // The button is kept non-focusable because a focusable child inside a ListView row
            // stops the row itself from receiving item clicks.
            menuButton.setFocusable(false);
            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ListView listView = (ListView) parent;
                    // The menu layout, not the button, is passed as the clicked view, which lets
                    // the list's handler tell the menu apart from the action buttons. The cast
                    // assumes the adapter is attached to a ListView.
                    listView.performItemClick(menuLayout, position + positionOffset, 0);
                }
            });
            // Only swaps the background between its pressed and normal images. Returning false
            // leaves the event unconsumed, so the click listener still fires.
            menuButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            menuButton.setBackgroundResource(R.drawable.context_spinner_on);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                            menuButton.setBackgroundResource(R.drawable.context_spinner);
                            break;
                    }
                    return false;
                }
            });

            // The delete, quick-playlist and add-playlist buttons follow the menu button's
            // pattern. Each one passes itself as the clicked view and swaps its own image while it
            // is pressed.
            final ImageButton deleteButton = (ImageButton) contentView.findViewById(R.id.spinner_delete);
            deleteButton.setFocusable(false);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ListView listView = (ListView) parent;
                    listView.performItemClick(deleteButton, position + positionOffset, 0);
                }
            });
            deleteButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            deleteButton.setImageResource(R.drawable.list_context_delete_on);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                            deleteButton.setImageResource(R.drawable.list_context_delete);
                            break;
                    }
                    return false;
                }
            });
            final ImageButton quickPlaylistButton = (ImageButton) contentView.findViewById(R.id.spinner_quickplaylist);
            quickPlaylistButton.setFocusable(false);
            quickPlaylistButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ListView listView = (ListView) parent;
                    listView.performItemClick(quickPlaylistButton, position + positionOffset, 0);
                }
            });
            quickPlaylistButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            quickPlaylistButton.setImageResource(R.drawable.list_context_addquick_on);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                            quickPlaylistButton.setImageResource(R.drawable.list_context_addquick);
                            break;
                    }
                    return false;
                }
            });
            final ImageButton addPlaylistButton = (ImageButton) contentView.findViewById(R.id.spinner_playlist);
            addPlaylistButton.setFocusable(false);
            addPlaylistButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ListView listView = (ListView) parent;
                    listView.performItemClick(addPlaylistButton, position + positionOffset, 0);
                }
            });
            addPlaylistButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            addPlaylistButton.setImageResource(R.drawable.list_context_addplaylist_on);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                            addPlaylistButton.setImageResource(R.drawable.list_context_addplaylist);
                            break;
                    }
                    return false;
                }
            });
        }
        return contentView;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the stored start position for sectionIndex, or 0 when no positions have been
        // set. An index past the end of the list throws IndexOutOfBoundsException.
        return (sectionPositions != null) ? sectionPositions.get(sectionIndex) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * The array should be index-aligned with the list given to setSectionPositions. getSections
     * returns this same array reference.
     */
    public void setSections(String[] sections) {
        this.sections = sections;
    }

    public void setSectionPositions(ArrayList<Integer> sectionPositions) {
        this.sectionPositions = sectionPositions;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (listView instanceof IndexableListView) {
            ((IndexableListView) listView).updateIndexEntries();
            ((IndexableListView) listView).refreshIndexer();
        }
    }

    public void updateSectionIndex() {
        // Hands the first visible position, counting any rows before this adapter's items, to the
        // host's scrollToSection. The host must be an IndexableListView, because the cast is not
        // checked.
        int selectedIndex = listView.getFirstVisiblePosition();
        ((IndexableListView) listView).scrollToSection(selectedIndex);
    }

    /**
     * Caches the three per-row views found at inflation and is stored as the row's tag.
     */
    private static class ArtistListViewHolder {
        TextView title;
        TextView indexTitle;
        ImageView thumbnail;
    }
}
