package jp.alvono.android.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.service.MediaScannerManagerService;
import standin.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user's way from the launcher on a phone of 360 by 740 dp, by touch alone: the terms, the
 * tutorial, the home screen's tabs, the drawer's items and the tabs of the screens they open. Each
 * touch lands at the centre of its control, which must have a size, lie on the screen and be the
 * view a finger finds there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    private Application app;
    private ServiceController<ConnectionService> connection;
    private int startId;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        connection = Robolectric.buildService(ConnectionService.class).create();
        Intent bind = new Intent(app, ConnectionService.class).setAction("jp.alvono.android.store.service.ConnectionService.BIND");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), connection.get().onBind(bind));
        bind = new Intent(app, MediaScannerManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(MediaScannerManagerService.class).create().get().onBind(bind));
    }

    @Test
    public void aNewUserReachesTheScreensNearTheStartByTouch() {
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(app, SplashActivity.class)));
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        touch(terms.getButton(DialogInterface.BUTTON_POSITIVE));
        TutorialActivity tutorial = next(splash, TutorialActivity.class);
        touch(tutorial, R.id.btn_tutorial_start);
        for (int page = 0; page < 3; page++) {
            touch(tutorial, R.id.btn_tutorial_next);
        }
        touch(tutorial, R.id.btn_play);
        MenuActivity home = next(tutorial, MenuActivity.class);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the library that "play music" opens from the home screen
        }

        Object[][] tabs = {{R.id.home_navigation_player, LibraryActivity.class}, {R.id.home_navigation_store, StoreActivity.class},
                {R.id.home_navigation_download, MyPageActivity.class}, {R.id.home_navigation_ranking, StoreActivity.class}};
        Intent[] opened = new Intent[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            touch(home, (Integer) tabs[i][0]);
            opened[i] = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) tabs[i][1]).getName(), opened[i].getComponent().getClassName());
        }

        // the drawer, opened by the action bar's home button, and its items; the login opens the browser
        Object[][] items = {{"Notices", InformationActivity.class}, {"Purchase history", MyPageActivity.class},
                {"My artists", MyPageActivity.class}, {"Wish list", MyPageActivity.class}, {"Artists", LibraryActivity.class},
                {"Settings", SettingsActivity.class}, {app.getString(R.string.login), null}};
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        Intent notices = null;
        for (Object[] item : items) {
            touch(home, android.R.id.home);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            touch(text(home.findViewById(R.id.drawer_menu), (String) item[0]));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(item[1] == null ? Intent.ACTION_VIEW : ((Class<?>) item[1]).getName(),
                    item[1] == null ? next.getAction() : next.getComponent().getClassName());
            notices = notices == null ? next : notices;
        }

        // a notice of the list opens its text
        InformationActivity information = start(InformationActivity.class, notices);
        touch(text(information.findViewById(R.id.list), "Maintenance"));
        assertTrue(shown(information.getWindow().getDecorView(), R.id.text_detail).isShown());

        // the tabs of the library and of the store that the home screen opened
        tabs(start(LibraryActivity.class, opened[0]), R.id.pager, R.string.album, R.string.music, R.string.playlist,
                R.string.video, R.string.chakuuta);
        StoreActivity store = start(StoreActivity.class, opened[1]);
        tabs(store, R.id.store_pager, R.string.ranking, R.string.store_genre);

        // a song of the ranking opens its trial list, which its close button closes
        touch(text(store.getWindow().getDecorView(), app.getString(R.string.ranking).trim()));
        touch(store, R.id.layout_cma_jacket_image);
        android.app.Dialog trial = ShadowDialog.getLatestDialog();
        assertTrue(trial.isShowing());
        touch(shown(trial.getWindow().getDecorView(), R.id.btn_close));
        assertTrue(!trial.isShowing());
    }

    /** Touches the tabs of the activity's action bar after the first by their titles, each turning the pager to its page. */
    private void tabs(Activity activity, int pager, int... titles) {
        ViewPager pages = (ViewPager) activity.findViewById(pager);
        for (int i = 0; i < titles.length; i++) {
            touch(text(activity.getWindow().getDecorView(), app.getString(titles[i]).trim()));
            assertEquals(i + 1, pages.getCurrentItem());
        }
    }

    /** Touches the shown view with this id in the activity. */
    private void touch(Activity activity, int id) {
        touch(shown(activity.getWindow().getDecorView(), id));
    }

    /**
     * Touches the view at its centre, as a finger would, once it is seen to have a size, to lie on
     * its window and to be the view a finger finds at that point (nothing drawn over it).
     */
    private void touch(View view) {
        String name = describe(view);
        View root = view.getRootView();
        frames(root);
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(name + " is off the screen at " + at[0] + "," + at[1], at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        View found = found(root, x, y);
        for (View v = found; v != view; v = (View) v.getParent()) {
            assertTrue(name + " is covered by " + describe(found), v.getParent() instanceof View);
        }
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        settle();
        frames(root);
    }

    /** Draws the window's frames for half a second: a pager or a scrolling view moves on only as it is drawn. */
    private static void frames(View root) {
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            root.draw(frame);
        }
    }

    /** The deepest shown view at (x, y) of the window, the child drawn last first. */
    private static View found(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int[] at = new int[2];
                child.getLocationInWindow(at);
                if (child.getVisibility() == View.VISIBLE && x >= at[0] && y >= at[1]
                        && x < at[0] + child.getWidth() && y < at[1] + child.getHeight()) {
                    return found(child, x, y);
                }
            }
        }
        return view;
    }

    private static View shown(View view, int id) {
        View found = find(view, id, null);
        assertNotNull("no " + view.getResources().getResourceEntryName(id) + " on the screen", found);
        return found;
    }

    /** The shown text view with this text, a list scrolled to it first. */
    private View text(View view, String text) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item != null && text.equals(item.toString())) {
                    list.setSelection(i);
                    settle();
                }
            }
        }
        View found = find(view, 0, text);
        assertNotNull("no \"" + text + "\" on the screen", found);
        return found;
    }

    /** The first view by id, or text view by text, that is shown with its centre on its window. */
    private static View find(View view, int id, String text) {
        if (view.isShown() && (id != 0 ? view.getId() == id
                : view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            int x = at[0] + view.getWidth() / 2;
            int y = at[1] + view.getHeight() / 2;
            if (x >= 0 && y >= 0 && x < view.getRootView().getWidth() && y < view.getRootView().getHeight()) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String describe(View view) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        return view.getClass().getSimpleName() + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "") + text;
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper with its frames, the connection service's commands and the server calls. */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null
                        && ConnectionService.class.getName().equals(started.getComponent().getClassName())) {
                    connection.withIntent(started).startCommand(0, ++startId);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
