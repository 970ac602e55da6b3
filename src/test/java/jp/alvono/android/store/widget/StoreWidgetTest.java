/*
 * Runs the store widget end to end against a local store server started once for the class. The
 * test grants permissions, sets key_tos_agreed and launches SplashActivity. Then it creates a 4x3
 * widget and delivers APPWIDGET_UPDATE. It finds the alarm tagged "ranking" and fires it through
 * AlarmReceiver, then waits for the WIDGET_INIT service start and runs MediaService with that
 * intent until the widget label shows the ranking title. Last, it reads the rows from
 * StoreWidgetViewService and clicks play/pause to check the intent that reaches the player.
 * Background work is waited for by idling the main looper and sleeping in 20 ms rounds.
 */
package jp.alvono.android.store.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import jp.alvono.android.store.R;
import jp.alvono.android.store.SplashActivity;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.receiver.AlarmReceiver;
import jp.alvono.android.store.widget.service.StoreWidgetViewService;
import standin.store.StoreServer;

/** The home-screen store widget: the daily ranking from the store, and player buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreWidgetTest.LauncherWidgets.class)
public class StoreWidgetTest {

    /** The home screen applies a widget's views on its own main thread, whichever thread sent them. */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgets extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(final int appWidgetId, final RemoteViews views) {
            // Posting to the main looper means an update only reaches the shadow's views when the
            // test next idles the main looper, so every read of getViewFor must follow an idle.
            new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, views));
        }
    }

    /**
     * Started once before any test in the class and not stopped here.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    /**
     * Fifty rounds of idling the main looper and then sleeping 20 ms, about one second. This lets
     * background threads finish and post results, which the next round runs.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void theWidgetShowsTheDailyRankingAndItsButtonsReachThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and the terms flag are put in place before SplashActivity is built, so its
        // startup already finds them set.
        shadowOf(app).grantPermissions(PermissionNames.REQUIRED_PERMISSIONS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_tos_agreed", true).commit();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class)).setup();
        settle();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget gives the id of a new widget with the 4x3 layout; the provider then gets
        // the update broadcast for that id by a direct onReceive call.
        int id = widgets.createWidget(StoreWidget4x3Provider.class, R.layout.widget_store_4x3);
        new StoreWidget4x3Provider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));

        // the daily alarm the widget set loads the ranking and has the player service draw the widget
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        Intent daily = null;
        // If several scheduled alarms carry the type "ranking", the last one scanned is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if ("ranking".equals(saved.getStringExtra("key_widget_type"))) {
                daily = saved;
            }
        }
        assertNotNull(daily);
        // Earlier service starts are cleared so the poll below sees only starts caused by the
        // alarm.
        shadowOf(app).clearStartedServices();
        new AlarmReceiver().onReceive(app, daily);
        Intent init = null;
        // Up to 200 rounds of 20 ms, about 4 s. Each round idles the main looper and reads one
        // started service, skipping any whose action is not WIDGET_INIT.
        for (int i = 0; i < 200 && init == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && "jp.alvono.android.store.mediaservice.WIDGET_INIT".equals(started.getAction())) {
                init = started;
            }
            Thread.sleep(20);
        }
        assertNotNull(init);
        // create then startCommand(0, 1) runs the service's onCreate and onStartCommand, with
        // flags 0 and start id 1, on the test thread.
        Robolectric.buildService(MediaService.class, init).create().startCommand(0, 1);
        // Formatting the title with an empty argument leaves only its fixed text, so the label
        // just has to start with it.
        String title = app.getString(R.string.widget_store_ranking_title, "");
        TextView label = null;
        // Polls for up to about 4 s, re-reading the label from getViewFor each round until it
        // starts with the title.
        for (int i = 0; i < 200 && (label == null || !label.getText().toString().startsWith(title)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            label = (TextView) widgets.getViewFor(id).findViewById(R.id.text_label);
        }
        // The label's actual text is the failure message, shown if the loop ran out.
        assertTrue(String.valueOf(label.getText()), label.getText().toString().startsWith(title));

        // setupService creates the row service; its factory is asked for this widget's id, and
        // onDataSetChanged loads the rows before getCount is read.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(StoreWidgetViewService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onDataSetChanged();
        assertEquals(8, rows.getCount());
        // The first row's RemoteViews are applied to a fresh FrameLayout so its title and artist
        // TextViews can be read.
        View first = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Paper Boats", ((TextView) first.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Hana Ito", ((TextView) first.findViewById(R.id.text_artist)).getText().toString());

        widgets.getViewFor(id).findViewById(R.id.widget_player_button_play_pause).performClick();
        Intent button = null;
        // Drains every started service and keeps the last, which the assertions expect to be the
        // one the click sent.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            button = started;
        }
        assertEquals("jp.alvono.android.store.mediaservice.WIDGET_PLAY_PAUSE", button.getAction());
        // The intent is also checked to name the app's own package.
        assertEquals(app.getPackageName(), button.getPackage());
    }
}
