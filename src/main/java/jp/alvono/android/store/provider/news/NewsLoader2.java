/*
 * Builds, on a loader worker thread, the list of followed artists for display, moving artists with
 * new albums to the front, then those with new songs, then those with recent news articles, and
 * putting the rest after them in recent-play order. loadNews first gathers artist ids. For each of
 * the three kinds it then either reads rows back from the NewsContract tables or asks the server
 * and rewrites the table. It asks the server when forced, when the stored update time is from an
 * earlier day, or when the table is empty. A static lock makes every load wait for any other
 * instance's load, because each refetch deletes and reinserts whole tables. The time of any
 * successful refetch goes to default shared preferences, and the finished list is cached in the
 * loader so onStartLoading can hand it back without loading again.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.result.ApiError;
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
 * マイアーティストの新着情報(アルバム・楽曲・ニュース)を読み込むLoader.
 */
public class NewsLoader2 extends AsyncTaskLoader<List<MediaParcelable>>{

    private final static String TAG = NewsLoader2.class.getSimpleName();
    /**
     * Shared by all instances, so two loaders never run loadNews at once and never interleave
     * their delete-then-insert rewrites of the same tables.
     */
    private final static Object LOCK = new Object();

    // マイアーティスト再生順表示基準値.
    private static final int PLAY_ORDER_NUM = 30;
    /**
     * Sort column for queryTrackArtistIds, which orders played tracks newest first and keeps at
     * most PLAY_ORDER_NUM of them.
     */
    private static final String PLAY_ORDER_COLUMN = "last_play_time";
    
    
    /**
     * Parses the 14-digit year-to-second news timestamps in isRecentNews. SimpleDateFormat keeps
     * parse state, and here it is only reached from loadNews while LOCK is held.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Last list passed to deliverResult; onStartLoading redelivers it instead of loading again,
     * and onReset drops it.
     */
    private List<MediaParcelable> cachedResult;

    /**
     * Chooses how loadNews gathers artists: 300 asks MyArtistManager.fetchArtistList, 301 uses
     * getAllArtists. Any other value, including the -1 default, skips both, so loadNews returns
     * null.
     */
    private int loadTargetFlag;
    /**
     * When true, loadNews skips reading the local tables and refetches all three kinds from the
     * server regardless of the stored update time.
     */
    private boolean updateState;
    /**
     * Set only by loadNews in case 300 when the artist list cannot be fetched; read through
     * getArtistError and getArtistErrorDetail, since the delivered result is then null.
     */
    private ApiError artistError;
    private FailureResponse artistErrorDetail;

    /**
     * Goes through setCachedResult so every finished load is cached first, and is discarded rather
     * than delivered once the loader has been reset.
     */
    @Override
    public void deliverResult(List<MediaParcelable> data) {
        setCachedResult(data);
    }

    /**
     * Runs on the worker thread; it may wait on LOCK while another instance loads, and then blocks
     * on network requests.
     */
    @Override
    public List<MediaParcelable> loadInBackground() {
        return loadNews();
    }

    /**
     * Called with the result of a load cancelled by cancelLoad; forwarded to deliverCanceled.
     */
    @Override
    public void onCanceled(List<MediaParcelable> data) {
        deliverCanceled(data);
    }

    /**
     * args must not be null; missing keys give loadTargetFlag -1 and updateState false.
     */
    public NewsLoader2(Context context, Bundle args) {
        super(context);
        this.loadTargetFlag = args.getInt("key_news_load_target_flag", -1);
        this.updateState = args.getBoolean("key_update_state", false);
    }

