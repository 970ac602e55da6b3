/*
 * Runs store searches for artists, albums, songs, tie-ups, a combined search and suggestions, each
 * as an API request on one background worker, and reports the parsed results through a
 * SearchCallback. Each public search method records its search kind, keyword and options in
 * fields, builds a request at the current offset and submits a task that keeps its Future in a
 * queue so cancelAll can interrupt it. The task calls the API helper, checks for cancellation,
 * branches on the response type and computes whether more pages exist from the total count and the
 * offset captured at submission. loadMore and previousPage move the shared offset, and loadMore
 * replays the last recorded search with it.
 */
package jp.alvono.android.store.search;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.AppFrontRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MusicSearchRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ParentAlbumSearchRequest;
import jp.alvono.android.store.conn.appfront.v2.request.SearchSuggestRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.SearchSuggestResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;
import jp.alvono.android.store.conn.appfront.v2.response.data.SuggestInfo;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.TextFormatter;

public class SearchController {

    /**
     * Receives search outcomes; every method is called from the executor's worker thread, not from
     * the thread that started the search, so implementations that touch UI must switch threads
     * themselves.
     */
    public interface SearchCallback {
        public void onMusicsResponse(int totalCount, List<Music2> musics, boolean hasMore);
        public void onAlbumsResponse(int totalCount, List<Album2> msgList, boolean hasMore);
        public void onArtistsResponse(int totalCount, List<Artist2> msgList, boolean hasMore);
        public void onDataResponse(int musicTotalCount, int albumTotalCount, int artistTotalCount,
                List<Music2> musics, List<Album2> msgList, List<Artist2> artistist);
        public void onSuggestResponse(int totalCount, List<SuggestInfo> msgList);
        public void onFailed(ApiResult result, boolean interrupted);
    }

    /**
     * A single worker runs submitted tasks one at a time in submission order, so a later search
     * never overlaps an earlier one.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final String TAG = "SearchController";
    /**
     * Page sizes: 25 for the first page, when the offset is 0, and 50 for every later page;
     * previousPage relies on this pairing.
     */
    private static final int LIMIT_NORMAL = 25;
    private static final int LIMIT_DROP_DOWN = 5;
    /**
     * Fixed sizes used only by searchAll: 10 songs and 10 albums, plus 5 artists.
     */
    private static final int LIMIT_PAGOM = 10;
    private static final int LIMIT_PAGING = 50;
    private static final int SUGGEST_LIMIT = 6;

    /**
     * Start index of the next request; 0 means the first page, and loadMore and previousPage move
     * it.
     */
    private int _OFFSET = 0;
    /**
     * Kind of the last search started (10 artists, 20 albums, 30 songs, 40 default songs, 50
     * tie-ups, 60 suggest, 70 combined, 0 after reset), read by loadMore to choose what to replay.
     */
    private int searchType = 0;
    private String _KEYWORD = null;
    /**
     * Search target sent with most requests; when empty it is filled from the string resource on
     * the next search and then kept.
     */
    public String targetName;
    private String filter = null;
    private boolean hasMore = false;
    private boolean exact= false;
    private boolean singleOnly = false;
    private String tieUp= null;

    private SearchCallback listener = null;
    private Context context = null;
    /**
     * Futures of submitted tasks, drained by cancelAll; a task that has already finished can stay
     * here until then.
     */
    private LinkedList<Future<?>> pendingTasks = new LinkedList<Future<?>>();

    private MusicSearchRequest musicRequest = null;
    private ParentAlbumSearchRequest albumRequest = null;
    private ArtistListRequest artistRequest = null;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param listener コールバック
     */
    public SearchController(Context context, SearchCallback listener) {
        this.context  = context;
        this.listener = listener;
    }

    /**
     * The task object is only used as a Runnable by the executor and is never started as a thread
     * of its own, so interruption applies to the executor's worker thread.
     */
    private class SearchTask extends Thread {
        private AppFrontRequest request;
        /**
         * Captures the offset when the task is built, so hasMore is computed for the page this
         * request asked for even if the offset moves before the task runs.
         */
        private final int offset = _OFFSET;

        /**
         * These four overloads restrict the task to the request types whose responses run() can
         * handle.
         */
        public SearchTask(ArtistListRequest request) {
            this.request = request;
        }

