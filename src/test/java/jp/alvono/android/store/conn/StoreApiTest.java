/*
 * Sends the app's request classes through AppFrontApiHelper.request and checks the ApiResult
 * subclass each answer is parsed into. Most tests talk to the store server started by
 * StoreServer.start(). The cookie and cut-off tests each start a JDK HttpServer on a free port and
 * point one request at it through setOverrideUrl or an overridden getUrl. Results are cast to the
 * expected response type, so an unexpected type fails with a ClassCastException.
 */
package jp.alvono.android.store.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.endpoint.KpiCounterRequest;
import jp.alvono.android.store.conn.appfront.endpoint.MemberInfoRequest;
import jp.alvono.android.store.conn.appfront.response.UserInfoResponse;
import jp.alvono.android.store.conn.appfront.v2.request.AlbumDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MusicDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MusicSearchRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MyArtistDeleteRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RankingRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TokenRequest;
import jp.alvono.android.store.conn.appfront.v2.request.WishlistGetRequest;
import jp.alvono.android.store.conn.appfront.v2.request.WishlistPostRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RankingResponse;
import jp.alvono.android.store.conn.appfront.v2.response.UpdateResponse;
import jp.alvono.android.store.conn.appfront.v2.response.WishResponse;
import jp.alvono.android.store.conn.appfront.v2.response.WishListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.RankingInfo;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.store.StoreServer;

