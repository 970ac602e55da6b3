/*
 * Loads the user's artists as a support-library AsyncTaskLoader and attaches to up to three of
 * them the albums, not-yet-owned tracks and recent news to show. On a background thread,
 * buildNewsList gets the artist list. For each of albums, tracks and news, it then either reads
 * the local content-provider table or asks the server and rewrites that table. The server is used
 * when the caller forces it or when the stored update time has passed midnight of the next day.
 * mergeMyArtists tags each artist with the first kind of content found for it, and the result is
 * cut to three entries: tagged artists first, then recently played ones, then random ones. The
 * result is cached so that a restarted loader gets it again without reloading, and a static lock
 * makes builds from all instances run one at a time.
 */
package jp.alvono.android.store.provider.news;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.MultiArtistAlbumsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MultiArtistMusicRequest;
import jp.alvono.android.store.conn.appfront.v2.request.NewsListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ParentAlbumDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistAlbumsResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistMusicResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.NewsListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ParentAlbumDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.NewsData;
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.util.Logger;

/**
 * Produces a list of at most three artists. It is an empty list when the artist source returns no
 * artists, or null when no artist with an ID is found or the target flag is unknown.
 */
public class NewsLoader extends AsyncTaskLoader<List<MediaParcelable>> {
    private static final String TAG = NewsLoader.class.getSimpleName();

    /** キャッシュオブジェクト */
    private List<MediaParcelable> cachedResult;
    /** 取得対象のフラグ */
    private int loadTargetFlag;
    /** 更新の必要があるかどうか */
    private boolean needsUpdate;
    /** 同時処理ロック用オブジェクト */
    private static final Object lock= new Object();
    /**
     * Set only when the case-300 artist fetch does not succeed, copied from MyArtistManager's
     * connection error and API error.
     */
    private ApiError errorResponse;
    private FailureResponse errorPayload;
    /** 日付フォーマット **/
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * コンストラクタ
     */
    public NewsLoader(Context context, Bundle args) {
        super(context);
        // Both keys are read once here; a Bundle without them gives -1, so the load yields null,
        // and false, so the tables are used while still fresh.
        loadTargetFlag = args.getInt("key_news_load_target_flag", -1);
        needsUpdate = args.getBoolean("key_update_state", false);
    }

    @Override
    public void deliverResult(List<MediaParcelable> result) {
        // Routed through setResult so that the framework's delivery is cached before it is passed
        // on.
        setResult(result);
    }

    /**
     * ローダーの出力結果をあるインターフェースによって表示します
     *
     * @param result Loader結果
     */
    public void setResult(List<MediaParcelable> result) {
        // After a reset the result is dropped and the cache cleared instead of being delivered.
        if(isReset()) {
            if(cachedResult != null) {
                cachedResult = null;
            }
            return;
        }
        cachedResult = result;
        // A stopped loader still keeps the result in the cache, and the next onStartLoading
        // delivers it.
        if(isStarted()) {
            super.deliverResult(result);
        }
    }
    /**
     * ローディングを開始します
     */
    @Override
    protected void onStartLoading() {
        // With a cache the result is redelivered without reloading. In the else branch
        // cachedResult is null, so forceLoad always runs; takeContentChanged is still evaluated
        // first and clears the content-changed flag.
        if(cachedResult != null) {
            setResult(cachedResult);
        } else if(takeContentChanged() || cachedResult == null) {
            forceLoad();
        }
    }
    /**
     * /ローディングを停止します
     */
    @Override
	protected void onStopLoading() {
    	super.onStopLoading();
    	// Cancels a background load in progress; its result then goes to onCanceled instead of
    	// deliverResult, so nothing from it is cached.
    	cancelLoad();
    }
    /**
     * キャンセルされた結果を処理します
     */
    @Override
    public void onCanceled(List<MediaParcelable> result) {
        // Hands the discarded result to the base class through deliverCanceled.
        deliverCanceled(result);
    }

    /**
     * /ローディングをキャンセルします
     */
    public void deliverCanceled(List<MediaParcelable> result) {
        super.onCanceled(result);
    }