        public SearchTask(ParentAlbumSearchRequest request) {
            this.request = request;
        }

        public SearchTask(MusicSearchRequest request) {
            this.request = request;
        }

        public SearchTask(SearchSuggestRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            ApiResult result = null;
            try {
                result = AppFrontApiHelper.request(context, request);
                // Checked once, after the blocking request returns; a cancel that arrives during
                // the call is seen here and the response is dropped.
                throwIfInterrupted();
                if (result instanceof ArtistSearchResponse) {
                    if(listener != null){
                        ArtistSearchResponse rslt = (ArtistSearchResponse) result;
                        List<Artist2> artistist = rslt.getArtists();
                        if(artistist != null){
                            // Example: count 30, 25 artists at offset 0 gives 30 > 25, so more
                            // exist; at offset 25 with 5 artists, 30 > 30 fails, so none remain.
                            hasMore = hasMoreResults(rslt.getCount(), artistist.size(), offset);
                        }else{
                            hasMore = false;
                        }
                        listener.onArtistsResponse(rslt.getCount(), artistist, hasMore);
                    }
                } else if (result instanceof AlbumListResponse2) {
                    if(listener != null){
                        AlbumListResponse2 rslt = (AlbumListResponse2) result;
                        List<ParentAlbum2> albumList = rslt.getParentAlbums();
                        // Each parent album's album list is appended in order, so the callback
                        // gets one flat list and hasMore counts the flattened albums.
                        List<Album2> msgList = new ArrayList<Album2>();
                        if (albumList != null && albumList.size() > 0) {
                            for (ParentAlbum2 obj : albumList) {
                                msgList.addAll(obj.getAlbumList());
                            }
                        }
                        if(msgList != null){
                            hasMore = hasMoreResults(rslt.getCount(), msgList.size(), offset);
                        }else{
                            hasMore = false;
                        }
                        listener.onAlbumsResponse(rslt.getCount(), msgList, hasMore);
                    }
                } else if (result instanceof MusicSearchResponse) {
                    if(listener != null){
                        MusicSearchResponse rslt = (MusicSearchResponse) result;
                        List<Music2> musicList = rslt.getMusics();
                        if(musicList != null){
                            hasMore = hasMoreResults(rslt.getCount(), musicList.size(), offset);
                        }else{
                            hasMore = false;
                        }
                        listener.onMusicsResponse(rslt.getCount(), musicList, hasMore);
                    }
                } else if (result instanceof SearchSuggestResponse) {
                    if(listener != null){
                        SearchSuggestResponse rslt = (SearchSuggestResponse) result;
                        listener.onSuggestResponse(rslt.getCount(), rslt.getSuggests());
                    }
                } else {
                    // Any other result object, including an error result from the helper, is
                    // passed to the listener as a non-interrupted failure.
                    notifyFailed(result);
                }

            } catch (InterruptedException e) {
                Logger.logWarningException(TAG, e);
                if(listener != null){
                    listener.onFailed(result, true);
                }
            }
        }

        /**
         * Uses the static Thread.interrupted(), which tests the current worker thread and clears
         * its flag, so the next queued task does not inherit a cancel.
         */
        private void throwIfInterrupted() throws InterruptedException {
            if (interrupted()) {
                throw new InterruptedException("search cancelled (interrupted) ");
            }
        }
    }

    /**
     * Chains the song, album and artist requests one after another and reports them together in a
     * single onDataResponse; each step runs only if the previous response had the expected type,
     * otherwise the unexpected result is reported as a failure and the chain stops.
     */
    private class CombinedSearchTask extends Thread {
        private AppFrontRequest musicRequest;
        private AppFrontRequest albumRequest;
        private AppFrontRequest artistRequest;

        public CombinedSearchTask(MusicSearchRequest request,ParentAlbumSearchRequest request1,ArtistListRequest request2) {
            this.musicRequest = request;
            this.albumRequest = request1;
            this.artistRequest = request2;
        }

