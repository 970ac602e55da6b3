/*
 * Lists tracks from the MediaLibrary track cursor, limited to three file-type flags and rows whose
 * invalid_flag is 0, and turns each into a MediaParcelable. getAllTracks takes every matching
 * track and attaches alphabet-section headers from the cursor's extras. searchTracks filters by
 * title against three spellings of the query. Both methods call the inherited clearLists first.
 * They let query exceptions propagate while always closing the cursor.
 */
package jp.alvono.android.store.media.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.MediaSectionUtils;
import jp.alvono.android.store.util.TextFormatter;

/**
 * 端末楽曲リスト（全件、楽曲名で検索）
 */
public class LocalTrackLoader extends BaseMediaLoader {
	/** TAG */
	private static final String TAG = LocalTrackLoader.class.getSimpleName();
	/** 要求する情報のフィールド一覧 */
	private static final String[] TRACK_COLUMNS = {
			"_id", "_data", "title", "artist", "_size" };

	/**
	 * All state lives in BaseMediaLoader; this class adds no fields beyond the column list.
	 */
	public LocalTrackLoader(Context context) {
		super(context);
	}

	/**
	 * 配下の全楽曲取得
	 */
	public List<MediaParcelable> getAllTracks() {
		Cursor c = null;
		clearLists();
		List<MediaParcelable> list = new ArrayList<MediaParcelable>();
		// Resolves to "file_type in (?, ?, ?) AND invalid_flag=0", with the three placeholders
		// bound to the file-type flags below in order.
		String selection = String.format("%s in (?, ?, ?)", "file_type");
		selection += " AND invalid_flag=0";
		// 対象とするファイル種別
		String[] selectionArgs = new String[] {
				String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_CHAKUUTA),
				String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_CHAKUUTAFULL),
				String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_CHAKUUTAFULL_CUT) };
		try {
			// A null projection returns all columns, unlike searchTracks, which asks only for
			// TRACK_COLUMNS.
			c = MediaLibraryHelper.getTrackCursor(context, null, selection, selectionArgs, null);
			if (c != null) {
				Bundle extras = c.getExtras();
				// The counts list holds the row positions where each section starts, and the
				// titles list holds the matching header texts at the same index.
				ArrayList<Integer> sectionIndexCounts = MediaSectionUtils.getSectionIndexCounts(extras);
				ArrayList<String> sectionIndexTitle = MediaSectionUtils.getSectionIndexTitles(extras);
				int count = 0;
				// Rewinds to before the first row so the while loop's moveToNext visits row 0
				// first.
				c.moveToPosition(-1);
				while (c.moveToNext()) {
					MediaParcelable track = toTrack(c);

					// The heads of both lists are consumed together when the row position reaches
					// the next section start. For example, counts [0,3] and titles [A,B] put
					// header A on row 0 and B on row 3.
					if (!sectionIndexCounts.isEmpty() && sectionIndexCounts.get(0) == count) {
						sectionIndexCounts.remove(0);
						track.setIndexHeader(sectionIndexTitle.get(0));
						sectionIndexTitle.remove(0);
					}

					if (track != null) {
						list.add(track);
					}
					// The position advances for every cursor row, because the section counts refer
					// to cursor positions.
					count++;
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * 配下の楽曲検索
	 *
	 * @param title
	 *            タイトル
	 */
	public List<MediaParcelable> searchTracks(String title) {
		Cursor c = null;
		clearLists();
		List<MediaParcelable> list = new ArrayList<MediaParcelable>();
		// Three file-type flags are followed by three LIKE patterns, matching the six placeholders
		// in order. A title of abc gives %abc%, and its two variants are wrapped the same way.
		String[] selectionArgs = new String[] {
				String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_CHAKUUTA),
				String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_CHAKUUTAFULL),
				String.valueOf(MediaLibrary.FileType.FLAG_FILETYPE_CHAKUUTAFULL_CUT),
				"%" + title + "%",
				"%" + TextFormatter.getFirstVariant(title) + "%",
				"%" + TextFormatter.getSecondVariant(title) + "%" };
		try {
			// Matches a row if its title contains any of the three spellings. Any % or _ in the
			// title acts as a LIKE wildcard.
			c = MediaLibraryHelper.getTrackCursor(context, TRACK_COLUMNS,
					"invalid_flag=0 and file_type in(?, ?, ?) and (title like ? or title like ? or title like ?)",
					selectionArgs, null);
			if (c != null) {
				c.moveToPosition(-1);
				// No section headers are set here, so search results come back as a plain list.
				while (c.moveToNext()) {
					MediaParcelable track = toTrack(c);
					if (track != null) {
						list.add(track);
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * カーソルからMediaParcelableを取り出す
	 */
	private MediaParcelable toTrack(Cursor cursor) {
		// Reads the five TRACK_COLUMNS by name, so any projection used must include them.
		String filePath = getColumnString(cursor, "_data");
		String title = getColumnString(cursor, "title");
		String artistName = getColumnString(cursor, "artist");
		String trackId = getColumnString(cursor, "_id");
		String fileSize = getColumnString(cursor, "_size");
		MediaParcelable item = new MediaParcelable();
		// Every local track is tagged with media type 4.
		item.setMediaype(4);
		item.setTitle(title);
		item.setTrackId(trackId);
		item.setArtistName(artistName);
		item.setFilePath(filePath);
		item.setFileSize(fileSize);
		// Writes the item into a pooled Parcel that is recycled unread. Any exception from
		// writeToParcel propagates to the listing method.
		Parcel p = Parcel.obtain();
		item.writeToParcel(p, 0);
		p.setDataPosition(0);
		p.recycle();
		return item;
	}
}
