/*
 * Loads a list of MediaParcelable items on a background thread, and picks which MediaFileRemover
 * query to run from an integer flag and up to two filter strings taken from the constructor's
 * Bundle. The loader lifecycle ties the methods together: onStartLoading either resends the cached
 * items or forces a load, loadInBackground runs queryMediaList, deliverResult caches the result
 * and passes it on only while the loader is started, onStopLoading cancels, and onReset clears the
 * cache. Flag 10 builds a search list split into sections, using separator, header and message
 * rows marked by negative media types.
 */
package jp.alvono.android.store.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.cache.PlaylistRepository;

/**
 * 楽曲リスト取得Loaderクラス.
 */
public class MediaListLoader extends AsyncTaskLoader {
	/** タグ */
	private static final String TAG = MediaListLoader.class.getSimpleName();

	/** 取得対象フラグ */
	private int targetFlag;

	/** フィルタ */
	private String filter;

	/** フィルタ2 */
	private String secondaryFilter;

	/** 取得データ */
	private List<MediaParcelable> items;

	/**
	 * コンストラクタ
	 * @param context {@link Context}
	 * @param args {@link Bundle}
	 */
	public MediaListLoader(Context context, Bundle args) {
		// args must be non-null because it is read directly. A missing "target_flag" becomes -1,
		// which no case matches, so the query returns null.
		super(context);
		targetFlag = args.getInt("target_flag", -1);
		filter = args.getString("filter");
		secondaryFilter = args.getString("filter2");
	}