        @Override
        public void run() {
            ApiResult result = null;

            try {
                result = AppFrontApiHelper.request(context, musicRequest);
                // Cancellation is checked here only; once the song response passes this check the
                // album and artist requests are made without another check.
                throwIfInterrupted();

                if (result instanceof MusicSearchResponse) {
                    MusicSearchResponse responseData = (MusicSearchResponse) result;
                    int musicTotalCount = responseData.getCount();
                    List<Music2> musics = responseData.getMusics();

                    result = AppFrontApiHelper.request(context, albumRequest);
                    if(result instanceof AlbumListResponse2){
                        AlbumListResponse2 responseData1 = (AlbumListResponse2) result;
                        int albumTotalCount = responseData1.getCount();
                        List<ParentAlbum2> albumList = responseData1.getParentAlbums();
                        List<Album2> msgList = new ArrayList<Album2>();
                        if (albumList != null && albumList.size() > 0) {
                            for (ParentAlbum2 obj : albumList) {
                                msgList.addAll(obj.getAlbumList());
                            }
                        }

                        result = AppFrontApiHelper.request(context, artistRequest);

                        if(result instanceof ArtistSearchResponse){
                            ArtistSearchResponse responseData2 = (ArtistSearchResponse) result;
                            int artistTotalCount = responseData2.getCount();
                            List<Artist2> artistist = responseData2.getArtists();
                            if(listener != null){
                                // No hasMore is computed for the combined search; only the three
                                // total counts and the lists are passed on.
                                listener.onDataResponse(musicTotalCount,albumTotalCount,artistTotalCount,
                                        musics, msgList, artistist);
                            }
                        }else{
                            notifyFailed(result);
                        }
                    }
                    else{
                        notifyFailed(result);
                    }
                }
                else {
                    notifyFailed(result);
                }
            } catch (InterruptedException e) {
                Logger.logWarningException(TAG, e);
                if(listener != null){
                    listener.onFailed(result, true);
                }
            }
        }

        private void throwIfInterrupted() throws InterruptedException {
            if (interrupted()) {
                throw new InterruptedException("search cancelled (interrupted) ");
            }
        }
    }

    /**
     * アーティスト検索
     *
     * @param searchWord 検索ワード
     * @param isExact 前方一致するか
     * @param TieUpId タイアップID
     */
    public void searchArtists(String searchWord, boolean isExact, String TieUpId) {
        // Uses a fixed sort category; loadMore replays artist searches through this overload,
        // because the category passed to the longer form is not stored.
        searchArtists(searchWord, isExact, TieUpId, "5099010099");
    }

    /**
     * アーティスト検索
     *
     * @param searchWord 検索ワード
     * @param isExact 前方一致するか
     * @param TieUpId タイアップID
     * @param category SORTカテゴリ
     */
    public void searchArtists(String searchWord, boolean isExact, String TieUpId, String category) {
        searchType = 10;

        // The normalized keyword is kept for loadMore, while this request is built from searchWord
        // as passed.
        this._KEYWORD = TextFormatter.normalize(searchWord);
        this.exact = isExact;
        this.tieUp = null;
        // First page asks for 25, any later page for 50.
        int limit = isPaging() ? LIMIT_PAGING : LIMIT_NORMAL;

        // Defaults the target lazily, so a target set by the caller before searching wins.
        if (TextUtils.isEmpty(targetName)) {
            targetName = context.getString(R.string.target_alvono);
        }
        artistRequest = new ArtistListRequest(context, searchWord, _OFFSET, limit);
        artistRequest.setTarget(targetName);
        artistRequest.setPresent(isExact);
        artistRequest.addAffiliate(category);

        // The request object is also kept in a field, and its Future is queued so cancelAll can
        // interrupt it.
        pendingTasks.add(executor.submit(new SearchTask(artistRequest)));
    }

    /**
     * アルバム検索
     *
     * @param searchWord 検索ワード
     * @param isExact 前方一致するか
     * @param TieUpId タイアップID
     * @param filter セット区分
     */
    public void searchAlbums(String searchWord, boolean isExact, String TieUpId, String filter) {
        // Applies a fixed sort category; loadMore replays album searches through this overload
        // with the stored filter.
        searchAlbums(searchWord, isExact, TieUpId, "5099010098", filter);
    }