    /**
     * ニュース情報を取得.
     */
    public List<MediaParcelable> loadNews() {
        synchronized (LOCK) {
            // Stays null when no artist ids are found, as after a failed case 300 fetch or with an
            // unknown target flag, so callers then receive null rather than an empty list.
            List<MediaParcelable> result = null;
            
            ArrayList<String> mArtistIds = null;
            List<List<String>> mArtistList = null;
            List<MediaParcelable> myArtists = null;
            boolean   lAlbumFromServer = false;
            boolean   lMusicFromServer = false;
            boolean   lNewsFromServer = false;
            LinkedHashMap<String, ArrayList<Album2>> lArtistAlbums = null;
            LinkedHashMap<String, ArrayList<Music2>> lArtistMusics = null;
            List<NewsData> lArtistNews = null;
            boolean needSaveUpdateTime = false;
            boolean isUpToDate = true;

            Context context = getContext();
            boolean refresh = updateState;

            switch (loadTargetFlag) {
            case 300:
                // MyArtistsテーブルデータ(Key)取得
                MyArtistManager myArtistManager = new MyArtistManager(context);
                Pair<MyArtistManager.ResultCode, List<MediaParcelable>> artistData = myArtistManager.fetchArtistList(null);

                if (artistData.first == MyArtistManager.ResultCode.SUCCESS && artistData.second != null) {
                    myArtists = artistData.second;

                    // An empty list is returned as is, before any table is read or the update time
                    // is touched.
                    if (myArtists.size() > 0) {
                        mArtistIds = new ArrayList<String>();

                        for (MediaParcelable myArtistData : myArtists) {
                            // Artists without an id stay in myArtists for the final list but are
                            // not sent in any request.
                            if (!TextUtils.isEmpty(myArtistData.getMyArtistId())) {
                                mArtistIds.add(myArtistData.getMyArtistId());
                            }                                
                        }
                    } else {
                        return myArtists;
                    }
                } else {
                    // mArtistIds stays null, so everything below is skipped and null is returned,
                    // with the error details left for the getters.
                    artistError = myArtistManager.getConnectionError();
                    artistErrorDetail = myArtistManager.getApiError();
                }
                break;
                
            case 301:
                // すべてのマイアーティストを取得
                MyArtistManager myArtistAllManager = new MyArtistManager(context);
                // Unlike case 300 there is no result code to check; an empty list is returned
                // directly as the result.
                List<MediaParcelable> myArtistAllData = myArtistAllManager.getAllArtists();

                if (myArtistAllData.size() > 0) {
                    myArtists = myArtistAllData;
                    mArtistIds = new ArrayList<String>();

                    for (MediaParcelable myArtistData : myArtists) {
                        if (!TextUtils.isEmpty(myArtistData.getMyArtistId())) {
                            mArtistIds.add(myArtistData.getMyArtistId());
                        }
                    }
                } else {
                    result = myArtistAllData;
                    return result;
                }
                break;
            }
            
            if (mArtistIds != null && mArtistIds.size() > 0) {
                // Splits ids into chunks of 20. Only the first chunk is sent to the album and song
                // requests, while the news request gets every id. For example 45 ids become chunks
                // of 20, 20 and 5, and albums and songs are asked for the first 20 artists only.
                mArtistList = partition(mArtistIds, 20);

                // A stored time of 0, meaning never saved, also counts as an earlier day, so the
                // first load always refetches.
                if (isBeforeToday(getUpdateTime(context))) {
                    isUpToDate = false;
                }

                // アルバム情報取得
                if (refresh) {
                } else {
                    Cursor cursor = NewsQuery.queryAlbums(context);
                    lArtistAlbums = readAlbums(cursor);
                    // A null or empty read marks the album table as needing a server fetch.
                    if (lArtistAlbums == null || lArtistAlbums.size() <= 0) {
                        lAlbumFromServer = true;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                
                // Refetch when forced, when the last successful update was on an earlier day, or
                // when the table had nothing.
                if (refresh || !isUpToDate || lAlbumFromServer) {
                    // Drops the locally read albums so only server data is used from here on, even
                    // if the request fails.
                    if (lArtistAlbums != null) {
                        lArtistAlbums.clear();
                        lArtistAlbums = null;
                    } 
                    
                    // MultiArtistAlbum API
                    if (mArtistList != null && mArtistList.size() > 0) {
                        // Null on any non-album response, which leaves albums null for the merge
                        // below.
                        lArtistAlbums = fetchAlbums(context, mArtistList.get(0));
                        
                        // アルバム情報置き換え
                        replaceWithTypicalAlbums(lArtistAlbums);
                        //アルバム情報がnullのままの場合、成功フラグを下す
                        if (lArtistAlbums == null ) {
                            //アルバムの情報が取れなかったので、フラグを下す.
                            lAlbumFromServer = false;
                        } else {
                            lAlbumFromServer = true;
                        }
                    } else {
                        lAlbumFromServer = true;
                    }
                    
                    //アルバム情報を保存.
                    if (lAlbumFromServer && saveAlbums(context, lArtistAlbums)) {
                        //成功フラグをあげる.
                        lAlbumFromServer = true;
                    } else {
                        // Reached when the fetch failed or saveAlbums stored no row, so an empty
                        // server answer also empties the album table and counts as not fetched;
                        // any albums already held in memory still go to the merge.
                        NewsQuery.deleteMatching(context, NewsContract.Albums.CONTENT_URI, null, null);
                        lAlbumFromServer = false;
                    }
                }

                // 楽曲情報取得
                lMusicFromServer = false;

                // Same pattern as albums: unless forced, read rows back and fall back to the
                // server when there are none.
                if (refresh) {
                } else {
                    Cursor c = NewsQuery.queryMusics(context);
                    lArtistMusics = readMusics(c);
                    if (lArtistMusics != null && lArtistMusics.size() > 0) {
                        lMusicFromServer = false;
                    } else {
                        lMusicFromServer = true;
                    }
                    if (c != null) {
                        c.close();
                    }
                }

                // Same refetch rule as albums; the artist list is later handed to saveMusics so
                // each row can store the artist's display name.
                if (refresh || !isUpToDate || lMusicFromServer) {
                    if (lArtistMusics != null) {
                        lArtistMusics.clear();
                        lArtistMusics = null;
                    }
                    
                    // 楽曲情報をサーバから再取得 (MultiArtistMusic API)
                    lMusicFromServer = false;
                    if (mArtistList != null && mArtistList.size() > 0) {
                        // Sends the same first chunk of up to 20 ids as the album request.
                        lArtistMusics = fetchMusics(context, mArtistList.get(0));
                        if (lArtistMusics != null) {
                            //MultiArtistMusicのAPIが成功しました.
                            lMusicFromServer = true;
                        } else {
                            lMusicFromServer = false;
                        }
                    } else {
                        lMusicFromServer = true;
                    }
                    //楽曲情報を保存.
                    if (lMusicFromServer && saveMusics(context, lArtistMusics, myArtists)) {
                        //成功フラグをあげる.
                        lMusicFromServer = true;
                    } else {
                        // On a failed fetch, or when no row was saved, the song table is emptied
                        // and the flag cleared.
                        NewsQuery.deleteMatching(context, NewsContract.Musics.CONTENT_URI, null, null);
                        lMusicFromServer = false;
                    }
                }
                
                // News情報取得
                lNewsFromServer = true;

                // The flag starts true, so a forced load, a missing cursor or an empty table all
                // lead to a server fetch; only a non-empty list of recent rows turns it off.
                if (refresh) {
                } else {
                    Cursor c = NewsQuery.queryNews(context);

                    if (c != null && c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            //二週間以上経過したニュースは、データベースから削除する.
                            Calendar before_3dayCal = Calendar.getInstance();
                            lArtistNews = new ArrayList<NewsData>();

                            // Each row is either kept, if published within the last 14 days, or
                            // deleted from the table by its _id.
                            do {
                                int index = 0;
                                // If the news_datetime column is missing, this default goes
                                // through the same recency check instead.
                                String dateTime = "0";
                                index = c.getColumnIndex("news_datetime");

                                if (index != -1) {
                                    dateTime = c.getString(index);
                                }

                                if (isRecentNews(dateTime, before_3dayCal)) {
                                    readNews(c, lArtistNews);
                                } else {
                                    // レコード削除処理
                                    long deleteIndex = c.getLong(c.getColumnIndex("_id"));
                                    // Outdated rows are removed one at a time, so the table
                                    // shrinks even when no refetch follows.
                                    deleteNewsRecord(deleteIndex);
                                }

                            } while (c.moveToNext());
                            
                            // If every row was outdated the list is empty and a server fetch
                            // follows.
                            if (lArtistNews == null || lArtistNews.size() <= 0) {
                                lNewsFromServer = true;
                            }

                            if (lArtistNews != null && lArtistNews.size() > 0) {
                                lNewsFromServer = false;
                            }
                        }
                    }
                    
                    if (c != null) {
                        c.close();
                    }
                }

                // News uses the same refetch rule; fetchNews both requests and stores the
                // articles.
                if (refresh || !isUpToDate || lNewsFromServer) {
                    if (lArtistNews != null) {
                        lArtistNews.clear();
                    }

                    // Sends every artist id, not just the first chunk.
                    lArtistNews = fetchNews(context, mArtistIds);

                    if (lArtistNews == null) {
                        // News情報の取得に失敗しました
                        lNewsFromServer = false;
                    } else {
                        // News情報をサーバから再取得
                        lNewsFromServer = true;
                    }
                } else {
                    // Cached news was used, so this kind does not count as refreshed.
                    lNewsFromServer = false;
                }

                // The update time moves forward when at least one kind was fetched and saved; when
                // every refetch failed it stays unchanged.
                if (lAlbumFromServer || lMusicFromServer || lNewsFromServer) {
                    // 取得に成功したState を保存
                    needSaveUpdateTime = true;
                }

                if (needSaveUpdateTime) {
                    saveUpdateTime(context, currentTimeMillis());
                }
            
                //並び順を変え、Queryする
                myArtists = sortByPlayOrder(myArtists);
                // Albums, songs or news are null here when their fetch failed, which just skips
                // that group in the merge.
                result = mergeMyArtists(myArtists, lArtistAlbums, lArtistMusics, lArtistNews);
            }
            return result;
        }
    }

    /**
     * Replaces each album, in place inside the map's lists, with the typical album of its parent
     * album, making one ParentAlbumDetailRequest per album on this thread. An album is left as it
     * was when the request throws, returns an error or failure, or the response has no parent or
     * typical album. A null map fails at keySet and ends in the outer catch, which only logs.
     */
    private void replaceWithTypicalAlbums(LinkedHashMap<String, ArrayList<Album2>> lAlbums) {
        final Context context = getContext();

        ApiResult result;

        try {
            Set<String> keys = lAlbums.keySet();

            for (String key : keys) {
                ArrayList<Album2> albums = lAlbums.get(key);

                for (int index = 0; index < albums.size(); index++) {
                    Album2 album = albums.get(index);
                    try {
                        result = AppFrontApiHelper.request(context, new ParentAlbumDetailRequest(context, album.id));
                    } catch (Exception e) {
                        Logger.logError(TAG, "Error: " + e);
                        // An exception skips only this album; the loop continues with the next
                        // one.
                        continue;
                    }

                    if (result instanceof ParentAlbumDetailResponse) {
                        ParentAlbumDetailResponse response = (ParentAlbumDetailResponse) result;
                        ParentAlbum2 parentAlbum = response.getParentAlbum();

                        if (parentAlbum != null) {
                            Album2 typicalAlbum = parentAlbum.getTypicalAlbum();

                            if (typicalAlbum != null) {
                                albums.set(index, typicalAlbum);
                            }
                        }
                    } else if (result instanceof ApiError) {
                        ApiError error = (ApiError) result;
                        Logger.logError(TAG, "Error: " + error.getMessage());
                    } else if (result instanceof FailureResponse) {
                        FailureResponse failureResponse = (FailureResponse) result;
                        Logger.logError(TAG, "Error: " + failureResponse.getDescription());
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception ends the whole pass; albums already replaced stay replaced.
            Logger.logError(TAG, "Error: " + e);
        }
    }

    /**
     * マイアーティストを最近の再生順に並び替える.
     * @param myArtistData マイアーティスト一覧
     * @return 並び替えた一覧
     */
    private List<MediaParcelable> sortByPlayOrder(List<MediaParcelable> myArtistData) {
        // Moves each artist whose id appears in the recent-play cursor to the front in cursor
        // order, then appends the rest in their original order. Matched artists are removed from
        // the passed list, so the caller's list changes. Example: artists [A, B, C] with played
        // rows B, B, A give [B, A, C]; the second B finds nothing because B was already moved.
        Logger.logInfo(TAG, "create myartist list.");

        Cursor cursor = null;
        List<MediaParcelable> resultList = new ArrayList<MediaParcelable>();

        // Null or empty is returned unchanged, without running the query.
        if (myArtistData == null || myArtistData.isEmpty()) {
            return myArtistData;
        }

        //最新のデータから取得する
        try {
            //タイムスタンプ順に並び変え、再生順の設定値分のArtistIdを取得し、マイアーティストを並び変える処理
            cursor = queryTrackArtistIds();

            // A null cursor, after a query error, or no played tracks leaves resultList empty, so
            // every artist is appended below in the original order.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();

                do {
                    final String artistID = cursor.getString(cursor.getColumnIndex("alvono_artist_id"));

                    for (MediaParcelable artistData : myArtistData) {
                        String id = artistData.getMyArtistId();
                        if (id != null && id.equals(artistID)) {
                        	resultList.add(artistData);
                            // The removal inside the for-each is followed at once by break, so the
                            // iterator is not used again after the list changes.
                            myArtistData.remove(artistData);
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        
        if (!myArtistData.isEmpty()) {
            for (MediaParcelable artistData : myArtistData) {
            	resultList.add(artistData);
            }
        }

        return resultList;
    }
    
    /*
     * arg listから一定のサイズ毎にlistを分割する
     */
    private <T> List<List<T>> partition(List<T> list, int size) {
        // Null, empty or a non-positive size gives an immutable empty list.
        if (list == null || list.isEmpty() || size <= 0) {
            return Collections.<List<T>>emptyList();
        }
        // Rounds the chunk count up: 45 items at size 20 give 2 + 1 = 3 chunks, covering [0,20),
        // [20,40) and [40,45).
        int len = list.size() / size + (list.size() % size > 0 ? 1 : 0);
        List<List<T>> ret = new ArrayList<List<T>>(len);
        for (int i = 0; i < len; i++) {
            int from = i * size;
            int to = Math.min(from + size, list.size());
            // Each chunk is copied so it no longer depends on the source list.
            ret.add(new ArrayList<T>(list.subList(from, to)));
        }
        return ret;
    }

    /*
     * マイアーティストの情報とニュースを比較
     * ニュース項目を追加する
     */
    private ArrayList<MediaParcelable> mergeMyArtists(List<MediaParcelable> myArtistList,
                                                        LinkedHashMap<String, ArrayList<Album2>> artistAlbums,
                                                        LinkedHashMap<String, ArrayList<Music2>> artistMusics,
                                                        List<NewsData> newsData) {
        // Builds the result in three passes. Artists with albums get news type 1, then those with
        // songs get type 2, then those with any news article get type 3, and the rest follow with
        // their type unchanged. Each pass walks a copy because matches are removed from
        // myArtistList, so an artist lands only in the first group it matches. Example: an artist
        // with both an album and news ends up with type 1, and the news pass never sees it.
        ArrayList<MediaParcelable> newList = new ArrayList<MediaParcelable>();
        // 最新ニュースがある場合、その項目をリストの先頭に追加する
        // アルバム
        if (artistAlbums != null && artistAlbums.size() > 0) {
            ArrayList<MediaParcelable> copyList = new ArrayList<MediaParcelable>(myArtistList);

            for (MediaParcelable myArtist : copyList) {
                // Keys are the artist ids of the album data, compared with each artist's own id.
                if (artistAlbums.containsKey(myArtist.getMyArtistId())) {
                    myArtist.setNewsType(1);
                    newList.add(myArtist);
                    myArtistList.remove(myArtist);
                }
            }
        }
        // 楽曲
        if (artistMusics != null && artistMusics.size() > 0) {
            ArrayList<MediaParcelable> copyList = new ArrayList<MediaParcelable>(myArtistList);

            for (MediaParcelable myArtist : copyList) {
                if (artistMusics.containsKey(myArtist.getMyArtistId())) {
                    myArtist.setNewsType(2);
                    newList.add(myArtist);
                    myArtistList.remove(myArtist);
                }
            }
        }
        // ニュース
        if (newsData != null && newsData.size() > 0) {
            ArrayList<MediaParcelable> copyList = new ArrayList<MediaParcelable>(myArtistList);

            for (MediaParcelable myArtist : copyList) {
                for (NewsData news : newsData) {
                    // break stops at the first matching article, so an artist is added only once.
                    if (news != null && TextUtils.equals(news.artistId, myArtist.getMyArtistId())) {
                        myArtist.setNewsType(3);
                        newList.add(myArtist);
                        myArtistList.remove(myArtist);
                        break;
                    }
                }
            }
        }
        // 残りのマイアーティストリストを追加する
        for(MediaParcelable myArtist: myArtistList) {
        	newList.add(myArtist);
        }

        if (newList != null) {
            Logger.logDebug(TAG, " my artist list size: " + newList.size());
        }

        return newList;
    }

    /**
     * アルバムデータをデータベースに保存.
     * @param context
     * @param artistAlbums
     */
    private boolean saveAlbums(Context context, LinkedHashMap<String, ArrayList<Album2>> artistAlbums) {
        boolean result = false;
        ContentResolver cr = context.getContentResolver();
        // The whole album table is cleared first, so afterwards it holds only what this call
        // inserts.
        NewsQuery.deleteMatching(context, NewsContract.Albums.CONTENT_URI, null, null);

        try {
            for (Map.Entry<String, ArrayList<Album2>> entry : artistAlbums.entrySet()) {
                String artistId = entry.getKey();
                List<Album2> albums = entry.getValue();

                if (TextUtils.isEmpty(artistId) || albums == null || albums.size() <= 0) {
                    continue;
                }

                if (albums.size() > 1) {
                    // Deduplicates by album id in place; the list is the map's own value, so the
                    // in-memory albums used for the merge lose the duplicates too.
                    albums = removeDuplicateAlbums(albums);
                }

                if (albums == null || albums.size() <= 0) {
                    continue;
                }

                for (int i = 0; i < albums.size(); i++) {
                    Album2 album = albums.get(i);

                    if (album == null) {
                        continue;
                    }

                    // A row is stored only with an id, a non-empty title map and a non-empty
                    // "include" price; any other album is skipped silently.
                    if (TextUtils.isEmpty(album.id)) {
                        continue;
                    }

                    if (album.title == null || album.title.isEmpty()) {
                        continue;
                    }

                    if (album.price == null || album.price.isEmpty()) {
                        continue;
                    }

                    if (TextUtils.isEmpty(album.price.get("include"))) {
                        continue;
                    }

                    //最後に取得したアルバムデータを保存
                    String titleJa = album.title.get("ja");
                    ContentValues values = new ContentValues();
                    values.put("album_id", album.id);
                    values.put("artist_id", artistId);
                    values.put("album_title_ja", titleJa);
                    values.put("album_title_en", album.title.get("en"));
                    values.put("album_title_kana", album.title.get("kana"));
                    values.put("album_artist", album.artistName);

                    if (album.link != null && !album.link.isEmpty()) {
                        values.put("album_photo", album.link.get("photo"));
                    }

                    if (album.price != null && !album.price.isEmpty()) {
                        values.put("album_price_include", album.price.get("include"));
                    }

                    values.put("album_comment", album.comment);
                    values.put("album_track_count", album.trackCount);
                    cr.insert(NewsContract.Albums.CONTENT_URI, values);
                    // result turns true at the first insert, so the method reports whether any row
                    // was stored at all.
                    result = true;
                }
            }
        } catch (SQLException e) {
            // A database error clears the table again so no partial set remains, and failure is
            // reported.
            NewsQuery.deleteMatching(context, NewsContract.Albums.CONTENT_URI, null, null);
            result = false;
        }

        return result;
    }
    
    /**
     * Keeps the first album with each id and removes later ones from the same list, comparing
     * every pair. Null entries and albums without an id are left alone. Example: ids [x, y, x, x]:
     * at i = 0 the x at index 2 is removed, j steps back to 2, and the x that moved there is
     * removed too, leaving [x, y].
     */
    private List<Album2> removeDuplicateAlbums(List<Album2> albums) {
        for (int i = 0; i < albums.size(); i++) {
    
            Album2 album = albums.get(i);
            
            for (int j = i + 1; j < albums.size(); j++) {
                Album2 nextAlbum = albums.get(j);

                if (nextAlbum == null) {
                    continue;
                }

                if (album == null || TextUtils.isEmpty(album.id)) {
    
                    continue;
                }
                
                if (album.id.equals(nextAlbum.id)) {
                    albums.remove(j);
                    // 削除で詰められた要素も比較する
                    j--;
                }
            }
        }
        
        return albums;
    }
    /**
     * 楽曲データをデータベースに保存.
     * @param context
     * @param artistMusics
     * @param revArtistData
     */
    private boolean saveMusics(Context context, LinkedHashMap<String, ArrayList<Music2>> artistMusics, List<MediaParcelable> revArtistData) {
        // Rewrites the song table from the map the way saveAlbums does, but without deduplication
        // or a price check; a row needs an id and a non-empty title map. Returns true once any row
        // was inserted, and false when nothing qualified or a database error emptied the table.
        boolean result = false;

        ContentResolver cr = context.getContentResolver();

        NewsQuery.deleteMatching(context, NewsContract.Musics.CONTENT_URI, null, null);

        try {
            for (Map.Entry<String, ArrayList<Music2>> entry : artistMusics.entrySet()) {
                String artistId = entry.getKey();
                List<Music2> musics = entry.getValue();

                if (TextUtils.isEmpty(artistId) || musics == null || musics.size() <= 0) {
                    continue;
                }

                for (Music2 music : musics) {
                    if (music == null) {
                        continue;
                    }

                    if (TextUtils.isEmpty(music.id)) {
                        continue;
                    }

                    if (music.title == null || music.title.isEmpty()) {
                        continue;
                    }

                    //最後に取得した楽曲データを保存
                    ContentValues values = new ContentValues();
                    values.put("artist_id", artistId);
                    values.put("music_id", music.id);
                    values.put("music_title_ja", music.title.get("ja"));
                    values.put("music_title_en", music.title.get("en"));
                    values.put("music_title_kana", music.title.get("kana"));

                    // The artist name comes from the followed-artist list by matching id; without
                    // a match the column is left unset.
                    for (MediaParcelable artistData : revArtistData) {
                        if (artistData == null) {
                            continue;
                        }

                        if (TextUtils.equals(artistId, artistData.getMyArtistId())) {
                            values.put("artist", artistData.getArtistName());
                            break;
                        }
                    }

                    if (music.link != null && !music.link.isEmpty()) {
                        values.put("music_photo", music.link.get("photo"));
                    }

                    //２つ以上のコメントは取得しない
                    if (music.comment != null && music.comment.size() > 0) {
                        // Only the first comment is stored; readMusic restores it as a one-element
                        // list.
                        values.put("comment", music.comment.get(0));
                    }

                    cr.insert(NewsContract.Musics.CONTENT_URI, values);

                    result = true;
                }
            }
        } catch (SQLException e) {
            NewsQuery.deleteMatching(context, NewsContract.Musics.CONTENT_URI, null, null);
            result = false;
        }

        return result;
    }

    /**
     * ニュースデータをデータベースに保存.
     * @param context
     * @param articles
     */
    private List<NewsData> saveNews(Context context, List<NewsData> articles) {
        // Rewrites the news table with the articles that have a publish time, artist id, news id
        // and title and were published within the last 14 days. Returns the stored articles, or
        // null when none qualified or a database error occurred; after an error the table is
        // emptied again.
        List<NewsData> result = null;
        ContentResolver cr = context.getContentResolver();
        NewsQuery.deleteMatching(context, NewsContract.News.CONTENT_URI, null, null);

        try {
            boolean savedArticle = false;

            if (articles != null && articles.size() > 0) {
                result = new ArrayList<NewsData>();

                // Taken once as the reference time for every article's 14-day check.
                Calendar before_3dayCal = Calendar.getInstance();

                //念の為、取得させたニュースが二週間以内にあるかをチェックする.
                for (NewsData article : articles) {
                    ContentValues values = new ContentValues();

                    if (article != null) {
                        //公開日時、アーティストID、ニュースID、タイトルは必須.
                        if (TextUtils.isEmpty(article.publicDateTime) ||
                            TextUtils.isEmpty(article.artistId) ||
                            TextUtils.isEmpty(article.newsId) ||
                            TextUtils.isEmpty(article.newsTitle)) {
                            continue;
                        }

                        if (isRecentNews(article.publicDateTime, before_3dayCal)) {
                            values.put("artist_id", article.artistId);
                            values.put("artist_name", article.artistName);
                            values.put("news_id", article.newsId);
                            values.put("news_title", article.newsTitle);
                            values.put("news_photo", article.imageUrl);
                            values.put("news_description", article.description);
                            values.put("news_datetime", article.publicDateTime);
                            cr.insert(NewsContract.News.CONTENT_URI, values);
                            result.add(article);
                            savedArticle = true;
                        }
                    }
                }
            }

            // Returning null rather than an empty list lets fetchNews and loadNews treat "nothing
            // stored" as a failed fetch.
            if (savedArticle == false) {
                result = null;
            }
        } catch (SQLException e) {
            NewsQuery.deleteMatching(context, NewsContract.News.CONTENT_URI, null, null);
            result = null;
        }

        return result;
    }

    /**
     * 読み込み結果をキャッシュし、開始済みであれば配信する.
     */
    public void setCachedResult(List<MediaParcelable> data) {
        // After reset nothing is kept or delivered, so a load finishing late cannot refill the
        // cache.
        if (isReset()) {
            if (cachedResult != null) {
                cachedResult = null;
            }
            return;
        }

        cachedResult = data;

        // A stopped loader only caches; onStartLoading hands the data over when it starts again.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * Loaderの開始時処理.
     */
    @Override
    protected void onStartLoading() {

        // A cached list is redelivered without any new load.
        if (cachedResult != null) {
            setCachedResult(cachedResult);
        } else if (takeContentChanged() || cachedResult == null) {
            forceLoad();
        }
    }

    /**
     * Loaderの中止時処理.
     */
    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Asks the running load to cancel; loadNews does not check for cancellation, so it
        // finishes its work and the result arrives through onCanceled instead of deliverResult.
        cancelLoad();
    }

    /**
     * ニュース取得処理キャンセル完了時に呼び出される.
     * @param data 中止時点までで取得されたマイアーティストの一覧データ
     */
    public void deliverCanceled(List<MediaParcelable> data) {
        super.onCanceled(data);
    }

    /**
     * LoaderのReset時処理.
     */
    @Override
    protected void onReset() {
        super.onReset();
        // Stops and cancels any running load before the cache is dropped.
        onStopLoading();

        if (cachedResult != null) {
            cachedResult = null;
        }

    }

    // アルバム情報の取得
    private LinkedHashMap<String, ArrayList<Album2>> readAlbums(Cursor c) {
        // Groups album rows by artist_id into a map that keeps the order in which artists first
        // appear; rows without an artist id are skipped. Returns null for a null or empty cursor.
        LinkedHashMap<String, ArrayList<Album2>> artistAlbums = null;

        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                artistAlbums = new LinkedHashMap<String, ArrayList<Album2>>();

                do {
                    String id = c.getString(c.getColumnIndex("artist_id"));

                    if (!TextUtils.isEmpty(id)) {
                        ArrayList<Album2> albums;

                        if (artistAlbums.containsKey(id)) {
                            albums = artistAlbums.get(id);
                        } else {
                            albums = new ArrayList<Album2>();
                        }

                        readAlbum(c, albums);

                        // Putting an existing key again stores the same list, so the call is
                        // harmless for repeat artists.
                        artistAlbums.put(id, albums);
                    }
                } while (c.moveToNext());
            }
        }

        return artistAlbums;
    }

    private void readAlbum(Cursor c, ArrayList<Album2> albums) {
        // Rebuilds an Album2 from the current row: only the artist id is set on its Artist2, link
        // stays null without a photo, and the album is added only when it has an id.
        Album2 album = new Album2();
        Artist2 artist = new Artist2();
        HashMap<String, String> title = new HashMap<String, String>();
        HashMap<String, String> price = new HashMap<String, String>();
        HashMap<String, String> link = null;

        artist.id = c.getString(c.getColumnIndex("artist_id"));
        album.id = c.getString(c.getColumnIndex("album_id"));
        title.put("ja", c.getString(c.getColumnIndex("album_title_ja")));
        title.put("en", c.getString(c.getColumnIndex("album_title_en")));
        title.put("kana", c.getString(c.getColumnIndex("album_title_kana")));
        album.artistName = c.getString(c.getColumnIndex("album_artist"));

        String photo = c.getString(c.getColumnIndex("album_photo"));
        if (!TextUtils.isEmpty(photo)) {
            link = new HashMap<String, String>();
            link.put("photo", photo);
        }

        price.put("include", c.getString(c.getColumnIndex("album_price_include")));

        album.comment = c.getString(c.getColumnIndex("album_comment"));
        album.trackCount = c.getString(c.getColumnIndex("album_track_count"));
        album.link = link;
        album.price = price;
        album.artist = artist;
        album.title = title;

        if (!TextUtils.isEmpty(album.id)) {
            albums.add(album);
        }
    }

    private LinkedHashMap<String, ArrayList<Album2>> fetchAlbums(Context context, List<String> artistIdArray) {
        LinkedHashMap<String, ArrayList<Album2>> artistAlbums = null;
        
        ApiResult response = AppFrontApiHelper.request(context, new MultiArtistAlbumsRequest(context, artistIdArray));
        
        // Any other response type, such as an error or failure result, leaves the map null.
        if (response instanceof ArtistAlbumsResponse) {
            artistAlbums = ((ArtistAlbumsResponse) response).getAlbumsByArtist();

            if (artistAlbums != null && !artistAlbums.isEmpty()) {
            }
        }

        return artistAlbums;
    }

    // 楽曲情報の取得

    private LinkedHashMap<String, ArrayList<Music2>> readMusics(Cursor c) {
        // Groups song rows by artist_id the same way readAlbums groups albums; null for a null or
        // empty cursor.
        LinkedHashMap<String, ArrayList<Music2>> artistMusics = null;

        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                artistMusics = new LinkedHashMap<String, ArrayList<Music2>>();

                do {
                    String id = c.getString(c.getColumnIndex("artist_id"));

                    if (!TextUtils.isEmpty(id)) {
                        ArrayList<Music2> musics;

                        if (artistMusics.containsKey(id)) {
                            musics = artistMusics.get(id);
                        } else {
                            musics = new ArrayList<Music2>();
                        }

                        readMusic(c, musics);

                        artistMusics.put(id, musics);
                    }
                } while (c.moveToNext());
            }
        }

        return artistMusics;
    }

    private void readMusic(Cursor c, ArrayList<Music2> musics) {
        ArrayList<String> comment = null;
        HashMap<String, String> link = null;
        Music2 music = new Music2();
        Artist2 artist = new Artist2();
        HashMap<String, String> title = new HashMap<String, String>();
        HashMap<String, String> name = new HashMap<String, String>();

        artist.id = c.getString(c.getColumnIndex("artist_id"));
        music.id = c.getString(c.getColumnIndex("music_id"));
        // The stored artist name goes under the "ja" key of the artist's name map.
        name.put("ja", c.getString(c.getColumnIndex("artist")));
        title.put("ja", c.getString(c.getColumnIndex("music_title_ja")));
        title.put("en", c.getString(c.getColumnIndex("music_title_en")));
        title.put("kana", c.getString(c.getColumnIndex("music_title_kana")));

        String photo = c.getString(c.getColumnIndex("music_photo"));

        if (!TextUtils.isEmpty(photo)) {
            link = new HashMap<String, String>();
            link.put("photo", photo);
        }

        String data = c.getString(c.getColumnIndex("comment"));

        if (!TextUtils.isEmpty(data)) {
            comment = new ArrayList<String>();
            comment.add(data);
        }

        artist.name = name;
        music.artist = artist;
        music.title = title;

        if (link != null) {
            music.link = link;
        }

        if (comment != null) {
            music.comment = comment;
        }

        // Songs without an id are dropped, so their artist may still map to an empty list.
        if (!TextUtils.isEmpty(music.id)) {
            musics.add(music);
        }
    }

    private LinkedHashMap<String, ArrayList<Music2>> fetchMusics(Context context, List<String> artistIdArray) {
        LinkedHashMap<String, ArrayList<Music2>> artistMusics = null;
        
        ApiResult response = AppFrontApiHelper.request(context, new MultiArtistMusicRequest(context, artistIdArray));
        
        // Any other response type leaves the map null, which loadNews treats as a failed fetch.
        if (response instanceof ArtistMusicResponse) {
            artistMusics = ((ArtistMusicResponse) response).getMusicsByArtist();

            if (artistMusics != null && artistMusics.size() > 0) {
            }
        }

        return artistMusics;
    }

    // 最新ニュースの取得
    
    private void readNews(Cursor c, List<NewsData> newsList) {
        NewsData data = new NewsData();
        String id = c.getString(c.getColumnIndex("artist_id"));
        data.artistId = id;

        String news_id = c.getString(c.getColumnIndex("news_id"));
        data.newsId = news_id;

        // Only rows with both an artist id and a news id are kept, and the other columns are read
        // only then.
        if (!TextUtils.isEmpty(data.artistId) && !TextUtils.isEmpty(data.newsId)) {
            data.artistName = c.getString(c.getColumnIndex("artist_name"));
            data.newsTitle = c.getString(c.getColumnIndex("news_title"));
            data.imageUrl = c.getString(c.getColumnIndex("news_photo"));
            data.description = c.getString(c.getColumnIndex("news_description"));
            data.publicDateTime = c.getString(c.getColumnIndex("news_datetime"));
            newsList.add(data);
        }
    }

    /*
     * APIでニュースデータを取得
     */
    private List<NewsData> fetchNews(Context context, ArrayList<String> artistIdArray) {
        List<NewsData> lArtistNews = null;
        
        // One request for every id; on a news response saveNews filters and stores the articles.
        ApiResult rapper = AppFrontApiHelper.request(context, new NewsListRequest(context, artistIdArray));
        
        // Any other response type counts as failure: the stored news is cleared and null is
        // returned.
        if (rapper instanceof NewsListResponse) {
            List<NewsData> articles = ((NewsListResponse) rapper).getDetails();
            lArtistNews = saveNews(context, articles);

            // No article qualified, so the table is cleared and null is returned, which loadNews
            // treats as a failed fetch.
            if (lArtistNews == null) {
                // 保存できるニュースがなかった場合
                NewsQuery.deleteMatching(context, NewsContract.News.CONTENT_URI, null, null);
            }
        } else {
            // ニュース情報の取得に失敗しました
            NewsQuery.deleteMatching(context, NewsContract.News.CONTENT_URI, null, null);
        }
        return lArtistNews;
    }
    
    private boolean deleteNewsRecord(long id) {
        boolean result = false;
        int deleteNum = 0;
        // Deletes one row through the item URI built from the news table URI and the row id.
        Uri deleteUri = ContentUris.withAppendedId(NewsContract.News.CONTENT_URI, id);

        try {
            deleteNum = getContext().getContentResolver().delete(deleteUri, null, null);
        } catch (Exception e) {
            return false;
        }

        // True when at least one row was removed; zero rows or any exception give false.
        if (deleteNum <= 0) {
            result = false;
        } else if (deleteNum > 0) {
            result = true;
        }

        return result;
    }

    /**
     * 指定されたニュースが公開から14日以内であるかチェックする.
     * @param publicDateTime date string
     * @param before3dayCal calendar
     * @return boolean
     */
    private boolean isRecentNews(String publicDateTime, Calendar before3dayCal) {
        // Accepts news published no later than the reference time and no more than 14 days before
        // it; parse failures give false. Example with the reference at now: a publish time 10 days
        // ago plus 14 days lies 4 days ahead, so true; 20 days ago plus 14 lies 6 days back, so
        // false; a future publish time fails the first comparison.
        boolean isValidNews = false;

        try {
            Date date = dateFormat.parse(publicDateTime);
            Calendar recoCal = Calendar.getInstance();
            recoCal.setTime(date);
            recoCal.set(Calendar.MILLISECOND, 0);

            if (recoCal.compareTo(before3dayCal) <= 0) {
                recoCal.add(Calendar.DATE, 14);
                int dateCompare = recoCal.compareTo(before3dayCal);

                if (dateCompare == 0) {
                    isValidNews = true;
                } else if (dateCompare > 0) {
                    isValidNews = true;
                }
            }
        } catch (ParseException e) {

        }

        return isValidNews;
    }

    /**
     * 前回更新時点(日付)が当日より前かどうかを返す.
     * @param updateTime 項目を更新した時点
     * @return true:前回更新時点が当日より前
     */
    private static boolean isBeforeToday(long updateTime) {
        // Moves the update time to midnight of its own day and adds one day, then reports whether
        // now is at or past that point, that is, in a later calendar day in the default time zone.
        // Example: an update at 23:50 gives midnight of the next day, so ten minutes later this
        // returns true, while an update earlier today gives false. An update time of 0 gives true.
        Calendar curCal = Calendar.getInstance();

        Calendar upCal = Calendar.getInstance();
        upCal.setTimeInMillis(updateTime);
        upCal.set(Calendar.HOUR_OF_DAY, 0);
        upCal.set(Calendar.MINUTE, 0);
        upCal.set(Calendar.SECOND, 0);
        upCal.set(Calendar.MILLISECOND, 0);
        upCal.add(Calendar.DATE, 1);

        return upCal.before(curCal) || upCal.equals(curCal);
    }

    /**
     * 現在時刻(ミリ秒単位)を取得.
     * @return 現在時刻
     */
    public static long currentTimeMillis() {
        // Same value as System.currentTimeMillis, read through a Calendar.
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }

    public ApiError getArtistError() {
        return artistError;
    }
    
    public FailureResponse getArtistErrorDetail() {
        return artistErrorDetail;
    }

    /**
     * "ニュース"項目更新時刻を保存.
     * @param context Context
     * @param updateTime 更新時刻
     */
    public static void saveUpdateTime(Context context, long updateTime) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // commit writes synchronously before returning, so the next getUpdateTime sees the new
        // value.
        editor.putLong("key_update_time_news", updateTime);
        editor.commit();
    }

    /**
     * "ニュース"項目更新時刻を取得.
     * @param context Context
     * @return updateTime 更新時刻
     */
    public static long getUpdateTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when never saved, which isBeforeToday treats as an earlier day.
        return sp.getLong("key_update_time_news", 0L);
    }

    /**
     * マイアーティスト再生順取得用Query.
     */
    private Cursor queryTrackArtistIds() {
        // Asks the media library for the artist ids of tracks with a positive play count and
        // file_type 1, newest last_play_time first, capped at PLAY_ORDER_NUM rows. Returns null
        // after logging when the query throws SQLiteException.
        Cursor cursor = null;

        try {
            // Becomes "last_play_time DESC limit 30", so the row limit is carried inside the
            // sort-order string.
            final String order = String.format("%s DESC limit %s", PLAY_ORDER_COLUMN, PLAY_ORDER_NUM);
            final String[] selectionArgs = { "0", String.valueOf(1) };
            final String selection = "? < play_count AND file_type=?";
            final String[] projection = {"alvono_artist_id"};
            cursor = MediaLibraryHelper.getTrackCursor(getContext(), projection, selection, selectionArgs, order);
        } catch (SQLiteException e) {
            Logger.logWarningException(TAG, e);
        }

        return cursor;
    }
    
}