    /**
     * ローダーをリセットします
     */
    @Override
    protected void onReset() {
    	super.onReset();
        // Stopping before clearing cancels a load in progress, and setResult drops any result that
        // still arrives while the loader is reset.
        onStopLoading();

        if(cachedResult != null) {
        	cachedResult = null;
        }
    }
    /**
     * バックグラウンドでデータの読込を行います
     *
     * @return Loaderの読込結果
     */
    @Override
    public List<MediaParcelable> loadInBackground() {
        // Runs on the loader's worker thread; all network and database work happens inside this
        // call.
        return buildNewsList();
    }
    /**
     * フィード情報組み立て処理
     *
     * @return フィード情報リスト
     */
    public List<MediaParcelable> buildNewsList() {

        // The whole build holds the static lock, including the shared-preference write of the
        // update time.
        synchronized (lock) {
            Context context = getContext();
            // Copied once from the field so the whole build uses one value.
            boolean needUpdateNews = needsUpdate;

            // *** 1.マイアーティストIDリスト取得 ****
            List<MediaParcelable> myArtists = new ArrayList<MediaParcelable>();
            ArrayList<String> myArtistIDs = new ArrayList<String>();
            switch(loadTargetFlag) {
                case 300:
                    MyArtistManager myArtistManager = new MyArtistManager(context);
                    // fetchArtistList(null) returns a result code and a list; only SUCCESS with a
                    // non-null list is used.
                    Pair<MyArtistManager.ResultCode, List<MediaParcelable>> result =  myArtistManager.fetchArtistList(null);
                    if(result.first == MyArtistManager.ResultCode.SUCCESS && result.second != null) {
                        myArtists = result.second;
                        // A successful but empty list is returned as it is, an empty result that
                        // skips all database and network work.
                        if(myArtists.size() > 0) {
                            for (MediaParcelable artist : myArtists) {
                                if(!TextUtils.isEmpty(artist.getMyArtistId())) {
                                    myArtistIDs.add(artist.getMyArtistId());
                                }
                            }
                        } else {
                            return myArtists;
                        }

                    } else {
                        // The errors are kept in fields and myArtistIDs stays empty, so the build
                        // falls through to return null.
                        errorResponse = myArtistManager.getConnectionError();
                        errorPayload = myArtistManager.getApiError();
                    }
                    break;

                case 301:
                    MyArtistManager myArtistManager2 = new MyArtistManager(context);
                    // Unlike case 300, no result code is checked; the list is used directly, and
                    // an empty list returns early as an empty result.
                    myArtists = myArtistManager2.getAllArtists();

                    if(myArtists.size() > 0) {

                        for (MediaParcelable artist : myArtists) {
                            // Artists without an ID stay in myArtists for the merge but are not
                            // sent to the server.
                            if(!TextUtils.isEmpty(artist.getMyArtistId())) {
                                myArtistIDs.add(artist.getMyArtistId());
                            }
                        }
                    } else {
                        return myArtists;
                    }
                    break;

                // Any other flag leaves myArtistIDs empty, so the method returns null.
                default:
            }
            // *** 2.マイアーティスト情報からアルバム、楽曲、ニュースを取得 (DBまたは通信) ****

            // アルバム情報
            LinkedHashMap<String, ArrayList<Album2>> albums = null;
            // 未所有楽曲情報
            LinkedHashMap<String, ArrayList<Music2>> musics = null;
            // ニュース情報
            List<NewsData> newsDatas = null;

            // The size check decides between building a result and returning null, for example
            // when every artist lacks an ID.
            if(myArtistIDs != null && myArtistIDs.size() > 0) {
                // マイアーティストIDを20件ずつに分割する
                List<List<String>> artistIDLists = partition(myArtistIDs, 20);

                // 情報の最新か判断する
                boolean needUpdate = isExpired(NewsLoader.getUpdateTime(context));

                // マイアーティスト分の情報更新可否フラグ
                boolean albumUpdateFlag = false;
                // Each flag ends true only when that kind of data was fetched and, for albums and
                // tracks, stored; any true flag makes the update time be saved.
                boolean musicUpdateFlag = false;
                boolean newsUpdateFlag = false;

                // アルバム情報取得
                if (!needUpdateNews) {
                    // Without a forced update the table is read first; a null or empty cursor
                    // gives a null map. If the time has expired, this map is then discarded and
                    // refetched.
                    Cursor albumCursor = NewsQuery.queryAlbums(context);
                    albums = readAlbums(albumCursor);
                    if (albumCursor != null) {
                        albumCursor.close();
                    }
                }
                if (needUpdateNews || needUpdate) {
                    if (albums != null) {
                        albums.clear();
                        albums = null;
                    }

                    // Here myArtistIDs is non-empty, so partition returns at least one chunk.
                    // Albums use only the first chunk: with 45 IDs the chunks hold 20, 20 and 5,
                    // and only those 20 are requested.
                    if (artistIDLists != null && artistIDLists.size() > 0) {
                        // XXX 現時点では1件のみの取得
                        albums = fetchAlbums(context, artistIDLists.get(0));

                        // 代表アルバムに変換
                        resolveTypicalAlbums(albums);

                        // resolveTypicalAlbums runs before this check; given a null map it throws
                        // inside its own try, logs, and returns, so a failed fetch still ends here
                        // with the flag false.
                        if (albums == null) {
                            albumUpdateFlag = false;
                        } else {
                            albumUpdateFlag = true;
                        }
                    } else {
                        // マイアーティストがないので処理しない
                        albumUpdateFlag = true;
                    }
                    // 全削除して一気にインサート、失敗時はDBからも削除
                    if (!albumUpdateFlag || !saveAlbums(context, albums)) {
                        // Reached when the fetch failed or saveAlbums inserted no row;
                        // short-circuiting means saveAlbums is only called with a non-null map.
                        // The table is emptied, but a non-null fetched map is still passed to the
                        // merge.
                        NewsQuery.deleteMatching(context, NewsContract.ArtistsAlbumsTable.CONTENT_URI, null, null);
                        albumUpdateFlag = false;
                    }
                }

                // 未所有楽曲
                if (!needUpdateNews) {
                    // Read the same way as albums: a null map when the table is empty, closed
                    // after reading.
                    Cursor musicCursor = NewsQuery.queryMusics(context);
                    musics = readMusics(musicCursor);
                    if (musicCursor != null) {
                        musicCursor.close();
                    }
                }
                if (needUpdateNews || needUpdate) {
                    if (musics != null) {
                        musics.clear();
                        musics = null;
                    }

                    if (artistIDLists != null && artistIDLists.size() > 0) {
                        // Like albums, tracks are requested for the first 20 IDs only, with no
                        // typical-album step.
                        musics = fetchMusics(context, artistIDLists.get(0));

                        if (musics == null) {
                            musicUpdateFlag = false;
                        } else {
                            musicUpdateFlag = true;
                        }
                    } else {
                        musicUpdateFlag = true;
                    }
                    // 保存、失敗時はDBからも削除
                    if (!musicUpdateFlag || !saveMusics(context, musics, myArtists)) {
                        // A failed fetch, or a saveMusics that wrote nothing, empties the track
                        // table and leaves the flag false; a non-null fetched map is still merged.
                        NewsQuery.deleteMatching(context, NewsContract.ArtistsMusicsTable.CONTENT_URI, null, null);
                        musicUpdateFlag = false;
                    }
                }

                // ニュース
                if (!needUpdateNews) {
                    Cursor newsCursor = NewsQuery.queryNews(context);
                    // newsDatas stays null when the table is empty. Otherwise each row is checked
                    // with isRecent; rows inside the window are read, and rows outside it are
                    // deleted by _id while the cursor is still open.
                    if (newsCursor != null && newsCursor.getCount() > 0) {
                        if (newsCursor.moveToFirst()) {
                            Calendar currentDate = Calendar.getInstance();
                            newsDatas = new ArrayList<NewsData>();
                            do {
                                // This default is used only when the cursor has no news_datetime
                                // column.
                                String newsDatetime = "0";
                                int idx = newsCursor.getColumnIndex("news_datetime");
                                if (idx != -1) {
                                    newsDatetime = newsCursor.getString(idx);
                                }
                                // 該当日付を過ぎているものは除外
                                if(isRecent(newsDatetime, currentDate)) {
                                    readNews(newsCursor, newsDatas);
                                } else {
                                    // 該当日付を過ぎているものはDBから削除
                                    long storeId = newsCursor.getLong(newsCursor.getColumnIndex("_id"));
                                    // deleteNews removes one row through its content URI; the loop
                                    // carries on whether or not it removed anything.
                                    deleteNews(storeId);
                                }
                            } while (newsCursor.moveToNext());
                        }
                    }
                    if (newsCursor != null) {
                        newsCursor.close();
                    }
                }
                // The rows read above are discarded; fetchNews writes the table itself.
                if (needUpdateNews || needUpdate) {
                    if (newsDatas != null) {
                        newsDatas.clear();
                    }

                    // Unlike albums and tracks, news is requested with every ID, not just the
                    // first chunk. A null result means a failed request or no stored item inside
                    // the 14-day window.
                    newsDatas = fetchNews(context, myArtistIDs);

                    if (newsDatas == null) {
                        newsUpdateFlag = false;
                    } else {
                        newsUpdateFlag = true;
                    }
                }

                // *** 3. 更新日時の保存 ****
                // マイアーティストのアルバム、楽曲、アーティスト情報が更新フラグが降りているとき(つまり取得できたとき)
                // は情報更新更新日付を更新する
                if (albumUpdateFlag || musicUpdateFlag || newsUpdateFlag) {
                    // Saving the time when any of the three succeeded postpones the next server
                    // fetch until midnight after today, even if the other two failed.
                    saveUpdateTime(context, currentTimeMillis());
                }

                // *** 4. マイアーティストにアーティスト情報をマージ
                List<MediaParcelable> newList = new ArrayList<MediaParcelable>(mergeMyArtists(myArtists, albums, musics, newsDatas));

                // mergeMyArtists removes artists from myArtists as it tags them, so newList is the
                // full list afterwards. randomList starts as a copy and loses every artist picked
                // below, leaving the candidates for the random fill.
                List<MediaParcelable> randomList = new ArrayList<MediaParcelable>(newList);

                // *** 5. 出力の制限 ****
                // 表示は3件

                // 1.アルバム・最新楽曲・ニュースがついているものから設定(ニュースがついているアルバム・ニュースもあり)
                // 2.最近再生したマイアーティストから設定
                // 3.残りからランダムで表示
                List<MediaParcelable> cachedResult = new ArrayList<MediaParcelable>();
                // The local cachedResult declared above shadows the field; the field is set only
                // when setResult receives the returned list. artistNum caps the output at three.
                int artistNum = 3;
                // newList already puts album artists first, then track artists, then news artists,
                // then untagged ones, so this takes the first three tagged artists in that order.
                // For newList [A album, B news, C, D], A and B are taken and one slot is left.
                for(MediaParcelable media : newList) {
                    if(media.getNewsType() > 0) {
                        cachedResult.add(media);
                        // 取得済みのものを削除
                        randomList.remove(media);
                    }
                    // 3件
                    if(cachedResult.size() >= artistNum) {
                        break;
                    }
                }

                if(cachedResult.size() < artistNum) {
                    // 最近再生したマイアーティストを上から取得する
                    Cursor recentCursor = null;
                    try {
                        // Rows come from up to 30 recently played tracks; null on SQLiteException
                        // is skipped by the check below.
                        recentCursor = queryRecentTracks();
                        if(recentCursor != null && recentCursor.getCount() > 0) {
                            // The count check above guarantees that moveToFirst succeeds.
                            recentCursor.moveToFirst();
                            int cnt = 0;
                            do {
                                // Each row is matched against newList by artist ID. A matching
                                // artist is added only if it is not already held, and later rows
                                // for the same artist add nothing.
                                for(MediaParcelable artist : newList) {
                                    if(artist.getMyArtistId() != null && artist.getMyArtistId().equals(recentCursor.getString(recentCursor.getColumnIndex("alvono_artist_id")))) {

                                        if(!cachedResult.contains(artist)) {
                                            cachedResult.add(artist);
                                            cnt++;
                                        }
                                        // 取得済みのものをリストから削除
                                        randomList.remove(artist);
                                        break;
                                    }
                                }
                                // cnt counts only artists added in this loop, so the size test
                                // stops first. Continuing the example, the first track row whose
                                // ID matches C adds C and fills the third slot.
                                if(cachedResult.size() >= artistNum || cnt >= artistNum) {
                                    break;
                                }
                            } while (recentCursor.moveToNext());
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if a match throws.
                        if(recentCursor != null) {
                            recentCursor.close();
                        }
                    }
                }
                if(cachedResult.size() < artistNum) {
                    // ランダムにシャッフル
                    if(randomList != null && !randomList.isEmpty()) {
                        // A new Random per call gives a different order each load. Artists are
                        // added until three are held or randomList runs out, so fewer than three
                        // can be returned.
                        Collections.shuffle(randomList, new Random());
                        for(MediaParcelable rndArtist : randomList) {
                            cachedResult.add(rndArtist);
                            if(cachedResult.size() >= artistNum) {
                                break;
                            }
                        }
                    }
                }
                // The list is returned to loadInBackground and reaches the field through
                // deliverResult.
                return cachedResult;
            }

            // デフォルトではnull
            return null;
        }

    }

    /**
     * アルバム代表リスト更新
     * @param albums アルバムマップ
     */
    private void resolveTypicalAlbums(LinkedHashMap<String, ArrayList<Album2>> albums) {
        // Replaces each album in place with the typical album reported by its parent-album detail,
        // one server request per album; the map's keys and list sizes stay the same.
        Context context = getContext();
        try {
            // A failed or unrecognised response, or a request that throws, keeps the original
            // album.
            for (String id : albums.keySet()) {
                // Lists are changed with set on the same objects, so the caller's map sees the
                // replacements.
                ArrayList<Album2> albumList = albums.get(id);
                for(int index = 0; index < albumList.size(); index++) {

                    Album2 tmpAlbum = albumList.get(index);

                    ApiResult result;
                    try {
                        // An exception from one request skips only that album; the outer catch
                        // covers failures outside the loop, such as a null map.
                        result = AppFrontApiHelper.request(context, new ParentAlbumDetailRequest(context, tmpAlbum.id));
                    } catch (Exception e) {
                        Logger.logError(TAG, "Error: " + e);
                        continue;
                    }
                    // Only a non-null typical album replaces the original; ApiError and
                    // FailureResponse results are only logged.
                    if (result instanceof ParentAlbumDetailResponse) {
                        ParentAlbum2 parentAlbum = ((ParentAlbumDetailResponse) result).getParentAlbum();
                        if (parentAlbum != null) {
                            Album2 typicalAlbum = parentAlbum.getTypicalAlbum();
                            if (typicalAlbum != null) {
                                // 問題なければ置き換え
                                albumList.set(index, typicalAlbum);
                            }
                        }
                    } else if (result instanceof ApiError) {
                        ApiError error = (ApiError) result;
                        Logger.logError(TAG, "Error: " + error.getMessage());
                    } else if (result instanceof FailureResponse) {
                        FailureResponse failRes = (FailureResponse) result;
                        Logger.logError(TAG, "Error: " + failRes.getMessage());
                    }
                }
            }
        } catch (Exception e){
            Logger.logError(TAG, "Error: " + e);
        }
    }

    /**
     * 指定したリストを指定した数ずつのサブセットにわける。
     * @param list 分割するリスト
     * @param splitNum サブセットの要素数
     * @param <T> ジェネリックタイプ
     * @return 分割したリスト。入力リストがnullや空、splitNumが1未満の場合は空のリストがかえる。
     */
    private <T> List<List<T>> partition(List<T> list, int splitNum) {
        // The chunk count is the ceiling of size divided by splitNum: 45 items with 20 per chunk
        // give 2 + 1 = 3 chunks.
        if(list == null || list.isEmpty() || splitNum < 1) return Collections.emptyList();
        int mod = list.size() / splitNum + (list.size() % splitNum > 0 ? 1 : 0);
        List<List<T>> subset = new ArrayList<List<T>>(mod);
        for (int i = 0; i < mod; i++) {
            // Each chunk spans from i*splitNum up to the smaller of the next multiple and the
            // size, e.g. 40 to 45 for the third chunk above.
            int first = i * splitNum;
            int last = Math.min(first + splitNum, list.size());
            // Copying the subList gives each chunk its own list, independent of later changes to
            // the source.
            List<T> tmpList = new ArrayList<T>(list.subList(first, last));
            subset.add(tmpList);
        }
        return subset;
    }

    /**
     * マイアーティストの情報をマージする。
     *
     * @param myArtists マイアーティスト
     * @param albums アルバム一覧(マイアーティストIDとアルバムIDが入っている)
     * @param musics 曲一覧(マイアーティストIDと最新楽曲IDが入っている)
     * @param newsDatas ニュースデータ
     * @return マージされたマイアーティスト一覧
     */
    private ArrayList<MediaParcelable> mergeMyArtists(List<MediaParcelable> myArtists,
                                                 LinkedHashMap<String, ArrayList<Album2>> albums,
                                                 LinkedHashMap<String, ArrayList<Music2>> musics,
                                                 List<NewsData> newsDatas) {
        // Builds the output in tag order: album artists, then track artists, then news artists,
        // then the rest, each group in myArtists order. myArtists is emptied of every tagged
        // artist, so each artist gets one tag at most.
        ArrayList<MediaParcelable> myArtistsMulti = new ArrayList<MediaParcelable>();

        // イテレータ用にコピーする
        List<MediaParcelable> tmpMyArtists = null;

        // アルバム情報
        if (albums != null && albums.size() > 0) {
            // Iterating a copy allows removing from myArtists inside the loop without a
            // ConcurrentModificationException.
            tmpMyArtists = new ArrayList<MediaParcelable>(myArtists);
            for (MediaParcelable myArtist : tmpMyArtists) {
                if (albums.containsKey(myArtist.getMyArtistId())) {
                    // Type 1 marks albums; an artist with albums leaves myArtists here, so it gets
                    // no track or news tag later.
                    myArtist.setNewsType(1);
                    myArtist.setAlbums(albums.get(myArtist.getMyArtistId()));
                    myArtistsMulti.add(myArtist);
                    myArtists.remove(myArtist);
                }
            }
        }

        // 曲一覧取得(未所有楽曲)
        if (musics != null && musics.size() > 0) {
            tmpMyArtists = new ArrayList<MediaParcelable>(myArtists);
            for (MediaParcelable myArtist : tmpMyArtists) {
                if (musics.containsKey(myArtist.getMyArtistId())) {
                    // Type 2 can only go to artists without albums in the map.
                    myArtist.setNewsType(2);
                    myArtist.setMusics(musics.get(myArtist.getMyArtistId()));
                    myArtistsMulti.add(myArtist);
                    myArtists.remove(myArtist);
                }
            }
        }

        // ニュースデータ
        if (newsDatas != null && newsDatas.size() > 0) {
            tmpMyArtists = new ArrayList<MediaParcelable>(myArtists);
            for (MediaParcelable myArtist : tmpMyArtists) {
                for(NewsData newsData : newsDatas) {
                    if(newsData != null && TextUtils.equals(newsData.artistId, myArtist.getMyArtistId())) {
                        // Type 3: at the first matching item, all items for the artist are
                        // gathered in one pass, and the inner loop then ends; news for X, Y, X
                        // gives X a two-item list.
                        myArtist.setNewsType(3);
                        ArrayList<NewsData> artistNewsDatas = new ArrayList<NewsData>();
                        for(NewsData artistNews : newsDatas) {
                            if(artistNews != null && TextUtils.equals(artistNews.artistId, myArtist.getMyArtistId())) {
                                artistNewsDatas.add(artistNews);
                            }
                        }
                        myArtist.setNewsDatas(artistNewsDatas);
                        myArtistsMulti.add(myArtist);
                        myArtists.remove(myArtist);
                        break;
                    }
                }
            }
        }

        // Untagged artists follow, with their newsType left as it was.
        for(MediaParcelable myArtist : myArtists) {
            myArtistsMulti.add(myArtist);
        }

        if(myArtistsMulti != null) {
            Logger.logDebug(TAG, " my artist list size: "+myArtistsMulti.size());
        }
        return myArtistsMulti;
    }

    /**
     * アルバム情報を保存する
     * @param context コンテキスト
     * @param albums アルバム情報リスト
     */
    private boolean saveAlbums(final Context context, final LinkedHashMap<String, ArrayList<Album2>> albums) {
        // Returns true only if at least one row was inserted, so an empty or fully filtered map
        // reports failure, and the caller clears the table again.
        boolean saveResult = false;

        ContentResolver resolver = context.getContentResolver();

        // アルバム情報の単純更新のためレコードを全削除
        NewsQuery.deleteMatching(context, NewsContract.ArtistsAlbumsTable.CONTENT_URI, null, null);

        // All rows were deleted just above, so the table ends with exactly the rows inserted here;
        // on SQLException the partial insert is removed.
        try {
            for (Map.Entry<String, ArrayList<Album2>> inEntry : albums.entrySet()) {
                String artistID = inEntry.getKey();
                List<Album2> albumList = inEntry.getValue();

                // Entries with an empty artist key or no albums are skipped.
                if (!TextUtils.isEmpty(artistID) && albumList != null && albumList.size() > 0) {
                    List<Album2> noDupAlbumList = null;
                    // Deduplication runs only when there are two or more albums.
                    if (albumList.size() > 1) {
                        // 重複排除
                        noDupAlbumList = removeDuplicateAlbums(albumList);

                    } else {
                        noDupAlbumList = albumList;
                    }

                    if (noDupAlbumList != null && noDupAlbumList.size() > 0) {
                        for(int index = 0; index < noDupAlbumList.size(); index++) {
                            // removeDuplicateAlbums changes albumList in place and returns it, so
                            // albumList and noDupAlbumList are one list and both hold the
                            // deduplicated albums.
                            Album2 album = albumList.get(index);
                            // An album is stored only with a non-empty id, a non-empty title map
                            // and a non-empty 'include' price; the title map need not hold 'ja'.
                            if( album == null ||
                                TextUtils.isEmpty(album.id) ||
                                album.title == null ||
                                album.title.isEmpty() ||
                                album.price == null ||
                                album.price.isEmpty() ||
                                TextUtils.isEmpty(album.price.get("include"))) {

                                continue;
                            }
                            String albumTitle = album.title.get("ja");
                            ContentValues values = new ContentValues();
                            values.put("album_id", album.id);
                            values.put("artist_id", artistID);
                            values.put("album_title_ja", albumTitle);
                            values.put("album_title_en", album.title.get("en"));
                            values.put("album_title_kana", album.title.get("kana"));
                            values.put("album_artist", album.artistName);
                            // The photo column is written only for a non-empty link map; readAlbum
                            // rebuilds the link map from this column alone.
                            if (album.link != null && !album.link.isEmpty()) {
                                values.put("album_photo", album.link.get("photo"));
                            }
                            if (album.price != null && !album.price.isEmpty()) {
                                values.put("album_price_include", album.price.get("include"));
                            }
                            values.put("album_comment", album.comment);
                            values.put("album_track_count", album.trackCount);

                             // Each insert sets saveResult, so one stored album is enough for a
                             // true result.
                             resolver.insert(NewsContract.ArtistsAlbumsTable.CONTENT_URI, values);

                                saveResult = true;
                        }
                    } else {
                        // 登録しない
                    }
                } else {
                    // 登録しない
                }
            }
        } catch (SQLException e){
            // SQL例外
            // 全削除
            NewsQuery.deleteMatching(context, NewsContract.ArtistsAlbumsTable.CONTENT_URI, null, null);
            saveResult = false;
        }
        return saveResult;
    }

    /**
     * アルバムデータ内部でのアルバムID重複を除去する
     * @param srcAlbums アルバムデータ
     * @return 重複除去したアルバムデータ
     */
    private List<Album2> removeDuplicateAlbums(List<Album2> srcAlbums) {
        // Keeps the first album for each id and removes later ones in place, so order is kept. For
        // ids [a, b, a, c, b], pass 0 removes index 2, giving [a, b, c, b]; pass 1 removes index
        // 3, giving [a, b, c].
        for (int sid = 0; sid < srcAlbums.size(); sid++) {
            Album2 source = srcAlbums.get(sid);
            int did = sid + 1;
            while (did < srcAlbums.size()) {
                Album2 dest = srcAlbums.get(did);
                // A null album, or a source with an empty id, never matches, so such entries all
                // stay.
                if(dest != null && source != null && !TextUtils.isEmpty(source.id) && source.id.equals(dest.id)) {
                    srcAlbums.remove(did);
                    // After a removal, did stays put, because the next album has shifted into that
                    // index.
                    continue;
                }
                did++;
            }
        }
        return srcAlbums;
    }

    /**
     * 未所有楽曲情報を保存する
     * @param context コンテキスト
     * @param musics 未所有楽曲情報リスト
     */
    private boolean saveMusics(final Context context, final LinkedHashMap<String, ArrayList<Music2>> musics, final List<MediaParcelable> myArtists) {
        // Same contract as saveAlbums: the table is emptied first, true means at least one row was
        // inserted, and an SQLException removes all rows and returns false.
        boolean saveResult = false;

        ContentResolver resolver = context.getContentResolver();

        // 未所有楽曲情報の単純更新のためレコードを全削除
        NewsQuery.deleteMatching(context, NewsContract.ArtistsMusicsTable.CONTENT_URI, null, null);

        try {
            for (Iterator<Map.Entry<String, ArrayList<Music2>>> i = musics.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String, ArrayList<Music2>> kvPair = i.next();
                String artistID = kvPair.getKey();
                List<Music2> musicList = kvPair.getValue();

                if (!TextUtils.isEmpty(artistID) && musicList != null && musicList.size() > 0) {
                    for (Music2 music : musicList) {
                        // A track needs a non-empty id and a non-empty title map to be stored.
                        if(music == null || TextUtils.isEmpty(music.id) || (music.title == null || music.title.isEmpty())){
                            continue;
                        }

                        ContentValues values = new ContentValues();
                        values.put("artist_id", artistID);
                        values.put("music_id", music.id);
                        values.put("music_title_ja", music.title.get("ja"));
                        values.put("music_title_en", music.title.get("en"));
                        values.put("music_title_kana", music.title.get("kana"));

                        // The artist name comes from the matching artist in the loaded list, not
                        // from the response; with no match the column is left unset.
                        for (MediaParcelable myArtist : myArtists) {
                            if (myArtist != null && TextUtils.equals(artistID, myArtist.getMyArtistId())) {
                                values.put("artist", myArtist.getArtistName());
                                break;
                            }
                        }

                        // 必要な場合チェック
                        if (music.link != null && !music.link.isEmpty()) {
                            values.put("music_photo", music.link.get("photo"));
                        }
                        // Only the first comment is stored, and readMusic rebuilds a one-item list
                        // from it.
                        if (music.comment != null && music.comment.size() > 0) {
                            values.put("comment", music.comment.get(0));
                        }

                        resolver.insert(NewsContract.ArtistsMusicsTable.CONTENT_URI, values);
                        saveResult = true;
                    }
                } else {
                    // 登録しない
                }
            }
        } catch (SQLException e) {
            // SQL例外
            // 全削除
            NewsQuery.deleteMatching(context, NewsContract.ArtistsMusicsTable.CONTENT_URI, null, null);
            saveResult = false;
        }
        return saveResult;
    }

    /**
     * ニュースデータを保存する
     * @param context コンテキスト
     * @param newsDatas ニュースデータ
     * @return ニュースデータ
     */
    private List<NewsData> saveNews(final Context context, final List<NewsData> newsDatas) {
        // Rewrites the news table with the items that pass the checks and returns exactly those
        // items, or null when none was stored or an SQLException occurred.
        ContentResolver resolver = context.getContentResolver();
        List<NewsData> saveNewsDatas = null;

        // ニュース情報の単純更新のためレコードを全削除
        NewsQuery.deleteMatching(context, NewsContract.ArtistsNewsTable.CONTENT_URI, null, null);
        saveNewsDatas = new ArrayList<NewsData>();
        boolean exist = false;
        try {
            if (newsDatas != null && newsDatas.size() > 0) {
                // 該当日付を過ぎているものは除外
                Calendar currentDate = Calendar.getInstance();
                for (NewsData nd : newsDatas) {
                    ContentValues values = new ContentValues();
                    // 日付チェック
                    if(nd != null && !TextUtils.isEmpty(nd.publicDateTime) && !TextUtils.isEmpty(nd.artistId)
                        && !TextUtils.isEmpty(nd.newsId) && !TextUtils.isEmpty(nd.newsTitle)) {
                        if(isRecent(nd.publicDateTime, currentDate)) {

                            values.put("artist_id", nd.artistId);
                            values.put("artist_name", nd.artistName);
                            values.put("news_id", nd.newsId);
                            values.put("news_title", nd.newsTitle);
                            values.put("news_photo", nd.imageUrl);
                            values.put("news_description", nd.description);
                            values.put("news_datetime", nd.publicDateTime);

                            resolver.insert(NewsContract.ArtistsNewsTable.CONTENT_URI, values);
                            saveNewsDatas.add(nd);
                            exist = true;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            NewsQuery.deleteMatching(context, NewsContract.ArtistsNewsTable.CONTENT_URI, null, null);
            // The table is emptied so that no partial set of news remains.
            return null;
        }
        // exist is true exactly when an item was added, so an empty list is never returned.
        return (exist)? saveNewsDatas : null;
    }

    /**
     * アルバム情報取得(DB)
     * @param cursor DBからクエリで取得したカーソル
     *
     */
    private LinkedHashMap<String, ArrayList<Album2>> readAlbums(Cursor cursor) {
        // Groups rows by artist_id into lists in first-seen order; rows with an empty artist_id
        // are skipped, and a null or empty cursor gives null rather than an empty map. The caller
        // closes the cursor.
        LinkedHashMap<String, ArrayList<Album2>> allAlbumList = null;
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            allAlbumList = new LinkedHashMap<String, ArrayList<Album2>>();
            do {
                String artistID = cursor.getString(cursor.getColumnIndex("artist_id"));
                if(!TextUtils.isEmpty(artistID)) {
                    ArrayList<Album2> tmpAlbumList;
                    // 存在判定
                    if (allAlbumList.containsKey(artistID)) {
                        // 既存
                        tmpAlbumList = allAlbumList.get(artistID);
                    } else {
                        // 新規
                        tmpAlbumList = new ArrayList<Album2>();
                    }
                    // アルバム情報読込
                    readAlbum(cursor, tmpAlbumList);
                    // アルバムリスト入替え
                    allAlbumList.put(artistID, tmpAlbumList);
                }
            } while (cursor.moveToNext());
        }
        return allAlbumList;
    }

    /**
     * アルバム情報取得(DB)
     * @param albumCursor カーソル
     * @param albumList アルバムリスト
     *
     */
    private void readAlbum(Cursor albumCursor, ArrayList<Album2> albumList) {
        // Rebuilds an Album2 from the current row using the columns written by saveAlbums;
        // album.artist carries only the id, and the price map always has an 'include' key,
        // possibly null.
        Album2 album = new Album2();
        Artist2 artist = new Artist2();
        HashMap<String, String> titleMap = new HashMap<String, String>();
        HashMap<String, String> link = null;
        HashMap<String, String> price = new HashMap<String, String>();

        // ID
        artist.id = albumCursor.getString(albumCursor.getColumnIndex("artist_id"));
        album.id = albumCursor.getString(albumCursor.getColumnIndex("album_id"));
        // タイトル
        titleMap.put("ja", albumCursor.getString(albumCursor.getColumnIndex("album_title_ja")));
        titleMap.put("en", albumCursor.getString(albumCursor.getColumnIndex("album_title_en")));
        titleMap.put("kana", albumCursor.getString(albumCursor.getColumnIndex("album_title_kana")));
        // アーティスト名
        album.artistName = albumCursor.getString(albumCursor.getColumnIndex("album_artist"));
        // XXX とりあえず画像パスのみ設定
        String photoLink = albumCursor.getString(albumCursor.getColumnIndex("album_photo"));
        if(!TextUtils.isEmpty(photoLink)) {
            link = new HashMap<String, String>();
            link.put("photo", photoLink);
        }
        // 価格
        price.put("include", albumCursor.getString(albumCursor.getColumnIndex("album_price_include")));
        // コメント
        album.comment = albumCursor.getString(albumCursor.getColumnIndex("album_comment"));
        // トラック数
        album.trackCount = albumCursor.getString(albumCursor.getColumnIndex("album_track_count"));

        album.link = link;
        album.price = price;
        album.artist = artist;
        album.title = titleMap;

        // Rows with an empty album_id are dropped after readAlbums has already made the artist's
        // list, so such an artist can have an empty list in the map.
        if(!TextUtils.isEmpty(album.id)) {
            albumList.add(album);
        }
    }
    /**
     * マイアーティストのアルバムを取得
     * @param context コンテキスト
     * @param artistIDList マイアーティストIDリスト
     */
    private LinkedHashMap<String, ArrayList<Album2>> fetchAlbums(Context context, List<String> artistIDList) {
        // One request covers all given IDs; any result other than ArtistAlbumsResponse, such as
        // ApiError or FailureResponse, gives null.
        LinkedHashMap<String, ArrayList<Album2>> fetchAlbums = null;
        ApiResult result = AppFrontApiHelper.request(context, new MultiArtistAlbumsRequest(context, artistIDList));
        if(result instanceof ArtistAlbumsResponse) {
            fetchAlbums = ((ArtistAlbumsResponse) result).getAlbumsByArtist();
        }
        return fetchAlbums;
    }


    /**
     * 未所有楽曲リスト(DB)
     * @param cursor カーソル
     *
     */
    private LinkedHashMap<String, ArrayList<Music2>> readMusics(Cursor cursor) {
        // Same grouping as readAlbums, by artist_id in first-seen order, with null for a null or
        // empty cursor.
        LinkedHashMap<String, ArrayList<Music2>> musics = null;
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            musics = new LinkedHashMap<String, ArrayList<Music2>>();
            do {
                String artistID = cursor.getString(cursor.getColumnIndex("artist_id"));
                if(!TextUtils.isEmpty(artistID)) {
                    ArrayList<Music2> tmpMusicList;
                    // 存在判定
                    if (musics.containsKey(artistID)) {
                        // 既存
                        tmpMusicList = musics.get(artistID);
                    } else {
                        // 新規
                        tmpMusicList = new ArrayList<Music2>();
                    }
                    // 未所有楽曲読込
                    readMusic(cursor, tmpMusicList);
                    // 未所有楽曲リスト入替え
                    musics.put(artistID, tmpMusicList);
                }
            } while (cursor.moveToNext());
        }
        return musics;
    }

    /**
     * 未所有楽曲情報取得(DB)
     * @param musicCursor カーソル
     * @param musicList 未所有楽曲リスト
     *
     */
    private void readMusic(Cursor musicCursor, ArrayList<Music2> musicList) {
        // Mirrors saveMusics: the stored artist name goes under the 'ja' key of artist.name, and
        // link and comment are set only when their columns are non-empty.
        Music2 music = new Music2();
        Artist2 artist = new Artist2();
        HashMap<String, String> titleMap = new HashMap<String, String>();
        HashMap<String, String> nameMap = new HashMap<String, String>();
        HashMap<String, String> link = null;
        ArrayList<String> comment = null;

        // ID
        artist.id = musicCursor.getString(musicCursor.getColumnIndex("artist_id"));
        music.id = musicCursor.getString(musicCursor.getColumnIndex("music_id"));
        // 多言語
        nameMap.put("ja", musicCursor.getString(musicCursor.getColumnIndex("artist")));
        titleMap.put("ja", musicCursor.getString(musicCursor.getColumnIndex("music_title_ja")));
        titleMap.put("en", musicCursor.getString(musicCursor.getColumnIndex("music_title_en")));
        titleMap.put("kana", musicCursor.getString(musicCursor.getColumnIndex("music_title_kana")));
        // リンク
        String photoLink = musicCursor.getString(musicCursor.getColumnIndex("music_photo"));
        if(!TextUtils.isEmpty(photoLink)) {
            link = new HashMap<String, String>();
            link.put("photo", photoLink);
        }
        // コメント
        String mainComment = musicCursor.getString(musicCursor.getColumnIndex("comment"));
        if(!TextUtils.isEmpty(mainComment)) {
            comment = new ArrayList<String>();
            comment.add(mainComment);
        }

        artist.name = nameMap;
        music.artist = artist;
        music.title = titleMap;
        if(link != null) {
            music.link = link;
        }
        if(comment != null) {
            music.comment = comment;
        }
        // Rows with an empty music_id are not added.
        if(!TextUtils.isEmpty(music.id)) {
            musicList.add(music);
        }
    }

    /**
     * マイアーティストの未所有曲を取得
     * @param context コンテキスト
     * @param artistIDList マイアーティストIDリスト
     */
    private LinkedHashMap<String, ArrayList<Music2>> fetchMusics(Context context, List<String> artistIDList) {
        // Any result other than ArtistMusicResponse gives null, which the caller treats as a
        // failed track update.
        LinkedHashMap<String, ArrayList<Music2>> fetchMusics = null;
        ApiResult result = AppFrontApiHelper.request(context, new MultiArtistMusicRequest(context, artistIDList));
        if(result instanceof ArtistMusicResponse) {
            fetchMusics = ((ArtistMusicResponse) result).getMusicsByArtist();
        }
        return fetchMusics;
    }

    /**
     * ニュース情報取得(DB)
     * @param cursor カーソル
     * @param newsDatas ニュースリスト
     *
     */
    private void readNews(Cursor cursor, List<NewsData> newsDatas) {
        // Adds a NewsData only when artist_id and news_id are both non-empty; other rows are
        // neither added nor deleted by the caller.
        NewsData newsData = new NewsData();

        // IDは必ず取得
        newsData.artistId = cursor.getString(cursor.getColumnIndex("artist_id"));
        newsData.newsId = cursor.getString(cursor.getColumnIndex("news_id"));

        // IDが設定されていない場合はリターン
        if(TextUtils.isEmpty(newsData.artistId) || TextUtils.isEmpty(newsData.newsId)) {
            return;
        }

        // マイアーティスト名
        newsData.artistName = cursor.getString(cursor.getColumnIndex("artist_name"));

        // ニュースのタイトル
        newsData.newsTitle = cursor.getString(cursor.getColumnIndex("news_title"));

        // 画像
        newsData.imageUrl = cursor.getString(cursor.getColumnIndex("news_photo"));

        // 説明
        newsData.description = cursor.getString(cursor.getColumnIndex("news_description"));

        // 公開日時
        newsData.publicDateTime = cursor.getString(cursor.getColumnIndex("news_datetime"));

        newsDatas.add(newsData);
    }

    /**
     * マイアーティストのニュース情報を取得
     * @param context コンテキスト
     * @param artistIDList マイアーティストIDリスト
     */
    private List<NewsData> fetchNews(Context context, ArrayList<String> artistIDList) {
        // Requests news for all IDs. On NewsListResponse, saveNews rewrites the table; any other
        // result empties it. In both cases null means no news is shown.
        List<NewsData> newsList = null;
        ApiResult result = AppFrontApiHelper.request(context, new NewsListRequest(context, artistIDList));
        if(result instanceof NewsListResponse) {
            // ここでDB保存しつつ返す
            // 保存されていて尚且つニュースが返ってきている場合のみ返す
            newsList = saveNews(context, ((NewsListResponse)result).getDetails());

            if(newsList == null) {
                // 古いデータはクリアしておく
                NewsQuery.deleteMatching(context, NewsContract.ArtistsNewsTable.CONTENT_URI, null, null);
                newsList = null;
            }
        } else {
            // DBからも削除
            NewsQuery.deleteMatching(context, NewsContract.ArtistsNewsTable.CONTENT_URI, null, null);
        }

        return newsList;
    }
    /**
     * ニュースIDを元にニュース情報を削除する
     */
    private boolean deleteNews(long id) {
        // A delete that matched no row gives false, and so does any exception from the resolver.
        boolean bRet = false;
        // The row _id from the news cursor becomes the last path segment of the table URI.
        Uri contentURI = ContentUris.withAppendedId(NewsContract.ArtistsNewsTable.CONTENT_URI, id);
        int ret = 0;
        try {
            ret = getContext().getContentResolver().delete(contentURI, null, null);
        } catch (Exception e) {
            // nop
        }
        if(ret > 0) {
            bRet = true;
        }
        return bRet;
    }
    /**
     * ニュースの最新性を判断する
     * @param newsDate ニューステーブルの日付
     * @param currentDate 現在の日付
     */
    private boolean isRecent(String newsDate, Calendar currentDate) {
        // True when the parsed time is not after currentDate and the time plus 14 days is not
        // before it. An item 10 days old lands 4 days ahead and is shown; at 15 days it lands a
        // day behind and is hidden. Future times and unparsable strings give false.
        boolean bRet = false;
        try {
            Date tmpNewsDate = dateFormat.parse(newsDate);
            Calendar videoPubDate = Calendar.getInstance();
            videoPubDate.setTime(tmpNewsDate);
            // Makes sure the news side carries no milliseconds, while currentDate keeps its own.
            videoPubDate.set(Calendar.MILLISECOND, 0);

            if(videoPubDate.compareTo(currentDate) <= 0) {
                // 14日以内の場合は表示
                videoPubDate.add(Calendar.DATE, 14);
                int compValue = videoPubDate.compareTo(currentDate);
                if(compValue == 0) {
                    bRet = true;
                } else if(compValue > 0) {
                    bRet = true;
                } else {
                    // 期限切れ
                }
            }
        } catch (ParseException e) {
            // nop
        }

        return bRet;
    }
    /**
     * 最終更新の日時から更新が必要か判断する。
     * @param lastUpdateTime 最後の更新日時(ミリ秒)
     * @return true:更新が必要 false:最新
     */
    public static boolean isExpired(long lastUpdateTime) {
        // The deadline is midnight, in the default time zone, of the day after lastUpdateTime; now
        // at or past it is expired. An update at 23:50 expires 10 minutes later, one at 00:05
        // nearly 24 hours later, and 0 is always expired.
        boolean bExpired = false;
        Calendar nowTime = Calendar.getInstance();

        Calendar updateTime = Calendar.getInstance();
        updateTime.setTimeInMillis(lastUpdateTime);
        //  0時0分0秒0ミリに設定する
        updateTime.set(Calendar.HOUR_OF_DAY, 0);
        updateTime.set(Calendar.MINUTE, 0);
        updateTime.set(Calendar.SECOND, 0);
        updateTime.set(Calendar.MILLISECOND, 0);

        // 対象の日付時刻を1日プラスする
        updateTime.add(Calendar.DAY_OF_MONTH, 1);
        // 現在日時と比較する
        if(updateTime.before(nowTime)) {
            // 最終更新日の翌日0時を過ぎている場合
            bExpired = true;
        } else if(updateTime.equals(nowTime)) {
            // 最終更新日の翌日0時と等しい場合
            bExpired = true;
        }

        return bExpired;
    }

    /**
     * 現在のミリ秒取得
     * @return 現在のミリ秒
     */
    public static long currentTimeMillis() {
        // Same instant as System.currentTimeMillis(), read through a Calendar.
        Calendar cl = Calendar.getInstance();
        return cl.getTimeInMillis();
    }

    /**
     * 最終更新日時保存
     * @param context コンテキスト
     * @param millis 保存するミリ秒
     */
    public static void saveUpdateTime(final Context context, long millis) {
        // Called from buildNewsList on the worker thread under the lock; commit writes the
        // preference synchronously there.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("key_update_time_news", millis);
        editor.commit();
    }

    /**
     * 最終更新取得
     * @param context コンテキスト
     * @return 対象のミリ秒
     */
    public static long getUpdateTime(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when never saved or after clearUpdateTime, which isExpired treats as expired.
        long updateTime = preferences.getLong("key_update_time_news", 0);
        return updateTime;
    }

    /**
     * 最終更新日時削除
     * @param context コンテキスト
     */
    public static void clearUpdateTime(final Context context) {
        // Removing the key makes the next build fetch from the server even when needsUpdate is
        // false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove("key_update_time_news");
        editor.commit();
    }

    /**
     * 直近聞いた楽曲を取得
     * @return 曲リスト取得
     */
    private Cursor queryRecentTracks() {
        // Asks the media library for the artist ID of up to 30 tracks with a play count above zero
        // and file type 1, most recently played first.
        Cursor c = null;
        try {

            final int MAX_COUNT = 30;
            final String MEDIUM_PLAY_COUNT = "0";

            // Formats to "last_play_time DESC limit 30", so the row limit rides on the ORDER BY
            // text.
            final String orderBy = String.format("%s DESC limit %s", "last_play_time", Integer.valueOf(MAX_COUNT));
            // Both values are bound as arguments: '0' for the play-count bound and '1' for
            // file_type.
            final String whereClause = "? < play_count AND file_type=?";

            final String[] mediaColumnsValue = new String[2];
            mediaColumnsValue[0] = MEDIUM_PLAY_COUNT;
            mediaColumnsValue[1] = String.valueOf(1);

            final String[] projection = new String[] { "alvono_artist_id" };

            // On SQLiteException null is returned, and the caller's null check skips the
            // recent-play step; the caller closes any cursor returned.
            c = MediaLibraryHelper.getTrackCursor(getContext(), projection, whereClause, mediaColumnsValue, orderBy);

        } catch (SQLiteException e) {
            Logger.logWarningException(TAG, e);
        }
        return c;
    }
}
