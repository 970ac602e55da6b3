/*
 * Serves a SQLite-backed media library (tracks, videos, albums, artists, playlists and genres)
 * through the platform content-provider API. Each incoming URI is matched to an integer code, and
 * query, insert, update, delete and getType switch on that code to pick a table or view, a
 * projection map and an id filter read from the URI path segments. Track and video inserts are
 * deduplicated by a SHA-256 hash of the item's identifying text. Before a media row is written,
 * its artist, album artist and album names are resolved into ids in the artists and albums tables,
 * creating those rows when they are missing. onCreate opens the database and prunes albums and
 * artists whose counts are zero, and every write notifies observers of the URIs it touched.
 */
package jp.alvono.android.lib.recometalibrary.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.Build;

/**
 * Content Provider Class
 *
 */
public class MediaLibraryProvider extends ContentProvider {

	/**
	 * Every pattern in URI_MATCHER is registered under this authority, so changing the build
	 * target changes which URIs this provider answers.
	 */
	public static final String AUTHORITY = Build.getTarget().getAuthority();

	private static final String TAG = "MediaLibraryProvider";

	/**
	 * Created in onCreate and used by every operation afterwards; no method here checks it for
	 * null, so all of them rely on onCreate having run first.
	 */
	private MediaDataBase mDatabase;

	/**
	 * Match codes returned by URI_MATCHER. Each directory code is paired with a single-item code,
	 * and the switch statements below depend only on the codes being distinct from each other and
	 * from UriMatcher.NO_MATCH.
	 */
	private static final int TRACK_COLUMNS = 3;
	private static final int TRACK_COLUMN_ID = 4;

	private static final int ALBUM_COLUMNS = 5;
	private static final int ALBUM_COLUMN_ID = 6;

	private static final int ARTIST_COLUMNS = 7;
	private static final int ARTIST_COLUMN_ID = 8;
	private static final int ARTIST_COLUMN_ID_ALBUM = 9;
	private static final int ARTIST_FILTER = 10;

	private static final int PLAYLIST_COLUMNS = 11;
	private static final int PLAYLIST_COLUMN_ID = 12;

	private static final int PLAYLISTTRACK_COLUMNS = 13;
	private static final int PLAYLISTTRACK_COLUMN_ID = 14;

	private static final int GENRE_COLUMNS = 15;
	private static final int GENRE_COLUMN_ID = 16;

	private static final int VIDEO_COLUMNS = 17;
	private static final int VIDEO_COLUMN_ID = 18;

	private static final int MEDIA_CONTENT_COLUMNS = 1;
	private static final int MEDIA_CONTENT_COLUMN_ID = 2;

	/**
	 * The exact strings that, together with BITS_RATE, make isHires return true. The comparison is
	 * a plain string match, so a value written differently, such as with a decimal part, is not in
	 * the list.
	 */
	private static final List<String> SAMPLE_RATE = Arrays.asList(
	        "192000", "176400", "88200", "96000", "48000", "44100");

	private static final String BITS_RATE = "24";

	/**
	 * With NO_MATCH at the root, any URI not registered below yields NO_MATCH and falls to the
	 * default branch of each switch.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// In these patterns "#" matches only a numeric segment and "*" matches any segment. For
		// audio/track/7 the id is path segment 2, while for playlist/7 or mediacontent/7 it is
		// segment 1, which is why the handlers read different segment indexes.
		URI_MATCHER.addURI(AUTHORITY, "audio/track", TRACK_COLUMNS);
		URI_MATCHER.addURI(AUTHORITY, "audio/track/#", TRACK_COLUMN_ID);

		URI_MATCHER.addURI(AUTHORITY, "audio/album", ALBUM_COLUMNS);
		URI_MATCHER.addURI(AUTHORITY, "audio/album/#", ALBUM_COLUMN_ID);

		URI_MATCHER.addURI(AUTHORITY, "audio/artist", ARTIST_COLUMNS);
		URI_MATCHER.addURI(AUTHORITY, "audio/artist/#", ARTIST_COLUMN_ID);
		// For this pattern, segment 2 carries the artist id whose albums are listed.
		URI_MATCHER.addURI(AUTHORITY, "audio/artist/#/albums",
				ARTIST_COLUMN_ID_ALBUM);
		// Segment 3 carries the free-text filter. The literal "filter" is not numeric, so these
		// URIs never match audio/artist/#.
		URI_MATCHER.addURI(AUTHORITY, "audio/artist/filter/*", ARTIST_FILTER);

		URI_MATCHER.addURI(AUTHORITY, "playlist", PLAYLIST_COLUMNS);

		URI_MATCHER.addURI(AUTHORITY, "playlist/#", PLAYLIST_COLUMN_ID);

		URI_MATCHER.addURI(AUTHORITY, "playlist/#/members",
				PLAYLISTTRACK_COLUMNS);
		// Segment 1 is the playlist id and segment 3 is the member row id. The handlers read both.
		URI_MATCHER.addURI(AUTHORITY, "playlist/#/members/#",
				PLAYLISTTRACK_COLUMN_ID);

		URI_MATCHER.addURI(AUTHORITY, "genre", GENRE_COLUMNS);
		URI_MATCHER.addURI(AUTHORITY, "genre/#", GENRE_COLUMN_ID);

		URI_MATCHER.addURI(AUTHORITY, "video/media", VIDEO_COLUMNS);
		URI_MATCHER.addURI(AUTHORITY, "video/media/#", VIDEO_COLUMN_ID);

		URI_MATCHER.addURI(AUTHORITY, "mediacontent", MEDIA_CONTENT_COLUMNS);
		URI_MATCHER.addURI(AUTHORITY, "mediacontent/#",
				MEDIA_CONTENT_COLUMN_ID);
	}

	/**
	 * These maps translate each client column name into the SQL expression the query builder
	 * emits. A projection of null selects every value in the map, and a requested name that is
	 * absent from a map is rejected by SQLiteQueryBuilder.
	 */
	private static HashMap<String, String> sTrack_ProjectionMap;
	private static HashMap<String, String> sAlbum_ProjectionMap;
	private static HashMap<String, String> sArtistAlbum_Db1_ProjectionMap;
	private static HashMap<String, String> sArtist_ProjectionMap;
	private static HashMap<String, String> sPlaylist_ProjectionMap;
	private static HashMap<String, String> sPlaylistTrack_ProjectionMap;
	private static HashMap<String, String> sGenre_ProjectionMap;
	private static HashMap<String, String> sVideos_ProjectionMap;
	private static HashMap<String, String> sMediaContents_ProjectionMap;

