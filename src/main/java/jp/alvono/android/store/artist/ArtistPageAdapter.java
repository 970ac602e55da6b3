/*
 * Lays out an artist page as one flat list: an album section (a header row carrying the first
 * album, the remaining albums, a "more" row), a spacer and an ad row, then a track section
 * (spacer, a header row carrying the first track, the remaining tracks, a "more" row). When there
 * are no albums, the ad row moves to the top and a single spacer precedes the tracks.
 * getItemViewType defines that order, and getCount, getMusic and getMusicIndex repeat its offsets,
 * so any change to row order must be made in all of them together. Album and track lists arrive
 * through setters and are held by reference, and a null list counts as empty.
 */
package jp.alvono.android.store.artist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.util.AdvertisingHelper;

public class ArtistPageAdapter extends BaseArtistAdapter {
	private List<Album2> albums;
	private List<Music2> musics;

	public ArtistPageAdapter(Context context, Artist2 artist, View.OnClickListener listener) {
		super(context, artist, listener);
		setShowHeader(true);
	}

	@Override
	public int getCount() {
		// Counts mirror getItemViewType. Example with 4 albums and 6 tracks: 5 + 4 + 6 = 15 rows,
		// at positions 0 to 14. When both lists are empty, all three rows get the empty view type.
		int count = 0;
		if (!isAlbumsEmpty()) {
			if (isMusicsEmpty()) {
				count = 3 /* albums more, space and ad */+ getAlbumCount();
			} else {
				count = 5 /* albums more, space, ad, space and
					music more */+ getAlbumCount() + getMusicCount();
			}
		} else {
			if (isMusicsEmpty()) {
				count = 3;
			} else {
				count = 3 + getMusicCount();
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Only album and track rows carry an item; "more", space, ad, blank and empty rows return
		// null.
		Object item = null;
		int type = getItemViewType(position);

		switch (type) {
		case ALBUMS_LISTITEM_VIEWTYPE:
		case ALBUMS_MORE_ALBUMHEADER_LISTITEM_VIEWTYPE:
			item = getAlbum(position);
			break;
		case TRACKS_LISTITEM_VIEWTYPE:
		case TRACKS_MORE_MUSICHEADER_LISTITEM_VIEWTYPE:
			item = getMusic(position);
			break;
		default:
			break;
		}
		return item;
	}

	private Album2 getAlbum(int position) {
		Album2 album = null;
		// Album rows occupy positions 0 to albumCount - 1, so the position is used directly as the
		// list index, and anything past that gives null.
		if (!isAlbumsEmpty() && position < getAlbumCount()) {
			album = albums.get(position);
		}
		return album;
	}

	private Music2 getMusic(int position) {
		Music2 music = null;
		// With no albums, the track header sits at position 2, so index = position - 2. Otherwise
		// it sits at albumCount + 4 (album rows, "more", space, ad, space). Example with 4 albums:
		// position 8 gives index 0 and position 13 gives index 5.
		if (isAlbumsEmpty() && position < getMusicCount() + 2) {
			music = musics.get(position - 2);
		} else {
			int musicPosition = position - (getAlbumCount() + 4);
			if (musicPosition < getMusicCount() + 2) {
				music = musics.get(musicPosition);
			}
		}
		return music;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever either list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates or reuses the shared row layout and attaches the ViewHolder as
		// its tag before returning.
		convertView = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) convertView.getTag();

		switch (getItemViewType(position)) {
		case ALBUMS_MORE_ALBUMHEADER_LISTITEM_VIEWTYPE:
			bindAlbum(holder, getAlbum(position), true, position);
			break;
		case ALBUMS_LISTITEM_VIEWTYPE:
			bindAlbum(holder, getAlbum(position), false, position);
			break;
		case TRACKS_MORE_MUSICHEADER_LISTITEM_VIEWTYPE:
			bindMusic(holder, getMusic(position), true, position);
			break;
		case TRACKS_LISTITEM_VIEWTYPE:
			bindMusic(holder, getMusic(position), false, position);
			break;
		case TRACKS_LOADING_VIEWTYPE:
			// Both sections share the same "more" layout and differ only in label, so the label is
			// set on every bind, because the row may have been reused from the other section.
			TextView imgMoreLabel = (TextView) holder.moreGroup.findViewById(R.id.img_more);
			imgMoreLabel.setText(R.string.artist_pickup_music_list_more);
			bindLoading(holder);
			break;
		case LOADING_VIEWTYPE:
			imgMoreLabel = (TextView) holder.moreGroup.findViewById(R.id.img_more);
			imgMoreLabel.setText(R.string.artist_pickup_album_list_more);
			bindLoading(holder);
			break;
		case ALBUMS_EMPTY_VIEWTYPE:
			bindEmpty(holder, false);
			break;
		case BLANK_VIEWTYPE:
			bindBlank(holder);
			break;
		case SPACE_VIEWTYPE:
			bindSpace(holder);
			break;
		case AD_VIEWTYPE:
			// The context is cast to BaseActivity, so this adapter needs a BaseActivity context
			// whenever either list is non-empty, since an ad row then always appears. The same row
			// also gets the point-promotion text.
			ArrayList<Integer> adIds = new ArrayList<Integer>();
			adIds.add(R.id.advertising_frame);
			AdvertisingHelper.showAdFrames((BaseActivity) context, convertView, context,
					inflater, adIds, "Artist");
			bindPointPromote(holder);
			break;
		default:
			break;
		}
		return convertView;
	}

	public void setAlbums(List<Album2> albums) {
		// Only the reference is stored, and no change notification is sent, so the caller must
		// refresh the list for new positions to apply.
		this.albums = albums;
	}

	public void setMusics(List<Music2> musics) {
		this.musics = musics;
	}

	public List<Music2> getMusics() {
		return musics;
	}
	
	/**
	 * Uses the same offsets as getMusic but returns an index into getMusics(). When the computed
	 * index reaches trackCount + 2, it falls back to 0 instead of null. Example with 3 albums:
	 * position 7 gives 7 - 7 = 0.
	 */
	public int getMusicIndex(int position) {
		int musicIndex = 0;
		if (isAlbumsEmpty() && position < getMusicCount() + 2) {
			musicIndex = position - 2;
		} else {
			musicIndex = position - (getAlbumCount() + 4);
			if (musicIndex >= getMusicCount() + 2) {
				musicIndex = 0;
			}
		}
		return musicIndex;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	// =============== Item Information ===============

	private static final int ALBUMS_LISTITEM_VIEWTYPE = 0;
	/**
	 * Values stay between 0 and 9, below the base getViewTypeCount of 10. The base isEnabled tests
	 * 2, 3, 4 and 5 by number, so renumbering these changes which rows can be tapped.
	 */
	private static final int TRACKS_LISTITEM_VIEWTYPE = 1;
	private static final int LOADING_VIEWTYPE = 2;
	private static final int TRACKS_LOADING_VIEWTYPE = 3;
	private static final int BLANK_VIEWTYPE = 4;
	private static final int ALBUMS_EMPTY_VIEWTYPE = 5;
	private static final int ALBUMS_MORE_ALBUMHEADER_LISTITEM_VIEWTYPE = 6;
	private static final int TRACKS_MORE_MUSICHEADER_LISTITEM_VIEWTYPE = 7;
	private static final int AD_VIEWTYPE = 8;
	private static final int SPACE_VIEWTYPE = 9;

	private int getAlbumCount() {
		return albums != null ? albums.size() : 0;
	}

	private int getMusicCount() {
		return musics != null ? musics.size() : 0;
	}

	private boolean isAlbumsEmpty() {
		return albums == null || albums.isEmpty();
	}

	private boolean isMusicsEmpty() {
		return musics == null || musics.isEmpty();
	}

	public boolean isAllEmpty() {
		return isAlbumsEmpty() && isMusicsEmpty();
	}

	@Override
	public int getItemViewType(int position) {
		// Example with 2 albums and 3 tracks: 0 album header, 1 album, 2 "more", 3 space, 4 ad, 5
		// space, 6 track header, 7 to 8 tracks, 9 track "more".
		int type = ALBUMS_LISTITEM_VIEWTYPE;
		if (isAllEmpty()) {
			type = ALBUMS_EMPTY_VIEWTYPE;
		} else if (!isAlbumsEmpty()) {
			int albumMoreIndex = getAlbumCount(); // "more" row after the albums
			int spaceIndex = albumMoreIndex + 1; // View of space
			int adIndex = albumMoreIndex + 2; // View of point promoting
			if (position == 0) {
				type = ALBUMS_MORE_ALBUMHEADER_LISTITEM_VIEWTYPE;
			} else if (position >= 1 && position <= albumMoreIndex - 1) {
				type = ALBUMS_LISTITEM_VIEWTYPE;
			} else if (position == albumMoreIndex) {
				type = LOADING_VIEWTYPE;
			} else if (position == spaceIndex) {
				type = SPACE_VIEWTYPE;
			} else if (position == adIndex) {
				type = AD_VIEWTYPE;
			} else if (isMusicsEmpty()) {
				type = BLANK_VIEWTYPE;
			} else {
				int musicMoreIndex = adIndex + 2;
				int musicFirstIndex = musicMoreIndex + 1;
				int musicLastIndex = musicMoreIndex + getMusicCount() - 1;
				if (position == adIndex + 1) {
					type = SPACE_VIEWTYPE;
				} else if (position == musicMoreIndex) {
					type = TRACKS_MORE_MUSICHEADER_LISTITEM_VIEWTYPE;
				} else if (position >= musicFirstIndex && position <= musicLastIndex) {
					type = TRACKS_LISTITEM_VIEWTYPE;
				} else if (position == musicLastIndex + 1) {
					type = TRACKS_LOADING_VIEWTYPE;
				} else {
					type = BLANK_VIEWTYPE;
				}
			}
		} else { // In case of albums are empty.
			if (!isMusicsEmpty()) {
				// Without albums, the ad row opens the list and only one spacer precedes the track
				// header.
				int adIndex = 0; // View of point promoting
				int spaceIndex = 1; // View of space
				int musicMoreIndex = 2;
				int musicLastIndex = musicMoreIndex + getMusicCount() - 1;
				if (position == adIndex) {
					type = AD_VIEWTYPE;
				} else if (position == spaceIndex) {
					type = SPACE_VIEWTYPE;
				} else if (position == musicMoreIndex) {
					type = TRACKS_MORE_MUSICHEADER_LISTITEM_VIEWTYPE;
				} else if (position >= musicMoreIndex + 1 && position <= musicLastIndex) {
					type = TRACKS_LISTITEM_VIEWTYPE;
				} else if (position == musicLastIndex + 1) {
					type = TRACKS_LOADING_VIEWTYPE;
				} else {
					type = BLANK_VIEWTYPE;
				}
			} else {
				type = BLANK_VIEWTYPE;
			}
		}
		return type;
	}
}