    /**
     * アルバム検索
     *
     * @param searchWord 検索ワード
     * @param isExact 前方一致するか
     * @param TieUpId タイアップID
     * @param category SORTカテゴリ
     * @param filter セット区分
     */
    public void searchAlbums(String searchWord, boolean isExact, String TieUpId, String category,
            String filter) {
        searchType = 20;

        _KEYWORD = TextFormatter.normalize(searchWord);
        exact = isExact;
        this.tieUp = null;
        int limit = isPaging() ? LIMIT_PAGING : LIMIT_NORMAL;

        if (TextUtils.isEmpty(targetName)) {
            targetName = context.getString(R.string.target_alvono);
        }
        albumRequest = new ParentAlbumSearchRequest(context, searchWord, targetName, _OFFSET, limit);
        albumRequest.setPresent(isExact);
        albumRequest.addAffiliate(category);

        if (filter != null) {
            albumRequest.setType(filter);
        }
        // Stored even when null, so loadMore repeats the search with the same filter state.
        this.filter = filter;

        pendingTasks.add(executor.submit(new SearchTask(albumRequest)));
    }

    /**
     * 全件検索
     *
     * @param searchWord 検索ワード
     * @param filter 販売区分
     * @param isExact 前方一致するか
     * @param recent 最新のみか
     * @param TieUpId タイアップID
     * @param category SORTカテゴリ
     */
    public void searchAll(String searchWord,String filter, boolean isExact, boolean recent, String TieUpId, String category) {
        // Records tie-up id and filter like the other searches, but loadMore does not handle this
        // kind, so it only moves the offset.
        searchType = 70;

        _KEYWORD = TextFormatter.normalize(searchWord);
        this.filter = filter;
        exact = isExact;
        singleOnly = recent;
        this.tieUp = TieUpId;

        if (TextUtils.isEmpty(targetName)) {
            targetName = context.getString(R.string.target_alvono);
        }
        // Sizes here are fixed and ignore paging, unlike the single-kind searches.
        musicRequest = new MusicSearchRequest(context, searchWord, targetName, _OFFSET, LIMIT_PAGOM);
        albumRequest = new ParentAlbumSearchRequest(context, searchWord, targetName, _OFFSET,LIMIT_PAGOM);
        artistRequest = new ArtistListRequest(context, searchWord, _OFFSET , LIMIT_DROP_DOWN);
        artistRequest.setTarget(targetName);

        // The tie-up id is passed to the song request as its sort value.
        musicRequest.setSort(TieUpId);
        musicRequest.setType(filter);
        musicRequest.setPresent(isExact);
        musicRequest.setRecent(recent);
        musicRequest.addAffiliate(category);

        albumRequest.setPresent(isExact);
        albumRequest.addAffiliate(category);

        if (filter != null) {
            albumRequest.setType(filter);
        }

        artistRequest.setPresent(isExact);
        artistRequest.addAffiliate(category);

        pendingTasks.add(executor.submit(new CombinedSearchTask(musicRequest , albumRequest , artistRequest)));
    }

    /**
     * 曲・動画検索
     *
     * @param searchWord 検索ワード
     * @param filter 販売区分
     * @param isExact 前方一致するか
     * @param recent 最新のみか
     * @param TieUpId タイアップID
     */
    public void searchSongs(String searchWord, String filter, boolean isExact, boolean recent, String TieUpId) {
        // Applies a fixed sort category; loadMore replays song searches through this overload.
        searchSongs(searchWord, filter, isExact, recent, TieUpId, "5099010097");
    }

    /**
     * 曲・動画検索
     *
     * @param searchWord 検索ワード
     * @param filter 販売区分
     * @param isExact 前方一致するか
     * @param recent 最新のみか
     * @param TieUpId タイアップID
     * @param category SORTカテゴリ
     */
    public void searchSongs(String searchWord, String filter, boolean isExact, boolean recent, String TieUpId, String category) {
        searchType = 30;

        _KEYWORD = TextFormatter.normalize(searchWord);
        this.filter = filter;
        this.exact = isExact;
        this.singleOnly = recent;

        // When only recent items are wanted, the filter becomes "SINGLE" both in the request and
        // in the stored field that getFilter returns.
        if (recent) {
            filter = "SINGLE";
            this.filter = filter;
        }
        this.tieUp = null;
        int limit = isPaging() ? LIMIT_PAGING : LIMIT_NORMAL;

        if (TextUtils.isEmpty(targetName)) {
            targetName = context.getString(R.string.target_alvono);
        }
        musicRequest = new MusicSearchRequest(context, searchWord, targetName, _OFFSET, limit);
        musicRequest.setSort(null);
        musicRequest.setType(filter);
        musicRequest.setPresent(isExact);
        musicRequest.setRecent(recent);
        musicRequest.addAffiliate(category);

        pendingTasks.add(executor.submit(new SearchTask(musicRequest)));
    }