	static {
		sTrack_ProjectionMap = new HashMap<String, String>();
		sTrack_ProjectionMap.put("_id", "_id");
		// Because this entry is an aggregate, requesting _count with no groupBy collapses the
		// whole result into a single row holding the row count.
		sTrack_ProjectionMap.put("_count", "count(*) AS _count");
		sTrack_ProjectionMap.put("_data", "_data");
		sTrack_ProjectionMap.put("album_id", "album_id");
		sTrack_ProjectionMap.put("album", "album");
		sTrack_ProjectionMap.put("album_art", "album_art");
		sTrack_ProjectionMap.put("album_artist", "album_artist");
		sTrack_ProjectionMap.put("album_key", "album_key");
		sTrack_ProjectionMap.put("album_yomi", "album_yomi");
		sTrack_ProjectionMap.put("artist_id", "artist_id");
		sTrack_ProjectionMap.put("artist", "artist");
		sTrack_ProjectionMap.put("artist_key", "artist_key");
		sTrack_ProjectionMap.put("artist_yomi", "artist_yomi");
		sTrack_ProjectionMap.put("bookmark", "bookmark");
		sTrack_ProjectionMap.put("genre", "genre");
		sTrack_ProjectionMap.put("date_added", "date_added");
		sTrack_ProjectionMap.put("date_modified", "date_modified");
		sTrack_ProjectionMap.put("_display_name", "_display_name");
		sTrack_ProjectionMap.put("duration", "duration");
		sTrack_ProjectionMap.put("favorite", "favorite");
		sTrack_ProjectionMap.put("file_type", "file_type");
		sTrack_ProjectionMap.put("mime_type", "mime_type");
		sTrack_ProjectionMap.put("_size", "_size");
		sTrack_ProjectionMap.put("title", "title");
		sTrack_ProjectionMap.put("title_key", "title_key");
		sTrack_ProjectionMap.put("title_yomi", "title_yomi");
		sTrack_ProjectionMap.put("track_num", "track_num");
		sTrack_ProjectionMap.put("disc_num", "disc_num");
		// Divides the duration by 1000 and formats the result as minutes and seconds; for example,
		// 215000 becomes 215 seconds, which is shown as "03:35".
		sTrack_ProjectionMap.put("durationtime",
				"strftime('%M:%S', duration/ 1000, 'unixepoch') AS durationtime");
		// Uses the same formula as computeBitrate. For example, _size 4000000 with duration 200000
		// gives 160, and a duration of 0 gives NULL in SQLite.
		sTrack_ProjectionMap.put("bitrate",
				"(_size * 8 / duration) AS bitrate");
		sTrack_ProjectionMap.put("play_count", "play_count");
		sTrack_ProjectionMap.put("last_play_time", "last_play_time");
		sTrack_ProjectionMap.put("invalid_flag", "invalid_flag");
		sTrack_ProjectionMap.put("cp_item_number", "cp_item_number");
		sTrack_ProjectionMap.put("cp_purchase_info", "cp_purchase_info");
		sTrack_ProjectionMap.put("alvono_artist_id", "alvono_artist_id");
		sTrack_ProjectionMap.put("sample_rate", "sample_rate");
		sTrack_ProjectionMap.put("bits_per", "bits_per");

		sAlbum_ProjectionMap = new HashMap<String, String>();
		sAlbum_ProjectionMap.put("_id", "_id");
		sAlbum_ProjectionMap.put("_count", "count(*) AS _count");
		sAlbum_ProjectionMap.put("album_art", "album_art");
		sAlbum_ProjectionMap.put("album_artist_id", "album_artist_id");
		sAlbum_ProjectionMap.put("album_artist", "album_artist");
		sAlbum_ProjectionMap.put("album_key", "album_key");
		sAlbum_ProjectionMap.put("album", "album");
		sAlbum_ProjectionMap.put("album_yomi", "album_yomi");
		sAlbum_ProjectionMap.put("number_of_songs", "number_of_songs");
		sAlbum_ProjectionMap.put("file_type", "file_type");
		sAlbum_ProjectionMap.put("bits_per", "bits_per");

		sArtistAlbum_Db1_ProjectionMap = new HashMap<String, String>();
		// This map reads grouped rows from track_info, so each output row stands for an album and
		// its _id is the album id taken from the tracks.
		sArtistAlbum_Db1_ProjectionMap.put("_id", "album_id AS _id");
		sArtistAlbum_Db1_ProjectionMap.put("_count", "count(*) AS _count");
		sArtistAlbum_Db1_ProjectionMap.put("album_art", "album_art");
		sArtistAlbum_Db1_ProjectionMap.put("album_artist_id", "album_artist_id");
		sArtistAlbum_Db1_ProjectionMap.put("album_artist", "album_artist");
		sArtistAlbum_Db1_ProjectionMap.put("album_key", "album_key");
		sArtistAlbum_Db1_ProjectionMap.put("album", "album");
		sArtistAlbum_Db1_ProjectionMap.put("album_yomi", "album_yomi");
		sArtistAlbum_Db1_ProjectionMap.put("file_type", "file_type");
		// Inside each album group, number_of_songs counts the tracks, total() sums their play
		// counts (0.0 when none are set), and max() picks the latest play time.
		sArtistAlbum_Db1_ProjectionMap.put("number_of_songs",
				"count(*) AS number_of_songs");
		sArtistAlbum_Db1_ProjectionMap.put("total_play_count",
				"total(play_count) AS total_play_count");
		sArtistAlbum_Db1_ProjectionMap.put("last_play_time",
				"max(last_play_time) AS last_play_time");

		sArtist_ProjectionMap = new HashMap<String, String>();
		sArtist_ProjectionMap.put("_id", "_id");
		sArtist_ProjectionMap.put("_count", "count(*) AS _count");
		sArtist_ProjectionMap.put("artist", "artist");
		sArtist_ProjectionMap.put("artist_art", "artist_art");
		sArtist_ProjectionMap.put("alvono_artist_id", "alvono_artist_id");
		sArtist_ProjectionMap.put("artist_key", "artist_key");
		sArtist_ProjectionMap.put("artist_yomi", "artist_yomi");
		sArtist_ProjectionMap.put("number_of_albums", "number_of_albums");
		sArtist_ProjectionMap.put("number_of_tracks", "number_of_tracks");
		sArtist_ProjectionMap.put("total_play_count", "total_play_count");

		sPlaylist_ProjectionMap = new HashMap<String, String>();
		sPlaylist_ProjectionMap.put("_id", "_id");
		sPlaylist_ProjectionMap.put("_count", "count(*) AS _count");
		sPlaylist_ProjectionMap.put("title", "title");
		sPlaylist_ProjectionMap.put("type", "type");
		// A correlated subquery counts the playlisttrack_info rows whose playlist_id matches the
		// outer playlist row.
		sPlaylist_ProjectionMap
				.put("number_of_contents",
						"(select count(*) from playlisttrack_info where playlist_id=playlist._id)"
								+ " AS " + "number_of_contents");
		sPlaylist_ProjectionMap.put("import_date", "import_date");
		sPlaylist_ProjectionMap.put("import_key", "import_key");
		sPlaylist_ProjectionMap.put("create_date", "create_date");
		sPlaylist_ProjectionMap.put("is_visible", "is_visible");

		sPlaylistTrack_ProjectionMap = new HashMap<String, String>();
		sPlaylistTrack_ProjectionMap.put("_id", "_id");
		sPlaylistTrack_ProjectionMap.put("_count", "count(*) AS _count");
		sPlaylistTrack_ProjectionMap.put("_data", "_data");
		sPlaylistTrack_ProjectionMap.put("mime_type", "mime_type");
		sPlaylistTrack_ProjectionMap.put("play_order", "play_order");
		sPlaylistTrack_ProjectionMap.put("playlist_id", "playlist_id");
		sPlaylistTrack_ProjectionMap.put("playlist_title", "playlist_title");
		sPlaylistTrack_ProjectionMap.put("title", "title");
		sPlaylistTrack_ProjectionMap.put("media_content_id", "media_content_id");
		sPlaylistTrack_ProjectionMap.put("album", "album");
		sPlaylistTrack_ProjectionMap.put("artist", "artist");
		sPlaylistTrack_ProjectionMap.put("play_count", "play_count");
		// An aggregate over play_order, so requesting dir_max collapses the result into one row
		// holding the highest position.
		sPlaylistTrack_ProjectionMap.put("dir_max", "max(play_order)");
		sPlaylistTrack_ProjectionMap.put("durationtime",
				"strftime('%M:%S', duration/ 1000, 'unixepoch') AS durationtime");
		sPlaylistTrack_ProjectionMap.put("file_type", "file_type");
		sPlaylistTrack_ProjectionMap.put("thumbnail", "thumbnail");
		sPlaylistTrack_ProjectionMap.put("invalid_flag", "invalid_flag");
		sPlaylistTrack_ProjectionMap.put("alvono_artist_id",
				"alvono_artist_id");

		sGenre_ProjectionMap = new HashMap<String, String>();
		sGenre_ProjectionMap.put("_id", "_id");
		sGenre_ProjectionMap.put("_count", "count(*) AS _count");
		sGenre_ProjectionMap.put("genre_name", "genre_name");
		sGenre_ProjectionMap.put("number_of_tracks", "number_of_tracks");

		sVideos_ProjectionMap = new HashMap<String, String>();
		sVideos_ProjectionMap.put("_id", "_id");
		sVideos_ProjectionMap.put("_count", "count(*) AS _count");
		sVideos_ProjectionMap.put("_data", "_data");
		sVideos_ProjectionMap.put("mime_type", "mime_type");
		sVideos_ProjectionMap.put("date_added", "date_added");
		sVideos_ProjectionMap.put("date_modified", "date_modified");
		sVideos_ProjectionMap.put("album_id", "album_id");
		sVideos_ProjectionMap.put("album", "album");
		sVideos_ProjectionMap.put("album_key", "album_key");
		sVideos_ProjectionMap.put("album_yomi", "album_yomi");
		sVideos_ProjectionMap.put("artist_id", "artist_id");
		sVideos_ProjectionMap.put("artist", "artist");
		sVideos_ProjectionMap.put("artist_key", "artist_key");
		sVideos_ProjectionMap.put("artist_yomi", "artist_yomi");
		sVideos_ProjectionMap.put("bookmark", "bookmark");
		sVideos_ProjectionMap.put("category", "category");
		sVideos_ProjectionMap.put("_data", "_data");
		sVideos_ProjectionMap.put("_display_name", "_display_name");
		sVideos_ProjectionMap.put("duration", "duration");
		sVideos_ProjectionMap.put("favorite", "favorite");
		sVideos_ProjectionMap.put("file_type", "file_type");
		sVideos_ProjectionMap.put("invalid_flag", "invalid_flag");
		sVideos_ProjectionMap.put("last_play_time", "last_play_time");
		sVideos_ProjectionMap.put("mime_type", "mime_type");
		sVideos_ProjectionMap.put("play_count", "play_count");
		sVideos_ProjectionMap.put("_size", "_size");
		sVideos_ProjectionMap.put("thumbnail", "thumbnail");
		sVideos_ProjectionMap.put("title", "title");
		sVideos_ProjectionMap.put("title_key", "title_key");
		sVideos_ProjectionMap.put("title_yomi", "title_yomi");
		sVideos_ProjectionMap.put("cp_item_number", "cp_item_number");
		sVideos_ProjectionMap.put("cp_purchase_info", "cp_purchase_info");
		sVideos_ProjectionMap.put("alvono_artist_id", "alvono_artist_id");
		sVideos_ProjectionMap.put("sample_rate", "sample_rate");
		sVideos_ProjectionMap.put("bits_per", "bits_per");

		sMediaContents_ProjectionMap = new HashMap<String, String>();
		sMediaContents_ProjectionMap.put("_id", "_id");
		sMediaContents_ProjectionMap.put("_count", "count(*) AS _count");
		sMediaContents_ProjectionMap.put("_data", "_data");
		sMediaContents_ProjectionMap.put("album_id", "album_id");
		sMediaContents_ProjectionMap.put("album", "album");
		sMediaContents_ProjectionMap.put("album_art", "album_art");
		sMediaContents_ProjectionMap.put("album_artist", "album_artist");
		sMediaContents_ProjectionMap.put("album_key", "album_key");
		sMediaContents_ProjectionMap.put("album_yomi", "album_yomi");
		sMediaContents_ProjectionMap.put("artist_id", "artist_id");
		sMediaContents_ProjectionMap.put("artist", "artist");
		sMediaContents_ProjectionMap.put("artist_key", "artist_key");
		sMediaContents_ProjectionMap.put("artist_yomi", "artist_yomi");
		sMediaContents_ProjectionMap.put("bookmark", "bookmark");
		sMediaContents_ProjectionMap.put("genre", "genre");
		sMediaContents_ProjectionMap.put("date_added", "date_added");
		sMediaContents_ProjectionMap.put("date_modified", "date_modified");
		sMediaContents_ProjectionMap.put("_display_name", "_display_name");
		sMediaContents_ProjectionMap.put("duration", "duration");
		sMediaContents_ProjectionMap.put("favorite", "favorite");
		sMediaContents_ProjectionMap.put("file_type", "file_type");
		sMediaContents_ProjectionMap.put("mime_type", "mime_type");
		sMediaContents_ProjectionMap.put("_size", "_size");
		sMediaContents_ProjectionMap.put("thumbnail", "thumbnail");
		sMediaContents_ProjectionMap.put("title", "title");
		sMediaContents_ProjectionMap.put("title_key", "title_key");
		sMediaContents_ProjectionMap.put("title_yomi", "title_yomi");
		sMediaContents_ProjectionMap.put("play_count", "play_count");
		sMediaContents_ProjectionMap.put("last_play_time", "last_play_time");
		sMediaContents_ProjectionMap.put("invalid_flag", "invalid_flag");
		sMediaContents_ProjectionMap.put("cp_item_number", "cp_item_number");
		sMediaContents_ProjectionMap.put("cp_purchase_info", "cp_purchase_info");
		sMediaContents_ProjectionMap.put("alvono_artist_id",
				"alvono_artist_id");
		sMediaContents_ProjectionMap.put("sample_rate", "sample_rate");
		sMediaContents_ProjectionMap.put("bits_per", "bits_per");
	}

