/*
 * Drives the app under Robolectric from its splash activity through the screens a user reaches,
 * with a local StoreServer answering the app's network calls. setUp starts that server, clears
 * selected static singletons by reflection, and wires bindService for ConnectionService and
 * MediaScannerManagerService to service instances created in the test; the kept ConnectionService
 * controller is also where settle() delivers the commands the app starts. Most tests go through
 * startHome, which grants permissions, writes the flags that skip terms and tutorials, runs
 * SplashActivity and then starts the MenuActivity intent it produced. Asynchronous work is pushed
 * forward by settle(), which alternates main-looper idling, delivery of queued service starts and
 * short sleeps. The build type and the server's update mode are process-wide and are reset after
 * each test.
 */
package jp.alvono.android.store;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.AlbumDetailRequest;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.LogoutDialogFragment;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.notice.NoticeManager;
import jp.alvono.android.store.permission.PermissionActivity;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.service.MediaScannerManagerService;
import jp.alvono.android.store.util.HiresDeviceManager;
import jp.alvono.android.store.util.IgnoreArtistsManager;
import jp.alvono.android.store.util.InquiryHelper;
import standin.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as a user meets it, from the launcher with the stand-in store server running:
 * terms, permissions, tutorial, home with the drawer, the session token, links, help and login.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The Robolectric application every helper works through; set in setUp before any test body
     * runs.
     */
    private Application app;
    /**
     * Default shared preferences of the application, so the tests read and write the same flags
     * the app stores (terms agreed, tutorials shown, member id, report switch).
     */
    private SharedPreferences prefs;
    /** The ConnectionService every activity binds; started commands are run on it too. */
    private ServiceController<ConnectionService> connection;
    /**
     * Counter passed as the startId of each command delivered to the connection service; it is
     * pre-incremented, so the first delivered command gets 1 and every later one a distinct,
     * larger id.
     */
    private int startId;

    /**
     * Order matters here: the server is started first, the singletons are cleared before the
     * application is looked up, and both services are bound before any test starts an activity
     * that binds to them.
     */
    @Before
    public void setUp() throws Exception {
        // started inside the test's environment, so its HTTPS side uses the security provider the
        // app's connections use (started in @BeforeClass, the TLS handshake with the app fails)
        StoreServer.start();
        // Clears objects left in static fields by the previous test before anything in this test
        // can reach them.
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // as on a device, unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Only create() runs here, so the service has had onCreate but no start command; commands
        // reach it later through settle().
        connection = Robolectric.buildService(ConnectionService.class).create();
        // The registered intent carries both the component and the BIND action; bind() hands
        // Robolectric the binder that onBind returns for that intent.
        bind(new Intent(app, ConnectionService.class)
                .setAction("jp.alvono.android.store.service.ConnectionService.BIND"), connection.get());
        // Created and bound the same way, but not kept in a field, so settle() never delivers
        // started commands to this service.
        bind(new Intent(app, MediaScannerManagerService.class),
                Robolectric.buildService(MediaScannerManagerService.class).create().get());
    }

    /** The build type is process-wide; a test that switched to a develop build switches back. */
    @After
    public void releaseBuild() {
        // Reset after every test rather than inside the switcher tests, so a failing assertion
        // there cannot leave the next test on a develop build.
        BuildType.setRelease();
        // Null puts the server back in the mode the tests that never call setUpdate rely on.
        StoreServer.setUpdate(null);
    }

    /** Each test is a new process for the app: its process-wide singletons start empty. */
    private static void freshProcess() throws Exception {
        // Each row is a class and the name of a static field declared on that exact class;
        // getDeclaredField does not search superclasses, so a renamed or moved field makes setUp
        // throw NoSuchFieldException for every test.
        Object[][] singletons = {{HomeFragment.class, "sInstance"}, {IgnoreArtistsManager.class, "sInstance"},
                {HiresDeviceManager.class, "sInstance"}, {NoticeManager.class, "instance"},
                {jp.alvono.android.store.permission.PermissionController.class, "staticDialog"}};
        for (Object[] singleton : singletons) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            // Needed because the fields need not be public; without it set() throws
            // IllegalAccessException.
            field.setAccessible(true);
            // The target argument is null because the fields are static; writing null drops the
            // previous test's object.
            field.set(null, null);
        }
    }

    /** Lets the app's bindService reach the real service, as the system would. */
    private void bind(Intent intent, Service service) {
        // onBind is called directly, once, at registration time, and that binder is what the app's
        // bindService receives for this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @Test
    public void firstRunShowsTheTermsAndDecliningClosesTheApp() {
        // Granting every required permission keeps the splash on its own screen; without it the
        // splash leaves for PermissionActivity, as the missing-permission test shows.
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        // Nothing has been written to the preferences yet, so the splash sees a first run and
        // shows the terms.
        SplashActivity splash = start(SplashActivity.class, launcherIntent());

        AlertDialog terms = termsDialog(splash);
        assertTrue(terms.isShowing());
        assertEquals(app.getString(R.string.tos_dialog_title), title(terms));
        // The negative button is the decline answer.
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the click's posted work and the resulting finish run before the assertions.
        settle();

        assertTrue(splash.isFinishing());
        // getBoolean with a false default only returns true if the app stored true, so this passes
        // whether the key is absent or false.
        assertFalse(prefs.getBoolean("key_tos_agreed", false));
        // Declining must start nothing: no tutorial, no permission screen, no home.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void acceptingTheTermsLeadsThroughTheTutorialToTheHomeScreenWithTheDrawer() {
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        SplashActivity splash = start(SplashActivity.class, launcherIntent());
        // The positive button accepts; after settle() the agreement flag must be stored.
        termsDialog(splash).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(prefs.getBoolean("key_tos_agreed", false));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // Built from the exact intent the splash sent, so any extras the splash set reach the
        // tutorial.
        TutorialActivity tutorial = start(TutorialActivity.class, next);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        // The start button moves the pager from page 0 to page 1, which is asserted next.
        tutorial.findViewById(R.id.btn_tutorial_start).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        // Jumps without smooth scrolling to the last index, count - 1; with, say, 5 pages that is
        // index 4, where the store button is.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        settle();
        tutorial.findViewById(R.id.btn_store).performClick();
        settle();
        // The store button finishes the tutorial as well as starting the next screen.
        assertTrue(tutorial.isFinishing());

        next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // MenuActivity is built from the tutorial's intent, so whatever the tutorial asked for
        // travels with it.
        MenuActivity menu = start(MenuActivity.class, next);
        assertFalse(menu.isFinishing());
        Fragment shown = menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof HomeFragment);
        // the tutorial's store button goes on from the home screen to the store
        assertEquals(StoreActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        DrawerLayout drawer = (DrawerLayout) menu.findViewById(R.id.drawer_layout);
        // The false argument opens the drawer without animation, so it is open as soon as the
        // looper has run.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView items = (ListView) menu.findViewById(R.id.drawer_menu);
        // The drawer lists one item fewer than the main_menu array; an array of 10 strings would
        // give an adapter count of 9.
        assertEquals(app.getResources().getStringArray(R.array.main_menu).length - 1, items.getAdapter().getCount());
    }

    @Test
    public void aMissingPermissionOpensThePermissionScreenAndGrantingItStartsTheAppAgain() {
        // Unlike the other tests no permission is granted, so the splash finds the required ones
        // missing.
        SplashActivity splash = start(SplashActivity.class, launcherIntent());

        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        PermissionActivity permissions = start(PermissionActivity.class, next);
        // Runs main-looper tasks scheduled up to one second ahead, so a delayed post that shows
        // the dialog has run before it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // getLatestDialog returns the most recently shown dialog in the whole test, so this relies
        // on the permission question being the last one shown.
        AlertDialog ask = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        assertTrue(ask.isShowing());
        assertFalse(permissions.isFinishing());

        // "next" asks the system; the user grants, and the app starts again from the splash
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The shadow records the requestPermissions call the button made, with its code and
        // permission names.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // The same code is passed back to onRequestPermissionsResult below; a different one would
        // not be matched by the activity.
        assertEquals(218, request.requestCode);
        // Both sides must say granted: the shadow grant makes later permission checks pass, while
        // the result array tells the activity.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is filled with 0, which equals PackageManager.PERMISSION_GRANTED, so
        // every requested permission reads as granted.
        int[] granted = new int[request.requestedPermissions.length];
        // Called by hand because Robolectric does not deliver permission results on its own.
        permissions.onRequestPermissionsResult(218, request.requestedPermissions, granted);
        assertEquals(SplashActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
    }

    /** After an install or update, the home screen asks to exempt the app from battery optimisation. */
    @Test
    public void theHomeScreenAsksToSkipBatteryOptimisationAfterAnUpdate() {
        // startHome has already run the splash and settled, so the dialog found next was shown
        // during the home screen's start.
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));

        AlertDialog battery = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(battery.isShowing());
        assertEquals(app.getString(R.string.dialog_message_text4_id), String.valueOf(shadowOf(battery).getMessage()));
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(battery.isShowing());
        Intent next;
        // Each call removes one queued activity; the loop skips everything the home screen started
        // before and stops at the battery-optimisation request or when the queue runs out, leaving
        // null.
        do {
            next = shadowOf(menu).getNextStartedActivity();
        } while (next != null && !android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(next.getAction()));
        assertNotNull(next);
        // The request names this app by a package: URI.
        assertEquals("package:" + app.getPackageName(), next.getDataString());
    }

    /**
     * A drawer item opens its library page, the mini-player with nothing queued opens the
     * library, and "App OFF" stops the player and closes the app's screens.
     */
    @Test
    public void theDrawerAndTheMiniPlayerOpenTheLibraryAndAppOffClosesTheApp() {
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));
        // The empty body is intended: each call in the condition removes one queued activity, so
        // the loop leaves the queue empty and later reads see only what the next step starts.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // what the home screen opened on its own
        }

        // Item id 8 must lead to LibraryActivity with the library page action and page 0.
        Intent artists = drawerItem(menu, 8);
        assertEquals(LibraryActivity.class.getName(), artists.getComponent().getClassName());
        assertEquals("action_start_library_page", artists.getAction());
        // The -1 default tells a missing extra apart from page 0.
        assertEquals(0, artists.getIntExtra("key_value_select_page", -1));

        // Tapping the mini-player title with nothing queued must open LibraryActivity too.
        menu.findViewById(R.id.miniplayer_text_title).performClick();
        assertEquals(LibraryActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Starts the library from the intent the drawer produced, so the rest of the test runs on
        // LibraryActivity.
        LibraryActivity library = start(LibraryActivity.class, artists);
        Intent finish = drawerItem(library, 24);
        assertTrue(library.isFinishing());
        // drawerItem emptied the application's started-service queue before the click, so the
        // first entry now is the stop command the tap sent.
        assertEquals("jp.alvono.android.store.mediaservice.STOP", shadowOf(app).getNextStartedService().getAction());
        assertEquals(MenuActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals("jp.alvono.android.store.MenuActivity.APPLICATION_FINISH", finish.getAction());
        // The finish intent is delivered by hand as a new intent to the running home screen, which
        // must then finish.
        menu.onNewIntent(finish);
        assertTrue(menu.isFinishing());
    }

    /** Taps the drawer's item with the given menu id and gives the screen it opens. */
    private Intent drawerItem(BaseActivity activity, long id) {
        // Empties the started-service queue so the caller's next read sees only services started
        // by this tap.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services started so far
        }
        ListView items = (ListView) activity.findViewById(R.id.drawer_menu);
        // Items are matched by getItemId, not by position; positions and ids need not agree, since
        // the drawer shows one item fewer than the menu array.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItemId(i) == id) {
                // performItemClick needs a row view; getView with a null convertView builds a
                // fresh one for position i.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, id);
                // Advances the main looper by 200 ms so a click handler that posts with a delay
                // has run.
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                // Null when the tap started no activity yet; the login caller ignores this result
                // and polls for the browser itself.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // Reached only when no adapter row has the requested id.
        throw new AssertionError("no drawer item " + id);
    }

    @Test
    public void theHomeScreenGetsItsSessionTokenFromTheServer() {
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));

        // Read after startHome's settles, which gave the startup server call time to finish and
        // store the token.
        String token = PreferenceStore.getAppFront2Token(app);
        assertNotNull(token);
        // Checking the prefix as well as non-null keeps an empty or placeholder value from
        // passing.
        assertTrue(token.startsWith("token-"));
        // No dialog fragment with a live dialog: no update prompt and no error.
        assertNull(shownDialog(menu));
    }

    /** A server announcing a required update stops the app; "update" opens the new version's page. */
    @Test
    public void aRequiredUpdateIsAnnouncedAndUpdatingClosesTheApp() {
        // Set before startHome so the server's very first answer carries the required update.
        StoreServer.setUpdate("force");
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // what the home screen opened on its own
        }

        // shownDialog returns the first dialog fragment with a live dialog; the update notice must
        // be that one.
        AlertDialog update = (AlertDialog) shownDialog(menu).getDialog();
        assertEquals(app.getString(R.string.dialog_message_error_force_update), String.valueOf(shadowOf(update).getMessage()));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(menu.isFinishing());
        // Updating also clears the stored session token.
        assertNull(PreferenceStore.getAppFront2Token(app));
        Intent page = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The opened page is the server's latest-version address on the local test port.
        assertEquals("http://localhost:18080/app/latest", page.getDataString());
    }

    /** An optional update is offered; "later" keeps the app running with its session. */
    @Test
    public void anOptionalUpdateIsOfferedAndLaterKeepsTheAppRunning() {
        // Set before start so the first answer offers the optional update.
        StoreServer.setUpdate("optional");
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));

        AlertDialog offer = (AlertDialog) shownDialog(menu).getDialog();
        assertEquals(app.getString(R.string.dialog_message_error_optional_update), String.valueOf(shadowOf(offer).getMessage()));
        // The "later" button is found by its label on either side, so the test holds whichever
        // button the app puts it on; only the matching one is clicked.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (app.getString(R.string.dialog_label_later).contentEquals(offer.getButton(which).getText())) {
                offer.getButton(which).performClick();
            }
        }
        settle();
        assertFalse(offer.isShowing());
        assertFalse(menu.isFinishing());
        // The session token is still stored after "later".
        assertNotNull(PreferenceStore.getAppFront2Token(app));
    }

    @Test
    public void aDeviceWithoutAnIdentityIsToldItIsUnsupportedAndTheAppCloses() {
        // An empty IMEI from the telephony shadow gives the device no identity.
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("");
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));

        DialogFragment shown = shownDialog(menu);
        assertNotNull(shown);
        AlertDialog unsupported = (AlertDialog) shown.getDialog();
        // The dialog is told apart by its title, read through the shadow.
        assertEquals(app.getString(R.string.dialog_title_unsupported_device), title(unsupported));
        unsupported.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(menu.isFinishing());
    }

    /** The home screen shows the server's latest notice (a secret one left out) as its banner; a tap opens it. */
    @Test
    public void theHomeScreenShowsTheLatestNoticeAndATapOpensIt() {
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));
        android.widget.TextView banner = (android.widget.TextView) menu.findViewById(R.id.home_information_title);
        // Polls because the notice arrives asynchronously; each settle() sleeps 20 × 50 ms, so 100
        // rounds allow roughly 100 seconds before giving up.
        for (int i = 0; i < 100 && !"Maintenance".contentEquals(banner.getText()); i++) {
            settle();
        }
        // Compared with toString because getText returns a CharSequence.
        assertEquals("Maintenance", banner.getText().toString());
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // what the home screen opened on its own
        }

        // Tapping the banner's container, not the title view, opens the notice.
        menu.findViewById(R.id.home_information).performClick();
        Intent notice = shadowOf(menu).getNextStartedActivity();
        assertEquals("jp.alvono.android.store.InformationActivity", notice.getComponent().getClassName());
        // The started intent carries the id of the notice shown in the banner.
        assertEquals("I002", notice.getStringExtra("announcement_id"));
    }

    @Test
    public void theServerListsAreLoadedAfterTheToken() {
        startHome(new Intent(app, MenuActivity.class));

        // Polls for the ignore-artists list; the hi-res device list is checked only after, on the
        // assumption that it is stored by the time the first one is.
        for (int i = 0; i < 100 && !prefs.contains("ignore_artists_list_key"); i++) {
            settle();
        }
        assertTrue(prefs.contains("ignore_artists_list_key"));
        assertTrue(prefs.contains("support_hires_device_list"));
    }

    /** The server's promotion for the home screen is kept and shown from the next start on; its link opens. */
    @Test
    public void theServersHomePromotionIsShownOnTheHomeScreenAndItsLinkOpens() throws Exception {
        // The first start fetches the promotions and stores them under promotion_list_key.
        startHome(new Intent(app, MenuActivity.class));
        // Polled for because the promotion is saved after a server call; at most about 100
        // seconds.
        for (int i = 0; i < 100 && !prefs.contains("promotion_list_key"); i++) {
            settle();
        }

        // Clears the singletons but keeps the preferences, so the second start has to read the
        // promotion back from storage.
        freshProcess();
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // what the home screen opened on its own
        }
        android.view.ViewGroup frame = (android.view.ViewGroup) menu.findViewById(R.id.ll_text_frame);
        // The message is the second child of the frame's first child; a layout change that moves
        // it breaks this index path.
        android.widget.TextView text = (android.widget.TextView) ((android.view.ViewGroup) frame.getChildAt(0)).getChildAt(1);
        assertEquals("New songs every Wednesday.", text.getText().toString());
        // Tapping the message text itself opens its link in a VIEW intent.
        text.performClick();
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/store", browser.getDataString());
    }

    /** A screen's promotion that comes without messages does not stop the others from being kept. */
    @Test
    public void aPromotionWithoutMessagesStillLetsTheHomePromotionBeKept() {
        // No messages are set on this one, so it carries whatever ScreenMessages holds by default.
        jp.alvono.android.store.notice.ScreenMessages ranking = new jp.alvono.android.store.notice.ScreenMessages();
        ranking.setScreenName("Ranking");
        jp.alvono.android.store.notice.ScreenMessages home = new jp.alvono.android.store.notice.ScreenMessages();
        home.setScreenName("Home");
        home.setMessages(java.util.Arrays.asList(
                new jp.alvono.android.store.notice.MessageItem("Text", "New songs every Wednesday.", null)));

        // Both go in one call with the message-less one first, so trouble with it would show as
        // the home promotion missing.
        NoticeManager.getInstance(app).savePromotions(java.util.Arrays.asList(ranking, home));

        // Read back through AdvertisingHelper rather than NoticeManager, so the check covers the
        // stored form and not only what was passed in.
        assertEquals("New songs every Wednesday.", jp.alvono.android.store.util.AdvertisingHelper
                .loadPromotionInfo(app, "Home").getMessages().get(0).getContent());
    }

    @Test
    public void theSwitcherProviderKnowsTheBuildsBranchAndCommit() {
        // Null projection, selection and sort order ask the provider for its whole info row.
        android.database.Cursor info = app.getContentResolver().query(
                jp.alvono.android.store.provider.aplswitcher.AplSwitcherProvider.CONTENT_URI, null, null, null, null);
        // moveToFirst returns false on an empty cursor, so this also checks that a row exists.
        assertTrue(info.moveToFirst());
        assertEquals("3.8.80", info.getString(info.getColumnIndexOrThrow("branch")));
        assertEquals("45ec3304", info.getString(info.getColumnIndexOrThrow("commit_id")));
        // The cursor is closed once its two columns are checked.
        info.close();
    }

    @Test
    public void linksOpenTheStoreItemTheRankingTheNoticesASearchAndAFeaturePage() {
        // startedFrom runs each link through a new splash-and-home start inside this one test.
        Intent item = startedFrom("megaplus://store?type=music&id=M001");
        assertEquals(StoreActivity.class.getName(), item.getComponent().getClassName());
        // A store item link leads to StoreActivity with the track action and the id from the
        // link's query.
        assertEquals("action_start_activity_track_artist_list", item.getAction());
        assertEquals("M001", item.getStringExtra("music_id"));

        Intent ranking = startedFrom("megaplus://media?category=ranking&key=SINGLE&term=daily");
        assertEquals(StoreActivity.class.getName(), ranking.getComponent().getClassName());
        assertEquals("action_start_ranking_list", ranking.getAction());
        // The link's term parameter is passed on as an extra.
        assertEquals("daily", ranking.getStringExtra("term"));

        // The recoplus scheme is routed as well as megaplus.
        Intent notices = startedFrom("recoplus://information");
        assertEquals("jp.alvono.android.store.InformationActivity", notices.getComponent().getClassName());

        Intent search = startedFrom("megaplus://search?word=tides&key=FREE");
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The word parameter becomes the SearchManager.QUERY extra.
        assertEquals("tides", search.getStringExtra(android.app.SearchManager.QUERY));

        Intent feature = startedFrom("megaplus://loadurl/http://localhost:18080/web/store/feature/summer");
        assertEquals("action_start_store_feature", feature.getAction());
        // Everything after loadurl/ is passed on as the url extra, scheme included.
        assertEquals("http://localhost:18080/web/store/feature/summer", feature.getStringExtra("url"));
    }

    @Test
    public void helpOpensItsUrlInTheBrowser() {
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // what the home screen opened on its own
        }

        // Called directly on the home screen with false as its argument.
        menu.openHelpUrl(false);
        Intent browser = null;
        // Polls one started activity after each settle, since the help address is only known after
        // an asynchronous step; null means nothing was started yet.
        for (int i = 0; i < 100 && browser == null; i++) {
            settle();
            browser = shadowOf(menu).getNextStartedActivity();
        }
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The data string doubles as the failure message, so a mismatch shows the actual address.
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://localhost:18080/help/"));
    }

    /** Close on the help-load error leaves it closed; Reload asks for the help page again. */
    @Test
    public void theHelpLoadErrorReloadsOnlyOnReload() throws Exception {
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));
        // A one-element array lets the lambda store the opened address while the variable stays
        // effectively final.
        final String[] opened = new String[1];
        // The second constructor argument is called with an address and a name when the helper
        // opens a page; only the address is kept.
        InquiryHelper helper = new InquiryHelper(menu, (url, name) -> opened[0] = url);
        // requestListener is read by reflection so the test can hand it a response directly
        // instead of going through a real help request.
        Field listener = InquiryHelper.class.getDeclaredField("requestListener");
        listener.setAccessible(true);
        // A real call for an album id, whose result is used as the failed response given to the
        // helper.
        ApiResult failure = AppFrontApiHelper.request(app, new AlbumDetailRequest(app, "AL999"));
        // the dialog's "Close" is its negative button and "Reload" its positive one
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            ((RequestHelper.RequestListener) listener.get(helper)).onResponse(null, failure);
            settle();
            // The error dialog is looked up by its fragment tag after each failure.
            DialogFragment error = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("help_load_error");
            ((AlertDialog) error.getDialog()).getButton(button).performClick();
            // Two settles give Reload's request and the page opening time to finish before the
            // check.
            settle();
            settle();
            // Close gives false == (null != null), so it passes; Reload gives true == (address !=
            // null).
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, opened[0] != null);
        }
    }

    @Test
    public void loginWithTheTestMemberSucceedsAndAWrongPasswordIsRefused() {
        // Built on the application alone, with no activity.
        LoginHelper helper = new LoginHelper(app);
        assertEquals(LoginHelper.LoginResult.SUCCESS, helper.login());

        // Any result other than SUCCESS passes for the wrong password.
        assertFalse(LoginHelper.LoginResult.SUCCESS == helper.signIn("test@example.com", "wrong", "MAILADDRESS", false));
        // A refused sign-in leaves the app logged out.
        assertFalse(LoginHelper.isLoggedIn(app));

        assertEquals(LoginHelper.LoginResult.SUCCESS, helper.signIn("test@example.com", "secret123", "MAILADDRESS", false));
        assertTrue(LoginHelper.isLoggedIn(app));
        // A successful sign-in stores the member's registration id.
        assertEquals("MEM001", prefs.getString("key_alvono_member_registration_id", null));
    }

    @Test
    public void loggingOutForgetsTheMember() {
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));
        assertEquals(LoginHelper.LoginResult.SUCCESS,
                new LoginHelper(app).signIn("test@example.com", "secret123", "MAILADDRESS", false));

        // Shown by the test itself; the "logout" tag is how the fragment is found after settling.
        new LogoutDialogFragment().show(menu.getSupportFragmentManager(), "logout");
        settle();
        DialogFragment logout = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("logout");
        ((AlertDialog) logout.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(LoginHelper.isLoggedIn(app));
        // Logging out removes the stored registration id, so the null default comes back.
        assertNull(prefs.getString("key_alvono_member_registration_id", null));
    }

    /**
     * "Login" in the drawer opens the member site's login page in the browser; the site's
     * return link (member host, enable_id) resumes the login through the connection service and
     * the screen the login started from comes back with the member logged in.
     */
    @Test
    public void aLoginInTheBrowserComesBackToTheAppLoggedIn() {
        MenuActivity menu = startHome(new Intent(app, MenuActivity.class));
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // what the home screen opened on its own
        }
        assertFalse(LoginHelper.isLoggedIn(app));

        // Opens the login entry; its return value is ignored because the browser intent arrives
        // only later and is polled for.
        drawerItem(menu, 22);
        Intent browser = null;
        for (int i = 0; i < 100 && browser == null; i++) {
            settle();
            browser = shadowOf(menu).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The data string is the failure message, so a wrong address is shown.
        assertTrue(browser.getDataString(), browser.getDataString().contains("/web/auth/login/login/"));

        // Built as the browser would deliver the site's return link, new-task flag included, aimed
        // at SplashActivity.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("megaplus://member?enable_id=resume-login"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(new ComponentName(app, SplashActivity.class));
        SplashActivity splash = start(SplashActivity.class, back);
        assertTrue(splash.isFinishing());
        // Read from the application's queue, not the splash's.
        Intent resumed = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), resumed.getComponent().getClassName());
        // The link's enable_id value is carried on as the tmpkey extra.
        assertEquals("resume-login", resumed.getStringExtra("tmpkey"));

        // Delivered to the existing home screen, the one the login started from, instead of
        // starting another.
        menu.onNewIntent(resumed);
        // Polled because the resumed login goes through the connection service and the server.
        for (int i = 0; i < 100 && !LoginHelper.isLoggedIn(app); i++) {
            settle();
        }
        assertTrue(LoginHelper.isLoggedIn(app));
        assertEquals("MEM001", prefs.getString("key_alvono_member_registration_id", null));
    }

    /** The member site's purchase-history link with a login key logs the member in and opens the history. */
    @Test
    public void aHistoryLinkWithALoginKeyLogsTheMemberInAndOpensTheHistory() {
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        // commit() writes synchronously, so the splash sees both flags when it starts.
        prefs.edit().putBoolean("key_tos_agreed", true).putBoolean("key_tutorial_displayed", true).commit();
        // Started without startHome, so the splash's next activity can be polled for after the
        // login key is handled.
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("recoplus://history?key=member-login")).setComponent(new ComponentName(app, SplashActivity.class)));

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            settle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertTrue(LoginHelper.isLoggedIn(app));
        assertEquals("MEM001", prefs.getString("key_alvono_member_registration_id", null));
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The history link is forwarded to the home screen as its data.
        assertEquals("megaplus://history", next.getDataString());
        assertTrue(splash.isFinishing());
    }

    /**
     * Logged in, a member-login link for another member asks to change the account; "no"
     * keeps the member, "yes" logs the first one out (its state goes) and the second one in.
     */
    @Test
    public void aLoginLinkForAnotherMemberAsksBeforeSwitchingTheAccount() {
        startHome(new Intent(app, MenuActivity.class));
        assertEquals(LoginHelper.LoginResult.SUCCESS,
                new LoginHelper(app).signIn("test@example.com", "secret123", "MAILADDRESS", false));
        // A flag the first member's logout must remove.
        prefs.edit().putBoolean("key_payment_authorize_completed", true).commit();
        // Kept to compare after each answer: unchanged after "no", different after "yes".
        String firstSession = PreferenceStore.getFrontSession(app);

        // The negative button answers "no"; the history screen is still opened.
        assertEquals("megaplus://history", answerAccountChange(DialogInterface.BUTTON_NEGATIVE).getDataString());
        assertEquals(firstSession, PreferenceStore.getFrontSession(app));
        assertEquals("MEM001", prefs.getString("key_alvono_member_registration_id", null));
        assertTrue(prefs.getBoolean("key_payment_authorize_completed", false));

        // The positive button answers "yes".
        assertEquals("megaplus://history", answerAccountChange(DialogInterface.BUTTON_POSITIVE).getDataString());
        assertTrue(LoginHelper.isLoggedIn(app));
        assertFalse(firstSession.equals(PreferenceStore.getFrontSession(app)));
        assertEquals("MEM002", prefs.getString("key_alvono_member_registration_id", null));
        assertEquals("Second Listener", prefs.getString("key_alvono_member_nick_name", null));
        // contains, not getBoolean, so the key must be gone rather than set to false.
        assertFalse(prefs.contains("key_payment_authorize_completed"));
    }

    /** Opens the second member's login link, answers the account-change question and gives the screen that follows. */
    private Intent answerAccountChange(int button) {
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("recoplus://history?key=second-member-login")).setComponent(new ComponentName(app, SplashActivity.class)));
        DialogFragment confirm = null;
        // Polled because the question appears only after some settles.
        for (int i = 0; i < 100 && confirm == null; i++) {
            settle();
            confirm = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("confirm_account_change");
        }
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        assertEquals(app.getString(R.string.ksd_dialog_confirm_account_exchange_message), String.valueOf(shadowOf(dialog).getMessage()));
        // The splash stays while the question is open.
        assertFalse(splash.isFinishing());
        dialog.getButton(button).performClick();
        // After the answer the splash starts the next screen, polled for up to 100 settles.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            settle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertTrue(splash.isFinishing());
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * With the companion switcher app installed under the app's signature and switched on,
     * the splash makes this a develop build on the switcher's server, with its device identity.
     */
    @Test
    public void theSwitcherAppTurnsTheAppIntoADevelopBuildWithItsServerAndDevice() {
        // The same signature installSwitcher gives the app, so the switcher counts as signed
        // alike.
        installSwitcher(new android.content.pm.Signature("0a0b0c"));
        startHome(new Intent(app, MenuActivity.class));

        assertTrue(BuildType.isDevelop());
        // The server domain is the value the switcher's getVersion returns.
        assertEquals("localhost:18443/dev", PreferenceStore.getServerDomain(app));
        // The device identity is the value its getState returns.
        assertEquals("990000000000017", jp.alvono.android.store.conn.core.DeviceInfo.getInstance().getParams().getImei(app));
    }

    /** A switcher app signed by someone else is not bound; the app stays a release build. */
    @Test
    public void aSwitcherAppWithAnotherSignatureIsIgnored() {
        // Differs from the signature given to the app, so the switcher is not bound.
        installSwitcher(new android.content.pm.Signature("0d0e0f"));
        startHome(new Intent(app, MenuActivity.class));

        assertTrue(BuildType.isRelease());
        // The server domain stays the one from the app's resources.
        assertEquals(app.getString(R.string.server_domain_appfront), PreferenceStore.getServerDomain(app));
    }

    /**
     * On a develop build with user reports turned on, an uncaught exception is written as a
     * report, and the next start sends it to the user-report endpoint.
     */
    @Test
    public void aCrashIsReportedAndTheNextStartSendsTheReport() throws Exception {
        installSwitcher(new android.content.pm.Signature("0a0b0c"));
        // User reports are switched on before start.
        prefs.edit().putBoolean("key_send_user_report", true).commit();
        startHome(new Intent(app, MenuActivity.class));

        // The installed default handler is called directly on this thread with a test exception,
        // instead of letting one be thrown.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        java.io.File[] reports = new java.io.File(app.getFilesDir(), "report").listFiles();
        // Exactly one report file is written under files/report.
        assertEquals(1, reports.length);

        // This second start is the "next start" that sends the report.
        startHome(new Intent(app, MenuActivity.class));
        // Polls until the report file is deleted, which is what sending it does.
        for (int i = 0; i < 100 && reports[0].exists(); i++) {
            settle();
        }
        assertFalse(reports[0].exists());
        String sent = StoreServer.lastUserReport();
        assertNotNull(sent);
        // The sent report names the handler and exception class and carries the exception message.
        assertTrue(sent, sent.contains("PlusUncaughtExceptionHandler_uncaughtException_IllegalStateException"));
        assertTrue(sent, sent.contains("boom"));
    }

    /**
     * Installs the companion switcher app with the given signing certificate (the app's own is
     * set to the first one), switched on: develop server, test device identity.
     */
    private void installSwitcher(android.content.pm.Signature signature) {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The app's own package gets the signature the matching test passes, so only a switcher
        // with that same value counts as signed alike.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new android.content.pm.Signature[] {
                new android.content.pm.Signature("0a0b0c")};
        android.content.pm.PackageInfo switcher = new android.content.pm.PackageInfo();
        // Installed only as package info; no code of the switcher runs.
        switcher.packageName = "jp.alvono.android.recoaplswitcher";
        switcher.signatures = new android.content.pm.Signature[] {signature};
        pm.installPackage(switcher);
        // The bind intent is matched by its action and the switcher's package.
        Intent bind = new Intent("jp.alvono.android.recoaplswitcher.ACTION_BIND").setPackage(switcher.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(switcher.packageName, "Switcher"), new jp.alvono.android.remote.IAppSwitcher.Stub() {
                    public boolean isActive() { return true; }
                    public boolean isEnabled() { return false; }
                    public boolean isConnected() { return true; }
                    public String getVersion() { return "localhost:18443/dev"; }
                    public String getName() { return "t1"; }
                    public String getState() { return "990000000000017"; }
                    public String getToken() { return "switcher-device"; }
                    public String getStatus() { return "14"; }
                });
    }

    /** Opens a link as the browser would, as a returning user, and gives the screen it leads to. */
    private Intent startedFrom(String link) {
        // No component here; startHome points it at SplashActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MenuActivity menu = startHome(view);
        // The first activity the home screen started, read from its queue.
        Intent next = shadowOf(menu).getNextStartedActivity();
        // The link is the failure message, so a link that starts nothing is named.
        assertNotNull(link, next);
        return next;
    }

    /** Starts the app from the splash as a user who has agreed to the terms and seen the tutorial. */
    private MenuActivity startHome(Intent intent) {
        // Grants the permissions so the splash does not leave for PermissionActivity.
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        // commit() so the flags are on disk before the splash reads them; the fugue flag also
        // skips that tutorial.
        prefs.edit().putBoolean("key_tos_agreed", true).putBoolean("key_tutorial_displayed", true)
                .putBoolean("key_fugue_tutorial_displayed", true).commit();
        // Overwrites any component the caller set, so every start goes through the splash.
        intent.setComponent(new ComponentName(app, SplashActivity.class));
        SplashActivity splash = start(SplashActivity.class, intent);
        // The splash's first started activity must be MenuActivity; a terms, tutorial or
        // permission screen fails here.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The caller's intent reaches MenuActivity only as the splash passed it on.
        return start(MenuActivity.class, next);
    }

    private Intent launcherIntent() {
        // The same intent the launcher sends: MAIN action, LAUNCHER category, splash component.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, SplashActivity.class));
    }

    private <T extends FragmentActivity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, post-create, resume and visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets work posted during startup and its server calls run before the caller looks.
        settle();
        return activity;
    }

    /** Runs the main looper, the connection service commands the app sent and its server calls. */
    private void settle() {
        // 20 rounds of a 50 ms sleep, so about one second of real time per call plus looper work.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Intent started;
            // Every queued service start is removed; only ConnectionService ones are delivered,
            // the others are dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null
                        && ConnectionService.class.getName().equals(started.getComponent().getClassName())) {
                    // Delivered to the service created in setUp with flags 0 and the next start
                    // id.
                    connection.withIntent(started).startCommand(0, ++startId);
                }
            }
            try {
                // The sleep gives threads off the main looper, such as server calls, time to run.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs what those threads posted during the final sleep.
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog termsDialog(SplashActivity splash) {
        // The terms dialog is the fragment tagged "TOS"; the assertion fails if it was not added.
        DialogFragment tos = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("TOS");
        assertNotNull(tos);
        return (AlertDialog) tos.getDialog();
    }

    private static DialogFragment shownDialog(FragmentActivity activity) {
        // Returns the first dialog fragment, in the manager's order, whose dialog exists.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return (DialogFragment) f;
            }
        }
        // Null when no dialog fragment has a live dialog.
        return null;
    }

    private static String title(AlertDialog dialog) {
        // valueOf turns a null title into the string "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }
}