    /**
     * タイアップ検索（初期値タイアップ検索）
     *
     * @param searchWord 検索ワード
     * @param filter 販売区分
     * @param isExact 前方一致するか
     * @param recent 最新のみか
     * @param TieUpId タイアップID
     */
    public void searchTieUpsDefault(String searchWord, String filter, boolean isExact, boolean recent, String TieUpId) {
        // loadMore replays tie-up searches through this method, so paging always uses this fixed
        // category.
        searchTieUps(searchWord, filter, isExact, recent, TieUpId, "5099010100");
    }

    /**
     * タイアップ検索
     *
     * @param searchWord 検索ワード
     * @param filter 販売区分
     * @param isExact 前方一致するか
     * @param recent 最新のみか
     * @param TieUpId タイアップID
     * @param category SORTカテゴリ
     */
    public void searchTieUps(String searchWord, String filter, boolean isExact, boolean recent, String TieUpId, String category) {
        searchType = 50;

        _KEYWORD = TextFormatter.normalize(searchWord);
        this.filter = filter;
        exact = isExact;
        singleOnly = recent;
        this.tieUp = null;

        if (recent) {
            filter = "SINGLE";
            this.filter = filter;
        }
        int limit = isPaging() ? LIMIT_PAGING : LIMIT_NORMAL;

        // This local shadows the targetName field, so tie-up searches always use "TIEUP" and leave
        // the field unchanged.
        final String targetName = "TIEUP";
        MusicSearchRequest request = new MusicSearchRequest(context, searchWord, targetName, _OFFSET, limit);
        request.setSort(null);
        request.setType(filter);
        request.setPresent(isExact);
        request.setRecent(recent);
        request.addAffiliate(category);

        pendingTasks.add(executor.submit(new SearchTask(request)));
    }

    /**
     * 初期値曲・動画検索
     *
     * @param searchWord 検索ワード
     * @param filter 販売区分
     * @param isExact 前方一致するか
     * @param recent 最新のみか
     * @param TieUpId タイアップID
     */
    public void searchSongsDefault(String searchWord, String filter, boolean isExact, boolean recent, String TieUpId) {
        searchSongsDefault(searchWord, filter, isExact, recent, TieUpId, "5099010089");
    }

    /**
     * 初期値曲・動画検索
     *
     * @param searchWord 検索ワード
     * @param filter 販売区分
     * @param isExact 前方一致するか
     * @param recent 最新のみか
     * @param TieUpId タイアップID
     * @param category SORTカテゴリ
     */
    public void searchSongsDefault(String searchWord, String filter, boolean isExact, boolean recent, String TieUpId, String category) {
        searchType = 40;

        _KEYWORD = TextFormatter.normalize(searchWord);
        this.filter = filter;
        exact = isExact;
        singleOnly = recent;
        this.tieUp = null;

        if (recent) {
            filter = "SINGLE";
            this.filter = filter;
        }
        int limit = isPaging() ? LIMIT_PAGING : LIMIT_NORMAL;

        // The target always comes from the string resource here, whatever the targetName field
        // holds.
        MusicSearchRequest request = new MusicSearchRequest(context, searchWord,
                context.getString(R.string.target_alvono), _OFFSET, limit);
        request.setSort(null);
        request.setType(filter);
        request.setPresent(isExact);
        request.setRecent(recent);
        // A null category falls back to the same value the shorter overload passes.
        if (category == null) {
            category = "5099010089";
        }
        request.addAffiliate(category);

        pendingTasks.add(executor.submit(new SearchTask(request)));

    }

