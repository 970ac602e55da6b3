/*
 * Lists the media library's tracks as rows in a wish-list tab built on WishListBaseFragment.
 * onCreateView inflates the layout and creates the grid adapter, which the base class attaches to
 * the list view in onViewCreated. onStart restarts a cursor loader over the track content URI.
 * Each finished load is passed to loadItems, which copies four columns per row into WishListItem
 * objects and swaps them into the adapter. Deleting a row changes the adapter only.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.WishListGridAdapter;
import jp.alvono.android.store.util.Logger;

/**
 * WishList Album Tab fragment
 */
public class WishListAlbumFragment extends WishListBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag passed to Logger.
     */
    private static final String tag = WishListAlbumFragment.class
            .getSimpleName();

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each finished load goes to loadItems, which replaces the adapter's rows with the new ones.
        loadItems(loader, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.logDebug(tag, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_wishlist_pager_2,
                container, false);

        // The adapter has to exist before the base onViewCreated runs, because that method sets it
        // on the list view. A new adapter is made each time the view is created, so it stays empty
        // until the next load delivers rows.
        adapter = new WishListGridAdapter(appContext,
                R.layout.adapter_wishlist_album_item);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.logDebug(tag, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // restartLoader queries again on every start instead of reusing an earlier cursor. The id
        // 500 belongs to the activity's loader manager, not to this fragment's own one.
        getActivity().getSupportLoaderManager().restartLoader(500, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection, selection and sort order return every column of every track in
        // provider order. Columns the rows need but the provider lacks come out as "" through
        // getColumnString.
        return new CursorLoader(appContext,
                MediaLibrary.Audio.Track.CONTENT_URI, null, null, null, null);
    }

    /**
     * Adds the rows of the cursor to the adapter.
     *
     * @param loader
     * @param newCursor
     */
    public void loadItems(Loader<Cursor> loader, Cursor newCursor) {
        // A null cursor leaves the rows already shown in place.
        if (newCursor == null) {
            return;
        }

        ArrayList<WishListItem> items = new ArrayList<WishListItem>();

        WishListItem item;

        // Rewinding to before the first row makes the loop read every row even if this cursor was
        // moved by an earlier delivery.
        newCursor.moveToPosition(-1);
        while (newCursor.moveToNext()) {
            item = new WishListItem();

            item.title = getColumnString(newCursor, "title");
            item.album = getColumnString(newCursor, "album");
            item.artist = getColumnString(newCursor, "artist");
            // The key field is never filled here, so it stays null on every item.
            item.cpItemNumber = getColumnString(newCursor, "cp_item_number");

            items.add(item);
        }

        // Replaces whatever the adapter already holds with the rows of this load.
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Purchase-button clicks end here and do nothing, so the base handling for the popup and
        // delete never sees them. Any other view id falls through to the base class.
        switch (v.getId()) {
            case R.id.btn_purchase:
                break;
            default:
                super.onListItemClick(l, v, position, id);
                break;
        }
    }

    /**
     * The update button calls this but has no effect in this tab.
     */
    @Override
    public void onUpdateClick() {
    }

    @Override
    public void onDeleteItem(ListView listView, View v, int position,
            long id) {
        // Only the adapter loses the row. Nothing here deletes it from the provider, so the next
        // query lists it again unless the provider changed in the meantime.
        adapter.remove(adapter.getItem(position));
        adapter.notifyDataSetChanged();
    }
}
