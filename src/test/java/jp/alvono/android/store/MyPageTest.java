/*
 * Robolectric tests that start the app through its splash screen, sign in against StoreServer, and
 * then drive the My Page, my-artist list, home and news screens. They check the outcome through
 * views, fragments and the intents that were started. Each test first runs startTheApp, which
 * grants permissions, wires binders for the services the activities bind, marks the terms as
 * agreed, launches the splash and logs in. The helpers open screens, pump the main looper with
 * settle, and walk view trees to collect artist names or header rows. All the expected names, ids
 * and the balance come from the StoreServer data.
 */
package jp.alvono.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.dialog.ArtistInfoDescriptionDialogFragment;
import jp.alvono.android.store.dialog.MyArtistInfoDialogFragment;
import jp.alvono.android.store.dialog.MyArtistListEditDialogFragment;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.fragment.MyArtistListFragment;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.MyPageFragment;
import jp.alvono.android.store.fragment.NewsDetailFragment;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.service.MediaScannerManagerService;
import jp.alvono.android.store.widget.MyArtistHeaderController;
import standin.store.StoreServer;

/** My page, my artists and their news, from the app's start with the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    /**
     * Replaced before every test by startTheApp, and used by every helper and test that builds
     * intents or reads resources and preferences.
     */
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class, so every test sees the same StoreServer.
        StoreServer.start();
    }

    @Before
    public void startTheApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants the app's required permissions up front, so flows that check them at launch go on
        // without a permission request.
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        // the app's activities bind its connection service (and the home screen the scanner's), as the system would let them
        Intent bind = new Intent(app, ConnectionService.class).setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        // A bindService call under Robolectric only reaches a service when the shadow application
        // has a binder for that intent. The binder here comes from a ConnectionService created
        // just for this purpose, and the intent carries the bind action the activities use.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
        Intent scanner = new Intent(app, MediaScannerManagerService.class);
        // The scanner service gets the same wiring, but its intent has no action, because it only
        // names the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(scanner, scanner.getComponent(),
                Robolectric.buildService(MediaScannerManagerService.class).create().get().onBind(scanner));
        // The flag is committed synchronously to the default preferences before the splash runs,
        // so the splash sees it on its first read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_tos_agreed", true).commit();
        // The intent is built like a launcher intent, with MAIN, LAUNCHER and an explicit class,
        // and setup takes the splash through create, start and resume.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class)).setup();
        settle();
        LoginHelper login = new LoginHelper(app);
        // login and then signIn must both return SUCCESS. Asserting them here makes a server or
        // session failure show up in setup, not as a confusing failure later in a test.
        assertEquals(LoginHelper.LoginResult.SUCCESS, login.login());
        assertEquals(LoginHelper.LoginResult.SUCCESS, login.signIn("test@example.com", "secret123", "MAILADDRESS", false));
    }

    /**
     * Each of the 50 rounds runs everything queued on the main looper and then sleeps 20 ms, about
     * one second of real time in total. The sleeps give background threads time to post their
     * results, which the next idle then runs.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * The action decides which page MyPageActivity shows. The activity goes through setup and then
     * settle, so the page's loads have finished before it is returned.
     */
    private MyPageActivity open(String action) throws InterruptedException {
        MyPageActivity page = Robolectric.buildActivity(MyPageActivity.class,
                new Intent(action).setClass(app, MyPageActivity.class)).setup().get();
        settle();
        return page;
    }

    @Test
    public void myPageShowsTheTestMember() throws Exception {
        MyPageActivity page = open("jp.alvono.android.store.MyPageActivity.START_MYPAGE");
        // "mypage" is the tag under which the activity adds My Page. Putting the fragment in the
        // assertion message shows what was found instead.
        Fragment shown = page.getSupportFragmentManager().findFragmentByTag("mypage");
        assertTrue(String.valueOf(shown), shown instanceof MyPageFragment);
        // The name comes from the signed-in member's data on StoreServer.
        assertEquals("Test Listener", ((TextView) shown.getView().findViewById(R.id.user_name)).getText().toString());

        // "edit profile": the member's page opens in the browser with a one-time key for the session
        android.widget.ExpandableListView items = (android.widget.ExpandableListView) shown.getView().findViewById(R.id.settingslist);
        // The profile entry is found by its text in every group and child of the settings list, so
        // its position is not fixed in the test.
        String profile = app.getString(R.string.mypage_edit_profile);
        for (int g = 0; g < items.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < items.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (profile.equals(items.getExpandableListAdapter().getChild(g, c))) {
                    // The group must be expanded first, because a flat list position only exists
                    // for children that are visible.
                    items.expandGroup(g);
                    // The view can be null because only the flat position is needed to run the
                    // list's item-click handling.
                    items.performItemClick(null, items.getFlatListPosition(
                            android.widget.ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
            }
        }
        settle();
        // The shadow application records activities the app starts, so the browser intent can be
        // read here without any browser running.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The query must carry an enable_id beginning with "tmp-" and an ok_url pointing at the
        // profile path. The whole URI is passed as the assertion message.
        assertTrue(browser.getData().toString(), browser.getData().getQueryParameter("enable_id").startsWith("tmp-"));
        assertTrue(browser.getData().getQueryParameter("ok_url").contains("/web/myaccount/profile/"));
    }

    @Test
    public void aForgottenSessionAsksForThePasswordBeforeThePrepaidBalance() throws Exception {
        // The stored session value is replaced before the prepaid page opens, so the page's
        // request goes out with this value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_app_front_session", "session-forgotten").commit();
        MyPageActivity page = open("jp.alvono.android.store.MyPageActivity.START_MYPAGE_PREPAID");
        // Moves the main looper's clock ahead by 300 ms, so delayed posts run as well, and settle
        // then lets their background work finish.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
        // the balance asks for the password; a wrong one is refused (the dialog comes again, saying
        // so), the right one shows the balance
        for (String password : new String[] {"wrong", "secret123"}) {
            Fragment login = page.getSupportFragmentManager().findFragmentByTag("login_dialog_fragment");
            // Worked example: for "wrong" the expected value is GONE. For "secret123" it is
            // VISIBLE, because the dialog shown again after the refusal reports the failure.
            assertEquals(password.equals("wrong") ? android.view.View.GONE : android.view.View.VISIBLE,
                    login.getView().findViewById(R.id.login_failed_notice).getVisibility());
            ((TextView) login.getView().findViewById(R.id.login_password)).setText(password);
            login.getView().findViewById(R.id.login_btn).performClick();
            settle();
        }
        Fragment prepaid = page.getSupportFragmentManager().findFragmentByTag("MyPagePrepaidCardFragment");
        // The expected text is the balance resource formatted with "1500", the balance that
        // StoreServer gives the member.
        assertEquals(String.format(app.getString(R.string.mypage_prepaid_card_balanse), "1500"),
                ((TextView) prepaid.getView().findViewById(R.id.text_cash_balance)).getText().toString());
    }

    /**
     * Walks the tree depth first and collects the text of each TextView whose id is artist_name,
     * in tree order. A leaf view that is not such a TextView adds nothing.
     */
    private static java.util.List<String> names(android.view.View root) {
        java.util.List<String> found = new java.util.ArrayList<String>();
        if (root instanceof TextView && root.getId() == R.id.artist_name) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                found.addAll(names(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /** The header's album, song and news rows, by their text and title. */
    private static void rowsOf(android.view.View root, java.util.Map<String, android.view.View> found) {
        // The key is the text_message text, then " / ", then the text_title text, so an empty
        // title gives a key ending in " / ". Two rows with the same texts share a key, and the
        // later one wins.
        if (root.getId() == R.id.layout_item_group) {
            found.put(((TextView) root.findViewById(R.id.text_message)).getText() + " / "
                    + ((TextView) root.findViewById(R.id.text_title)).getText(), root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                rowsOf(((android.view.ViewGroup) root).getChildAt(i), found);
            }
        }
    }

    /** Artist 1002 made a my artist, and My Page's my-artist list opened on her. */
    private ActivityController<MyPageActivity> myArtistListWithHanaIto() throws Exception {
        // The artist must be saved as a my artist before the list opens, so the list's load finds
        // her.
        assertEquals(MyArtistManager.ResultCode.SUCCESS, new MyArtistManager(app).registerArtistById(1002));
        ActivityController<MyPageActivity> controller = Robolectric.buildActivity(MyPageActivity.class,
                new Intent("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST").setClass(app, MyPageActivity.class)).setup();
        settle();
        // Robolectric runs the list's first load (begun in onStart) before the window's first
        // layout, which a device never does, and the list waits; back on the screen it loads
        controller.pause().stop().restart().start().resume();
        settle();
        return controller;
    }

    @Test
    public void myArtistsNewsListsAndOneOpens() throws Exception {
        ActivityController<MyPageActivity> controller = myArtistListWithHanaIto();
        MyArtistListFragment list = (MyArtistListFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(MyPageActivity.myArtistListTag);
        android.widget.ListView rows = (android.widget.ListView) list.getView().findViewById(R.id.listview);
        java.util.Map<String, android.view.View> items = new java.util.HashMap<String, android.view.View>();
        // Only positions 0 to the header count minus one are header views. getView with a null
        // convertView builds each header fresh from the adapter.
        for (int i = 0; i < rows.getHeaderViewsCount(); i++) {
            rowsOf(rows.getAdapter().getView(i, null, rows), items);
        }
        // her new album and song, and her news; none of another artist's
        android.view.View hers = null;
        for (String row : items.keySet()) {
            // The artist name is checked in each key, so no row of the header may belong to the
            // other artist.
            assertFalse(row, row.contains("The Tides"));
            // Keeps the one row whose message is her news title. Any other row leaves the earlier
            // match in place.
            hers = row.startsWith("New single from Hana Ito / ") ? items.get(row) : hers;
        }
        assertTrue(items.keySet().toString(), items.containsKey("Hana Ito / Small Rooms") && items.containsKey("Hana Ito / Paper Boats"));

        // Clicking the news row starts an activity, and the started intent is read back from the
        // shadow activity.
        hers.performClick();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("jp.alvono.android.store.MyPageActivity.START_NEWS_DETAIL", opened.getAction());
        // The detail page is built from the very intent the app started, as the system would
        // launch it.
        MyPageActivity detailPage = Robolectric.buildActivity(MyPageActivity.class, opened).setup().get();
        settle();
        Fragment detail = detailPage.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(detail), detail instanceof NewsDetailFragment);
        assertEquals("New single from Hana Ito",
                ((TextView) detail.getView().findViewById(R.id.news_detail_title)).getText().toString());
    }

    @Test
    public void herNewsWithoutDescriptionOrDateStillListsWithHerAlbumAndSong() throws Exception {
        ActivityController<MyPageActivity> controller = myArtistListWithHanaIto();
        // Clears the description and the date of news row N002 through the content provider.
        // Exactly one row must change, or the test stops here.
        android.content.ContentValues none = new android.content.ContentValues();
        none.putNull("news_description");
        none.putNull("news_datetime");
        assertEquals(1, app.getContentResolver().update(jp.alvono.android.store.provider.news.NewsContract.ArtistsNewsTable.uri,
                none, "news_id=?", new String[] {"N002"}));
        // The header layout is inflated on its own with no parent, so only the header controller
        // fills it.
        android.view.View root = android.view.LayoutInflater.from(controller.get())
                .inflate(R.layout.include_myartist_list_header_news, null, false);
        // The controller gets one MediaParcelable that carries only my-artist id 1002, and load
        // followed by settle fills the rows from that id.
        MyArtistHeaderController header = new MyArtistHeaderController(root);
        MediaParcelable hana = new MediaParcelable();
        hana.setMyArtistId("1002");
        header.setMediaList(new java.util.ArrayList<MediaParcelable>(java.util.Collections.singletonList(hana)));
        header.load();
        settle();
        java.util.Map<String, android.view.View> items = new java.util.HashMap<String, android.view.View>();
        rowsOf(root, items);
        // The news key ending in " / " shows the row is still listed even with an empty title
        // text, next to her album and song rows.
        assertTrue(items.keySet().toString(), items.containsKey("New single from Hana Ito / ")
                && items.containsKey("Hana Ito / Small Rooms") && items.containsKey("Hana Ito / Paper Boats"));
    }

    /** Taps a my-artist cell of the screen; the artist-info dialog opens and gives the id of her latest song. */
    private static String latestSongInTheInfoOf(android.support.v4.app.FragmentActivity screen, android.view.View cell)
            throws InterruptedException {
        // Taps the cell, lets the dialog load, then reads the Music2 stored as the tag of
        // musicClickHide in the first artist-info dialog found. It returns null when no such
        // dialog is open.
        cell.performClick();
        settle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyArtistInfoDialogFragment) {
                return ((Music2) f.getView().findViewById(R.id.musicClickHide).getTag()).id;
            }
        }
        return null;
    }

    @Test
    public void aMyArtistTappedInTheListOnHomeAndOnMyPageShowsHerInfoAndSongs() throws Exception {
        ActivityController<MyPageActivity> controller = myArtistListWithHanaIto();
        android.widget.ListView rows = (android.widget.ListView) controller.get().getSupportFragmentManager()
                .findFragmentByTag(MyPageActivity.myArtistListTag).getView().findViewById(R.id.listview);
        // Position header count is the first artist row, because the header views come first.
        android.view.View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        // The tappable cell is the parent of the name view, and the same song id must come from
        // each of the three screens.
        assertEquals("M004", latestSongInTheInfoOf(controller.get(), (android.view.View) row.findViewById(R.id.artist_name).getParent()));

        MenuActivity home = Robolectric.buildActivity(MenuActivity.class, new Intent().setClass(app, MenuActivity.class)).setup().get();
        settle();
        // The home list is reached through HomeFragment.getInstance, and its first my-artist cell
        // is tapped.
        assertEquals("M004", latestSongInTheInfoOf(home, HomeFragment.getInstance().getView().findViewById(R.id.home_myartist_list_item_1)));

        MyPageActivity page = open("jp.alvono.android.store.MyPageActivity.START_MYPAGE");
        assertEquals("M004", latestSongInTheInfoOf(page, page.getSupportFragmentManager().findFragmentByTag("mypage").getView()
                .findViewById(R.id.home_myartist_list_item_1)));
    }

    /** Her profile, opened from her info, is still shown after the screen is made again (a turn of the device). */
    @Test
    public void herProfileStaysShownWhenTheScreenIsMadeAgain() throws Exception {
        ActivityController<MyPageActivity> controller = myArtistListWithHanaIto();
        android.widget.ListView rows = (android.widget.ListView) controller.get().getSupportFragmentManager()
                .findFragmentByTag(MyPageActivity.myArtistListTag).getView().findViewById(R.id.listview);
        android.view.View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        // The song id is not needed here. The call is made only to open her info dialog.
        latestSongInTheInfoOf(controller.get(), (android.view.View) row.findViewById(R.id.artist_name).getParent());
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MyArtistInfoDialogFragment) {
                // Tapping the more button in the info dialog opens her profile dialog.
                f.getView().findViewById(R.id.artist_profile_more).performClick();
            }
        }
        settle();
        // recreate destroys the activity and builds it again, and the fragment manager restores
        // its fragments from saved state.
        controller.recreate();
        settle();
        android.app.Dialog profile = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            // The last description dialog found wins, and its Dialog is used to read the title and
            // the text.
            profile = f instanceof ArtistInfoDescriptionDialogFragment ? ((ArtistInfoDescriptionDialogFragment) f).getDialog() : profile;
        }
        assertEquals("Hana Ito", ((TextView) profile.findViewById(R.id.text_title)).getText().toString());
        assertEquals("A singer-songwriter.", ((TextView) profile.findViewById(R.id.artist_description)).getText().toString());
    }

    /** With a second my artist saved ahead of her, her info still gives her latest song, not her last one. */
    @Test
    public void withTwoMyArtistsHerInfoStillGivesHerLatestSong() throws Exception {
        MyArtistManager artists = new MyArtistManager(app);
        assertEquals(MyArtistManager.ResultCode.SUCCESS, artists.registerArtistById(1002));
        // 1002 is saved first and 1001 after it. The helper below then registers 1002 once more.
        assertEquals(MyArtistManager.ResultCode.SUCCESS, artists.registerArtistById(1001));
        try {
            ActivityController<MyPageActivity> controller = myArtistListWithHanaIto();
            android.widget.ListView rows = (android.widget.ListView) controller.get().getSupportFragmentManager()
                    .findFragmentByTag(MyPageActivity.myArtistListTag).getView().findViewById(R.id.listview);
            android.view.ViewGroup line = (android.view.ViewGroup) rows.getAdapter()
                    .getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.myartist_list_line);
            android.view.View hers = null;
            // Goes through each cell in the row and keeps the parent of the name view that reads
            // her name, so the tap does not depend on where she sits in the row.
            for (int i = 0; i < line.getChildCount(); i++) {
                TextView name = (TextView) line.getChildAt(i).findViewById(R.id.artist_name);
                hers = "Hana Ito".equals(name.getText().toString()) ? (android.view.View) name.getParent() : hers;
            }
            assertEquals("M004", latestSongInTheInfoOf(controller.get(), hers));
        } finally {
            // Both ids are deleted in finally, so they are removed even when an assertion fails.
            artists.deleteArtist("1001");
            artists.deleteArtist("1002");
        }
    }

    /** Scrolled to its second row when the list reloads, the list still starts that row with the light cell. */
    @Test
    public void theSecondRowKeepsTheCheckerboardWhenTheListReloads() throws Exception {
        android.widget.ListView rows = (android.widget.ListView) myArtistListWithHanaIto().get().getSupportFragmentManager()
                .findFragmentByTag(MyPageActivity.myArtistListTag).getView().findViewById(R.id.listview);
        // The ListView wraps its artist adapter in a HeaderViewListAdapter, so the cast reaches
        // the adapter that holds the artist rows.
        android.widget.ArrayAdapter<MediaParcelable> artists = (android.widget.ArrayAdapter<MediaParcelable>)
                ((android.widget.HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        // Five more artists are added so that the list gets a second row.
        for (int i = 0; i < 5; i++) {
            MediaParcelable artist = new MediaParcelable();
            artist.setArtistName("Artist " + i);
            artists.add(artist);
        }
        // The first row sits at the header count and the second one position after it.
        int second = rows.getHeaderViewsCount() + 1;
        // There are two passes. The first selects the row before the second one, and the second
        // selects the second row itself, each time after notifyDataSetChanged as a reload would
        // do. Measuring and laying out the list at 480 by 1 pixels applies the selection, so the
        // selected row becomes a child of the list.
        for (int row = second - 1; row <= second; row++) {
            artists.notifyDataSetChanged();
            rows.setSelection(row);
            rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(1, android.view.View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 1);
        }
        // A child index is the adapter position minus the first visible position.
        android.view.View cell = rows.getChildAt(second - rows.getFirstVisiblePosition()).findViewById(R.id.artist_image);
        // The artist image cell's background must be the panel's right gray colour.
        assertEquals(app.getResources().getColor(R.color.app_home_color_panel_right_gray),
                ((android.graphics.drawable.ColorDrawable) cell.getBackground()).getColor());
    }

    @Test
    public void anArtistIsRegisteredAsMyArtistShownAndRemoved() throws Exception {
        MyPageActivity page = open("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
        MyArtistListFragment list = (MyArtistListFragment) page.getSupportFragmentManager()
                .findFragmentByTag(MyPageActivity.myArtistListTag);
        android.widget.ListView rows = (android.widget.ListView) list.getView().findViewById(R.id.listview);
        // The data row count excludes headers and footers, and zero means no my artist is saved
        // yet.
        assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());

        // "add to my artist" for the artist now playing: the register dialog finds her in the store
        SessionState.setArtistName("Hana Ito");
        MyArtistRegisterDialogFragment register = new MyArtistRegisterDialogFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("key_my_artist_state", MyArtistRegisterDialogFragment.RegisterState.STATE_ARTIST_SEARCH.getCode());
        register.setArguments(args);
        // With the list as its listener, the list learns of the new artist and shows her without
        // being opened again.
        register.setListener(list);
        register.show(page.getSupportFragmentManager(), "register");
        settle();
        register.getView().findViewById(R.id.btn_dialog_right).performClick();
        settle();
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        android.view.View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        // names searches the whole row, so it finds her name wherever her cell sits.
        assertTrue(names(row).toString(), names(row).contains("Hana Ito"));

        // the list's edit button: she is chosen and removed; the list, reloaded from the server, is empty
        list.getView().findViewById(R.id.footer_myartist_edit).performClick();
        settle();
        MyArtistListEditDialogFragment edit = null;
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            // The last edit dialog found among the fragments is used.
            edit = f instanceof MyArtistListEditDialogFragment ? (MyArtistListEditDialogFragment) f : edit;
        }
        android.widget.ListView choices = (android.widget.ListView) edit.getView().findViewById(R.id.myartist_edit_list);
        // The click is made at child and position 1 of the edit list, and the right button then
        // confirms the removal.
        choices.performItemClick(choices.getChildAt(1), 1, 0);
        edit.getView().findViewById(R.id.btn_dialog_right).performClick();
        settle();
        // After the removal the list reloads and has no data rows again.
        assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }

}
