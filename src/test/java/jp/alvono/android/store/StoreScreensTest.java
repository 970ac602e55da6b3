/*
 * Opens each store screen of the app under Robolectric the way the app opens it, against a local
 * StoreServer started once for the class, and checks what the screens show: lists, web addresses,
 * cookies, kept searches and preview playback. Before every test, bindConnectionService releases
 * any held preview player and wires the app's ConnectionService binding to a real service
 * instance. Screens are opened through launch, which builds the activity and then calls settle,
 * which runs the main looper in rounds with real sleeps so the app's background threads can
 * deliver their results first. Fragments are found through nested fragment managers, and rows,
 * headers and footers are read by asking the list's adapter for views, so rows off screen count as
 * well.
 */
package jp.alvono.android.store;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.artist.StoreArtistFragment;
import jp.alvono.android.store.fragment.StoreAlbumFragment;
import jp.alvono.android.store.fragment.StoreFeatureWebFragment;
import jp.alvono.android.store.fragment.StoreGenreRankingFragment;
import jp.alvono.android.store.fragment.StoreGenreTabFragment;
import jp.alvono.android.store.fragment.StorePushFragment;
import jp.alvono.android.store.fragment.StoreGenreWebFragment;
import jp.alvono.android.store.fragment.StorePickUpFragment;
import jp.alvono.android.store.fragment.StorePickUpWebFragment;
import jp.alvono.android.store.fragment.StoreRankingFragment;
import jp.alvono.android.store.fragment.StoreSearchFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.fragment.StoreTrendsListFragment;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.fragment.adapter.BannerPagerAdapter;
import jp.alvono.android.store.fragment.adapter.SearchResultAdapter;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.TrialMediaService;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.view.GalleryViewPager;
import jp.alvono.android.store.widget.RcSearchView;
import standin.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store screens, each opened the way the app opens it, against the stand-in store
 * server; catalogue.txt beside the server says what the expected titles are.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    /** Songs of the catalogue by sales, the stand-in's chart order. */
    private static final List<String> CHART = Arrays.asList("Paper Boats", "Neon Sky", "Morning Light",
            "Light in Small Rooms", "Night Train", "Starfall", "Harbor Lights Out");

    /** The ranking terms as their entries name them. */
    private static final List<String> TERMS = Arrays.asList("Daily", "Weekly", "Monthly");

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before the first test, so every test in the class talks to the same server
        // instance instead of each starting its own.
        StoreServer.start();
    }

    /** Every screen binds the app's ConnectionService; the binding reaches the real service. */
    @Before
    public void bindConnectionService() {
        // each test is a new process for the app: no preview player is held yet
        jp.alvono.android.store.trial.PlayerLauncher.release();
        // Robolectric answers a bindService only with what its shadow was given, so the binder of
        // a ConnectionService created here is registered by hand; without it the screens that bind
        // the service would get no working service.
        Application app = RuntimeEnvironment.getApplication();
        // The shadow matches a bind request against this intent, so the app has to bind with an
        // equal intent, the class plus this BIND action, for this binder to be handed over.
        Intent bind = new Intent(app, ConnectionService.class)
                .setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        // onBind runs once here, on a service created for this test, so each test gets its own
        // binder and no service state carries over between tests.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
    }

    @Test
    public void topPageLoadsTheWebStoreInTheWebView() throws Exception {
        // An intent with no action and no extras opens the default page, which must be a
        // StorePickUpWebFragment for find to pass.
        StoreActivity activity = launch(StoreActivity.class, new Intent());
        StorePickUpWebFragment top = find(activity, StorePickUpWebFragment.class);
        WebView web = (WebView) top.getView().findViewById(R.id.store_pickup_webview);
        // The shadow WebView fetches nothing; getLastLoadedUrl only reports the address most
        // recently passed to it, so the check is on the address the fragment chose, https on
        // localhost and ending in /top.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://localhost:18443/") && url.endsWith("/top"));
    }

    /** A store image whose address is neither on the web nor a file leaves its placeholder shown. */
    @Test
    public void imageOfAnotherKindOfAddressLeavesThePlaceholder() throws Exception {
        // AsyncTask work then runs inline on the calling thread, so the loader's background step
        // is finished before display returns and only main-looper work is left for settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        // A 1x1 bitmap is enough because the last check compares object identity with assertSame,
        // not pixels.
        Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        new ImageLoader().display(Uri.parse("content://media/external/images/media/1"), image, placeholder);
        settle();
        // Any replacement bitmap, even an empty one, fails this check; only the very placeholder
        // object may remain on the ImageView.
        assertSame(placeholder, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /**
     * On a develop build (the only one that sends them), a logged-in member's top page
     * gets the member's two login cookies for the web store.
     */
    @Test
    public void topPageCarriesTheMembersLoginCookiesOnADevelopBuild() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        jp.alvono.android.store.conn.core.DeviceInfo.createInstance(app); // as the splash does
        jp.alvono.android.store.login.LoginHelper login = new jp.alvono.android.store.login.LoginHelper(app);
        // login must succeed before signIn with the mail-address credentials; both must return
        // SUCCESS, or there is no logged-in member whose cookies the page could set.
        assertEquals(jp.alvono.android.store.login.LoginHelper.LoginResult.SUCCESS, login.login());
        assertEquals(jp.alvono.android.store.login.LoginHelper.LoginResult.SUCCESS,
                login.signIn("test@example.com", "secret123", "MAILADDRESS", false));

        // The develop flag is set only around the launch and set back to release in the finally
        // block, so a launch that throws cannot leave later tests running as a develop build.
        BuildType.setDevelop();
        try {
            launch(StoreActivity.class, new Intent());
        } finally {
            BuildType.setRelease();
        }
        // The cookie jar is read after the launch, for the web store path on the http address
        // rather than the https address the top page loads.
        String cookies = android.webkit.CookieManager.getInstance().getCookie("http://localhost:18080/web/store/");
        assertNotNull(cookies);
        // Each pattern needs the cookie name followed by '=' and at least one character other than
        // ';', so a cookie set with an empty value fails.
        assertTrue(cookies, cookies.matches(".*CRTKT001=[^;]+.*"));
        assertTrue(cookies, cookies.matches(".*CRNTK001=[^;]+.*"));
    }

    @Test
    public void recommendationsListTheirItems() throws Exception {
        // Page 0 selects the first tab; that tab's list is only required to be non-empty.
        Intent intent = new Intent().setAction("action_start_recommend_list").putExtra("key_value_select_page", 0);
        StoreActivity activity = launch(StoreActivity.class, intent);
        StorePushFragment push = find(activity, StorePushFragment.class);
        assertFalse(texts(list(push), R.id.product_title).isEmpty());
        // the albums tab lists the catalogue's albums
        push.getView().findViewById(R.id.store_tab_1).performClick();
        // The tab click starts a new request; settle lets its answer reach the list before it is
        // read again.
        settle();
        // The albums must come back in exactly this order and count; texts leaves out rows whose
        // title view is hidden or empty.
        assertEquals(Arrays.asList("Blue Harbor", "Small Rooms", "Neon Sky"), texts(list(push), R.id.product_title));
        // the video and ringtone tabs, whose text the code leaves to the layout, name their lists
        assertEquals(Arrays.asList("Video clip", "Ringtone"), words(push.getView(), R.id.store_tab_3, R.id.store_tab_4));
    }

    @Test
    public void rankingsShowTheChartForEachPeriodAndGenre() throws Exception {
        // Each term gets a new activity, so nothing shown for the daily chart can carry over into
        // the weekly one.
        for (String term : new String[] {"DAILY", "WEEKLY"}) {
            StoreActivity activity = launch(StoreActivity.class, ranking("ALL", term));
            StoreRankingFragment page = find(activity, StoreRankingFragment.class);
            // Both terms must list exactly CHART, so the server has to rank the same songs in the
            // same order for the day and the week.
            assertEquals(term, CHART, texts(list(page), R.id.product_title));
            // period works out the expected line from today's date for the term, and periodLine
            // also asserts that the line is visible.
            assertEquals(term, period(activity, term), periodLine(list(page)));
            // the header names its terms, and its title reads as one
            View header = header(list(page));
            assertEquals(TERMS, words(header, R.id.text_term_daily, R.id.text_term_weekly, R.id.text_term_monthly));
            assertEquals(term.equals("DAILY") ? "Single Daily Ranking" : "Single Weekly Ranking",
                    text(header, R.id.text_search_type));
        }
        // each type tab shows a word, the one that titles the chart its tap opens
        StoreActivity tabs = launch(StoreActivity.class, ranking("ALL", "DAILY"));
        // One daily chart of all genres serves all eight taps, so each tap starts from the chart
        // the previous tab opened, not from the default.
        ListView tabList = list(find(tabs, StoreRankingFragment.class));
        for (int tab : new int[] {R.id.store_tab_2, R.id.store_tab_3, R.id.store_tab_4, R.id.store_tab_5,
                R.id.store_tab_6, R.id.store_tab_7, R.id.store_tab_8, R.id.store_tab_1}) {
            // The header is asked for anew on each pass and again after the tap, so the title is
            // read from the header as it is after the chart changed; a tab showing the wrong word
            // or opening another chart both fail.
            TextView word = (TextView) header(tabList).findViewById(tab);
            word.performClick();
            settle();
            assertEquals(word.getText() + " Daily Ranking", text(header(tabList), R.id.text_search_type));
        }
        StoreActivity activity = launch(StoreActivity.class, ranking("J_POP", "WEEKLY"));
        StoreGenreRankingFragment genre = find(activity, StoreGenreRankingFragment.class);
        List<String> genreChart = texts(list(genre), R.id.product_title);
        assertFalse(genreChart.isEmpty());
        // retainAll keeps CHART's order and drops the songs not in the genre chart: for a genre
        // chart of Night Train then Neon Sky, inChartOrder becomes Neon Sky then Night Train, and
        // the check fails, so the genre chart must list its songs in overall chart order.
        List<String> inChartOrder = new ArrayList<String>(CHART);
        inChartOrder.retainAll(genreChart);
        assertEquals(inChartOrder, genreChart);
        assertEquals(TERMS, words(header(list(genre)), R.id.text_term_daily, R.id.text_term_weekly, R.id.text_term_monthly));

        // the footer's entries: the month, whose chart the catalogue's monthly sales lead with
        // Starfall, and a genre, shown by its name, which opens that genre's ranking
        StoreActivity top = launch(StoreActivity.class, ranking("ALL", "DAILY"));
        // A new all-genre daily chart, so the footer taps start from a known state; footer gives
        // the view at the list's last adapter position.
        ListView chart = list(find(top, StoreRankingFragment.class));
        footer(chart).findViewById(R.id.text_term_monthly).performClick();
        settle();
        // Only the first title is checked after switching to the month; the period line check
        // confirms the term really changed.
        assertEquals("Starfall", texts(chart, R.id.product_title).get(0));
        assertEquals(period(top, "MONTHLY"), periodLine(chart));
        TextView anime = (TextView) footer(chart).findViewById(R.id.text_genre_item_3);
        // The genre entry is compared with the app's string resource for the anime genre, the name
        // the app itself shows.
        assertEquals(top.getString(R.string.store_genre_anime), anime.getText().toString());
        anime.performClick();
        settle();
        // The genre chart is looked up again after the tap, since it is shown by a
        // StoreGenreRankingFragment rather than the StoreRankingFragment read before.
        assertEquals(Arrays.asList("Starfall", "Neon Sky"),
                texts(list(find(top, StoreGenreRankingFragment.class)), R.id.product_title));
    }

    /** A tap on the footer's genre already shown loads nothing, and the genre box's next choice still loads. */
    @Test
    public void genreBoxLoadsItsChoiceAfterATapOnTheShownGenre() throws Exception {
        // a finger on the screen, as on a phone: the list then stays at its header, the genre box
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Starts on the J_POP daily chart, so the genre box and the footer both belong to a genre
        // ranking page.
        StoreActivity activity = launch(StoreActivity.class, ranking("J_POP", "DAILY"));
        ListView chart = list(find(activity, StoreGenreRankingFragment.class));
        Spinner box = (Spinner) header(chart).findViewById(R.id.spinner_item);
        footer(chart).findViewById(R.id.text_genre_item_2).performClick();
        settle();
        // The box is given its new choice only after the footer tap and its settle, so this is the
        // second genre request the page receives.
        box.setSelection(2); // the box's anime entry
        settle();
        // The fragment is looked up anew after the choice instead of reusing the list read before
        // it.
        assertEquals(Arrays.asList("Neon Sky", "Starfall"),
                texts(list(find(activity, StoreGenreRankingFragment.class)), R.id.product_title));
    }

    @Test
    public void rankingGenreBoxShowsTheChosenGenre() throws Exception {
        StoreActivity activity = launch(StoreActivity.class, ranking("ALL", "DAILY"));
        // The box sits in the first header of the all-genre ranking list.
        Spinner genres = (Spinner) header(list(find(activity, StoreRankingFragment.class))).findViewById(R.id.spinner_item);
        // The shown text is got by asking the box's adapter to build the view for the selected
        // position, as the closed box draws it, instead of reading the box's child views.
        assertEquals(activity.getString(R.string.store_genre_cosmetic_general_rankings),
                ((TextView) genres.getAdapter().getView(genres.getSelectedItemPosition(), null, genres)).getText().toString());
    }

    @Test
    public void rankingLinkWithoutATermShowsTheDailyChart() throws Exception {
        // The link names the single category but carries no term.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("android-app://ranking/single"));
        StoreActivity activity = launch(StoreActivity.class, link);
        // The expected list is the same CHART the daily term shows in the ranking test.
        assertEquals(CHART, texts(list(find(activity, StoreRankingFragment.class)), R.id.product_title));
    }

    @Test
    public void genrePageLoadsInTheWebView() throws Exception {
        Intent intent = new Intent().setAction("action_start_genre_list");
        StoreActivity activity = launch(StoreActivity.class, intent);
        StoreGenreWebFragment genre = find(activity, StoreGenreWebFragment.class);
        WebView web = webView(genre.getView());
        // The genre page's address is http on localhost, unlike the https address of the top page.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://localhost:18080/"));
        // a genre opens its own page
        for (String[] page : new String[][] {{"ANIME", activity.getString(R.string.anime_url_test)},
                {"J_ROCK", activity.getString(R.string.j_rock_url_test)}}) {
            // Each genre extra is paired with a string resource naming its page; the loaded
            // address only has to start with that string.
            StoreActivity tab = launch(StoreActivity.class, new Intent().setAction("action_start_genre_list").putExtra("genre", page[0]));
            // With a genre given, the web page sits inside StoreGenreTabFragment's child manager,
            // so the search starts there; the FragmentManager form of find descends further
            // through child managers.
            web = webView(find(find(tab, StoreGenreTabFragment.class).getChildFragmentManager(), StoreGenreWebFragment.class).getView());
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(page[1]));
        }
    }

    /** A link of the genre page to the by-age hits page loads that page, the one a reconnect reloads. */
    @Test
    public void byAgeHitsLinkOfTheGenrePageLoadsItsPage() throws Exception {
        StoreActivity activity = launch(StoreActivity.class, new Intent().setAction("action_start_genre_list"));
        View page = find(activity, StoreGenreWebFragment.class).getView();
        WebView web = webView(page);
        String link = "http://localhost:18080/special/100212/";
        // The client is driven directly; true from shouldOverrideUrlLoading means the fragment
        // takes the link over instead of letting the WebView follow it.
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        // A connection error reported for that same link puts the page into its error state with
        // the reconnect button; the empty description plays no part in the checks.
        client.onReceivedError(web, android.webkit.WebViewClient.ERROR_CONNECT, "", link);
        // The reconnect must load exactly the link, checked as the last address the WebView was
        // given.
        page.findViewById(R.id.error_button).performClick();
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    /** A reconnect tapped on the native top page, which is then left before the reload starts, does nothing. */
    @Test
    public void reconnectOfALeftTopPageDoesNothing() throws Exception {
        // The activity only hosts the fragment added next; which page it shows by default does not
        // matter here.
        StoreActivity activity = launch(StoreActivity.class, new Intent());
        StorePickUpFragment top = new StorePickUpFragment();
        // The native top page is added in android.R.id.content, on top of what the activity
        // already shows; commitNow makes its view exist before the next line reads it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, top).commitNow();
        settle();
        View reconnect = top.getView().findViewById(R.id.error_button);
        reconnect.setTag(2); // as a failed load leaves the reconnect button
        reconnect.performClick();
        // The fragment is removed before the looper runs, so whatever the click posted has to cope
        // with a fragment that has no view.
        activity.getSupportFragmentManager().beginTransaction().remove(top).commitNow();
        // There is no assertion: the test passes if running the main looper 400 ms past the
        // removal throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    @Test
    public void trendKeywordStartsItsSearch() throws Exception {
        StoreActivity activity = launch(StoreActivity.class, new Intent().setAction("action_start_store_trend"));
        StoreTrendsListFragment trends = find(activity, StoreTrendsListFragment.class);
        ListView list = list(trends);
        // The keywords are read from each row's text_title view, in list order.
        List<String> keywords = texts(list, R.id.text_title);
        assertFalse(keywords.isEmpty());
        // The first data row comes right after the header rows; performItemClick gets a row view
        // the adapter builds, with that index as both position and id.
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
        // opened accepts the search screen started at once or handed back as the activity's
        // result.
        Intent search = opened(activity, SearchActivity.class);
        assertEquals(keywords.get(0), search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void featurePageLoadsItsUrl() throws Exception {
        // a feature page of the web store, which the page loads over https, where the stand-in serves it
        String url = jp.alvono.android.store.util.ExternalUrls.getWebStoreUrl(RuntimeEnvironment.getApplication()) + "feature/summer";
        Intent intent = new Intent().setAction("action_start_store_feature").putExtra("url", url);
        StoreActivity activity = launch(StoreActivity.class, intent);
        StoreFeatureWebFragment feature = find(activity, StoreFeatureWebFragment.class);
        WebView web = (WebView) feature.getView().findViewById(R.id.store_pickup_webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // TLS_PORT comes from the server class, so the check follows whichever port it listens on;
        // the path must arrive unchanged at the end of the https address.
        assertTrue(loaded, loaded.startsWith("https://localhost:" + StoreServer.TLS_PORT + "/") && loaded.endsWith("/feature/summer"));
    }

    @Test
    public void loadurlLinkOfAFeaturePageLoadsItsStorePage() throws Exception {
        String store = jp.alvono.android.store.util.ExternalUrls.getWebStoreUrl(RuntimeEnvironment.getApplication());
        Intent intent = new Intent().setAction("action_start_store_feature").putExtra("url", store + "feature/summer");
        StoreActivity activity = launch(StoreActivity.class, intent);
        WebView web = (WebView) find(activity, StoreFeatureWebFragment.class).getView().findViewById(R.id.store_pickup_webview);
        // the link's page is loaded into the view it came from; the page itself is told with a script
        WebView from = new WebView(activity);
        // The custom-scheme link must be taken over by the client, returning true, rather than
        // loaded as an address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(from, "megaplus://loadurl/feature/winter"));
        String loaded = shadowOf(from).getLastLoadedUrl();
        // The page is loaded into from, the view the link came from, not into the fragment's own
        // WebView.
        assertTrue(loaded, loaded.startsWith(store + "feature/winter"));
    }

    @Test
    public void searchFindsSongsAlbumsAndArtistsAndKeepsTheQuery() throws Exception {
        StoreActivity top = launch(StoreActivity.class, new Intent());
        submit(top, "tides");
        // Robolectric starts nothing by itself, so the keyword's two hops are followed by hand:
        // the top page opens a StoreActivity, which opens SearchActivity, each launched from the
        // intent the one before it opened.
        StoreActivity store = launch(StoreActivity.class, opened(top, StoreActivity.class));
        SearchActivity activity = launch(SearchActivity.class, opened(store, SearchActivity.class));
        StoreSearchFragment results = find(activity, StoreSearchFragment.class);
        // Titles and artist names are merged because The Tides is expected among the artists and
        // the others among the titles; the checks only ask for presence, not position.
        List<String> found = new ArrayList<String>(texts(list(results), R.id.product_title));
        found.addAll(texts(list(results), R.id.product_artist));
        assertTrue(found.toString(), found.contains("Morning Light"));
        assertTrue(found.toString(), found.contains("Blue Harbor"));
        assertTrue(found.toString(), found.contains("The Tides"));
        // recentQueries reads the search suggestions provider; it must hold the keyword exactly
        // once and nothing else.
        assertEquals(Arrays.asList("tides"), recentQueries());
    }

    @Test
    public void emptyKeywordStartsNoSearchAndIsNotKept() throws Exception {
        StoreActivity top = launch(StoreActivity.class, new Intent());
        submit(top, "");
        // Nothing started means no queued activity at all, neither a search screen nor any other.
        assertNull(shadowOf(top).getNextStartedActivity());
        assertTrue(recentQueries().isEmpty());
    }

    @Test
    public void searchLinkWithoutAQueryOpensTheSearchScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("android-app://search/song"));
        // find asserts that the search fragment is shown; the test checks nothing more.
        find(launch(SearchActivity.class, link), StoreSearchFragment.class);
    }

    @Test
    public void songPageShowsItsDetailsAndRelatedItems() throws Exception {
        Intent intent = new Intent().putExtra("key_value_music_id", "M001");
        StoreTrackArtistActivity activity = launch(StoreTrackArtistActivity.class, intent);
        StoreTrackFragment song = find(activity, StoreTrackFragment.class);
        // M001 must show Morning Light as its title.
        assertEquals("Morning Light", text(song.getView(), R.id.store_track_text_tracktitle));
        List<String> shown = visibleTexts(song.getView());
        assertTrue(shown.contains("Blue Harbor"));
        // The wishlist label is compared through its string resource, so the test follows the
        // app's own wording.
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.wishlist)));
        // each song its own rating
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.store_track_rate2, "4.2")));
        // A second song in its own activity must show its own rating, 4.7, not the first song's.
        StoreTrackArtistActivity other = launch(StoreTrackArtistActivity.class, new Intent().putExtra("key_value_music_id", "M004"));
        shown = visibleTexts(find(other, StoreTrackFragment.class).getView());
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.store_track_rate2, "4.7")));
    }

    @Test
    public void albumPageShowsItsTracks() throws Exception {
        Intent intent = new Intent().putExtra("key_value_album_id", "PAL001");
        StoreTrackArtistActivity activity = launch(StoreTrackArtistActivity.class, intent);
        StoreAlbumFragment album = find(activity, StoreAlbumFragment.class);
        // Each album row's title ends in " / " and the tracks must appear in exactly this order.
        assertEquals(Arrays.asList("Morning Light / ", "Night Train / ", "Harbor Lights Out / "),
                texts(list(album), R.id.product_title));
    }

    @Test
    public void artistPageShowsItsSongsAndAlbums() throws Exception {
        Intent intent = new Intent().putExtra("key_value_artist_id", "1001");
        StoreTrackArtistActivity activity = launch(StoreTrackArtistActivity.class, intent);
        StoreArtistFragment artist = find(activity, StoreArtistFragment.class);
        List<String> shown = visibleTexts(artist.getView());
        assertTrue(shown.toString(), shown.contains("The Tides"));
        assertTrue(shown.toString(), shown.contains("Blue Harbor"));
        // each artist's page recommends the artist's own songs
        assertEquals(Arrays.asList("Morning Light", "Night Train", "Harbor Lights Out"), recommended(artist.getView()));
        StoreTrackArtistActivity other = launch(StoreTrackArtistActivity.class, new Intent().putExtra("key_value_artist_id", "1003"));
        // This artist has two songs, so the third slot must be hidden for the list to hold exactly
        // two titles.
        assertEquals(Arrays.asList("Neon Sky", "Starfall"), recommended(find(other, StoreArtistFragment.class).getView()));
    }

    @Test
    public void previewPlaysTheSampleThroughTheTrialService() throws Exception {
        Intent intent = new Intent().putExtra("key_value_music_id", "M001");
        StoreTrackArtistActivity activity = launch(StoreTrackArtistActivity.class, intent);
        find(activity, StoreTrackFragment.class).getView().findViewById(R.id.store_track_image_trial).performClick();
        settle();
        // Started services are drained until one carries a track_url_list extra, skipping any
        // other service the page started; if the queue runs out first, play is null and the next
        // assert fails.
        Intent play;
        do {
            play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (play != null && play.getStringArrayExtra("track_url_list") == null);
        assertNotNull("no preview started", play);
        assertEquals(TrialMediaService.class.getName(), play.getComponent().getClassName());
        // The sample is the list entry at the index extra, 0 when the intent has no index.
        String sample = play.getStringArrayExtra("track_url_list")[play.getIntExtra("index", 0)];
        assertTrue(sample, sample.startsWith("http://localhost:18080/"));
        // ShadowMediaPlayer prepares only data sources it has media info for; this one has a 1000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric does not run started services, so the trial service is built from the same
        // intent and given its start command by hand.
        TrialMediaService service = Robolectric.buildService(TrialMediaService.class, play).create()
                .startCommand(0, 1).get();
        settle();
        // isActive is asked through the service's AIDL interface, built from the binder onBind
        // returns for the same intent.
        assertTrue(IMediaService.Stub.asInterface(service.onBind(play)).isActive());
    }

    /** A preview paused and then chosen again plays again. */
    @Test
    public void aPausedPreviewChosenAgainPlays() throws Exception {
        // A fixed sample address, registered with the player before the service uses it.
        String sample = "http://localhost:18080/files/sample/T001.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // As on a device, a call the player's state does not allow fails with an error.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
                ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The play request is built directly, as the page would send it: the play-playlist action,
        // index 0 and a one-entry list.
        Intent play = new Intent(RuntimeEnvironment.getApplication(), TrialMediaService.class)
                .setAction("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY_PLAYLIST")
                .putExtra("index", 0).putExtra("track_url_list", new String[] {sample});
        ServiceController<TrialMediaService> controller = Robolectric.buildService(TrialMediaService.class, play)
                .create().startCommand(0, 1);
        settle();
        // The interface is taken once and kept, so every later isActive asks the same service
        // instance.
        IMediaService service = IMediaService.Stub.asInterface(controller.get().onBind(play));
        assertTrue(service.isActive());
        // The pause goes to the same service as a copy of the play intent with the pause action
        // and start id 2; isActive must turn false at once, with no settle in between.
        controller.withIntent(new Intent(play).setAction("jp.alvono.android.store.mediaservice.trial.TRIAL_PAUSE"))
                .startCommand(0, 2);
        assertFalse(service.isActive());
        // The original play intent is sent again with start id 3, and settle gives the player time
        // to start again before the check.
        controller.withIntent(play).startCommand(0, 3);
        settle();
        assertTrue(service.isActive());
    }

    /** An album page's preview queues the samples of the album's three songs. */
    @Test
    public void albumPreviewQueuesTheAlbumsSamples() throws Exception {
        Intent intent = new Intent().putExtra("key_value_album_id", "PAL001");
        StoreTrackArtistActivity activity = launch(StoreTrackArtistActivity.class, intent);
        find(activity, StoreAlbumFragment.class).getView().findViewById(R.id.store_track_image_trial).performClick();
        // Up to ten rounds of settle, each about two seconds of real time, so the album's samples
        // have up to about twenty seconds to arrive.
        Intent play = null;
        for (int i = 0; i < 10 && play == null; i++) {
            settle();
            do {
                play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (play != null && play.getStringArrayExtra("track_url_list") == null);
        }
        assertNotNull("no preview started", play);
        assertEquals(TrialMediaService.class.getName(), play.getComponent().getClassName());
        String[] samples = play.getStringArrayExtra("track_url_list");
        // Exactly three samples, one per song of the album, each served from localhost.
        assertEquals(3, samples.length);
        for (String sample : samples) {
            assertTrue(sample, sample.startsWith("http://localhost:18080/"));
        }
    }

    /** A song header row drawn in a view last used by an empty section's row shows its song. */
    @Test
    public void aSongsRowReusingAnEmptySectionsViewShowsTheSong() throws Exception {
        // Starfall is chosen as the keyword because, as the comment below says, no album holds the
        // word.
        SearchActivity activity = launch(SearchActivity.class, search("Starfall"));
        ListView list = list(find(activity, StoreSearchFragment.class));
        int first = list.getHeaderViewsCount();
        // no album holds the word: the album section is a header over an empty row
        View empty = list.getAdapter().getView(first + 1, null, list);
        assertEquals(View.GONE, empty.findViewById(R.id.frame_content).getVisibility());
        // The empty row's view, whose frame_content is GONE, is handed back as convertView for the
        // first song row; the adapter must make the frame visible again for the song to show.
        View song = list.getAdapter().getView(first, empty, list);
        assertEquals("Starfall", text(song, R.id.product_title));
        assertEquals(View.VISIBLE, song.findViewById(R.id.frame_content).getVisibility());
    }

    /** Songs added to the shown results, as a read-more adds them, are there for the list's next layout. */
    @Test
    public void songsAddedToShownResultsAreLaidOut() throws Exception {
        // The starting count includes the list's header and footer rows.
        SearchActivity activity = launch(SearchActivity.class, search("tides"));
        ListView list = list(find(activity, StoreSearchFragment.class));
        int shown = list.getCount();
        ((SearchResultAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
                .addMusics(Arrays.asList(new Music2()));
        // the list moved down by a pixel, as its parent does when the panel above it changes
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
        // One added song must raise the count by exactly one once the list lays out again.
        assertEquals(shown + 1, list.getCount());
    }

    /** A new keyword on the search screen, with no type, drops the type chosen on the tie-up tab. */
    @Test
    public void aNewKeywordDropsTheTypeChosenBefore() throws Exception {
        // The activity is built by hand instead of through launch so its controller can deliver a
        // second intent later.
        Intent first = search("tides").setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, first).setup();
        settle();
        // The type filters live in the search list's footer.
        View filters = footer(list(find(controller.get(), StoreSearchFragment.class)));
        filters.findViewById(R.id.rl_search_result_tie_up).performClick();
        // The tie-up tab is opened first; its single type is then chosen and must show as selected
        // before the new keyword arrives.
        filters.findViewById(R.id.type_single).performClick();
        settle();
        assertTrue(filters.findViewById(R.id.type_single).isSelected());
        // newIntent hands the harbor search to the same activity, and the footer read before is
        // checked again, so the reset has to happen on the view already shown.
        controller.newIntent(search("harbor").setClass(RuntimeEnvironment.getApplication(), SearchActivity.class));
        settle();
        assertTrue(filters.findViewById(R.id.type_single_all).isSelected());
        assertFalse(filters.findViewById(R.id.type_single).isSelected());
    }

    /** A tap on the fourth page of the store's banner pager hands its listener that page. */
    @Test
    public void aTappedBannerHandsItsPageToTheListener() throws Exception {
        // A plain Activity only hosts the banner layout; no store screen is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.adapter_store_pickup_header_banner);
        GalleryViewPager pager = (GalleryViewPager) activity.findViewById(R.id.pickup_pager);
        BannerPagerAdapter banners = new BannerPagerAdapter(activity);
        pager.setAdapter(banners);
        // Five entries give the pager enough pages to jump to index 3; their addresses play no
        // part in the checks.
        banners.addBannerUrls(new ArrayList<String>(Arrays.asList("", "", "", "", "")));
        banners.notifyDataSetChanged();
        // A one-element array lets the anonymous listener hand the tapped view back to the test.
        final View[] tapped = new View[1];
        pager.setOnClickPageEventListener(new GalleryViewPager.OnClickPageEventListener() {
            @Override
            public void onPageClick(View view, int position) {
                tapped[0] = view;
            }
        });
        // The jump is made without smooth scrolling, so the pager's scroll is already at page 3
        // once the looper has idled.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Down and up at the same point (10, 10), 10 ms apart, with no movement between, read as a
        // tap rather than a drag.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        // The page on screen is recognised by its left edge equalling the pager's current scroll.
        assertNotNull(tapped[0]);
        // the page handed over is the one on screen
        assertEquals(pager.getScrollX(), tapped[0].getLeft());
    }

    // ---- helpers ----

    private static Intent ranking(String genre, String term) {
        // Every ranking opened here is of the single category; only genre and term vary.
        return new Intent().setAction("action_start_ranking_list").putExtra("genre", genre)
                .putExtra("category", "SINGLE").putExtra("term", term);
    }

    private static Intent search(String query) {
        // search_type 0 and FREE conditions are the extras the search screen is opened with here,
        // alongside the query.
        return new Intent().putExtra(SearchManager.QUERY, query).putExtra("search_type", 0)
                .putExtra("search_conditions", "FREE");
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // setClass replaces any component the intent already named, and the caller's own intent
        // object is changed.
        intent.setClass(context, type);
        // setup runs the activity through create, start and resume and makes it visible before
        // settle.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper while the app's loaders and request threads finish. */
    private static void settle() throws InterruptedException {
        // Forty rounds of 50 ms give background threads about two seconds of real time, and the
        // main looper is idled each round so their posted results are delivered; the last idle
        // runs whatever arrived during the final sleep.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // Only this form asserts; the FragmentManager form returns null when nothing matches.
        T found = find(activity.getSupportFragmentManager(), type);
        assertNotNull(type.getSimpleName() + " not shown", found);
        return found;
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // A manager with no fragments list yields null instead of failing in the loop.
        if (manager.getFragments() == null) {
            return null;
        }
        for (Fragment f : manager.getFragments()) {
            // The fragments list may hold null slots, which are skipped.
            if (f == null) {
                continue;
            }
            // Depth-first: a matching fragment is returned before its own children are searched,
            // and the first match in list order wins.
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The fragment's list: its android.R.id.list, else the first list in its view. */
    private static ListView list(Fragment fragment) {
        // A view with id android.R.id.list that is not a ListView is passed over, and the first
        // ListView found depth-first is used instead.
        View list = fragment.getView().findViewById(android.R.id.list);
        return list instanceof ListView ? (ListView) list : firstList(fragment.getView());
    }

    private static ListView firstList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group gets no
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first, returning the first WebView met, the view itself checked first.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts that the list's rows show in the view with the given id, in list order. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter gives an empty result.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only disabled header rows are skipped; enabled headers and every footer are still
            // built and searched, so a header or footer holding a view with this id counts too.
            if (!adapter.isEnabled(i) && i < list.getHeaderViewsCount()) {
                continue;
            }
            // A fresh row is built for every position with no convertView, so rows not laid out on
            // screen are read as well.
            View row = adapter.getView(i, null, list);
            View view = row == null ? null : row.findViewById(id);
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                    && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * The period line a ranking of the term shows, worked out from today's date: yesterday for the
     * day, the seven days before today for the week, last month for the month.
     */
    private static String period(Context context, String term) {
        // Computed from the clock when the test runs: for the day, yesterday as month/day without
        // leading zeros; for the week, seven days before today up to yesterday, filled into
        // term_weekly; for the month, year/month of the month before.
        Calendar today = Calendar.getInstance();
        Calendar from = (Calendar) today.clone();
        Calendar last = (Calendar) today.clone();
        last.add(Calendar.DATE, -1);
        String shown;
        if (term.equals("DAILY")) {
            shown = new SimpleDateFormat("M/d").format(last.getTime());
        } else if (term.equals("WEEKLY")) {
            // Seven days back from today, so the weekly range ends on yesterday, the same day the
            // daily line shows.
            from.add(Calendar.DATE, -7);
            shown = context.getString(R.string.term_weekly, new SimpleDateFormat("M/d").format(from.getTime()),
                    new SimpleDateFormat("M/d").format(last.getTime()));
        } else {
            // Only year and month are formatted, so the day Calendar settles on after going back
            // one month does not matter.
            from.add(Calendar.MONTH, -1);
            shown = new SimpleDateFormat("yyyy/M").format(from.getTime());
        }
        // Every term's text is wrapped in the data_collection_period string, as the header shows
        // it.
        return context.getString(R.string.data_collection_period, shown);
    }

    /** The period line under the ranking's title, in the list's header. */
    private static String periodLine(ListView list) {
        // Header rows are searched in order and the first holding the period view wins; none at
        // all fails the test.
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            View period = list.getAdapter().getView(i, null, list).findViewById(R.id.text_data_collection_period);
            if (period != null) {
                assertEquals(View.VISIBLE, period.getVisibility());
                return ((TextView) period).getText().toString();
            }
        }
        throw new AssertionError("no period line");
    }

    /** The list's last footer, the ranking's quick links. */
    private static View footer(ListView list) {
        // The view at the adapter's last position, built fresh for this call.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The list's first header, the ranking's tabs and title. */
    private static View header(ListView list) {
        // The view at adapter position 0, built fresh for this call.
        return list.getAdapter().getView(0, null, list);
    }

    private static List<String> words(View root, int... ids) {
        List<String> words = new ArrayList<String>();
        for (int id : ids) {
            words.add(text(root, id));
        }
        return words;
    }

    /** The titles of the songs that the page's recommendation block shows. */
    private static List<String> recommended(View page) {
        List<String> titles = new ArrayList<String>();
        // The three recommendation slots are read in fixed order and hidden slots are skipped, so
        // the result holds zero to three titles.
        for (int id : new int[] {R.id.store_recommend_item_1, R.id.store_recommend_item_2, R.id.store_recommend_item_3}) {
            View item = page.findViewById(id);
            if (item != null && item.getVisibility() == View.VISIBLE) {
                titles.add(text(item, R.id.text_item_title));
            }
        }
        return titles;
    }

    private static String text(View root, int id) {
        // The id must name a TextView under root; otherwise the call throws and the test fails
        // there.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden view is skipped together with everything under it.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // A ListView's rows are read through its adapter, so rows off screen count; other groups
        // are read through their child views.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                texts.addAll(visibleTexts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Types into the action bar's search box and presses enter, as a user does. */
    private static void submit(BaseActivity activity, String keyword) throws InterruptedException {
        // The box is the searchView field the base activity keeps for the action bar.
        RcSearchView box = ((BaseActivity) activity).searchView;
        assertNotNull("no search box", box);
        TextView text = (TextView) box.findViewById(R.id.search_text);
        text.setText(keyword);
        // onKey is called directly with an enter key-up event, the way the box receives the key
        // from the view.
        box.onKey(text, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> recentQueries() {
        // Asks the app's suggestions provider for its query column, the searches it has kept.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://jp.alvono.android.store.search.suggestions/suggestions"),
                new String[] {"query"}, null, null, null);
        List<String> queries = new ArrayList<String>();
        // A null cursor gives an empty list.
        while (cursor != null && cursor.moveToNext()) {
            queries.add(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        return queries;
    }

    /**
     * The screen that the activity opens: started at once, or, from an ordinary screen, handed
     * back as its result for the home screen to start (BaseActivity.startActivity).
     */
    private static Intent opened(Activity activity, Class<? extends Activity> type) throws InterruptedException {
        // settle first, so activities started by work the tap posted are already queued.
        settle();
        Intent next;
        // Queued starts are drained in order; those aimed at another class, or with no component,
        // are dropped.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        // With no matching start, the activity must be finishing and its result intent must name
        // the wanted class.
        next = shadowOf(activity).getResultIntent();
        assertTrue(type.getSimpleName() + " not opened", activity.isFinishing() && next != null
                && type.getName().equals(next.getComponent().getClassName()));
        return next;
    }
}
