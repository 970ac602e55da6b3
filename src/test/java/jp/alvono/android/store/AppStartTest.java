package jp.alvono.android.store;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.permission.PermissionActivity;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.provider.aplswitcher.AplSwitcherProvider;
import standin.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as a user meets it, from the launcher with the stand-in store server running:
 * the terms on first run, the permission screen, login, and the build's switcher information.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void firstRunShowsTheTermsAndDecliningClosesTheApp() {
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        SplashActivity splash = start(SplashActivity.class, launcherIntent());

        AlertDialog terms = termsDialog(splash);
        assertTrue(terms.isShowing());
        assertEquals(app.getString(R.string.tos_dialog_title), String.valueOf(shadowOf(terms).getTitle()));
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(splash.isFinishing());
        assertFalse(prefs.getBoolean("key_tos_agreed", false));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aMissingPermissionOpensThePermissionScreen() {
        SplashActivity splash = start(SplashActivity.class, launcherIntent());

        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        PermissionActivity permissions = start(PermissionActivity.class, next);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(permissions.isFinishing());
    }

    @Test
    public void loginWithTheTestMemberSucceedsAndAWrongPasswordIsRefused() {
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        prefs.edit().putBoolean("key_tos_agreed", true).commit();
        start(SplashActivity.class, launcherIntent());
        LoginHelper helper = new LoginHelper(app);
        assertEquals(LoginHelper.LoginResult.SUCCESS, helper.login());

        assertFalse(LoginHelper.LoginResult.SUCCESS == helper.signIn("test@example.com", "wrong", "MAILADDRESS", false));
        assertFalse(LoginHelper.isLoggedIn(app));

        assertEquals(LoginHelper.LoginResult.SUCCESS, helper.signIn("test@example.com", "secret123", "MAILADDRESS", false));
        assertTrue(LoginHelper.isLoggedIn(app));
        assertEquals("MEM001", prefs.getString("key_alvono_member_registration_id", null));
    }

    @Test
    public void theSwitcherProviderKnowsTheBuildsBranchAndCommit() {
        Cursor info = app.getContentResolver().query(AplSwitcherProvider.CONTENT_URI, null, null, null, null);
        assertTrue(info.moveToFirst());
        assertEquals("3.8.80", info.getString(info.getColumnIndexOrThrow("branch")));
        assertEquals("45ec3304", info.getString(info.getColumnIndexOrThrow("commit_id")));
        info.close();
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, SplashActivity.class));
    }

    private static <T extends FragmentActivity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static AlertDialog termsDialog(SplashActivity splash) {
        DialogFragment tos = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("TOS");
        assertNotNull(tos);
        return (AlertDialog) tos.getDialog();
    }
}