/**
 * The app's request classes against the stand-in store server, each answer parsed by the app's
 * response classes.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreApiTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Started before each test, followed by the context and device info that every request
        // needs.
        StoreServer.start();
        context = RuntimeEnvironment.getApplication();
        // DeviceInfo is created only when isCreated reports none exists yet, so a later test
        // reuses the one already made.
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(context);
        }
    }

    /** The token request hands out an access token with no update flag. */
    @Test
    public void tokenRequestGivesAnAccessToken() {
        ApiResult result = AppFrontApiHelper.request(context, new TokenRequest(context));
        assertTrue(result instanceof UpdateResponse);
        UpdateResponse update = (UpdateResponse) result;
        // The token must be non-empty, and the update flag must be false.
        assertTrue(update.getAccessToken().length() > 0);
        assertEquals(false, update.isUpdate());
    }

    /** A genre's song ranking, best selling first, paged by offset and limit. */
    @Test
    public void rankingListsTheGenreInOrder() {
        // Weekly J_POP song ranking at offset 0 with limit 2, so exactly two entries come back.
        ApiResult result = AppFrontApiHelper.request(context, new RankingRequest(context, "WEEKLY", "J_POP", "MUSIC", 0, 2));
        List<RankingInfo> rankings = ((RankingResponse) result).getRankingInfos();
        assertEquals(2, rankings.size());
        // The rank arrives as a string, and titles are maps keyed by language, read here under
        // "ja".
        assertEquals("1", rankings.get(0).rank);
        assertEquals("Paper Boats", rankings.get(0).music.title.get("ja"));
        assertEquals("Light in Small Rooms", rankings.get(1).music.title.get("ja"));
    }

    /** A search keyword comes back as the matching songs with their count. */
    @Test
    public void searchFindsSongsByKeyword() {
        // Keyword "harbor" at offset 0 with limit 10; getCount gives the 3 matches, and the first
        // is M001.
        ApiResult result = AppFrontApiHelper.request(context, new MusicSearchRequest(context, "harbor", null, 0, 10));
        MusicSearchResponse response = (MusicSearchResponse) result;
        assertEquals(3, response.getCount());
        Music2 first = response.getMusics().get(0);
        assertEquals("M001", first.id);
        assertEquals("The Tides", first.artist.name.get("ja"));
    }

    /** An album's details, and an unknown album as the app's failure result. */
    @Test
    public void albumDetailsAndUnknownAlbum() {
        ApiResult result = AppFrontApiHelper.request(context, new AlbumDetailRequest(context, "AL001"));
        AlbumDetailResponse detail = (AlbumDetailResponse) result;
        assertEquals("Blue Harbor", detail.getAlbum().title.get("ja"));
        // Prices are a map of strings; the "include" entry is read here.
        assertEquals("2037", detail.getAlbum().price.get("include"));

        // An unknown album id comes back as a FailureResponse carrying the server's error code,
        // not as null or an exception.
        result = AppFrontApiHelper.request(context, new AlbumDetailRequest(context, "AL999"));
        assertTrue(result instanceof FailureResponse);
        assertEquals("AFMCCOM10404", ((FailureResponse) result).getCode());
    }

    /** A request with an expired token gets a new token and is sent again. */
    @Test
    public void expiredTokenIsReissuedAndTheRequestResent() {
        // A token the server treats as expired makes the helper fetch a new one, save it and
        // resend; the album arriving and the saved token changing show both steps happened.
        PreferenceStore.saveAppFront2Token(context, "expired-token");
        ApiResult result = AppFrontApiHelper.request(context, new AlbumDetailRequest(context, "AL002"));
        assertEquals("Small Rooms", ((AlbumDetailResponse) result).getAlbum().title.get("ja"));
        assertNotEquals("expired-token", PreferenceStore.getAppFront2Token(context));
    }

    /** A song posted to the wish list is registered and then listed. */
    @Test
    public void wishListKeepsWhatIsPosted() {
        // Posts song M002 for "device-1" as a MUSIC item and expects it back as REGISTERED.
        ApiResult result = AppFrontApiHelper.request(context,
                new WishlistPostRequest(context, null, null, "device-1", "MUSIC", "M002"));
        WishResponse posted = (WishResponse) result;
        assertEquals("REGISTERED", posted.getWish().status);
        assertEquals("M002", posted.getWish().music.id);

        // Lists the wishes sorted by "-registerdate", offset 0 and limit 25; the posted song is
        // expected as the last entry.
        result = AppFrontApiHelper.request(context,
                new WishlistGetRequest(context, null, null, "device-1", null, null, "-registerdate", 0, 25));
        WishListResponse list = (WishListResponse) result;
        assertEquals("M002", list.getWishes().get(list.getWishes().size() - 1).music.id);
    }

    /** The member info call goes to the https:// endpoint and is read. */
    @Test
    public void memberInfoOverHttps() {
        ApiResult result = AppFrontApiHelper.request(context, new MemberInfoRequest(context, null, "MEM001"));
        UserInfoResponse.UserInfo info = ((UserInfoResponse) result).getUserInfo();
        assertEquals("test@example.com", info.mailAddress);
        assertEquals("Test Listener", info.nickName);
    }

    /** The cookie held for the server's host goes out with GET and DELETE requests too. */
    @Test
    public void getAndDeleteSendTheHostsCookie() throws Exception {
        // Each request adds "method cookie-header"; the list is checked only after the server has
        // stopped.
        final List<String> sent = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which the URL reads back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            sent.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The cookie is stored for the same host name that the URL uses, so a lookup by that
            // host finds it.
            CookieManager.getInstance().setCookie("localhost", "sid=abc");
            String url = "http://localhost:" + server.getAddress().getPort() + "/v2/musics/M001";
            MusicDetailRequest get = new MusicDetailRequest(context, "M001");
            // setOverrideUrl sends this request to the local server instead of its usual endpoint.
            get.setOverrideUrl(url);
            AppFrontApiHelper.request(context, get);
            MyArtistDeleteRequest delete = new MyArtistDeleteRequest(context, "1", "session", null);
            delete.setOverrideUrl(url);
            AppFrontApiHelper.request(context, delete);
        } finally {
            server.stop(0);
        }
        // Both requests carried the cookie, in order: first GET, then DELETE.
        assertEquals(Arrays.asList("GET sid=abc", "DELETE sid=abc"), sent);
    }

    /** A cookie that the server sets on a request reaches the web views' cookie store. */
    @Test
    public void aCookieTheServerSetsReachesTheWebViews() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=xyz");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            MusicDetailRequest get = new MusicDetailRequest(context, "M001");
            get.setOverrideUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/v2/musics/M001");
            AppFrontApiHelper.request(context, get);
        } finally {
            server.stop(0);
        }
        // The Set-Cookie value from the response ends up in CookieManager under the request's
        // host.
        assertEquals("sid=xyz", CookieManager.getInstance().getCookie("127.0.0.1"));
    }

    /** An answer whose body the network cuts off is an error, not a success. */
    @Test
    public void anAnswerCutOffIsAnError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Length 0 means a body of unknown length; the headers go out at once, then the body
            // stalls for a second before close.
            exchange.sendResponseHeaders(200, 0);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        server.start();
        final String url = "http://localhost:" + server.getAddress().getPort() + "/api/system/kpiCounter";
        try {
            // Overrides getUrl so the KPI counter request goes to the stalling local server, sent
            // with the extra arguments 1000 and 200.
            ApiResult result = AppFrontApiHelper.request(context, new KpiCounterRequest() {
                @Override
                public String getUrl() {
                    return url;
                }
            }, 1000, 200);
            // The message prints the actual result when it is not an ApiError.
            assertTrue(String.valueOf(result), result instanceof ApiError);
        } finally {
            server.stop(0);
        }
    }
}