	/**
	 * Runs on every provider start. It opens the database wrapper and deletes albums and artists
	 * that the info views report as empty, then returns true so the provider is considered loaded.
	 */
	@Override
	public boolean onCreate() {
		mDatabase = new MediaDataBase(getContext());

		deleteUnusedAlbums();
		deleteUnusedArtists();

		return true;
	}

	/**
	 * Builds the WHERE clause from the id in the path and ANDs the caller's selection in
	 * parentheses, so an OR inside the selection cannot widen the match past the id. For example,
	 * audio/track/7 with "favorite=1" becomes "_id=7 AND (favorite=1)". Unmatched URIs delete
	 * nothing and return 0, but the final notification still fires.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int delCount = 0;
		final ContentResolver resolver = getContext().getContentResolver();
		switch (URI_MATCHER.match(uri)) {
		case TRACK_COLUMN_ID:
		case VIDEO_COLUMN_ID:
			// Segment 2 holds the numeric id for both audio/track/# and video/media/#. Both codes
			// delete from media_contents, so track and video rows share one table.
			String id = uri.getPathSegments().get(2);
			delCount = mDatabase.delete("media_contents",
					"_id=" + id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			// Media deletions also notify the album and artist directory URIs, so cursors watching
			// those lists are told to reload.
			resolver.notifyChange(MediaLibrary.Audio.Album.CONTENT_URI, null);
			resolver.notifyChange(MediaLibrary.Audio.Artist.CONTENT_URI, null);
			break;
		case PLAYLIST_COLUMN_ID:
			id = uri.getPathSegments().get(1);
			delCount = mDatabase.delete("playlist",
					"_id=" + id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		// Here the caller's selection is passed through unchanged, with no id restriction added.
		case PLAYLIST_COLUMNS:
			delCount = mDatabase
					.delete("playlist", selection, selectionArgs);
			break;
		case TRACK_COLUMNS:
		case VIDEO_COLUMNS:
			delCount = mDatabase.delete("media_contents",
					selection, selectionArgs);
			resolver.notifyChange(MediaLibrary.Audio.Album.CONTENT_URI, null);
			resolver.notifyChange(MediaLibrary.Audio.Artist.CONTENT_URI, null);
			break;
		// The playlist id from segment 1 is always part of the clause, so a caller's selection can
		// only narrow the deletion to members of that one playlist.
		case PLAYLISTTRACK_COLUMNS:
			id = uri.getPathSegments().get(1);
			delCount = mDatabase
					.delete("playlist_track",
							"playlist_id=" + id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case PLAYLISTTRACK_COLUMN_ID:
			// Both the playlist id (segment 1) and the member row id (segment 3) must match before
			// any caller selection is considered.
			String playlistId = uri.getPathSegments().get(1);
			id = uri.getPathSegments().get(3);
			delCount = mDatabase
					.delete("playlist_track",
							"playlist_id=" + playlistId
									+ " AND " + "_id" + "=" + id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		default:
			break;
		}
		/*
		 * Notify observers of a change.
		 */
		resolver.notifyChange(uri, null);
		return delCount;
	}

	/**
	 * Returns a "dir" type for collection URIs and an "item" type for single rows. The
	 * artist-albums URI reports the album directory type because it returns album rows.
	 * ARTIST_FILTER has no case here, so it reaches the default branch and throws, as any unknown
	 * URI does.
	 */
	@Override
	public String getType(Uri uri) {
		String ret = "";
		switch (URI_MATCHER.match(uri)) {
		case TRACK_COLUMNS:
			ret = "vnd.android.cursor.dir/vnd.alvono.plus.audio.track";
			break;
		case TRACK_COLUMN_ID:
			ret = "vnd.android.cursor.item/vnd.recochokuplus.audio.track";
			break;
		case ALBUM_COLUMNS:
			ret = "vnd.android.cursor.dir/vnd.alvono.plus.audio.album";
			break;
		case ALBUM_COLUMN_ID:
			ret = "vnd.android.cursor.item/vnd.recochokuplus.audio.album";
			break;
		case ARTIST_COLUMNS:
			ret = "vnd.android.cursor.dir/vnd.alvono.plus.audio.artist";
			break;
		case ARTIST_COLUMN_ID:
			ret = "vnd.android.cursor.item/vnd.recochokuplus.audio.artist";
			break;
		case ARTIST_COLUMN_ID_ALBUM:
			ret = "vnd.android.cursor.dir/vnd.alvono.plus.audio.album";
			break;
		case PLAYLIST_COLUMNS:
			ret = "vnd.android.cursor.dir/vnd.alvono.plus.playlist";
			break;
		case PLAYLIST_COLUMN_ID:
			ret = "vnd.android.cursor.item/vnd.recochokuplus.playlist";
			break;
		case PLAYLISTTRACK_COLUMNS:
			ret = "vnd.android.cursor.dir/vnd.alvono.plus.playlisttrack";
			break;
		case PLAYLISTTRACK_COLUMN_ID:
			ret = "vnd.android.cursor.item/vnd.recochokuplus.playlisttrack";
			break;
		case GENRE_COLUMNS:
			ret = "vnd.android.cursor.dir/vnd.alvono.plus.genre";
			break;
		case GENRE_COLUMN_ID:
			ret = "vnd.android.cursor.item/vnd.recochokuplus.genre";
			break;
		case VIDEO_COLUMNS:
			ret = "vnd.android.cursor.dir/vnd.alvono.plus.video";
			break;
		case VIDEO_COLUMN_ID:
			ret = "vnd.android.cursor.item/vnd.recochokuplus.video";
			break;
		case MEDIA_CONTENT_COLUMNS:
			ret = "vnd.android.cursor.dir/vnd.alvono.plus.mediacontent";
			break;
		case MEDIA_CONTENT_COLUMN_ID:
			ret = "vnd.android.cursor.item/vnd.recochokuplus.mediacontent";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ret;
	}

	/**
	 * Only directory URIs get past the outer switch; single-item URIs throw
	 * IllegalArgumentException. Album, artist and genre URIs pass the outer switch but reach the
	 * inner default and throw UnsupportedOperationException. Any branch that breaks out without
	 * returning ends in the SQLException at the bottom.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		int match = URI_MATCHER.match(url);

		switch (match) {
		case TRACK_COLUMNS:
		case VIDEO_COLUMNS:
		case ALBUM_COLUMNS:
		case ARTIST_COLUMNS:
		case PLAYLIST_COLUMNS:
		case PLAYLISTTRACK_COLUMNS:
		case GENRE_COLUMNS:
			ContentValues values;
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			switch (match) {
			case PLAYLIST_COLUMNS: {
				// Only a positive row id counts as success; any other value breaks out to the
				// final SQLException.
				long playlistRowId = mDatabase.insert("playlist", values);
				if (playlistRowId > 0) {
					Uri playlistUri = ContentUris.withAppendedId(
							MediaLibrary.Playlists.CONTENT_URI, playlistRowId);
					getContext()
							.getContentResolver().notifyChange(playlistUri, null);
					return playlistUri;
				}
				break;
			}
			case PLAYLISTTRACK_COLUMNS: {
				// Segment 1 is parsed only to build the returned member URI. The stored row's
				// playlist_id comes from the caller's values, not from this path id.
				long playlistId = Long.valueOf(url.getPathSegments().get(1));

				long trackRowId = mDatabase
						.insert("playlist_track", values);
				if (trackRowId > 0) {
					Uri playlistTrackUri = ContentUris.withAppendedId(
							MediaLibrary.Playlists.Members.getContentUri(playlistId),
							trackRowId);
					getContext().getContentResolver().notifyChange(playlistTrackUri, null);
					return playlistTrackUri;
				}
				break;
			}
			// Deduplicates media by hash inside one transaction. When no row has the hash, a new
			// row is inserted. When one does, the existing row is kept if the incoming bitrate is
			// lower and the existing file is still on disk; otherwise the row is overwritten. For
			// example, an existing 8000000 bytes over 200000 gives 320, and an incoming 4000000
			// over 200000 gives 160, so the existing URI is returned unchanged.
			case TRACK_COLUMNS:
			case VIDEO_COLUMNS: {
				String hashCode = null;
				Cursor cursor = null;
				try {
					mDatabase.beginTransaction();
					hashCode = computeHashCodeForMediaContent(values);

					// The lookup goes through this provider's own query with the same URI, so it
					// uses the same view and projection map that a client reading this URI would
					// see.
					cursor = query(url,
							new String[] { "_id", "_size", "duration", "_data" },
							"hash=?",
							new String[] { hashCode }, null);
					if (cursor != null) {
						// Runs in both branches before any write, so the row stores artist and
						// album ids instead of the name columns. It also creates or updates artist
						// and album rows inside the same transaction.
						fixMediaContentComponents(values);
						if (cursor.getCount() == 0) {
							// The hash is set only on a new row; the update branch finds existing
							// rows by this same hash.
							values.put("hash", hashCode);
							long mediaContentrRowId = mDatabase
									.insert("media_contents", values);
							if (mediaContentrRowId > 0) {
								Uri newMediaContentUri = ContentUris
										.withAppendedId(url,
												mediaContentrRowId);
								getContext().getContentResolver().notifyChange(newMediaContentUri, null);
								return newMediaContentUri;
							}
						} else {
							// If several rows share the hash, the first row's id is returned,
							// while the update below rewrites every row that has the hash.
							cursor.moveToFirst();
							Uri sameMediaContentUri = ContentUris
									.withAppendedId(
											url,
											cursor.getLong(cursor
													.getColumnIndex("_id")));
							long existBitrate = computeBitrate(
									cursor.getLong(cursor.getColumnIndex("_size")),
									cursor.getLong(cursor.getColumnIndex("duration")));
							File existingFile = new File(
									cursor.getString(cursor.getColumnIndex("_data")));
							// Missing _size or duration gives 0 here, which is lower than any
							// positive existing bitrate, so such an insert keeps an existing row
							// whose file is present.
							long currentBitrate = computeBitrate(values);
							// keep the existing row when it has the better file
							boolean invaliedData = currentBitrate < existBitrate
									&& existingFile.exists();
							if (invaliedData) {
								return sameMediaContentUri;
							}
							long rowCount = mDatabase
									.update("media_contents",
											values, "hash=?",
											new String[] { hashCode });
							// An update that touches no rows falls through to the final
							// SQLException.
							if (rowCount != 0) {
								return sameMediaContentUri;
							}
						}
					}
				} finally {
					if (cursor != null)
						cursor.close();
					mDatabase.setTransactionSuccessful();
					mDatabase.endTransaction();
				}
				break;
			}
			default:
				throw new UnsupportedOperationException("Unknown URI " + url);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}
		// Reached when the row id is not positive, when the update count is zero, or when the
		// duplicate lookup returns a null cursor.
		throw new SQLException("Failed to insert row into " + url);
	}

	/**
	 * Resolves the artist first and then the album, which resolves the album artist itself, while
	 * the name fields are still present. It then strips artist, album and album-artist name, key,
	 * art, yomi and section-index fields so that only the ids link the media row to them. The ids
	 * are written as strings.
	 */
	private void fixMediaContentComponents(ContentValues values) {
		long artistId = updateArtist(values, false);
		if (artistId != -1) {
			values.put("artist_id", Long.toString(artistId));
		}
		// Returns -1 when either the album artist or the album name is missing. In that case any
		// album_id the caller already supplied is left as it is.
		long albumId = updateAlbum(values);
		if (albumId != -1) {
			values.put("album_id", Long.toString(albumId));
		}

		values.remove("album");
		values.remove("album_key");
		values.remove("album_section_index");
		values.remove("album_art");
		values.remove("album_yomi");

		values.remove("artist");
		values.remove("artist_key");
		values.remove("artist_sectin_index");
		values.remove("artist_art");
		values.remove("artist_yomi");

		values.remove("album_artist");
		values.remove("album_artist_key");
		values.remove("album_artist_yomi");
		values.remove("album_artist_section_index");

		// The title key and title section index are derived only when a non-empty title is present
		// in these values; otherwise any existing values are left alone.
		String title = values.getAsString("title");
		if (!TextUtils.isEmpty(title)) {
			values.put("title_key", MediaLibrary.keyFor(title));
			values.put("title_section_index", MediaLibrary.sectionIndexFor(title));
		}
	}

	/**
	 * Hashes cp_item_number when it is non-empty. Otherwise it hashes title, album, album artist
	 * and artist joined with no separator, where a null part becomes the text "null"; for example
	 * "A", "B", null, "C" gives "ABnullC". Each of the 32 digest bytes is written as two lowercase
	 * hex digits, giving 64 characters. The text is encoded with the platform default charset.
	 */
	private String computeHashCodeForMediaContent(ContentValues values) {
		String hashCode = "";
		MessageDigest messageDigest;
		try {
			String cpItemNumber = values.getAsString("cp_item_number");
			String data = TextUtils.isEmpty(cpItemNumber) ? values
					.getAsString("title")
					+ values.getAsString("album")
					+ values.getAsString("album_artist")
					+ values.getAsString("artist") : cpItemNumber;
			messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(data.getBytes());

			StringBuilder stringBuilder = new StringBuilder();
			for (byte b : messageDigest.digest()) {
				stringBuilder.append(String.format("%02x", b));
			}
			hashCode = stringBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			// the hash stays empty
		}
		return hashCode;
	}

	/**
	 * Returns 0 unless both _size and duration can be read as longs; ContentValues.getAsLong also
	 * parses numeric strings.
	 */
	private long computeBitrate(ContentValues values) {
		Long size = values.getAsLong("_size");
		Long duration = values.getAsLong("duration");
		long bitrate = 0;
		if (size != null && duration != null) {
			bitrate = computeBitrate(size, duration);
		}
		return bitrate;
	}

	/**
	 * Integer division; for example, size 5000000 with duration 250000 gives 160, matching the
	 * bitrate column in sTrack_ProjectionMap.
	 */
	private long computeBitrate(long size, long duration) {
		// an unknown length (0) counts as no bitrate, as for a row without one
		return duration > 0 ? 8 * size / duration : 0;
	}

	/**
	 * Collects the ids of album_info rows with no songs into a comma list such as "3,8,15", then
	 * deletes them from albums with one IN clause and notifies the album directory URI. The list
	 * is built only from long values read from the cursor.
	 */
	private void deleteUnusedAlbums() {
		Cursor cursor = null;
		StringBuilder idList = new StringBuilder();

		try {
			cursor = mDatabase.query("album_info",
					new String[] { "_id" },
					"number_of_songs=0", null, null, null);
			while (cursor.moveToNext()) {
				if (idList.length() > 0) {
					idList.append(",");
				}
				idList.append(cursor.getLong(0));
			}
		} catch (Exception e) {
			// nothing is deleted when the lookup fails
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// Without this return, an empty list would produce "IN()" and a notification even though
		// nothing changed.
		if (idList.length() == 0)
			return;

		String whereClause = "_id IN(" + idList.toString() + ")";
		mDatabase.delete("albums", whereClause, null);
		getContext().getContentResolver().notifyChange(
				MediaLibrary.Audio.Album.CONTENT_URI, null);
	}

	/**
	 * Works like deleteUnusedAlbums, but an artist is removed only when both its track count and
	 * its album count are zero.
	 */
	private void deleteUnusedArtists() {
		Cursor cursor = null;
		StringBuilder idList = new StringBuilder();

		try {
			cursor = mDatabase.query(
					"artist_info",
					new String[] { "_id" },
					"number_of_tracks=0 AND number_of_albums=0", null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (idList.length() > 0) {
						idList.append(",");
					}
					idList.append(cursor.getLong(0));
				}
			}
		} catch (Exception e) {
			// nothing is deleted when the lookup fails
		} finally {
			if (cursor != null)
				cursor.close();
		}

		if (idList.length() == 0)
			return;

		String whereClause = "_id IN(" + idList.toString() + ")";
		mDatabase.delete("artists", whereClause, null);
		getContext().getContentResolver()
				.notifyChange(MediaLibrary.Audio.Artist.CONTENT_URI, null);
	}

	/**
	 * The matched code selects a table or view, a projection map, a default sort order and a
	 * section-index column. Single-item codes add an id filter with appendWhere, which the builder
	 * ANDs with the caller's selection. Album, artist and genre item URIs throw. The cursor is
	 * registered for change notifications on the requested URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String groupBy = null;
		String sectionIndexColumn = null;
		SQLiteQueryBuilder argsList = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case TRACK_COLUMNS:
		case TRACK_COLUMN_ID:
		case VIDEO_COLUMNS:
		case VIDEO_COLUMN_ID:
		case MEDIA_CONTENT_COLUMNS:
		case MEDIA_CONTENT_COLUMN_ID: {
			String tables = "media_content_info";
			HashMap<String, String> projectionMap = sMediaContents_ProjectionMap;
			// The media codes share this branch: track codes read track_info, video codes read
			// video_info, and mediacontent codes keep media_content_info.
			if (URI_MATCHER.match(uri) == TRACK_COLUMNS
					|| URI_MATCHER.match(uri) == TRACK_COLUMN_ID) {
				tables = "track_info";
				projectionMap = sTrack_ProjectionMap;
			} else if (URI_MATCHER.match(uri) == VIDEO_COLUMNS
					|| URI_MATCHER.match(uri) == VIDEO_COLUMN_ID) {
				tables = "video_info";
				projectionMap = sVideos_ProjectionMap;
			}
			argsList.setTables(tables);
			argsList.setProjectionMap(projectionMap);

			if (URI_MATCHER.match(uri) == TRACK_COLUMN_ID
					|| URI_MATCHER.match(uri) == VIDEO_COLUMN_ID) {
				// The id is segment 2 for audio/track/# and video/media/#, but segment 1 for
				// mediacontent/#.
				argsList.appendWhere("_id=" + uri.getPathSegments().get(2));
			} else if (URI_MATCHER.match(uri) == MEDIA_CONTENT_COLUMN_ID) {
				argsList.appendWhere("_id=" + uri.getPathSegments().get(1));
			}

			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "title_key ASC";
			}
			// The section-index column is used only when the media_section_index_extras parameter
			// asks for counts.
			sectionIndexColumn = "title_section_index";
			break;
		}
		case ALBUM_COLUMNS: {
			argsList.setTables("album_info");
			argsList.setProjectionMap(sAlbum_ProjectionMap);

			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "album_key ASC";
			}
			sectionIndexColumn = "album_section_index";
			break;
		}
		case ALBUM_COLUMN_ID:
			throw new UnsupportedOperationException("Unknown URI " + uri);
		case ARTIST_COLUMNS: {
			argsList.setTables("artist_info");
			argsList.setProjectionMap(sArtist_ProjectionMap);

			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "artist_key ASC";
			}
			sectionIndexColumn = "artist_section_index";
			break;
		}
		case ARTIST_COLUMN_ID:
			throw new UnsupportedOperationException("Unknown URI " + uri);
		// Lists one artist's albums from track_info. The artist key looked up from the id in
		// segment 2 and two file-type flags are bound as arguments, replacing any selection and
		// arguments the caller passed. No default sort is applied here.
		case ARTIST_COLUMN_ID_ALBUM: {
			String artistId = uri.getPathSegments().get(2);
			argsList.setTables("track_info");
			argsList.setProjectionMap(sArtistAlbum_Db1_ProjectionMap);
			String[] artistOfTrack = new String[] {
					MediaLibrary.Audio.Artist.getArtistKey(getContext(),
							Long.valueOf(artistId)),
							String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_NORMAL),
							String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_CHAKUUTAFULL) };
			selectionArgs = artistOfTrack;
			// Grouping on bits_per as well means the same album stored at two bits_per values
			// comes back as two rows, just as updateAlbum keeps separate album rows per bits_per.
			groupBy = "album_key,artist_key,bits_per";
			selection = "artist_key =? and file_type IN(?,?)";
			break;
		}
		case ARTIST_FILTER: {
			// The segment is normalized and wrapped in "*" for a GLOB substring match, and
			// grouping by artist_key folds several matching lookup rows for one artist into one
			// result. The caller's selection and arguments are replaced.
			String where = uri.getPathSegments().get(3);
			argsList.setTables("artist_info INNER JOIN artist_lookup"
					+ " ON artist_info._id=artist_lookup.artist_id");
			argsList.setProjectionMap(sArtist_ProjectionMap);
			selection = "normalized_name GLOB ?";
			selectionArgs = new String[] {
					"*" + NormalizedNameBuilder.normalize(where) + "*" };
			groupBy = "artist_key";
			break;
		}
		case PLAYLIST_COLUMNS: {
			argsList.setTables("playlist");
			argsList.setProjectionMap(sPlaylist_ProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "_id ASC";
			}
			break;
		}
		case PLAYLIST_COLUMN_ID: {
			argsList.setTables("playlist");
			argsList.setProjectionMap(sPlaylist_ProjectionMap);
			argsList.appendWhere("_id=" + uri.getPathSegments().get(1));
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "_id ASC";
			}
			break;
		}
		case PLAYLISTTRACK_COLUMNS: {
			// A missing playlist gives -1 from getPlaylistType, and the method then returns null
			// without running a query.
			int playlistType = getPlaylistType(uri);
			String playlistId = uri.getPathSegments().get(1);
			if (playlistType == -1) {
				return null;
			}

			argsList.setTables("playlisttrack_info");
			argsList.setProjectionMap(sPlaylistTrack_ProjectionMap);
			argsList.appendWhere("playlist_id=" + playlistId);
			// A null projection would otherwise select every map entry, including the aggregates
			// _count and dir_max, which would collapse the member list into one row.
			if (projection == null) {
				projection = MediaLibraryHelper.PROJECTION_PLAYLISTMEMBER;
			}
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "play_order ASC";
			}
			break;
		}
		case PLAYLISTTRACK_COLUMN_ID: {
			int playlistType = getPlaylistType(uri);
			long playlistId = Long.valueOf(uri.getPathSegments().get(1));
			if (playlistType == -1) {
				return null;
			}

			argsList.setTables("playlisttrack_info");
			argsList.setProjectionMap(sPlaylistTrack_ProjectionMap);
			argsList.appendWhere("playlist_id=" + playlistId + " AND _id="
					+ uri.getPathSegments().get(3));
			if (projection == null) {
				projection = MediaLibraryHelper.PROJECTION_PLAYLISTMEMBER;
			}
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "play_order ASC";
			}
			break;
		}
		case GENRE_COLUMNS: {
			argsList.setTables("genre_info");
			argsList.setProjectionMap(sGenre_ProjectionMap);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "genre_name ASC";
			}
			break;
		}
		case GENRE_COLUMN_ID:
			throw new UnsupportedOperationException("Unknown URI " + uri);
		default:
			throw new UnsupportedOperationException("Unknown URI " + uri);
		}
		// Any selection rewrites made by the branches above, and the default sort order, are
		// applied here.
		Cursor result = mDatabase.query(argsList, projection, selection,
				selectionArgs, groupBy, null, sortOrder);
		// The extras are added only when the URI carries a true value for
		// media_section_index_extras; the original cursor is then wrapped rather than copied.
		if (getBooleanQueryParameter(uri, "media_section_index_extras", false)) {
			result = bundleSectionIndexCountExtras(result, argsList,
					sectionIndexColumn, selection, selectionArgs, groupBy,
					sortOrder);
		}
		// Registering the URI lets notifyChange calls made by insert, update and delete tell this
		// cursor's observers to reload.
		if (result != null) {
			result.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return result;
	}

	/**
	 * Picks album_artist and album_artist_yomi when forAlbumArtist is true, and artist and
	 * artist_yomi otherwise. Rows are matched on the key from MediaLibrary.keyFor, so two
	 * spellings that produce the same key share one row, and the name stored first is kept. A
	 * found row only has its art replaced, and only when new art is supplied. A new row also gets
	 * artist lookup keys. Returns -1 when the name is absent, and throws when the lookup cursor is
	 * null.
	 */
	private long updateArtist(ContentValues values,
							  boolean forAlbumArtist) {
		long artistId = -1;

		String artistName = values.getAsString(forAlbumArtist ? "album_artist"
						: "artist");
		if (artistName == null) { return artistId; }

		Cursor cursor = null;
		try {
			String artistKey = MediaLibrary.keyFor(artistName);
			cursor = mDatabase.query("artists",
					new String[] { "_id" },
					"artist_key=?",
					new String[] { artistKey }, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					artistId = cursor.getLong(0);
					ContentValues updateArtistValues = new ContentValues();

					String artworkUrl = values.getAsString("artist_art");
					if (artworkUrl != null) {
						updateArtistValues.put("artist_art", artworkUrl);
					}
					if (updateArtistValues.size() > 0) {
						mDatabase.update(
								"artists",
								updateArtistValues,
								"_id=" + artistId,
								null);
						notifyChange(MediaLibrary.Audio.Artist.CONTENT_URI, artistId);
					}
				} else {
					ContentValues insertArtistValues = new ContentValues();
					insertArtistValues.put("artist", artistName);
					insertArtistValues.put("artist_key", artistKey);
					insertArtistValues.put("artist_section_index",
							MediaLibrary.sectionIndexFor(artistName));
					insertArtistValues.put("artist_art",
							values.getAsString("artist_art"));
					String artistYomi = values
							.getAsString(forAlbumArtist ? "album_artist_yomi"
									: "artist_yomi");
					if (artistYomi != null) {
						insertArtistValues.put("artist_yomi", artistYomi);
					}
					// The new row id is used both for the notification and as the owner of the
					// lookup keys written next.
					artistId = mDatabase.insert("artists", insertArtistValues);
					notifyChange(MediaLibrary.Audio.Artist.CONTENT_URI, artistId);
					insertArtistLookupKeys(artistId, artistName, artistYomi);
				}
			} else {
				throw new SQLException("Failed to query ");
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return artistId;
	}

	/**
	 * Returns true only when the bits value equals BITS_RATE and the rate string is in
	 * SAMPLE_RATE. For example, ("96000", "24") gives true, while ("96000", "16") gives false.
	 */
	public boolean isHires(String playLogDataRate, String playLogBitsPer) {
	    boolean isHires = false;
	    if (playLogDataRate != null && playLogBitsPer != null && playLogBitsPer.equals(BITS_RATE)) {
	        isHires = SAMPLE_RATE.contains(playLogDataRate);
	    }
	    return isHires;
	}

	/**
	 * Resolves the album artist first, so an album is linked only when both album_artist and album
	 * are present; otherwise it returns -1. Albums are matched on album artist id, album key and
	 * bits_per, so one album at two bits_per values becomes two rows.
	 */
	private long updateAlbum(ContentValues values) {
		long albumId = -1;

        long artistId = updateArtist(values, true);
        if (artistId == -1) { return albumId; }

        String albumName = values.getAsString("album");
        if (albumName == null) { return albumId; }

		Cursor cursor = null;
		try {
			String albumKey = MediaLibrary.keyForAlbum(albumName);
			String bitsPer = values.getAsString("bits_per");
			// A missing bits_per needs the IS NULL form, because "bits_per=?" never matches a NULL
			// column.
			if (bitsPer != null) {
				cursor = mDatabase.query(
						"albums",
						new String[] { "_id" },
						"album_artist_id=? AND bits_per=? AND album_key=?",
						new String[] {
								String.valueOf(artistId),
								bitsPer, albumKey }, null,
						null);
			} else {
				cursor = mDatabase.query(
						"albums",
						new String[] { "_id" },
						"album_artist_id=? AND bits_per IS NULL AND album_key=?",
						new String[] {
								String.valueOf(artistId), albumKey },
						null, null);
			}
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					albumId = cursor.getLong(0);
					ContentValues updateAlbumValues = new ContentValues();

					String artworkUrl = values.getAsString("album_art");
					if (artworkUrl != null) {
						updateAlbumValues.put("album_art", artworkUrl);
					}
					if (updateAlbumValues.size() > 0) {
						mDatabase.update(
								"albums",
								updateAlbumValues,
								"_id=" + albumId,
								null);
						notifyChange(MediaLibrary.Audio.Album.CONTENT_URI, albumId);
					}
				} else {
					ContentValues insertAlbumValues = new ContentValues();
					insertAlbumValues.put("album", albumName);
					insertAlbumValues.put("album_key", albumKey);
					insertAlbumValues.put("album_section_index",
							MediaLibrary.sectionIndexForAlbum(albumName));
					insertAlbumValues.put("album_artist_id",
							Long.valueOf(artistId));
					insertAlbumValues.put("album_art",
							values.getAsString("album_art"));
					String albumYomi = values.getAsString("album_yomi");
					if (albumYomi != null) {
						insertAlbumValues.put("album_yomi", albumYomi);
					}
					// A null bits_per is stored as NULL, which the IS NULL lookup above finds on
					// the next insert.
					insertAlbumValues.put("bits_per", bitsPer);
					albumId = mDatabase.insert("albums", insertAlbumValues);
					notifyChange(MediaLibrary.Audio.Album.CONTENT_URI, albumId);
				}
			} else {
				throw new SQLException("Failed to query ");
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return albumId;
	}

	/**
	 * Skips negative ids, such as the -1 that comes back when an insert fails, so no URI is built
	 * for them.
	 */
	private void notifyChange(Uri uri, long id) {
		if (id >= 0) {
			Uri notifyUri = ContentUris.withAppendedId(uri, id);
			getContext().getContentResolver().notifyChange(notifyUri, null);
		}
	}

	/**
	 * Writes one lookup row for the normalized name with type 0, one for each name variant with
	 * type 1, and, when a yomi is present, its normalized form with type 2 and its variants with
	 * type 1. The ARTIST_FILTER query searches these rows by normalized_name. Each row is stored
	 * through mDatabase.replace.
	 */
	private void insertArtistLookupKeys(long artistId, String name,
			String artistYomi) {
		insertArtistLookupKey(artistId,
				NormalizedNameBuilder.normalize(name), 0);

		for (String variant : NormalizedNameBuilder
				.allNormalizedNameVariants(name)) {
			insertArtistLookupKey(artistId, variant, 1);
		}

		if (!TextUtils.isEmpty(artistYomi)) {
			insertArtistLookupKey(artistId,
					NormalizedNameBuilder.normalize(artistYomi), 2);

			for (String variant : NormalizedNameBuilder
					.allNormalizedNameVariants(artistYomi)) {
				insertArtistLookupKey(artistId, variant, 1);
			}
		}
	}

	private void insertArtistLookupKey(long artistId, String normalizedName,
			int type) {
		ContentValues values = new ContentValues();
		values.put("artist_id", Long.valueOf(artistId));
		values.put("normalized_name", normalizedName);
		values.put("type", type);
		mDatabase.replace("artist_lookup", values);
	}

	/**
	 * Reads the type column of the playlist whose id is in segment 1, passing the id as a bound
	 * argument. It returns -1 when no such row exists, and the member queries treat -1 as a
	 * missing playlist.
	 */
	private int getPlaylistType(Uri url) {
		int playlistType = -1;
		String playlistId = url.getPathSegments().get(1);
		Cursor cursor = mDatabase.query("playlist",
				new String[] { "type" }, "_id=?",
				new String[] { playlistId }, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				playlistType = cursor.getInt(0);
			}
			cursor.close();
		}
		return playlistType;
	}

	/**
	 * Item URIs build the same "_id=... AND (selection)" clause that delete uses. Unmatched URIs
	 * throw UnsupportedOperationException instead of returning 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		ContentValues newValues = new ContentValues(values);
		final ContentResolver resolver = getContext().getContentResolver();
		int match = URI_MATCHER.match(uri);
		int updateCount = 0;
		switch (match) {
		case ARTIST_COLUMN_ID:
			String id = uri.getPathSegments().get(2);
			updateCount = mDatabase.update(
					"artists", newValues,
					"_id=" + id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case ARTIST_COLUMNS:
			updateCount = mDatabase.update(
					"artists", newValues, selection,
					selectionArgs);
			break;
		case PLAYLIST_COLUMN_ID:
			id = uri.getPathSegments().get(1);
			updateCount = mDatabase
					.update("playlist", newValues,
							"_id=" + id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case PLAYLIST_COLUMNS:
			updateCount = mDatabase.update(
					"playlist", newValues, selection,
					selectionArgs);
			break;
		case PLAYLISTTRACK_COLUMNS:
			// Both "from" and "to" must be present as integer query parameters; a missing one
			// makes Integer.valueOf throw NumberFormatException.
			if (getBooleanQueryParameter(uri, "moveMember", false)) {
				long playlistId = Long
						.valueOf(uri.getPathSegments().get(1));
				int from = Integer.valueOf(uri.getQueryParameter("from"));
				int to = Integer.valueOf(uri.getQueryParameter("to"));
				updateCount = movePlaylistMember(playlistId, from, to);
			} else {
				// Only the caller's selection applies here; the playlist id in the path is not
				// added to it.
				updateCount = mDatabase
						.update("playlist_track",
								newValues, selection, selectionArgs);
			}
			break;
		case PLAYLISTTRACK_COLUMN_ID:
			id = uri.getPathSegments().get(3);
			updateCount = mDatabase
					.update("playlist_track",
							newValues,
							"_id=" + id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case MEDIA_CONTENT_COLUMN_ID:
		case TRACK_COLUMN_ID:
		case VIDEO_COLUMN_ID: {
			// The id is in segment 1 for mediacontent/# and segment 2 for the track and video
			// patterns.
			id = uri.getPathSegments().get(
					match == MEDIA_CONTENT_COLUMN_ID ? 1 : 2);
			String where = "_id=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			// re-dispatch to the matching directory URI
			Uri.Builder updateAtomicBuilder = new Uri.Builder();
			updateAtomicBuilder.scheme(uri.getScheme());
			updateAtomicBuilder.authority(uri.getAuthority());
			updateAtomicBuilder.appendPath(uri.getPathSegments().get(0));
			if (match != MEDIA_CONTENT_COLUMN_ID) {
				updateAtomicBuilder.appendPath(uri.getPathSegments().get(1));
			}
			// The recursive call lands in the directory branch, so artist and album resolution
			// runs for item updates too. For example, audio/track/7 becomes audio/track with
			// "_id=7". It returns directly, so only the directory URI is notified, not the item
			// URI.
			return update(updateAtomicBuilder.build(), newValues, where,
					selectionArgs);
		}
		case MEDIA_CONTENT_COLUMNS:
		case TRACK_COLUMNS:
		case VIDEO_COLUMNS:
			// Artist and album resolution commits in its own transaction before the media_contents
			// update, which runs outside it.
			try {
				mDatabase.beginTransaction();
				fixMediaContentComponents(newValues);
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
			updateCount = mDatabase.update(
					"media_contents", newValues,
					selection, selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException("Unknown URI "
					+ uri);
		}
		resolver.notifyChange(uri, null);
		return updateCount;
	}

	/**
	 * Moves the member at position "from" to position "to" in three steps. First the member is
	 * parked at -1. Next the members in between are shifted by one. Finally the parked member is
	 * placed at "to". Parking is needed because after the shift another member occupies the old
	 * position. For example, moving from 2 to 5 parks the member at 2, moves 3..5 down to 2..4,
	 * then sets the parked member to 5, and the method returns 4.
	 */
	private int movePlaylistMember(long playlistId, int from, int to) {
		if (from == to) {
			return 0;
		} else {
			mDatabase.beginTransaction();
			try {
				String updateNow = "UPDATE playlist_track SET play_order=-1 WHERE play_order="
						+ from
						+ " AND playlist_id="
						+ playlistId;
				mDatabase.executeSQL(updateNow);

				int updateCount = 0;
				if (from < to) {
					String midMove = "UPDATE playlist_track SET play_order=play_order-1  WHERE play_order<="
							+ to
							+ " AND play_order>"
							+ from
							+ " AND playlist_id="
							+ playlistId;
					mDatabase.executeSQL(midMove);
					// The count is computed from the positions, not read from the database, so it
					// equals to - from + 1 even when some positions have no row.
					updateCount = to - from + 1;
				} else {
					String midMove = "UPDATE playlist_track SET play_order=play_order+1  WHERE play_order>="
							+ to
							+ " AND play_order<"
							+ from
							+ " AND playlist_id="
							+ playlistId;
					mDatabase.executeSQL(midMove);
					updateCount = from - to + 1;
				}

				String updateTo = "UPDATE playlist_track SET play_order="
						+ to
						+ " WHERE play_order=-1  AND playlist_id="
						+ playlistId;
				mDatabase.executeSQL(updateTo);
				mDatabase.setTransactionSuccessful();
				return updateCount;
			} finally {
				mDatabase.endTransaction();
			}
		}
	}

	/**
	 * openFileHelper queries this provider for the URI's _data column and opens the file at that
	 * path in the requested mode.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		return openFileHelper(uri, mode);
	}

	/**
	 * Inserts the rows one at a time, each through insert. The return value is always the array
	 * length, even when insert kept an existing duplicate instead of adding a row. An exception
	 * from any insert stops the loop, and the rows already inserted stay.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		for (ContentValues contentValues : values) {
			insert(uri, contentValues);
		}
		return values.length;
	}

	/**
	 * Runs a second query over the same tables, grouped by the section-index column, which is
	 * appended to any existing groupBy. It yields, for each group, the second character of the
	 * section index and its row count, stored as parallel arrays in the Bundle. Only the tables
	 * are taken from the builder, so its appendWhere id filter and projection map do not apply to
	 * this count query.
	 */
	private Cursor bundleSectionIndexCountExtras(Cursor cursor,
			SQLiteQueryBuilder queryBuilder, String sectionIndexColumn,
			String selection, String[] selectionArgs, String groupBy,
			String sortOrder) {
		String[] projection = new String[] {
				"SUBSTR(" + sectionIndexColumn + ", 2, 1)",
				"COUNT(" + sectionIndexColumn + ")" };
		groupBy = (groupBy != null ? groupBy + "," : "")
				+ sectionIndexColumn;
		Cursor sectionCountCursor = mDatabase.query(queryBuilder.getTables(),
				projection, selection, selectionArgs, groupBy, sortOrder);
		try {
			final int rowCount = sectionCountCursor.getCount();
			final String[] sectionIndexTitles = new String[rowCount];
			final int[] sectionIndexCounts = new int[rowCount];
			for (int i = 0; i < rowCount; i++) {
				sectionCountCursor.moveToNext();
				sectionIndexTitles[i] = sectionCountCursor.getString(0);
				sectionIndexCounts[i] = sectionCountCursor.getInt(1);
			}
			final Bundle info = new Bundle();
			info.putStringArray("media_section_index_titles",
					sectionIndexTitles);
			info.putIntArray("media_section_index_counts",
					sectionIndexCounts);

			// The wrapper exposes the same rows as the original cursor and overrides only
			// getExtras. The caller still owns and must close the returned cursor.
			return new CursorWrapper(cursor) {
				@Override
				public Bundle getExtras() {
					return info;
				}
			};
		} finally {
			// Only the count cursor is closed here; the data cursor stays open inside the wrapper.
			sectionCountCursor.close();
		}
	}

	/**
	 * Returns defaultValue when the parameter is absent. Otherwise the value is lowercased, and
	 * any value except "false" or "0" counts as true; for example, "FALSE" gives false and "yes"
	 * gives true.
	 */
	public boolean getBooleanQueryParameter(Uri uri, String parameter,
			boolean defaultValue) {
		String flag = uri.getQueryParameter(parameter);
		if (flag == null) {
			return defaultValue;
		}
		flag = flag.toLowerCase();
		return !"false".equals(flag) && !"0".equals(flag);
	}
}