    /**
     * 検索サジェストを行う
     *
     * @param searchWord
     *            検索ワード
     * @param category
     *            カテゴリ
     */
    public void searchSuggest(String searchWord, String category) {
        searchType = 60;

        // Suggestions always start at 0 with up to 6 entries and leave the keyword and offset
        // fields unchanged.
        SearchSuggestRequest request = new SearchSuggestRequest(context,
                TextFormatter.normalize(searchWord), category, 0, SUGGEST_LIMIT);

        pendingTasks.add(executor.submit(new SearchTask(request)));
    }

    /**
     * リクエストを全てキャンセルします
     */
    public void cancelAll() {
        // Takes each Future off the queue and cancels it with interruption: a queued task never
        // runs, and a running one is interrupted and stops at its next cancellation check.
        for (;;) {
            Future<?> task = pendingTasks.poll();
            if (task != null) {
                task.cancel(true);
            } else {
                break;
            }
        }
    }

    /**
     * もっと見るができるかどうかを返す
     */
    private boolean hasMoreResults(int totalcnt, int resultscnt, int offset) {
        // The caller's page covers offset to offset + resultscnt - 1, so more exist when the total
        // exceeds that end; with total 100, offset 75 and 25 results, 100 > 100 fails.
        if (totalcnt > offset + resultscnt) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ページング状態かどうかを返す
     *
     * @return ページング状態ならtrue,さもなければfalse
     */
    public boolean isPaging() {
        // Decides the page size for the next request: 25 when at offset 0, 50 otherwise.
        return _OFFSET != 0;
    }

    /**
     * オフセットを0にリセットする
     */
    public void resetOffset() {
        _OFFSET = 0;
    }

    /**
     * オフセットを１つ前のページに戻す
     */
    public void previousPage() {
        // Offsets run 0, 25, 75, 125 going forward, so stepping back from 125 gives 75, from 75
        // gives 25, and anything below 75, such as 25, returns to 0.
        if(_OFFSET >= LIMIT_PAGING+LIMIT_PAGING/2){
            _OFFSET -= LIMIT_PAGING;
        }else{
            resetOffset();
        }
    }


    /**
     * オフセットを進め、前回と同じ条件で次のページを検索する
     */
    public void loadMore() {
        // The size is read before moving the offset: from 0 it advances by 25 to 25, then by 50
        // each time to 75, 125 and so on.
        int limit = isPaging() ? LIMIT_PAGING : LIMIT_NORMAL;
        _OFFSET += limit;
        // Replays the last search with the stored keyword, options and the new offset; for
        // suggest, combined or no search, only the offset moves.
        switch (searchType) {
            case 10:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_artist_more", 1);
                Logger.logWarning("StoreSearch","click_storesearch_artist_more");
                searchArtists(_KEYWORD, exact, tieUp);
                break;

            case 20:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_album_more", 1);
                Logger.logWarning("StoreSearch","click_storesearch_album_more");
                searchAlbums(_KEYWORD, exact, tieUp, filter);
                break;

            case 30:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_song_more", 1);
                Logger.logWarning("StoreSearch","click_storesearch_song_more");
                searchSongs(_KEYWORD, filter, exact, singleOnly, tieUp);
                break;

            case 40:
                searchSongsDefault(_KEYWORD, filter, exact, singleOnly, tieUp);
                break;

            case 50:
                AnalyticsTracker.getInstance().trackEvent("StoreSearch", "item_click", "click_storesearch_tieup_more", 1);
                Logger.logWarning("StoreSearch","click_storesearch_tieup_more");
                searchTieUpsDefault(_KEYWORD, filter, exact, singleOnly, tieUp);
                break;

            default:
                break;
        }

    }

    /**
     * Clears the search state and offset; targetName and singleOnly keep their values.
     */
    public void reset() {
        _OFFSET = 0;
        searchType = 0;
        _KEYWORD = null;
        tieUp = null;
        exact = false;
        filter = null;
    }

    /**
     * Returns the filter of the last search, which is "SINGLE" after a recent-only song or tie-up
     * search.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Reports a non-interrupted failure, passing the unexpected result as received.
     */
    private void notifyFailed(ApiResult result) {
        if (listener != null) {
            listener.onFailed(result, false);
        }
    }
}
