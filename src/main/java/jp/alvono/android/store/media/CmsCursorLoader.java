/*
 * Background loader that serves store screens from a local content-provider cache and refreshes
 * that cache from the store API when it is empty or stale. The integer flag from the Bundle picks
 * one of eight datasets in loadInBackground. Each branch queries the provider, decides freshness
 * through isCacheExpired or isCacheExpiredFor, calls the API, rewrites rows with a save helper,
 * re-queries, and wraps the cursor so that getExtras reports the outcome. Freshness is kept in
 * default SharedPreferences as save timestamps, which the public static save, get and clear
 * helpers own and which callers can reset. Every load runs under one static lock, so loads from
 * all instances in the process run one at a time.
 */
package jp.alvono.android.store.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ExtTimesRequest;
import jp.alvono.android.store.conn.appfront.v2.request.GenreRecommendRequest;
import jp.alvono.android.store.conn.appfront.v2.request.GenreTabListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.HomeRecommendRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RankingRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendRequest;
import jp.alvono.android.store.conn.appfront.v2.request.SearchTrendRequest;
import jp.alvono.android.store.conn.appfront.v2.request.StoreTopRequest;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.BannerResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ContentDataResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ContentDataResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.CurrentValueResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.GenreResponse;
import jp.alvono.android.store.conn.appfront.v2.response.GenreTabsResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RankingResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RankingResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Banner;
import jp.alvono.android.store.conn.appfront.v2.response.data.ContentData;
import jp.alvono.android.store.conn.appfront.v2.response.data.PrBanner;
import jp.alvono.android.store.conn.appfront.v2.response.data.PrText;
import jp.alvono.android.store.conn.appfront.v2.response.data.RankingInfo;
import jp.alvono.android.store.conn.appfront.v2.response.data.Special;
import jp.alvono.android.store.conn.appfront.v2.response.data.TabInfo;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.provider.cms.CmsContract;
import jp.alvono.android.store.provider.cms.CmsQuery;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

/**
 * DBにキャッシュを保存する Loader クラスです。
 */
public class CmsCursorLoader extends CursorLoader {
    /**
     * Type and genre codes; the preference keys removed by clearRankingTimes and
     * clearGenreRankingTimes are built from these same values.
     */
    final String[] TYPES = {
        "ALL", "SINGLE", "VIDEO", "RINGTONE", "VOICE", "ALBUM", "RBT", "ALVONO"
    };

    final String[] GENRES = {
            "ALL", "J_POP", "ANIME", "J_HIP_HOP", "J_ROCK", "J_DANCE", "K_POP_ASIA", "W_ALL",
            "W_POP", "W_HIP_HOP", "W_ROCK", "W_DANCE", "BALLAD", "JAZZ", "CLASSIC"
    };

    /**
     * Raw Bundle strings whose meaning depends on loadTargetFlag. For rankings they are term,
     * genre, type and a page offset. For the type feed param_1 is a type, for the genre feed
     * param_1 is a genre and param_2 a tab, and for trends param_1 is an offset.
     */
    private String firstParam, secondParam, thirdParam, fourthParam;

    /**
     * Last result handed to deliverResult; onStartLoading redelivers it instead of reloading, and
     * a reset drops the reference.
     */
    private Cursor cachedCursor;

    /**
     * Selects the branch in loadInBackground and the timestamp in isCacheExpiredFor. It is -1 when
     * the Bundle lacks the key, which falls to the default branch and yields a null cursor.
     */
    private int loadTargetFlag;

    private static final String TAG = CmsCursorLoader.class.getSimpleName();

    /**
     * Static, so loadInBackground is serialized across every instance in the process rather than
     * per loader; the delete-then-insert rewrites of shared tables and the preference timestamps
     * of two loads therefore never interleave.
     */
    private static final Object LOCK = new Object();

    /**
     * Affiliate code from the Bundle. Flags 101 and 106 add it only when it is non-empty, flags
     * 102, 104 and 105 replace a null with a fixed code, flags 100 and 103 always send their own
     * fixed code, and flag 107 sends none.
     */
    private String affiliateCode;

    public CmsCursorLoader(Context context, Bundle bundle) {
        super(context);
        // Values are read once here, so changing the Bundle after construction has no effect on
        // this loader.
        loadTargetFlag = bundle.getInt("key_data_load_target_flag", -1);
        firstParam = bundle.getString("param_1");
        secondParam = bundle.getString("param_2");
        thirdParam = bundle.getString("param_3");
        fourthParam = bundle.getString("param_4");
        affiliateCode = bundle.getString("param_affiliate");
    }

