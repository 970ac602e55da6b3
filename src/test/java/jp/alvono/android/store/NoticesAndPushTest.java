/*
 * Robolectric tests that drive the app's notice list, push handling and push registration against
 * a local StoreServer, which is started once for the whole class. setUp grants the permissions,
 * marks the terms as agreed, creates the device info and wires up the connection-service binding,
 * so screens and loaders can reach the server. A push is handed in through deliver, which calls
 * the messaging service and returns the service intent it started; the test then runs
 * MessageService with that intent. Server calls run in the background, so each wait polls settle
 * at most 100 times, which comes to roughly five seconds of sleeping.
 */
package jp.alvono.android.store;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.fcm.FcmClient;
import jp.alvono.android.store.fcm.FcmRegistrationHelper;
import jp.alvono.android.store.fcm.FirebaseMsgService;
import jp.alvono.android.store.fcm.MessageActivity;
import jp.alvono.android.store.fcm.MessageService;
import jp.alvono.android.store.fragment.InformationDetailFragment;
import jp.alvono.android.store.fragment.InformationListFragment;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.service.ConnectionService;
import standin.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notices and push messages: the notice list from the stand-in store server with its secret
 * notice hidden, a push shown as a notification and opened (its open log sent), a silent push
 * that reveals the secret notice, and the push registration sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesAndPushTest {

    /**
     * Reset by setUp before every test, so no test sees another test's Application or preferences.
     */
    private Application app;
    private SharedPreferences prefs;

    /**
     * JUnit needs a BeforeClass method to be static, so the server is shared by every test in the
     * class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Grants every name in REQUIRED_PERMISSIONS, so any permission check in the code under
        // test sees it as granted.
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        // commit writes synchronously, unlike apply, so the agreed flag is stored before any
        // activity reads it.
        prefs.edit().putBoolean("key_tos_agreed", true).commit();
        // as the splash does once the permissions are granted
        DeviceInfo.createInstance(app);
        // the connection service every screen binds, as the system would hand it over
        Intent bind = new Intent("jp.alvono.android.store.service.ConnectionService.BIND")
                .setComponent(new ComponentName(app, ConnectionService.class));
        // Hands the binder of a created ConnectionService to any bindService call that uses this
        // intent; without it a bind would never connect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(bind));
    }

    @Test
    public void theNoticesListFromTheServerHidesTheSecretOneAndOpens() {
        // Logs in first and fails at once with the returned result if the server refuses.
        assertEquals(LoginHelper.LoginResult.SUCCESS, new LoginHelper(app).login());
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class,
                new Intent(app, InformationActivity.class)).setup().get();
        InformationListFragment list = (InformationListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("information_list");
        ListView rows = (ListView) list.getView().findViewById(R.id.list);
        // The list fills in asynchronously. The loop stops when at least two rows exist or after
        // 100 settles, each about 50 ms.
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.getAdapter().getCount() < 2); i++) {
            settle();
        }
        // Exactly two rows are expected: the secret notice must not be counted among them.
        assertEquals(2, rows.getAdapter().getCount());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.information_title)).getText().toString());
        }
        assertTrue(titles.toString(), titles.contains("Welcome") && titles.contains("Maintenance"));
        assertFalse(titles.contains("Members' preview"));

        // Clicks the Welcome row at its own position; the id argument 0 is not checked here.
        rows.performItemClick(rows.getChildAt(titles.indexOf("Welcome")), titles.indexOf("Welcome"), 0);
        settle();
        // The detail screen is looked up by the fragment tag it is added with.
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("information_detail");
        assertTrue(shown instanceof InformationDetailFragment);
        assertEquals("Thank you for using the store.",
                ((TextView) shown.getView().findViewById(R.id.text_detail)).getText().toString());
    }

    @Test
    public void aNoticeLinkKeepsItsOtherParametersWhenItsAffiliateIsReplaced() {
        // The link holds an encoded ampersand inside ref and an equals sign inside t. Replacing
        // affiliate must keep both of these decoded values intact.
        Uri link = InformationListFragment.addAffiliateParameter(
                Uri.parse("http://localhost:18080/store?ref=a%26b&t=x=y&affiliate=1"), "12");
        assertEquals("a&b", link.getQueryParameter("ref"));
        assertEquals("x=y", link.getQueryParameter("t"));
        // With "12" passed in, the expected affiliate is the fixed value 5007020012, which ends in
        // that same "12".
        assertEquals("5007020012", link.getQueryParameter("affiliate"));
    }

    @Test
    public void aPushIsShownAsANotificationAndOpensItsMessage() {
        // The message body carries a title tag and an rclink tag in front of plain text;
        // permission "2" comes as its own data key.
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm").addData("message_id", "P100")
                .addData("permission", "2")
                .addData("message", "<title>New songs</title><rclink>http://localhost:18080/store</rclink>Fresh releases.")
                .build();
        Intent delivered = deliver(push);
        // The action is the package name followed by ".fcm.GET_MESSAGE", and the title is taken
        // out of the message's title tag.
        assertEquals(app.getPackageName() + ".fcm.GET_MESSAGE", delivered.getAction());
        assertEquals("New songs", delivered.getStringExtra("title"));

        // Uses flags 0 and start id 1; the service is expected to post a notification and start
        // MessageActivity.
        Robolectric.buildService(MessageService.class, delivered).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Matches either the content text or the content title, so the test does not depend on
        // which field holds the title.
        boolean found = false;
        for (Notification n : posted) {
            found |= "New songs".equals(String.valueOf(shadowOf(n).getContentText()))
                    || "New songs".equals(String.valueOf(shadowOf(n).getContentTitle()));
        }
        assertTrue(found);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        // The url extra equals the rclink value exactly.
        assertEquals("http://localhost:18080/store", opened.getStringExtra("url"));

        // its 'show' button opens it and sends its open log
        Robolectric.buildActivity(MessageActivity.class, opened).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The open log reaches the server asynchronously, so the test polls the server's last
        // recorded id.
        for (int i = 0; i < 100 && !"P100".equals(StoreServer.lastPushOpen()); i++) {
            settle();
        }
        assertEquals("P100", StoreServer.lastPushOpen());

        // the same message delivered again is dropped
        assertNull(deliverOrNull(push));
    }

    @Test
    public void aPushEndingWithItsDialogSettingTurnsTheDialogOff() {
        // The rcdialog tag set to off, at the end of the message, should become the boolean extra
        // dialog_off.
        Intent delivered = deliver(new RemoteMessage.Builder("sender@fcm").addData("message_id", "P300")
                .addData("permission", "2")
                .addData("message", "<title>Quiet</title>No dialog.<rcdialog>off</rcdialog>").build());
        assertTrue(delivered.getBooleanExtra("dialog_off", false));
    }

    @Test
    public void aSilentPushRevealsTheSecretNoticeAndShowsNothing() {
        assertEquals(LoginHelper.LoginResult.SUCCESS, new LoginHelper(app).login());
        InformationLoader loader = new InformationLoader(app);
        // The loader starts loading in the background; the test polls isLoading until it is done.
        loader.load();
        for (int i = 0; i < 100 && loader.isLoading(); i++) {
            settle();
        }
        // The secret notice I003 is missing from the loaded set, while the ordinary notice I001 is
        // present.
        assertNull(loader.getInformation("I003"));
        assertNotNull(loader.getInformation("I001"));

        // This message has no permission key and consists only of an operation tag. The started
        // intent should carry no_send set to true.
        Intent delivered = deliver(new RemoteMessage.Builder("sender@fcm").addData("message_id", "P200")
                .addData("message", "<operation><secret_information>I003</secret_information></operation>").build());
        assertTrue(delivered.getBooleanExtra("no_send", false));
        Robolectric.buildService(MessageService.class, delivered).create().startCommand(0, 1);

        // The same loader, never reloaded, now returns I003, so handling the push changes what it
        // holds.
        assertNotNull(loader.getInformation("I003"));
        // Nothing starts an activity: a silent push shows nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSilentPushRefreshingTheNoticesDropsThemUntilTheyAreLoadedAgain() {
        assertEquals(LoginHelper.LoginResult.SUCCESS, new LoginHelper(app).login());
        InformationLoader loader = new InformationLoader(app);
        loader.load();
        for (int i = 0; i < 100 && loader.isLoading(); i++) {
            settle();
        }
        assertNotNull(loader.getInformation("I001"));

        Intent delivered = deliver(new RemoteMessage.Builder("sender@fcm").addData("message_id", "P210")
                .addData("message", "<operation><information_refresh/></operation>").build());
        // The information_refresh operation clears the notices the loader holds, so I001 comes
        // back as null until load runs again.
        Robolectric.buildService(MessageService.class, delivered).create().startCommand(0, 1);
        assertNull(loader.getInformation("I001"));

        loader.load();
        for (int i = 0; i < 100 && loader.isLoading(); i++) {
            settle();
        }
        assertNotNull(loader.getInformation("I001"));
    }

    @Test
    public void aNewPushTokenIsRegisteredWithTheServer() {
        FirebaseMsgService service = Robolectric.buildService(FirebaseMsgService.class).create().get();
        // onNewToken should store the token, which getRegistrationId then returns.
        service.onNewToken("push-token-1");
        assertEquals("push-token-1", FcmRegistrationHelper.getRegistrationId(app));

        // Clearing the flag makes register actually contact the server, and it gives the loop
        // below a condition to wait on.
        FcmRegistrationHelper.setRegisteredOnServer(app, false);
        new FcmClient(app).register();
        for (int i = 0; i < 100 && !FcmRegistrationHelper.isRegisteredOnServer(app); i++) {
            settle();
        }
        assertTrue(FcmRegistrationHelper.isRegisteredOnServer(app));
        // The server records the exact token that was registered.
        assertEquals("push-token-1", StoreServer.lastPushRegistration());
    }

    /** Hands the message to the app's messaging service as the push service would. */
    private Intent deliver(RemoteMessage message) {
        Intent started = deliverOrNull(message);
        // Fails the test when the push started no service, for example when a message id is
        // delivered again.
        assertNotNull(started);
        return started;
    }

    private Intent deliverOrNull(RemoteMessage message) {
        // A new FirebaseMsgService is built for each call. The duplicate check in the push test
        // therefore expects seen message ids to outlive a single service instance.
        Robolectric.buildService(FirebaseMsgService.class).create().get().onMessageReceived(message);
        // Returns null when no service start was recorded.
        return shadowOf(app).getNextStartedService();
    }

    private static void settle() {
        // Runs the pending main-thread work, sleeps 50 ms so background threads can make progress,
        // then runs whatever callbacks they posted.
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure rather than ignoring it.
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