	/**
	 * ロード実行
	 *
	 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public Object loadInBackground() {
		// Runs on the worker thread; the returned list, or null, reaches deliverResult.
		return queryMediaList();
	}

	/**
	 * 楽曲データの取得
	 * @return {@link List}
	 */
	public List<MediaParcelable> queryMediaList() {
		// The list stays null for a flag with no matching case, and when a numeric filter fails to
		// parse.
		List<MediaParcelable> list = null;
		switch (targetFlag) {
		case 0:
			list = MediaFileRemover.getLibraryTracks(getContext());
			break;

		case 1:
			list = MediaFileRemover.getLibraryChakuuta(getContext());
			break;

		case 2:
			list = MediaFileRemover.getLibraryVideos(getContext());
			break;

		case 3:
			// With no secondary filter, only the artist filter is passed to the query; otherwise
			// both filters narrow it.
			if (TextUtils.isEmpty(secondaryFilter)) {
				list = MediaFileRemover.getArtistTracks(getContext(), filter);
			} else {
				list = MediaFileRemover.getArtistTracks(getContext(), filter, secondaryFilter);
			}
			// Counts the distinct usable disc numbers. Null, negative and 10000 values are
			// skipped. With discs {1,1,1} the set has one entry, so every item's disc number is
			// cleared. With {1,2} the numbers are kept. With {1,10000} only 1 is counted, so all
			// items are cleared, including the 10000 one.
			if (list != null && list.size() > 0) {
				// ディスク番号が1種類だけの場合は表示しない
				Set<Integer> set = new TreeSet<Integer>();
				for (MediaParcelable mediaParcelable : list) {
					if (mediaParcelable.getDiscNo() == null || (10000 == mediaParcelable.getDiscNo()
							.intValue())
							|| mediaParcelable.getDiscNo().intValue() < 0) {
						continue;
					}
					set.add(mediaParcelable.getDiscNo());
				}

				// An empty set, where every value was skipped, leaves the disc numbers as they
				// were.
				if (1 == set.size()) {
					for (MediaParcelable temp : list) {
						temp.setDiscNo(null);
					}
				}
			}
			break;

		case 4:
			try {
				// The filter must hold the album id in decimal. Long.valueOf throws
				// NumberFormatException for both null and non-numeric text, so either case leaves
				// list null.
				long albumId = Long.valueOf(filter);
				list = MediaFileRemover.getAlbumTracks(getContext(), albumId);
			} catch (NumberFormatException e) {
				// 何もしない
			}
			break;

		case 5:
			// An empty secondary filter gives the plain lyricist query. "shuffle" gives the same
			// query, shuffled in place. Any other value uses the in-order query.
			if (TextUtils.isEmpty(secondaryFilter)) {
				list = MediaFileRemover.getLyricistTracks(getContext(), filter);
			} else if (TextUtils.equals(secondaryFilter, "shuffle")) {
				list = MediaFileRemover.getLyricistTracks(getContext(), filter);
				Collections.shuffle(list);
			} else {
				list = MediaFileRemover.getLyricistTracksInOrder(getContext(), filter);
			}
			break;

		case 6:
			// Special playlists come first and the repository's playlists are appended after them.
			// addAll requires the first list to be mutable. If the first query returns null, the
			// repository list is used alone.
			list = MediaFileRemover.getSpecialPlaylists(getContext());
			PlaylistRepository pr = new PlaylistRepository(getContext());

			if (list != null) {
				list.addAll(pr.getAllPlaylists());
			} else {
				list = pr.getAllPlaylists();
			}
			break;

		case 7:
			// The filter is compared in order against localized resource strings, and the first
			// match wins, so the caller must pass the display text of the current locale. Anything
			// unmatched is treated as a numeric playlist id.
			if (getContext().getString(R.string.quick_playlist).equals(filter)) {
				list = MediaFileRemover.getQuickPlaylist(getContext());
			} else if (getContext().getString(R.string.recent_downloaded_track)
					.equals(filter)) {
				list = MediaFileRemover.getRecentDownloadedTracks(getContext());
			} else if (getContext().getString(R.string.recent_downloaded_video)
					.equals(filter)) {
				list = MediaFileRemover.getRecentDownloadedVideos(getContext());
			} else if (getContext().getString(R.string.recent_listen_track).equals(
					filter)) {
				list = MediaFileRemover.getRecentListenTracks(getContext());
			} else if (getContext().getString(R.string.well_listen_track).equals(
					filter)) {
				list = MediaFileRemover.getWellListenTracks(getContext());
			} else if (getContext().getString(R.string.rating_5).equals(filter)) {
				list = MediaFileRemover.getRatingTracks(getContext(), 5);
			} else if (getContext().getString(R.string.rating_4).equals(filter)) {
				list = MediaFileRemover.getRatingTracks(getContext(), 4);
			} else if (getContext().getString(R.string.rating_3).equals(filter)) {
				list = MediaFileRemover.getRatingTracks(getContext(), 3);
			} else if (getContext().getString(R.string.rating_2).equals(filter)) {
				list = MediaFileRemover.getRatingTracks(getContext(), 2);
			} else if (getContext().getString(R.string.rating_1).equals(filter)) {
				list = MediaFileRemover.getRatingTracks(getContext(), 1);
			} else {
				try {
					long playlistId = Long.valueOf(filter);
					// A non-numeric id leaves list null, as in case 4.
					list = MediaFileRemover.getPlaylistTracks(getContext(), playlistId);
				} catch (NumberFormatException e) {
					// 何もしない
				}
			}
			break;

		case 8:
			list = MediaFileRemover.getPickupTracks(getContext());
			break;

		case 9:
			list = MediaFileRemover.getPickupVideos(getContext());
			break;

		case 10:
			// An empty filter gets the same layout as a search with no hits in any of the five
			// categories. Each header shows temp.size(), which is 0. The result is five groups of
			// separator, header and message, plus a closing separator: 16 rows.
			if (TextUtils.isEmpty(filter)) {
				// セパレータ、見出し、該当なしを作る.
				list = new ArrayList<MediaParcelable>();
				List<MediaParcelable> temp = new ArrayList<MediaParcelable>();
				// アーティストの該当なし
				list.add(createSeparatorItem());
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.artist), temp.size())));
				list.add(createMessageItem(getContext().getString(
						R.string.search_result_artist_zero)));
				// アルバムの該当なし
				list.add(createSeparatorItem());
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.album), temp.size())));
				list.add(createMessageItem(getContext().getString(
						R.string.search_result_album_zero)));
				// 曲の該当なし
				list.add(createSeparatorItem());
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.music), temp.size())));
				list.add(createMessageItem(getContext().getString(
						R.string.search_result_track_zero)));
				// 着ウタの該当なし
				list.add(createSeparatorItem());
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.chakuuta), temp.size())));
				list.add(createMessageItem(getContext().getString(
						R.string.search_result_ringtone_zero)));
				// 動画の該当なし
				list.add(createSeparatorItem());
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.video), temp.size())));
				list.add(createMessageItem(getContext().getString(
						R.string.search_result_video_zero)));
				list.add(createSeparatorItem());
			} else {
				// Each category adds a separator, a header with its hit count, and then either the
				// hits or a "no result" message, with a closing separator at the end. Example: 2
				// artist hits and none elsewhere gives 1+1+2+4×3+1 = 17 rows. size() is called on
				// each search result, so the search methods must not return null.
				list = new ArrayList<MediaParcelable>();
				list.add(createSeparatorItem());
				// アーティスト
				List<MediaParcelable> tempList1 = MediaFileRemover.searchArtists(getContext(),
						filter);
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.artist), tempList1.size())));
				if (tempList1.size() == 0) {
					list.add(createMessageItem(getContext().getString(
							R.string.search_result_artist_zero)));
				} else {
					list.addAll(tempList1);
				}
				// アルバム
				list.add(createSeparatorItem());
				List<MediaParcelable> tempList2 = MediaFileRemover.searchAlbums(getContext(),
						filter);
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.album), tempList2.size())));
				if (tempList2.size() == 0) {
					list.add(createMessageItem(getContext().getString(
							R.string.search_result_album_zero)));
				} else {
					list.addAll(tempList2);
				}
				// 曲
				list.add(createSeparatorItem());
				List<MediaParcelable> tempList3 = MediaFileRemover.searchTracks(getContext(),
						filter);
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.music), tempList3.size())));
				if (tempList3.size() == 0) {
					list.add(createMessageItem(getContext().getString(
							R.string.search_result_track_zero)));
				} else {
					list.addAll(tempList3);
				}
				// 着ウタ
				list.add(createSeparatorItem());
				List<MediaParcelable> tempList4 = MediaFileRemover.searchChakuuta(getContext(),
						filter);
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.chakuuta), tempList4.size())));
				if (tempList4.size() == 0) {
					list.add(createMessageItem(getContext().getString(
							R.string.search_result_ringtone_zero)));
				} else {
					list.addAll(tempList4);
				}
				// 動画
				list.add(createSeparatorItem());
				List<MediaParcelable> tempList5 = MediaFileRemover.searchVideos(getContext(),
						filter);
				list.add(createHeaderItem(getContext().getString(
						R.string.library_search_result_tag,
						getContext().getString(R.string.video), tempList5.size())));
				if (tempList5.size() == 0) {
					list.add(createMessageItem(getContext().getString(
							R.string.search_result_video_zero)));
				} else {
					list.addAll(tempList5);
				}
				list.add(createSeparatorItem());
			}
			break;

		case 11:
			list = MediaFileRemover.getArtistAllAlbums(getContext(), filter);
			break;

		case 12:
			list = MediaFileRemover.getArtistAllTracks(getContext(), filter);
			break;

		case 13:
			list = MediaFileRemover.getDownloadFinishedVideos(getContext());
			break;

		default:
			break;
		}
		return list;
	}

	/**
	 * 取得したデータを通知
	 * @param data {@link List}
	 */
	public void deliverResult(Object data) {
		// Unchecked cast: data is whatever loadInBackground returned, either a List or null.
		storeAndDeliver((List<MediaParcelable>) data);
	}

	/**
	 * 取得したデータを保存し，通知
	 * @param data {@link List}
	 */
	public void storeAndDeliver(List<MediaParcelable> data) {
		// A result that arrives after a reset is dropped and never delivered.
		if (isReset()) {
			if (items != null) {
				items = null;
			}
		} else {
			// 取得したデータを格納
			items = data;

			// onStartLoadingが実行されている場合は，データを送信
			// それ以外の場合は送信しない
			if (isStarted()) {
				// The result is cached even while stopped, so the next onStartLoading can resend
				// it without querying again.
				super.deliverResult(data);
			}
		}
	}

	/**
	 * 読み込み開始
	 *
	 * @see android.support.v4.content.AsyncTaskLoader#onStartLoading()
	 */
	@Override
	protected void onStartLoading() {
		// A cached list, even an empty one, is resent. Null items, meaning never loaded or a null
		// query result, trigger a fresh load, so a null result is queried again on every start.
		if (items != null) {
			// データが取得済みの場合は，データを送信
			storeAndDeliver(items);
		} else {
			// データがない場合は読み込み処理を行う
			forceLoad();
		}
	}

	/**
	 * 読み込み停止
	 *
	 * @see android.support.v4.content.AsyncTaskLoader#onStopLoading()
	 */
	@Override
	protected void onStopLoading() {
		// Cancels any load in progress. The cached items are kept, so a restart can deliver them.
		super.onStopLoading();

		// 読み込みをキャンセル
		cancelLoad();
	}

	/**
	 * 読み込みキャンセル時の通知
	 * @param data {@link List}
	 */
	@Override
	public void onCanceled(Object data) {
		// A cancelled result goes only to the superclass and is never cached, unlike in
		// deliverResult.
		deliverCancelled((List<MediaParcelable>) data);
	}

	/**
	 * 読み込みキャンセル時の通知
	 * @param data {@link List}
	 */
	public void deliverCancelled(List<MediaParcelable> data) {
		super.onCanceled(data);
	}

	/**
	 * 読み込みデータ初期化
	 *
	 * @see android.support.v4.content.AsyncTaskLoader#onReset()
	 */
	@Override
	protected void onReset() {
		// Stops and cancels any running load before clearing the cache. Clearing makes the next
		// start reload, and storeAndDeliver's isReset check drops any late result.
		super.onReset();

		// 読み込み停止
		onStopLoading();

		if (items != null) {
			items = null;
		}
	}

	/**
	 * 見出しアイテムの作成
	 * @param title
	 * @return MediaParcelable
	 */
	private MediaParcelable createHeaderItem(String title) {
		// Header rows are marked by media type -1 and carry the formatted "category (count)" title
		// built from library_search_result_tag.
		MediaParcelable mp = new MediaParcelable();
		mp.setMediaype(-1);
		mp.setTitle(title);
		Parcel parcel = Parcel.obtain();
		mp.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		parcel.recycle();
		return mp;
	}

	/**
	 * メッセージアイテムの作成
	 * @param title
	 * @return MediaParcelable
	 */
	private MediaParcelable createMessageItem(String title) {
		MediaParcelable mp = new MediaParcelable();
		// Message rows are marked by media type -2 and carry the "no result" text for their
		// section.
		mp.setMediaype(-2);
		mp.setTitle(title);
		Parcel parcel = Parcel.obtain();
		mp.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		parcel.recycle();
		return mp;
	}

	/**
	 * セパレータアイテムの作成
	 * @return MediaParcelable
	 */
	private MediaParcelable createSeparatorItem() {
		MediaParcelable mp = new MediaParcelable();
		// Separator rows are marked by media type -3 and have an empty title, so only the media
		// type tells them apart from other rows.
		mp.setMediaype(-3);
		mp.setTitle("");
		Parcel parcel = Parcel.obtain();
		mp.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		parcel.recycle();
		return mp;
	}
}