    @Override
    public Cursor loadInBackground() {
        // Held for the whole load, network calls included, so a slow request blocks every other
        // CmsCursorLoader in the process until it returns.
        synchronized (LOCK) {
            final Context context = getContext();
            Cursor cursor = null;

            // Locals let branches substitute defaults, such as a tab in param2 or an affiliate in
            // param5, without altering the fields, so a later reload starts again from the
            // original Bundle values.
            String param1 = firstParam;
            String param2 = secondParam;
            String param3 = thirdParam;
            String param4 = fourthParam;
            String param5 = affiliateCode;

            String orderBy = null;
            ApiResult result = null;
            // Branches share one shape: query the cache, refetch when it is empty or expired,
            // save, re-query, wrap. When the cache is used as is, the provider cursor is returned
            // without the error-extras wrapper.
            switch (loadTargetFlag) {
                case 100:
                    // A null provider cursor ends this load with null and skips the network.
                    cursor = CmsQuery.queryAll(context);
                    if (cursor == null) {
                        break;
                    }
                    // Refetches when the cache is empty or its last save is past the next
                    // midnight; the old cursor is closed before the variable is reused.
                    if (cursor.getCount() == 0 || isCacheExpired(context, loadTargetFlag)) {
                        cursor.close();
                        ContentDataResponse response;
                        HomeRecommendRequest request = new HomeRecommendRequest(context);
                        request.addAffiliate("5099010001");
                        result = AppFrontApiHelper.request(context, request);
                        // Only a ContentDataResponse with a non-null list refreshes data; any
                        // other result leaves the rows and the timestamp untouched and is reported
                        // through the wrapper below.
                        if (result instanceof ContentDataResponse) {
                            response = (ContentDataResponse) result;
                            List<ContentData> contentDataList = response.getContents();
                            if (contentDataList != null) {
                                saveHomePushTime(context, currentTimeMillis());
                                saveContentList(contentDataList);
                            }
                        }
                        // Re-queried whether or not the fetch worked, so on failure the caller
                        // still gets whatever rows remain, along with the error extras.
                        cursor = CmsQuery.queryAll(context);
                        cursor = wrapWithErrorExtras(cursor, result);
                    }
                    break;
                case 101:
                    // Ranking rows are selected by term, genre and type (param1 to param3). The
                    // timestamp uses the same three values through buildPrefKey, so each
                    // combination expires on its own at 05:00.
                    cursor = CmsQuery.queryRankingByTerm(context, null, param1, param2, param3);
                    if (cursor == null) {
                        break;
                    }
                    final int count = cursor.getCount();
                    boolean expired =
                            isCacheExpiredFor(context, loadTargetFlag, buildPrefKey(param1, param2, param3));
                    // Below 200 cached rows more pages may be fetched; at 200 rows only expiry
                    // triggers a fetch.
                    if ((count < 200) || expired) {
                        int offset = 0;
                        // param4 is the requested page offset and must be a decimal integer when
                        // present, or Integer.valueOf throws. Expiry forces offset 0 so that the
                        // list is rebuilt from the top.
                        if (TextUtils.isEmpty(param4) || expired) {
                            offset = 0;
                        } else {
                            offset = Integer.valueOf(param4);
                        }

                        // Fetches when expired, when a later page is asked for, or when nothing is
                        // cached. Example: 50 rows cached, param4 "50" and not expired gives
                        // offset 50 and a request for 50 rows from there. The same state with
                        // param4 empty fetches nothing and returns the 50 cached rows unwrapped.
                        if (expired || offset != 0 || count <= 0) {
                            cursor.close();
                            RankingRequest request = new RankingRequest(context, param1, param2, param3,
                                    offset, 50);
                            if (!TextUtils.isEmpty(param5)) {
                                request.addAffiliate(param5);
                            }
                            result = AppFrontApiHelper.request(getContext(), request);
                            if (result instanceof RankingResponse) {
                                RankingResponse rankingResponse = (RankingResponse) result;
                                if (rankingResponse.getRankingInfos() != null) {
                                    // On expiry the old rows for this combination are deleted only
                                    // after a usable response has arrived, so a failed refresh
                                    // keeps the stale list visible.
                                    if (expired) {
                                        getContext().getContentResolver().delete(
                                                CmsContract.RankingContract.CONTENT_URI,
                                                "term=? AND genre=? AND type=?",
                                                new String[] {
                                                        param1, param2, param3
                                                });
                                    }
                                    saveRankingTime(context, buildPrefKey(param1, param2, param3),
                                            currentTimeMillis());
                                    // offset + 50 is the row count expected after this page;
                                    // saveRanking compares the stored count with it to decide
                                    // whether to mark the final row.
                                    saveRanking(context, param3, offset + 50, rankingResponse,
                                            param1, param2);
                                }
                            }
                            cursor = CmsQuery.queryRankingByTerm(context, null, param1, param2, param3);
                            cursor = wrapWithErrorExtras(cursor, result);
                        }
                    }
                    break;
                case 102:
                    // Builds "_id ASC limit 100" and passes it as the sort order, which also caps
                    // the query at 100 rows.
                    orderBy =
                            String.format("%s ASC limit %s", "_id", Integer.valueOf(100));
                    if (param5 == null) {
                        param5 = "5099010016";
                    }
                    // A server time is obtained before anything else; when there is neither a
                    // current one nor a stored one, the branch clears the feed instead of loading
                    // it.
                    result = createStoreRequest(context);
                    if (handleServerTime(context, result, loadTargetFlag)) {
                        String selectionForQuery;
                        String[] selectionArgs;
                        // DEFAULT selects rows whose _default column equals their own type, which
                        // saveTypeContents sets for a DEFAULT request. RINGTONE also pulls VOICE
                        // rows, because saveTypeContents replaces the two together.
                        if (TextUtils.equals(param1, "DEFAULT")) {
                            selectionForQuery = "_default = type";
                            selectionArgs = null;
                        } else if (TextUtils.equals(param1, "RINGTONE")) {
                            selectionForQuery = "type = ? OR type = ?";
                            selectionArgs = new String[] {
                                    param1, "VOICE"
                            };
                        } else {
                            selectionForQuery = "type = ?";
                            selectionArgs = new String[] {
                                param1
                            };
                        }
                        cursor =
                                CmsQuery.queryAfterCleanup(context, null, selectionForQuery, selectionArgs,
                                        orderBy);
                        if (cursor == null) {
                            break;
                        }
                        if (cursor.getCount() == 0 || isCacheExpired(context, loadTargetFlag)) {
                            cursor.close();
                            // A separate result variable means the wrapper on this path reports
                            // the content request and not the server-time step.
                            ApiResult result2 = null;
                            RecommendRequest request = new RecommendRequest(context, param1);
                            request.addAffiliate(param5);
                            result2 = AppFrontApiHelper.request(context, request);
                            if (result2 instanceof ContentDataResponse2) {
                                ContentDataResponse2 response = (ContentDataResponse2) result2;
                                if (response.getContentDataList() != null) {
                                    savePushTime(context, currentTimeMillis());
                                    saveTypeContents(response, param1);
                                }
                            }
                            cursor = CmsQuery.queryAfterCleanup(context, null, selectionForQuery,
                                    selectionArgs, orderBy);
                            cursor = wrapWithErrorExtras(cursor, result2);
                        }
                    } else {
                        // No server time at all: the feed is cleared through CmsQuery.clearFeed,
                        // and a query with no selection is returned with the server-time result
                        // attached as extras.
                        CmsQuery.clearFeed(context);
                        cursor =
                                CmsQuery.queryAfterCleanup(context, null, null,
                                        null, orderBy);
                        cursor = wrapWithErrorExtras(cursor, result);
                    }
                    break;
                case 103:
                    // Store top is capped at 10 rows with the same "_id ASC limit" form.
                    orderBy =
                            String.format("%s ASC limit %s", "_id", Integer.valueOf(10));
                    result = createStoreRequest(context);
                    if (handleServerTime(context, result, loadTargetFlag)) {
                        cursor = CmsQuery.queryStoreTopAfterCleanup(context, null, null, null, orderBy);
                        if (cursor == null) {
                            break;
                        }
                        if (cursor == null || cursor.getCount() == 0 || isCacheExpired(context, loadTargetFlag)) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            StoreTopRequest request = new StoreTopRequest(context);
                            request.addAffiliate("5099010004");
                            // result is reused, so on this path the extras describe the store-top
                            // request rather than the server-time step.
                            result = AppFrontApiHelper.request(context, request);
                            if (result instanceof BannerResponse) {
                                BannerResponse response = (BannerResponse) result;
                                if (response.getContentDataList() != null) {
                                    saveStoreHome(response);
                                    saveStoreTopTime(context, currentTimeMillis());
                                }
                            }
                            cursor = CmsQuery.queryStoreTopAfterCleanup(context, null, null, null, orderBy);
                            cursor = wrapWithErrorExtras(cursor, result);
                        }
                    } else {
                        // Without a server time the store-top data is reduced through
                        // CmsQuery.clearSome, and whatever the query still returns comes back with
                        // the server-time result as extras.
                        CmsQuery.clearSome(context);
                        cursor = CmsQuery.queryStoreTopAfterCleanup(context, null, null, null, orderBy);
                        cursor = wrapWithErrorExtras(cursor, result);
                    }
                    break;
                case 104:
                    orderBy =
                            String.format("%s ASC limit %s", "_id", Integer.valueOf(100));
                    if (param5 == null) {
                        param5 = "5099010019";
                    }
                    result = createStoreRequest(context);
                    if (handleServerTime(context, result, loadTargetFlag)) {
                        GenreTabsResponse response;
                        GenreResponse response2;
                        // defaultTab is the genre's stored default from the tab table. It is
                        // looked up only when no tab was requested, and it also serves as the
                        // fallback tab when the tab-list request fails.
                        String defaultTab = null;
                        if (TextUtils.isEmpty(param2)) {
                            cursor =
                                    CmsQuery.queryByGenre(context, param1,
                                            new String[] {
                                                "_default"
                                            });
                            // The projection requested above contains only _default, so
                            // getColumnIndex finds it; an empty cursor leaves defaultTab null.
                            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                defaultTab = cursor.getString(cursor.getColumnIndex("_default"));
                            }
                            if (cursor != null) {
                                cursor.close();
                            }

                            if (!TextUtils.isEmpty(defaultTab)) {
                                cursor =
                                        CmsQuery.queryByGenreAndTab(context, param1, defaultTab, orderBy);
                            }
                        } else {
                            cursor = CmsQuery.queryByGenreAndTab(context, param1, param2, orderBy);
                        }

                        // Fresh, non-empty cache: tab metadata is attached, no error extras are
                        // added, and the network is not touched.
                        if (cursor != null && cursor.getCount() != 0
                                && !isCacheExpired(context, loadTargetFlag)) {
                            cursor = wrapWithTabExtras(cursor, param1);
                            break;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // タブ一覧を取得したジャンル（取得しない場合は指定ジャンル）
                        String requestGenre;
                        // The tab list is refetched when no tab was named or the cache is stale;
                        // otherwise the named tab is used as given and param1 serves as the genre.
                        if (param2 == null || isCacheExpired(context, loadTargetFlag)) {
                            GenreTabListRequest request = new GenreTabListRequest(context, param1);
                            result = AppFrontApiHelper.request(context, request);
                            if (result instanceof GenreTabsResponse) {
                                response = (GenreTabsResponse) result;
                                // A tab list without tabs, or one that fails to save, ends the
                                // load with the cached rows for the requested or default tab and a
                                // synthetic ApiError(2). Contents are not loaded on this path and
                                // no tab extras are added.
                                if (response.getTabs() == null) {
                                    cursor = wrapWithErrorExtras(CmsQuery.queryByGenreAndTab(context, param1,
                                            TextUtils.isEmpty(param2) ? defaultTab : param2, orderBy), new ApiError(2));
                                    break;
                                }
                                boolean isSuccess = saveGenreTabInfo(response);
                                if (!isSuccess) {
                                    cursor = wrapWithErrorExtras(CmsQuery.queryByGenreAndTab(context, param1,
                                            TextUtils.isEmpty(param2) ? defaultTab : param2, orderBy), new ApiError(2));
                                    break;
                                }
                                // getDefaultTab on this response is the value
                                // saveGenreTabInfo stores as _default, so an absent tab falls back
                                // to the default tab.
                                if (TextUtils.isEmpty(param2)) {
                                    param2 = response.getDefaultTab();
                                } else {
                                    // A requested tab that the server no longer lists falls back
                                    // to the default. Example: tabs TAB1 and TAB2 with default
                                    // TAB1; asking for TAB3 loads TAB1, while asking for TAB2
                                    // keeps TAB2.
                                    List<String> tabNames = new ArrayList<String>();
                                    for (TabInfo tabInfo : response.getTabs()) {
                                        if (!TextUtils.isEmpty(tabInfo.mTab)) {
                                            tabNames.add(tabInfo.mTab);
                                        }
                                    }
                                    int index = tabNames.indexOf(param2);
                                    if (index == -1) {
                                        param2 = response.getDefaultTab();
                                    }
                                }
                                // The genre name from the tab-list response, not param1, is used
                                // for the content request and as the genre of the saved rows.
                                requestGenre = response.getGenreName();
                            } else if (TextUtils.isEmpty(param2)) {
                                requestGenre = param1;
                                param2 = defaultTab;
                            } else {
                                requestGenre = param1;
                            }
                        } else {
                            requestGenre = param1;
                        }
                        // With no tab to ask for, contents are not requested, and result still
                        // holds the tab-list or server-time outcome for the wrapper.
                        if (param2 != null) {
                            GenreRecommendRequest request2 =
                                    new GenreRecommendRequest(context, requestGenre, param2);
                            request2.addAffiliate(param5);
                            result = AppFrontApiHelper.request(context, request2);
                            if (result instanceof GenreResponse) {
                                response2 = (GenreResponse) result;
                                // The genre timestamp advances only when contents are actually
                                // saved, so a failed save keeps the old timestamp for the next
                                // load.
                                if (response2.getGenre() != null
                                        && saveGenreTabContents(response2, requestGenre, param2)) {
                                    saveGenrePushTime(context, currentTimeMillis());
                                }
                            }
                        }
                        // Error extras are added first because wrapWithTabExtras copies existing
                        // extras and so keeps both sets. The reverse order would lose the tab
                        // data, since wrapWithErrorExtras builds a fresh Bundle.
                        cursor = CmsQuery.queryByGenreAndTab(context, param1, param2, orderBy);
                        cursor = wrapWithErrorExtras(cursor, result);
                        cursor = wrapWithTabExtras(cursor, param1);
                    } else {
                        // No server time: charts are cleared through CmsQuery.clearCharts, and the
                        // query runs with a null tab and carries the server-time result.
                        CmsQuery.clearCharts(context);
                        cursor = CmsQuery.queryByGenreAndTab(context, param1, null, orderBy);
                        cursor = wrapWithErrorExtras(cursor, result);
                    }
                    break;
                case 105:
                    // Same paging rules as flag 101, but with a fixed affiliate fallback, and the
                    // timestamp is saved only when saveRanking succeeds.
                    if (param5 == null) {
                        param5 = "5099010020";
                    }
                    cursor = CmsQuery.queryRankingByTerm(context, null, param1, param2, param3);
                    if (cursor == null) {
                        break;
                    }
                    final int count2 = cursor.getCount();
                    boolean expired2 =
                            isCacheExpiredFor(context, loadTargetFlag, buildPrefKey(param1, param2, param3));
                    if ((count2 < 200) || expired2) {
                        int offset = 0;
                        if (TextUtils.isEmpty(param4) || expired2) {
                            offset = 0;
                        } else {
                            offset = Integer.valueOf(param4);
                        }
                        if (expired2 || offset != 0 || count2 <= 0) {
                            cursor.close();
                            RankingRequest request = new RankingRequest(context, param1, param2, param3,
                                    offset, 50);
                            request.addAffiliate(param5);
                            result = AppFrontApiHelper.request(context, request);
                            if (result instanceof RankingResponse) {
                                RankingResponse rankingResponse = (RankingResponse) result;
                                if (rankingResponse.getRankingInfos() != null) {
                                    if (expired2) {
                                        getContext().getContentResolver().delete(
                                                CmsContract.RankingContract.CONTENT_URI,
                                                "term=? AND genre=? AND type=?",
                                                new String[] {
                                                        param1, param2, param3
                                                });
                                    }
                                    boolean res = saveRanking(context, param3, offset + 50, rankingResponse,
                                            param1, param2);
                                    if (res) {
                                        saveRankingTime(context, buildPrefKey(param1, param2, param3),
                                                currentTimeMillis());
                                    }
                                }
                            }
                            cursor = CmsQuery.queryRankingByTerm(context, null, param1, param2, param3);
                            cursor = wrapWithErrorExtras(cursor, result);
                        }
                    }
                    break;
                case 106:
                    cursor = CmsQuery.querySearchTrends(context);
                    if (cursor == null) {
                        break;
                    }
                    // Freshness here comes from the trend rule in isCacheExpiredFor, not the daily
                    // cutoff used by the other flags.
                    if (cursor.getCount() == 0 || isCacheExpired(context, loadTargetFlag)) {
                        cursor.close();
                        // param1 is the offset for this flag and is parsed as a decimal integer;
                        // each request asks for 50 keywords.
                        int offset = 0;
                        if (!TextUtils.isEmpty(param1)) {
                            offset = Integer.valueOf(param1);
                        }
                        SearchTrendRequest request = new SearchTrendRequest(context, offset, 50);
                        if (!TextUtils.isEmpty(param5)) {
                            request.addAffiliate(param5);
                        }
                        result = AppFrontApiHelper.request(context, request);
                        if (result instanceof RankingResponse2) {
                            RankingResponse2 rankingResponse2 = (RankingResponse2) result;
                            // saveKeywordRanking replaces the whole table, so a page fetched at a
                            // later offset overwrites the earlier pages instead of appending to
                            // them.
                            if (rankingResponse2.getRankings() != null && saveKeywordRanking(rankingResponse2)) {
                                saveTrendsTime(context, currentTimeMillis());
                            }
                        }
                        cursor = CmsQuery.querySearchTrends(context);
                        cursor = wrapWithErrorExtras(cursor, result);
                    }
                    break;
                case 107:
                    cursor = CmsQuery.queryArtists(context);
                    if (cursor == null) {
                        break;
                    }
                    if (cursor.getCount() == 0 || isCacheExpired(context, loadTargetFlag)) {
                        cursor.close();

                        // Recommendations come from matching a local top artist through the search
                        // API. An empty list covers no match, no tracks or a failed track fetch,
                        // and all three are reported the same way, as ApiError(2).
                        List<MediaParcelable> mediaList = findRecommendedTracks();
                        if (mediaList.size() > 0) {
                            // The timestamp advances only on a successful save, so a failed insert
                            // leaves the cache due for refresh.
                            if (saveMediaList(mediaList)) {
                                saveHomeRecommendTime(context, currentTimeMillis());
                            }
                            cursor = CmsQuery.queryArtists(context);
                        } else {
                            cursor = CmsQuery.queryArtists(context);
                            cursor = wrapWithErrorExtras(cursor, new ApiError(2));
                        }
                    }
                    break;
                default:
                    break;
            }
            return cursor;
        }
    }

    /**
     * Tries local top artists in random order, searching the API for each by name. Returns the
     * tracks for the first artist whose normalized name equals the normalized ja, en or kana name
     * of a returned entry. The list is empty when there are no local artists, no match or no
     * tracks.
     */
    private List<MediaParcelable> findRecommendedTracks() {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();

        final Context context = getContext();
        MediaParcelable trackMatchedArtist = null;
        String matchedArtistId = null;
        List<MediaParcelable> tracks = new ArrayList<>();

        // アーティストの一致を確認
        LocalTrackStore localTrackStore = new LocalTrackStore(context);
        List<MediaParcelable> artists = localTrackStore.getTopArtists();
        if (artists.size() > 0) {
            // ランダムな順でアーティストを照合
            Collections.shuffle(artists);
            for (MediaParcelable artist : artists) {
                final String artistName = artist.getArtistName();
                int page = 0;
                final int pageSize = 1;
                // Page 0 with a size of 1 asks only for the first hit per artist name.
                ArtistListRequest request = new ArtistListRequest(context, artistName, page, pageSize);
                request.setTarget(context.getString(R.string.target_alvono));
                ApiResult apiResult = AppFrontApiHelper.request(context, request);
                if (apiResult instanceof ArtistSearchResponse) {
                    ArtistSearchResponse searchResponse = (ArtistSearchResponse) apiResult;
                    final List<Artist2> url = searchResponse.getArtists();
                    if (url != null && searchResponse.getCount() > 0) {
                        for (Artist2 response : url) {
                            if (response.name != null) {
                                // APIから返ってきたアーティスト名と一致するか確認
                                String ja = response.name.get("ja");
                                String en = response.name.get("en");
                                String kana = response.name.get("kana");

                                String normalizedJa = MediaUtils.normalizeKey(ja, false);
                                String normalizedEn = MediaUtils.normalizeKey(en, false);
                                String normalizedKana = MediaUtils.normalizeKey(kana, false);

                                // The local name is normalized with the flag both false and true,
                                // and either form may match; the API names are normalized with
                                // false only.
                                final String[] names = new String[] {
                                        MediaUtils.normalizeKey(artistName, false),
                                        MediaUtils.normalizeKey(artistName, true)
                                };

                                for (String name : names) {
                                    // 一致する場合、アーティスト ID と曲を保存
                                    if (TextUtils.equals(name, normalizedJa)) {
                                        if (!TextUtils.isEmpty(response.id)) {
                                            matchedArtistId = response.id;
                                            trackMatchedArtist = artist;
                                            // This break leaves only the loop over name forms; the
                                            // check below leaves the loop over API entries, and
                                            // the matchedArtistId check after that stops the loop
                                            // over artists.
                                            break;
                                        }
                                    }
                                    if (TextUtils.equals(name, normalizedEn)) {
                                        if (!TextUtils.isEmpty(response.id)) {
                                            matchedArtistId = response.id;
                                            trackMatchedArtist = artist;
                                            break;
                                        }
                                    }
                                    if (TextUtils.equals(name, normalizedKana)) {
                                        if (!TextUtils.isEmpty(response.id)) {
                                            matchedArtistId = response.id;
                                            trackMatchedArtist = artist;
                                            break;
                                        }
                                    }
                                }

                                if (!TextUtils.isEmpty(matchedArtistId) && trackMatchedArtist != null) {
                                    // いずれかで一致した場合は検索終了
                                    break;
                                }
                            }
                        }

                        // An analytics event is sent only when the search succeeded with results;
                        // failed or empty searches move on to the next artist without one.
                        if (!TextUtils.isEmpty(matchedArtistId)) {
                            // アーティストが一致した場合
                            analyticsTracker.trackEvent("RecommendMatching", "SUCCESS", artistName, 0);
                            break;
                        }
                        // アーティストが一致しなかった場合
                        analyticsTracker.trackEvent("RecommendMatching", "FAILURE", artistName, 0);
                    }
                }
            }

            // matchedArtistId and trackMatchedArtist are always assigned together, so a non-null
            // artist implies a non-empty id.
            if (trackMatchedArtist != null) {
                tracks = loadTracksForArtist(context, matchedArtistId, trackMatchedArtist, localTrackStore);
            }
        }

        return tracks;
    }

    /**
     * Converts the tracks that ArtistTrackFetcher returns for the matched server artist into
     * MediaParcelables tagged with that server artist id. An IOException is logged and yields an
     * empty list.
     */
    private List<MediaParcelable> loadTracksForArtist(Context context, String matchedArtistId, MediaParcelable matched,
            LocalTrackStore localTrackStore) {
        List<MediaParcelable> tracks = new ArrayList<>();

        // アーティストの曲を取得
        try {
            List<Track2> track2List = ArtistTrackFetcher
                    .fetchFirstUnownedTrack(context, matchedArtistId, matched.getArtistId(), null,
                            localTrackStore, null);
            if (track2List != null) {
                for (Track2 track : track2List) {
                    MediaParcelable media = new MediaParcelable();
                    media.setTrackId(track.id);
                    media.setArtistId(matchedArtistId);
                    media.setArtistName(track.artistName);
                    // Only the ja title and the photo link are carried over.
                    media.setTitle(track.title.get("ja"));
                    media.setAlbumArt(track.link.get("photo"));
                    tracks.add(media);
                }
            }
        } catch (IOException e) {
            Logger.logWarningException(TAG, e);
        }
        return tracks;
    }

    /**
     * Wraps the cursor so that getExtras reports the last request's outcome. An ApiError gives
     * type 2 with status code, message and URL, a FailureResponse gives type 1 with code and
     * message, and anything else, including success or null, gives type 0 with an empty code and
     * message. A null cursor yields null, and the wrapper replaces rather than merges any extras
     * the inner cursor had.
     */
    private Cursor wrapWithErrorExtras(Cursor cursor, ApiResult result) {
        Cursor out = null;
        if (cursor != null) {
            if (result instanceof ApiError) {
                // Example: an ApiError whose getStatusCode is 500 stores the string "500", so all
                // three types use a String under error_response_code.
                final String code = Integer.toString(((ApiError) result).getStatusCode());
                final String message = ((ApiError) result).getMessage();
                final String url = ((ApiError) result).getUrl();
                final int type = 2;
                final Bundle extras = new Bundle();
                extras.putInt("error_response_type", type);
                extras.putString("error_response_code", code);
                extras.putString("error_response_message", message);
                extras.putString("error_response_url", url);
                out = new CursorWrapper(cursor) {
                    @Override
                    public Bundle getExtras() {
                        return extras;
                    }
                };
            } else if (result instanceof FailureResponse) {
                // For a FailureResponse, the code comes from getCode and the message from
                // getMessage.
                final String code = ((FailureResponse) result).getCode();
                final String message = ((FailureResponse) result).getMessage();
                final String url = null;
                final int type = 1;
                final Bundle extras = new Bundle();
                extras.putInt("error_response_type", type);
                extras.putString("error_response_code", code);
                extras.putString("error_response_message", message);
                extras.putString("error_response_url", url);
                out = new CursorWrapper(cursor) {
                    @Override
                    public Bundle getExtras() {
                        return extras;
                    }
                };
            } else {
                final String code = "";
                final String message = "";
                final String url = null;
                final int type = 0;
                final Bundle extras = new Bundle();
                extras.putInt("error_response_type", type);
                extras.putString("error_response_code", code);
                extras.putString("error_response_message", message);
                extras.putString("error_response_url", url);
                out = new CursorWrapper(cursor) {
                    @Override
                    public Bundle getExtras() {
                        return extras;
                    }
                };
            }
        }
        return out;
    }

    /**
     * Adds the genre's tab metadata from the tab table to the cursor extras: genre, _default, a
     * tabs array and a tab_names array. Existing extras are copied first, so this composes with
     * wrapWithErrorExtras. A null cursor, or a genre with no tab row, is returned unchanged.
     */
    private Cursor wrapWithTabExtras(Cursor cursor, String genre) {
        Cursor out = null;
        Cursor genreCursor = null;
        try {
            genreCursor = CmsQuery.queryByGenre(getContext(), genre, null);
            if (cursor != null && genreCursor.moveToFirst()) {
                Bundle prevExtras = cursor.getExtras();
                final Bundle extras;
                if (prevExtras == null) {
                    extras = new Bundle();
                } else {
                    extras = new Bundle(prevExtras);
                }
                extras.putString(
                        "genre",
                        genreCursor.getString(genreCursor
                                .getColumnIndex("genre")));
                extras.putString(
                        "_default",
                        genreCursor.getString(genreCursor
                                .getColumnIndex("_default")));
                // tabs is the comma-joined list written by saveGenreTabInfo; for example
                // "TAB1,TAB3" becomes two ids.
                final String[] tabs = genreCursor
                        .getString(
                                genreCursor.getColumnIndex("tabs"))
                        .split(",");
                extras.putStringArray("tabs", tabs);
                final List<String> tabNamesKeys = new ArrayList<String>(6);

                tabNamesKeys.add("tab_name_1");
                tabNamesKeys.add("tab_name_2");
                tabNamesKeys.add("tab_name_3");
                tabNamesKeys.add("tab_name_4");
                tabNamesKeys.add("tab_name_5");
                tabNamesKeys.add("tab_name_6");
                List<String> tabNames = new ArrayList<String>(6);
                for (int i = 0; i < tabs.length && i < tabNamesKeys.size(); i++) {
                    // Names are taken by tab id: TABn reads column tab_name_n, other ids get null,
                    // and at most 6 names are read even if tabs holds more ids.
                    final String key = tabs[i].startsWith("TAB") ? "tab_name_" + tabs[i].substring(3) : null;
                    // Example: tabs "TAB2,TAB9,NEWS" yields the name from tab_name_2, then null
                    // for TAB9, whose key is not in the list, then null, which keeps tab_names
                    // index-aligned with tabs.
                    tabNames.add(tabNamesKeys.contains(key)
                            ? genreCursor.getString(genreCursor.getColumnIndex(key)) : null);
                }

                extras.putStringArray("tab_names",
                        tabNames.toArray(new String[tabNames.size()]));

                out = new CursorWrapper(cursor) {
                    @Override
                    public Bundle getExtras() {
                        return extras;
                    }
                };
            } else {
                out = cursor;
            }
        } finally {
            if (genreCursor != null) {
                genreCursor.close();
            }
        }
        return out;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cachedCursor != null) {
                cachedCursor = null;
            }
            return;
        }
        cachedCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
    }

    @Override
    protected void onStartLoading() {
        if (cachedCursor != null) {
            deliverResult(cachedCursor);
        } else if (takeContentChanged() || cachedCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // cancelLoad does not interrupt a running loadInBackground, whose result then goes to
        // onCanceled instead of deliverResult.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
    }

    @Override
    protected void onReset() {
        // Stops loading and forgets the cached cursor, so the next start queries again.
        super.onReset();
        onStopLoading();
        if (cachedCursor != null) {
            cachedCursor = null;
        }
    }

    /**
     * Reads no per-key timestamp, so it fits the flags that keep a single timestamp: 100, 102,
     * 103, 104, 106 and 107.
     */
    public static boolean isCacheExpired(Context context, int loadTargetFlag) {
        return isCacheExpiredFor(context, loadTargetFlag, null);
    }

    /**
     * Looks up the last save time for the flag and applies the daily rule in isTimestampExpired;
     * trends return directly with their own window. An unknown flag reads time 0 and so counts as
     * expired.
     */
    public static boolean isCacheExpiredFor(Context context, int loadTargetFlag, String key) {
        long updateTime = 0;
        switch (loadTargetFlag) {
            case 100:
                updateTime = getHomePushTime(context);
                break;
            case 101:
                updateTime = getTimeByKey(context, key);
                break;
            case 102:
                updateTime = getPushTime(context);
                break;
            case 103:
                updateTime = getStoreTopTime(context);
                break;
            case 104:
                updateTime = getGenrePushTime(context);
                break;
            case 105:
                updateTime = getTimeByKey(context, key);
                break;
            case 106:
                // トレンドは30分で期限切れ
                updateTime = getTrendsTime(context);
                // A trend time that was never saved is 0, which is always expired here.
                return updateTime + 1800000L <
                        currentTimeMillis();
            case 107:
                updateTime = getHomeRecommendTime(context);
                break;
            default:
                break;
        }
        return isTimestampExpired(updateTime, loadTargetFlag);
    }

    /**
     * 保存日時の翌日0時（ランキングは翌日5時）を過ぎていれば期限切れとします。
     */
    private static boolean isTimestampExpired(long timestamp, int loadTargetFlag) {
        // Example: a save at 23:50 expires ten minutes later, at midnight. A ranking save at 03:00
        // expires at 05:00 on the following day, 26 hours later, and a ranking save at 06:00
        // expires 23 hours later. A time of 0 gives a boundary long past.
        Calendar currCalendar = Calendar.getInstance();
        Calendar cacheCalendar = Calendar.getInstance();
        cacheCalendar.setTimeInMillis(timestamp);
        if (loadTargetFlag == 101 || loadTargetFlag == 105) {
            cacheCalendar.set(Calendar.HOUR_OF_DAY, 5);
        } else {
            cacheCalendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        cacheCalendar.set(Calendar.MINUTE, 0);
        cacheCalendar.set(Calendar.SECOND, 0);
        cacheCalendar.set(Calendar.MILLISECOND, 0);
        cacheCalendar.add(Calendar.DATE, 1);
        // Expiry is inclusive, so a time exactly at the boundary counts as expired. Both calendars
        // use the default time zone, so the boundary follows the device clock and zone.
        return cacheCalendar.before(currCalendar) || cacheCalendar.equals(currCalendar);
    }

    /**
     * Same epoch milliseconds as System.currentTimeMillis, obtained through Calendar; every
     * timestamp this class saves comes from here.
     */
    public static long currentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Expose the raw Bundle values, not the defaults substituted during a load.
     */
    public String getFirstParam() {
        return firstParam;
    }

    public String getSecondParam() {
        return secondParam;
    }

    public String getThirdParam() {
        return thirdParam;
    }

    public String getFourthParam() {
        return fourthParam;
    }

    /**
     * Like every save*Time helper here, writes nothing when the DB cache is disabled, so the
     * timestamp keeps its old value or 0. commit writes synchronously and blocks the calling
     * thread.
     */
    public static void saveStoreTopTime(Context context, long saveTime) {
        if (isDbCacheEnabled(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("key_cms_update_time_store_top", saveTime);
            editor.commit();
        }
    }

    /**
     * Returns 0 when never saved, which isTimestampExpired treats as expired.
     */
    public static long getStoreTopTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long time = pref.getLong("key_cms_update_time_store_top", 0);
        return time;
    }

    /**
     * Removing the key makes the next store-top load refetch.
     */
    public static void clearStoreTopTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("key_cms_update_time_store_top");
        editor.commit();
    }

    /**
     * Timestamp for flag 100, written whenever a non-null home list arrives.
     */
    public static void saveHomePushTime(Context context, long saveTime) {
        if (isDbCacheEnabled(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("key_cms_save_time_store_home_push", saveTime);
            editor.commit();
        }
    }

    public static long getHomePushTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long time = pref.getLong("key_cms_save_time_store_home_push", 0);
        return time;
    }

    public static void clearHomePushTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("key_cms_save_time_store_home_push");
        editor.commit();
    }

    /**
     * Timestamp for flag 107, written only after saveMediaList succeeds.
     */
    public static void saveHomeRecommendTime(Context context, long saveTime) {
        if (isDbCacheEnabled(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("key_cms_save_time_store_home_recommend", saveTime);
            editor.commit();
        }
    }

    public static long getHomeRecommendTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long time = pref.getLong("key_cms_save_time_store_home_recommend", 0);
        return time;
    }

    public static void clearHomeRecommendTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("key_cms_save_time_store_home_recommend");
        editor.commit();
    }

    /**
     * key is a buildPrefKey result, so each term, genre and type combination keeps its own time.
     */
    public static void saveRankingTime(Context context, String key, long saveTime) {
        if (isDbCacheEnabled(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, saveTime);
            editor.commit();
        }
    }

    /**
     * Shared by both ranking flags; returns 0 for a key that was never written.
     */
    public static long getTimeByKey(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long time = pref.getLong(key, 0);
        return time;
    }

    /**
     * Removes 24 keys, one for each of DAILY, WEEKLY and MONTHLY combined with genre ALL and each
     * of the eight types, plus the fixed key key_cms_save_time_store_ranking. Ranking keys for
     * other genres are left to clearGenreRankingTimes.
     */
    public static void clearRankingTimes(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(buildPrefKey("DAILY", "ALL", "ALL"));
        editor.remove(buildPrefKey("DAILY", "ALL", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "ALL", "VIDEO"));
        editor.remove(buildPrefKey("DAILY", "ALL", "RINGTONE"));
        editor.remove(buildPrefKey("DAILY", "ALL", "VOICE"));
        editor.remove(buildPrefKey("DAILY", "ALL", "ALBUM"));
        editor.remove(buildPrefKey("DAILY", "ALL", "RBT"));
        editor.remove(buildPrefKey("DAILY", "ALL", "ALVONO"));
        editor.remove(buildPrefKey("WEEKLY", "ALL", "ALL"));
        editor.remove(buildPrefKey("WEEKLY", "ALL", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "ALL", "VIDEO"));
        editor.remove(buildPrefKey("WEEKLY", "ALL", "RINGTONE"));
        editor.remove(buildPrefKey("WEEKLY", "ALL", "VOICE"));
        editor.remove(buildPrefKey("WEEKLY", "ALL", "ALBUM"));
        editor.remove(buildPrefKey("WEEKLY", "ALL", "RBT"));
        editor.remove(buildPrefKey("WEEKLY", "ALL", "ALVONO"));
        editor.remove(buildPrefKey("MONTHLY", "ALL", "ALL"));
        editor.remove(buildPrefKey("MONTHLY", "ALL", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "ALL", "VIDEO"));
        editor.remove(buildPrefKey("MONTHLY", "ALL", "RINGTONE"));
        editor.remove(buildPrefKey("MONTHLY", "ALL", "VOICE"));
        editor.remove(buildPrefKey("MONTHLY", "ALL", "ALBUM"));
        editor.remove(buildPrefKey("MONTHLY", "ALL", "RBT"));
        editor.remove(buildPrefKey("MONTHLY", "ALL", "ALVONO"));
        editor.remove("key_cms_save_time_store_ranking");
        editor.commit();
    }

    /**
     * Timestamp for flag 102. All types share it, so fetching one type marks every type fresh
     * until the next cutoff.
     */
    public static void savePushTime(Context context, long saveTime) {
        if (isDbCacheEnabled(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("key_cms_save_time_store_push", saveTime);
            editor.commit();
        }
    }

    public static long getPushTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long time = pref.getLong("key_cms_save_time_store_push", 0);
        return time;
    }

    public static void clearPushTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("key_cms_save_time_store_push");
        editor.commit();
    }

    /**
     * Removes 42 keys: the three terms times 14 genres, all with type SINGLE. Rankings of other
     * types in those genres keep their times.
     */
    public static void clearGenreRankingTimes(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(buildPrefKey("DAILY", "J_POP", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "ANIME", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "J_HIP_HOP", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "J_ROCK", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "J_DANCE", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "K_POP_ASIA", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "W_ALL", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "W_POP", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "W_HIP_HOP", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "W_ROCK", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "W_DANCE", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "BALLAD", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "JAZZ", "SINGLE"));
        editor.remove(buildPrefKey("DAILY", "CLASSIC", "SINGLE"));

        editor.remove(buildPrefKey("WEEKLY", "J_POP", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "ANIME", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "J_HIP_HOP", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "J_ROCK", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "J_DANCE", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "K_POP_ASIA", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "W_ALL", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "W_POP", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "W_HIP_HOP", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "W_ROCK", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "W_DANCE", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "BALLAD", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "JAZZ", "SINGLE"));
        editor.remove(buildPrefKey("WEEKLY", "CLASSIC", "SINGLE"));

        editor.remove(buildPrefKey("MONTHLY", "J_POP", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "ANIME", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "J_HIP_HOP", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "J_ROCK", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "J_DANCE", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "K_POP_ASIA", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "W_ALL", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "W_POP", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "W_HIP_HOP", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "W_ROCK", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "W_DANCE", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "BALLAD", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "JAZZ", "SINGLE"));
        editor.remove(buildPrefKey("MONTHLY", "CLASSIC", "SINGLE"));
        editor.remove("key_cms_save_time_store_genre_ranking");
        editor.commit();
    }

    /**
     * Timestamp for flag 104, shared in the same way by every genre and tab pair.
     */
    public static void saveGenrePushTime(Context context, long saveTime) {
        if (isDbCacheEnabled(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("key_cms_save_time_store_genre_push", saveTime);
            editor.commit();
        }
    }

    public static long getGenrePushTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long time = pref.getLong("key_cms_save_time_store_genre_push", 0);
        return time;
    }

    public static void clearGenrePushTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("key_cms_save_time_store_genre_push");
        editor.commit();
    }

    /**
     * Timestamp for flag 106, checked against the fixed window in isCacheExpiredFor rather than
     * the daily cutoff.
     */
    public static void saveTrendsTime(Context context, long saveTime) {
        if (isDbCacheEnabled(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("key_cms_save_time_store_trends", saveTime);
            editor.commit();
        }
    }

    public static long getTrendsTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long time = pref.getLong("key_cms_save_time_store_trends", 0);
        return time;
    }

    public static void clearTrendsTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("key_cms_save_time_store_trends");
        editor.commit();
    }

    /**
     * Clears the fixed timestamps, the listed ranking keys and the three stored server times.
     * Those datasets then refetch on their next load, and flags 102 to 104 depend on a fresh
     * server time.
     */
    public static void clearAllCmsTimes(Context context) {
        clearStoreTopTime(context);
        clearHomePushTime(context);
        clearRankingTimes(context);
        clearPushTime(context);
        clearGenreRankingTimes(context);
        clearGenrePushTime(context);
        clearTrendsTime(context);
        clearHomeRecommendTime(context);
        clearServerTimePush(context);
        clearServerTimePickup(context);
        clearServerTimeGenrePush(context);
    }

    /**
     * Replaces the whole home table. On an insert failure the partly filled table is emptied and
     * false is returned. The first delete is outside the try, so an SQLException there propagates
     * to the caller.
     */
    private boolean saveContentList(List<ContentData> datas) {
        final ContentResolver resolver = getContext().getContentResolver();
        resolver.delete(CmsContract.StorePushContract.CONTENT_URI, null, null);
        for (ContentData data : datas) {
            ContentValues values = new ContentValues();
            values.put("track_id", data.productId);
            values.put("type", data.type);
            values.put("album_id", data.albumId);
            values.put("photo_url", data.photo_url);
            try {
                resolver.insert(CmsContract.StorePushContract.CONTENT_URI, values);
            } catch (SQLException e) {
                deleteQuietly(resolver, CmsContract.StorePushContract.CONTENT_URI, null, null);
                return false;
            }
        }
        return true;
    }

    /**
     * Same replace-all pattern as saveContentList, applied to the recommendation table.
     */
    private boolean saveMediaList(List<MediaParcelable> datas) {
        final ContentResolver resolver = getContext().getContentResolver();
        resolver.delete(CmsContract.RecommendContract.CONTENT_URI, null, null);
        for (MediaParcelable data : datas) {
            ContentValues values = new ContentValues();
            values.put("track_id", data.getTrackId());
            values.put("link_photo", data.getAlbumArt());
            values.put("artist_id", data.getArtistId());
            values.put("artist_name", data.getArtistName());
            try {
                resolver.insert(CmsContract.RecommendContract.CONTENT_URI, values);
            } catch (SQLException e) {
                deleteQuietly(resolver, CmsContract.RecommendContract.CONTENT_URI, null, null);
                return false;
            }
        }
        return true;
    }

    /**
     * Appends one row per RankingInfo and then moves the end_of_ranking marker; existing rows are
     * not deleted here, because callers delete them on expiry. On SQLException all rows for the
     * combination are removed and false is returned.
     */
    public static boolean saveRanking(Context context, String paramType, int limit,
            RankingResponse response, String term, String genre) {
        final ContentResolver resolver = context.getContentResolver();
        try {
            List<RankingInfo> infos = response.getRankingInfos();
            // getRankingInfos must be non-null, which callers check. An empty list inserts nothing
            // but still updates the end marker.
            if (infos.size() > 0) {
                for (RankingInfo info : infos) {
                    ContentValues values = new ContentValues();
                    values.put("type", paramType);
                    // type comes from the paramType argument, while the term and genre columns
                    // come from the response.
                    values.put("_from", response.getFrom());
                    values.put("_to", response.getTo());
                    values.put("term", response.getTerm());
                    values.put("genre", response.getGenre());
                    values.put("rank", info.rank);
                    values.put("previous_rank",
                            TextUtils.isEmpty(info.previousRank) ? "-1" : info.previousRank);
                    if (info.album != null) {
                        if (info.album.artist != null) {
                            values.put("artist_id", info.album.artist.id);
                        }
                        if (info.album.artist != null && info.album.artist.name != null) {
                            values.put("artist_name", info.album.artist.name.get("ja"));
                        } else if (!TextUtils.isEmpty(info.album.artistName)) {
                            values.put("artist_name", info.album.artistName);
                        }
                        values.put("album_id", info.album.id);
                        if (info.album.title != null) {
                            values.put("album_title", info.album.title.get("ja"));
                        }
                        if (info.album.price != null) {
                            values.put("album_price", info.album.price.get("include"));
                        }
                        if (info.album.link != null) {
                            values.put("link_photo", info.album.link.get("photo"));
                        }
                        // trial defaults to true from the album data; a music entry below
                        // overrides trial and present.
                        values.put("trial", true);
                        if (info.album.presents == null || info.album.presents.isEmpty()) {
                            values.put("present", false);
                        } else {
                            values.put("present", true);
                        }

                        if (info.album.musicfiles != null && !info.album.musicfiles.isEmpty()
                                && info.album.musicfiles.get(0).rate != null) {
                            values.put("rate", info.album.musicfiles.get(0).rate);
                        }
                        if (info.album.musicfiles != null && !info.album.musicfiles.isEmpty()
                                && info.album.musicfiles.get(0).bit != null) {
                            values.put("bit", info.album.musicfiles.get(0).bit);
                        }
                    }
                    // Music data is written after album data, so its artist, photo, trial and
                    // present values win when both exist.
                    if (info.music != null) {
                        values.put("music_id", info.music.id);
                        if (info.music.title != null) {
                            values.put("music_title", info.music.title.get("ja"));
                        }
                        if (info.music.typicalTrackId != null) {
                            values.put("typical_track_id", info.music.typicalTrackId);
                        }
                        if (info.music.typicalTrackAlbumId != null) {
                            values.put("typical_album_id", info.music.typicalTrackAlbumId);
                        }
                        if (info.music.typicalTrackType != null) {
                            values.put("typical_type", info.music.typicalTrackType);
                        }
                        if (info.music.holds != null) {
                            values.put("holds", TextUtils.join(",", info.music.holds.toArray()));
                        }
                        if (info.music.comment != null && info.music.comment.size() > 0) {
                            values.put("tieup", info.music.comment.get(0));
                        }
                        if (info.music.artist != null) {
                            if (info.music.artist.name != null) {
                                values.put("artist_name", info.music.artist.name.get("ja"));
                            }
                            values.put("artist_id", info.music.artist.id);
                        }
                        if (info.music.link != null) {
                            values.put("link_photo", info.music.link.get("photo"));
                        }
                        if (info.music.trials != null) {
                            String trialType;
                            // For ALVONO and SINGLE, a track held only as HIRES_SINGLE is
                            // checked for hi-res trials.
                            if (TextUtils.equals(paramType, "ALVONO")
                                    || TextUtils.equals(paramType, "SINGLE")) {
                                // Example: holds ["HIRES_SINGLE"] checks HIRES_SINGLE trials,
                                // while holds ["SINGLE", "HIRES_SINGLE"] checks SINGLE.
                                if (info.music.holds != null && info.music.holds.size() == 1 &&
                                        "HIRES_SINGLE".equals(info.music.holds.get(0))) {
                                    trialType = "HIRES_SINGLE";
                                } else {
                                    trialType = "SINGLE";
                                }
                            } else {
                                trialType = paramType;
                            }
                            values.put("trial", StoreTrackFragment.hasTrialOfType(info.music.trials, trialType));
                        } else {
                            values.put("trial", false);
                        }

                        if (info.music.presents == null || info.music.presents.isEmpty()) {
                            values.put("present", false);
                        } else {
                            values.put("present", true);
                        }
                    }
                    resolver.insert(CmsContract.RankingContract.CONTENT_URI, values);
                }
            }

            // 以前の最終行フラグを解除し、最後の行に付け直す
            ContentValues updateValues = new ContentValues();
            Cursor firstCursor = CmsQuery.queryByEndOfRanking(context, 1, term, genre, paramType);
            if (firstCursor != null) {
                if (firstCursor.getCount() > 0) {
                    firstCursor.moveToFirst();
                    do {
                        long id = firstCursor.getLong(firstCursor.getColumnIndex("_id"));
                        Uri uri = ContentUris.withAppendedId(CmsContract.RankingContract.CONTENT_URI, id);
                        updateValues.put("end_of_ranking", 0);
                        resolver.update(uri, updateValues, null, null);
                    } while (firstCursor.moveToNext());
                }
                firstCursor.close();
            }
            ContentValues values = new ContentValues();
            Cursor cursor = CmsQuery.queryRankingByTerm(context, new String[] {
                "_id"
            }, term, genre, paramType);
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    // The last row is marked as the end when the page came back short or the list
                    // has reached 200 rows. Example: offset 50 expects 100 rows; 30 returned makes
                    // 80, so row 80 is marked, while a full page makes 100 with no mark, which
                    // allows another page.
                    if (cursor.getCount() < limit || cursor.getCount() == 200) {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        Uri uri = ContentUris.withAppendedId(CmsContract.RankingContract.CONTENT_URI, id);
                        values.put("end_of_ranking", 1);
                        resolver.update(uri, values, null, null);
                    }
                }
                cursor.close();
            }
        } catch (SQLException e) {
            // The cleanup deletes by the caller's term and genre, while inserted rows carry the
            // response's term and genre.
            String[] where = new String[] {
                    term, genre, paramType
            };
            deleteQuietly(
                    resolver,
                    CmsContract.RankingContract.CONTENT_URI,
                    "term=? AND genre=? AND type=?", where);
            return false;
        }
        return true;
    }

    /**
     * Inserts one row per item, each starting from a copy of values, so shared columns such as
     * genre, tab or _default repeat on every row. Each item's own type overwrites any type in
     * values. On SQLException the rows matching selection and selArg are removed through
     * deleteQuietly and false is returned.
     */
    private boolean insertContentList(Uri uri, List<ContentData> datas, ContentValues values,
            String selection, String[] selArg) {
        final ContentResolver resolver = getContext().getContentResolver();
        try {
            for (ContentData data : datas) {
                ContentValues insertValue = new ContentValues(values);
                insertValue.put("type", data.type);
                insertValue.put("track_id", data.productId);
                insertValue.put("album_id", data.albumId);
                insertValue.put("music_id", data.musicId);
                insertValue.put("artist_id", data.artistId);
                insertValue.put("photo_url", data.photo_url);
                insertValue.put("tracks_url", data.tracks_url);
                insertValue.put("detail_url", data.detail_url);
                insertValue.put("title", data.title);
                insertValue.put("artist_name", data.artistName);
                insertValue.put("price", data.price);
                insertValue.put("track_count", data.trackCount);
                insertValue.put("tieup", data.tieup);
                insertValue.put("play_time", data.playTime);
                insertValue.put("pr_text", data.prText);
                insertValue.put("open_date", data.openDate);
                insertValue.put("close_date", data.closeDate);
                // A status flag is stored as true when present and otherwise left unset on the
                // row.
                if (data.statuses != null) {
                    if (data.statuses.mNew != null) {
                        insertValue.put("new", true);
                    }
                    if (data.statuses.mLimited != null) {
                        insertValue.put("limited", true);
                    }
                    if (data.statuses.mKeep != null) {
                        insertValue.put("keep", true);
                    }
                    if (data.statuses.mPrevilege != null) {
                        insertValue.put("previlege", true);
                    }
                }
                resolver.insert(uri, insertValue);
            }
        } catch (SQLException e) {
            deleteQuietly(resolver, uri, selection, selArg);
            return false;
        }
        return true;
    }

    /**
     * Replaces five tables from one response: store top items, banners, promotion banners,
     * promotion texts and specials. If the store top items fail to insert, the other four tables
     * are still emptied but not refilled, and false is returned. An SQLException anywhere empties
     * all five.
     */
    private boolean saveStoreHome(BannerResponse response) {
        final ContentResolver resolver = getContext().getContentResolver();
        boolean insertRes = true;
        try {
            resolver.delete(CmsContract.StoreTopContract.CONTENT_URI, null, null);
            if (response.getContentDataList() != null) {
                insertRes =
                        insertContentList(CmsContract.StoreTopContract.CONTENT_URI,
                                response.getContentDataList(), new ContentValues(), null, null);
            }

            resolver.delete(CmsContract.BannerContract.CONTENT_URI, null, null);
            if (insertRes && response.getBanners() != null) {
                for (Banner banner : response.getBanners()) {
                    ContentValues values = new ContentValues();
                    values.put("img_url", banner.imgUrl);
                    values.put("link_url", banner.linkUrl);
                    values.put("open_date", banner.openDate);
                    values.put("close_date", banner.closeDate);
                    resolver.insert(CmsContract.BannerContract.CONTENT_URI, values);
                }
            }

            resolver.delete(CmsContract.PromotionBannerContract.CONTENT_URI, null, null);
            if (insertRes && response.getPrBanners() != null) {
                for (PrBanner banner : response.getPrBanners()) {
                    ContentValues values = new ContentValues();
                    values.put("img_url", banner.imgUrl);
                    values.put("link_url", banner.linkUrl);
                    values.put("open_date", banner.openDate);
                    values.put("close_date", banner.closeDate);
                    resolver.insert(CmsContract.PromotionBannerContract.CONTENT_URI, values);
                }
            }

            resolver.delete(CmsContract.PromotionTextContract.CONTENT_URI, null, null);
            if (insertRes && response.getPrTexts() != null) {
                for (PrText text : response.getPrTexts()) {
                    ContentValues values = new ContentValues();
                    values.put("display_text", text.display_text);
                    values.put("link_url", text.linkUrl);
                    values.put("open_date", text.openDate);
                    values.put("close_date", text.closeDate);
                    values.put("transition_flag", text.transitionFlg);
                    resolver.insert(CmsContract.PromotionTextContract.CONTENT_URI, values);
                }
            }

            resolver.delete(CmsContract.SpecialContract.CONTENT_URI, null, null);
            if (insertRes && response.getSpecials() != null) {
                for (Special special : response.getSpecials()) {
                    ContentValues values = new ContentValues();
                    values.put("display_text", special.display_text);
                    values.put("link_url", special.linkUrl);
                    values.put("open_date", special.openDate);
                    values.put("close_date", special.closeDate);
                    values.put("transition_flag", special.transitionFlg);
                    resolver.insert(CmsContract.SpecialContract.CONTENT_URI, values);
                }
            }
        } catch (SQLException e) {
            deleteQuietly(resolver, CmsContract.StoreTopContract.CONTENT_URI, null, null);
            deleteQuietly(resolver, CmsContract.BannerContract.CONTENT_URI, null, null);
            deleteQuietly(resolver, CmsContract.PromotionBannerContract.CONTENT_URI, null, null);
            deleteQuietly(resolver, CmsContract.PromotionTextContract.CONTENT_URI, null, null);
            deleteQuietly(resolver, CmsContract.SpecialContract.CONTENT_URI, null, null);
            return false;
        }
        return insertRes;
    }

    /**
     * response.getRankings must be non-null, which the caller checks. The old trend list is removed
     * first.
     */
    private boolean saveKeywordRanking(RankingResponse2 response) {
        final ContentResolver resolver = getContext().getContentResolver();
        try {
            resolver.delete(CmsContract.SearchTrendsContract.CONTENT_URI, null, null);
            // The response's _from and _to are copied onto every keyword row.
            for (jp.alvono.android.store.conn.appfront.v2.response.data.RankingResponse rankingResponse : response
                    .getRankings()) {
                ContentValues values = new ContentValues();
                values.put("rank", rankingResponse.rank);
                values.put("keyword", rankingResponse.keyword);
                values.put("_from", response.getFrom());
                values.put("_to", response.getTo());
                resolver.insert(CmsContract.SearchTrendsContract.CONTENT_URI, values);
            }
        } catch (SQLException e) {
            deleteQuietly(resolver, CmsContract.SearchTrendsContract.CONTENT_URI, null, null);
            return false;
        }
        return true;
    }

    /**
     * Replaces the push rows for one type. For RINGTONE, both RINGTONE and VOICE rows are removed;
     * otherwise rows of the response's type, not the requested one, are removed. A null content
     * list leaves the rows cleared and returns true, and a failed delete returns false without
     * cleanup.
     */
    private boolean saveTypeContents(ContentDataResponse2 response, String type) {
        final ContentResolver resolver = getContext().getContentResolver();
        try {
            String whereType = null;
            String[] typesArg = null;
            if (TextUtils.equals(type, "RINGTONE")) {
                String select = "type = ? OR type = ?";
                String[] typeNames = {
                        type, "VOICE"
                };
                whereType = select;
                typesArg = typeNames;
            } else {
                String select = "type = ?";
                String[] typeNames = {
                    response.getType()
                };
                whereType = select;
                typesArg = typeNames;
            }
            resolver.delete(CmsContract.PushContract.CONTENT_URI, whereType, typesArg);

            ContentValues values = new ContentValues();
            values.put("type", response.getType());
            // For DEFAULT each row also gets _default set to the response type, which is what the
            // DEFAULT selection in loadInBackground matches.
            if (TextUtils.equals(type, "DEFAULT")) {
                values.put("_default", response.getType());
            }
            if (response.getContentDataList() != null) {
                return insertContentList(CmsContract.PushContract.CONTENT_URI, response.getContentDataList(),
                        values, whereType, typesArg);
            }
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Only the rows for this genre and tab pair are replaced. response.getGenre must be non-null,
     * which the caller checks.
     */
    private boolean saveGenreTabContents(GenreResponse response, String genre, String tab) {
        final ContentResolver resolver = getContext().getContentResolver();
        try {
            String whereType = "genre=? AND tab=?";
            String[] typesArg = new String[] {
                    genre, tab
            };
            resolver.delete(CmsContract.GenrePushContract.CONTENT_URI, whereType, typesArg);
            ContentValues values = new ContentValues();
            values.put("genre", genre);
            values.put("tab", tab);
            // Every row of the pair carries the same tab_name from the response.
            values.put("tab_name", response.getGenre().mTabName);
            if (response.getGenre().contentDataList != null) {
                // On an insert failure insertContentList removes only this genre and tab pair.
                return insertContentList(CmsContract.GenrePushContract.CONTENT_URI,
                        response.getGenre().contentDataList, values, whereType, typesArg);
            }
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Stores one row per genre holding the default tab, the comma-joined tab ids, and names for
     * TAB1 to TAB6 in tab_name_1 to tab_name_6. Example: TAB1 named A and TAB3 named B give tabs
     * "TAB1,TAB3", tab_name_1 A and tab_name_3 B. Ids outside TAB1 to TAB6 appear in tabs but get
     * no name column.
     */
    private boolean saveGenreTabInfo(GenreTabsResponse response) {
        ContentValues values = new ContentValues();
        final ContentResolver resolver = getContext().getContentResolver();
        String whereType = "genre=?";
        String[] typesArg = new String[] {
            response.getGenreName()
        };
        try {
            values.put("genre", response.getGenreName());
            values.put("_default", response.getDefaultTab());
            StringBuilder tabList = new StringBuilder();
            // getTabs must be non-null; the caller returns before this when it is null.
            for (TabInfo tabInfo : response.getTabs()) {
                if (tabList.length() > 0) {
                    tabList.append(",");
                }
                tabList.append(tabInfo.mTab);
                String key = null;
                if (TextUtils.equals("TAB1", tabInfo.mTab)) {
                    key = "tab_name_1";
                } else if (TextUtils.equals("TAB2", tabInfo.mTab)) {
                    key = "tab_name_2";
                } else if (TextUtils.equals("TAB3", tabInfo.mTab)) {
                    key = "tab_name_3";
                } else if (TextUtils.equals("TAB4", tabInfo.mTab)) {
                    key = "tab_name_4";
                } else if (TextUtils.equals("TAB5", tabInfo.mTab)) {
                    key = "tab_name_5";
                } else if (TextUtils.equals("TAB6", tabInfo.mTab)) {
                    key = "tab_name_6";
                }
                if (key != null) {
                    values.put(key, tabInfo.mTabName);
                }
            }
            values.put("tabs", tabList.toString());
            // The genre's old row is deleted right before the insert, so this helper leaves at
            // most one row per genre.
            resolver.delete(CmsContract.GenrePushTabContract.CONTENT_URI, whereType, typesArg);
            resolver.insert(CmsContract.GenrePushTabContract.CONTENT_URI, values);
        } catch (SQLException e) {
            deleteQuietly(resolver, CmsContract.GenrePushTabContract.CONTENT_URI, whereType, typesArg);
            return false;
        }
        return true;
    }

    /**
     * Used on failure paths so that an error during cleanup cannot replace the caller's false
     * result; every exception, not only SQLException, is swallowed.
     */
    private static void deleteQuietly(ContentResolver resolver, Uri uri, String where,
            String[] selectionArgs) {
        try {
            resolver.delete(uri, where, selectionArgs);
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Unlike the save*Time helpers, server times are stored even when the DB cache is disabled.
     */
    public static void saveServerTimePickup(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("key_get_server_time_cms_pickup", value);
        editor.commit();
    }

    /**
     * Returns null when never stored, and handleServerTime then finds no server time for flag 103.
     */
    public static String getServerTimePickup(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String time = pref.getString("key_get_server_time_cms_pickup", null);
        return time;
    }

    public static void clearServerTimePickup(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("key_get_server_time_cms_pickup");
        editor.commit();
    }

    public static void saveServerTimePush(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("key_get_server_time_cms_push", value);
        editor.commit();
    }

    public static String getServerTimePush(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String time = pref.getString("key_get_server_time_cms_push", null);
        return time;
    }

    public static void clearServerTimePush(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("key_get_server_time_cms_push");
        editor.commit();
    }

    public static void saveServerTimeGenrePush(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("key_get_server_time_cms_genre_push", value);
        editor.commit();
    }

    public static String getServerTimeGenrePush(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String time = pref.getString("key_get_server_time_cms_genre_push", null);
        return time;
    }

    public static void clearServerTimeGenrePush(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("key_get_server_time_cms_genre_push");
        editor.commit();
    }

    /**
     * Produces the server-time result used by flags 102 to 104. When PreferenceStore holds a T
     * parameter, a local CurrentValueResponse is built from it with "00" appended and no request
     * is made; otherwise ExtTimesRequest asks the API.
     */
    private ApiResult createStoreRequest(Context context) {
        String appTime = PreferenceStore.getTParameter(context);
        ApiResult result;
        if (TextUtils.isEmpty(appTime)) {
            result = AppFrontApiHelper.request(context, new ExtTimesRequest(context));
        } else {
            CurrentValueResponse response = new CurrentValueResponse(context, null);
            response.current = appTime + "00";
            result = response;
        }
        return result;
    }

    /**
     * Returns true when a server time is available. A non-empty current value in the result is
     * stored under the flag's key; otherwise the value stored by an earlier load is accepted.
     * Example: a failed request after an earlier success returns true and the caching branch runs,
     * while the same failure on a first run returns false and the clearing branch runs.
     */
    private boolean handleServerTime(Context context, ApiResult result, int dataLoadTargetFlag) {
        String getServerTime = null;
        String serverTime = null;
        if (result instanceof CurrentValueResponse) {
            getServerTime = ((CurrentValueResponse) result).getCurrent();
            if (!TextUtils.isEmpty(getServerTime)) {
                switch (dataLoadTargetFlag) {
                    // Flags other than 102 to 104 store nothing but still get true when a current
                    // value is present.
                    case 102:
                        saveServerTimePush(context, getServerTime);
                        break;
                    case 103:
                        saveServerTimePickup(context, getServerTime);
                        break;
                    case 104:
                        saveServerTimeGenrePush(context, getServerTime);
                        break;
                    default:
                        break;
                }
                return true;
            }
        }

        switch (dataLoadTargetFlag) {
            case 102:
                serverTime = getServerTimePush(context);
                break;
            case 103:
                serverTime = getServerTimePickup(context);
                break;
            case 104:
                serverTime = getServerTimeGenrePush(context);
                break;
            default:
                break;
        }
        return !TextUtils.isEmpty(serverTime);
    }

    /**
     * Joins the parts with commas, so ("DAILY", "ALL", "SINGLE") gives "DAILY,ALL,SINGLE". A null
     * part becomes the text null, because StringBuffer appends it that way.
     */
    public static String buildPrefKey(String term, String genre, String paramType) {
        StringBuffer key = new StringBuffer();
        key.append(term).append(",").append(genre)
                .append(",").append(paramType);
        return key.toString();
    }

    /**
     * Release builds always cache; other builds read key_store_db_cache, which defaults to true.
     * When it is false, the save*Time helpers skip writing, so data is refetched on every load
     * while rows are still written.
     */
    private static boolean isDbCacheEnabled(Context context) {
        return !BuildType.isRelease()
                ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_store_db_cache", true) : true;
    }
}
