/*
 * Lists an artist's albums, adding one placeholder row when the loaded list is empty and one
 * trailing loading row while hasMore is set. Callers replace or append albums and toggle hasMore.
 * getCount, getItemViewType and getAlbum derive the extra rows from those two fields, and getView
 * binds each row by type onto a view built by the base adapter.
 */
package jp.alvono.android.store.artist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;

public class ArtistAlbumAdapter extends BaseArtistAdapter {

    private List<Album2> albums;
    private boolean hasMore = false;

    public ArtistAlbumAdapter(Context context, Artist2 artist, View.OnClickListener listener) {
    	super(context, artist, listener);

        setShowTopDivider(true);
        setLoading(true);
    }

    /**
     * A null list gives no rows and an empty list gives the single placeholder row; otherwise, for
     * example, 3 albums with hasMore gives 4 rows, the last being the loading row.
     */
    public int getCount() {
        if(hasNoAlbums()) {
            return albums == null ? 0 : 1;
        }
    	return hasMore ? albums.size() + 1: albums.size();
    }

    public int getAlbumCount() {
        return hasNoAlbums() ? 0 : albums.size();
    }

    public Object getItem(int position) {
        return getAlbum(position);
    }

    public Album2 getAlbum(int p) {
        // Returns null for the trailing loading row and the placeholder row, so those positions
        // never index into albums.
        return ((hasMore && isLastPosition(p)) || hasNoAlbums()) ? null : albums.get(p);
    }


    @Override
    public int getItemViewType(int position) {
        if(position == 0 && hasNoAlbums()) {
            return 5;
        }
        return isLastPosition(position) && hasMore ? 2 : 0;
    }

    public long getItemId(int position) {
            return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter is expected to have tagged the returned view with a ViewHolder.
        View v = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) v.getTag();

        int type = getItemViewType(position);

        switch (type) {
            case 0:
                bindAlbum(holder, getAlbum(position), position == 0, position);
                break;

            case 5:
                bindEmpty(holder, true);
                break;

            case 2:
                bindLoading(holder);
                break;
        }

        return v;
    }

    /**
     * Always false, so the list never swaps in an attached empty view; the placeholder row shows
     * emptiness instead.
     */
    public boolean isEmpty() {
        return false;
    }

    public void setAlbums(List<Album2> list) {
    	albums = list;
    }

    public void addAlbums(List<Album2> list) {
    	if(albums == null) {
    		albums = new ArrayList<Album2>();
    	}
    	albums.addAll(list);
    }

    public void setHasMore(boolean hasMore) {
    	this.hasMore = hasMore;
    }

    private boolean hasNoAlbums() {
        return (albums == null || albums.isEmpty());
    }

    private boolean isLastPosition(final int position) {
        return position == getCount() - 1;
    }
}
