package jp.alvono.android.store.purchase;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.ksd.KsdLoaderService;
import jp.alvono.android.store.ksd.download.DownloadService;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.service.MediaScannerManagerService;
import standin.store.StoreServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the purchase tests: starts activities, runs the services the app starts
 * or binds (download, history loader, library scanner) and lets the looper and request threads run.
 */
final class AppDriver {

    private static final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    private static final List<Activity> launched = new ArrayList<Activity>();
    private static int startId;

    private AppDriver() {
    }

    /** A new user who has accepted the terms, with payment declined until the test approves it. */
    static void newUser() throws Exception {
        StoreServer.start();
        StoreServer.setPaymentApproved(false);
        services.clear();
        launched.clear();
        // A new process: the alarm table's helper opens the database afresh.
        AlarmDatabaseHelper.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(app);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_tos_agreed", true)
                .putBoolean("key_tutorial_displayed", true).putBoolean("key_fugue_tutorial_displayed", true).commit();
        bindable(DownloadService.class, "jp.alvono.android.store.ksd.download.DownloadService.BIND");
        bindable(KsdLoaderService.class, "jp.alvono.android.store.ksd.KsdLoaderService.BIND");
        bindable(MediaScannerService.class, null);
        Intent scan = new Intent(MediaScannerService.ACTION_SCANSTART).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(scan, new ComponentName(app, MediaScannerService.class),
                services.get(MediaScannerService.class.getName()).get().onBind(scan));
        bindable(MediaScannerManagerService.class, null);
        bindable(ConnectionService.class, "jp.alvono.android.store.service.ConnectionService.BIND");
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) throws InterruptedException {
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        launched.add(activity);
        settle();
        return activity;
    }

    /** Starts the activity, then each app activity it opens in turn, as the system would. */
    static void follow(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        Activity activity = launch(type, intent);
        for (int hop = 0; hop < 6; hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            activity = launch(cls, next);
        }
    }

    /** The shown fragment with this tag, in the activity opened last that has one. */
    static Fragment shown(String tag) {
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (launched.get(i) instanceof FragmentActivity) {
                Fragment f = ((FragmentActivity) launched.get(i)).getSupportFragmentManager().findFragmentByTag(tag);
                if (f != null && f.isAdded()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Plays the browser's part in a WebView the app pointed at a stand-in page: loads the page and taps
     * its link or sends its form. As in a WebView, a link and each redirect go to the app's client
     * first and are fetched only when it leaves them; a form's POST is sent without asking it.
     */
    static void tapThePageLink(WebView web) throws Exception {
        String page = shadowOf(web).getLastLoadedUrl();
        InputStream in = new URL(page).openStream();
        Matcher link = Pattern.compile("(href|action)=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
        assertTrue("no link on the page", link.find());
        String url = URI.create(page).resolve(link.group(2).replace("&amp;", "&")).toString();
        boolean post = link.group(1).equals("action");
        while (url != null && (post || !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url))) {
            HttpURLConnection fetch = (HttpURLConnection) new URL(url).openConnection();
            fetch.setInstanceFollowRedirects(false);
            fetch.setRequestMethod(post ? "POST" : "GET");
            fetch.getResponseCode();
            url = fetch.getHeaderField("Location");
            fetch.disconnect();
            post = false;
        }
        settle();
    }

    /** Lets the app's API requests end, then runs the main looper, the started services and the app's threads for a while. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("RequestHelper$RequestThread")) {
                thread.join(10000);
            }
        }
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            runStartedServices();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() == null) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(started.getComponent().getClassName());
            if (service != null) {
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
    }

    private static void bindable(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        Intent bind = new Intent(app, type).setAction(action);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, type), service.get().onBind(bind));
    }
}
