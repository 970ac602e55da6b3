/*
 * Shows an artist's tracks as a paged list: one row per track, plus a trailing loading row while
 * hasMore is set, or a single empty-state row when the list exists but is empty. Pages are
 * appended with addTracks, and the caller toggles setHasMore; a null list yields no rows at all.
 * The constructor turns on the base loading flag, so the trailing row shows the loading group and
 * setShowReadMoreProgress takes effect.
 */
package jp.alvono.android.store.artist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;

public class ArtistTrackAdapter extends BaseArtistAdapter {

	private List<Music2> tracks;

	private boolean hasMore = false;
	
	private int contentType = 0;

	public ArtistTrackAdapter(Context context, Artist2 artist, View.OnClickListener listener) {
		super(context, artist, listener);
		setShowTopDivider(true);
		setLoading(true);
	}

	@Override
	public int getCount() {
		int count = 0;
		if (!isTracksEmpty()) {
			if (hasMore) {
				count = tracks.size() + 1;
			} else {
				count = tracks.size();
			}
		} else {
			// A null list gives 0 rows; an empty list gives 1 row for the empty message.
			count = tracks == null ? count : 1;
		}
		return count;
	}
	
	public int getTrackCount() {
		int count = 0;
		if (!isTracksEmpty()) {
			count = tracks.size();
		}
		return count;
	}
	
	public Music2 getTrack(int position) {
		Music2 track = null;
		// The trailing loading row has no track, so it yields null even though the position is
		// within getCount.
		if (hasMore && isLastPosition(position)) {
			track = null;
		} else if (!isTracksEmpty()) {
			track = tracks.get(position);
		}
		return track;
	}

	@Override
	public Object getItem(int position) {
		return getTrack(position);
	}
	
	@Override
	public long getItemId(int position) {
		return ALBUMS_METADATA_LISTITEM_ID;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) convertView.getTag();

		switch (getItemViewType(position)) {
			case TRACKS_LISTITEM_VIEWTYPE:
				// Only the first track is treated as a header. Because this adapter never enables
				// the header, that only shows the top divider.
				bindMusic(holder, getTrack(position), position == 0, position);
				break;
			case TRACKS_LOADING_VIEWTYPE:
				bindLoading(holder);
				break;
			case TRACKS_EMPTY_VIEWTYPE:
				bindEmpty(holder, false);
				break;
			default:
				break;
		}

		return convertView;
	}
	
	
	@Override
	protected void bindMusic(ViewHolder holder, Music2 music, boolean isHeader, int position) {
		super.bindMusic(holder, music, isHeader, position);
		// This runs after the base binding, because the base sets the privilege icon from
		// presents; it is hidden again when contentType equals R.id.type_rbt.
		if (isRbtContent()) {
			holder.privilegeIcon.setVisibility(View.GONE);
		}
	}

	public void setTracks(List<Music2> tracks) {
		this.tracks = tracks;
	}

	/**
	 * Since setTracks keeps the caller's reference, this appends into that same list. A new list
	 * is created only when none has been set.
	 */
	public void addTracks(List<Music2> tracks) {
		if (this.tracks == null) {
			this.tracks = new ArrayList<Music2>();
		}
		this.tracks.addAll(tracks);
	}

	public List<Music2> getTracks() {
		return tracks;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	private boolean isLastPosition(int position) {
		return position == getCount() - 1;
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	// =============== Item Information ===============
	
	private static final int TRACKS_LISTITEM_VIEWTYPE = 1;
	/**
	 * These share values with ArtistPageAdapter's types, so the base isEnabled treats 3 as a
	 * "more" row and 5 as a disabled row.
	 */
	private static final int TRACKS_LOADING_VIEWTYPE = 3;
	private static final int TRACKS_EMPTY_VIEWTYPE = 5;
	
	private static final int ALBUMS_METADATA_LISTITEM_ID = 0;
	
	private boolean isTracksEmpty() {
		return tracks == null || tracks.isEmpty();
	}

	@Override
	public int getItemViewType(int position) {
		int type = TRACKS_LISTITEM_VIEWTYPE;
		// The empty check runs first, so an empty list with hasMore set still shows the empty row
		// rather than the loading row.
		if (position == 0 && isTracksEmpty()) {
			type = TRACKS_EMPTY_VIEWTYPE;
		} else if (isLastPosition(position) && hasMore) {
			type = TRACKS_LOADING_VIEWTYPE;
		}
		return type;
	}
	
	public void setContentType (int type) {
		contentType = type;
	}

	private boolean isRbtContent() {
		// contentType is compared with a view id resource, so setContentType expects such an id.
		return contentType == R.id.type_rbt;
	}
}
