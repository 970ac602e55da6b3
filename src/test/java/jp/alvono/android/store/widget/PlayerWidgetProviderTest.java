/*
 * Sends PlayerWidgetProvider an APPWIDGET_OPTIONS_CHANGED broadcast for widget id 1 with an empty
 * options bundle. It then reads the next started service from the application's Robolectric shadow
 * and checks that MediaService was started with the WIDGET_INIT action.
 */
package jp.alvono.android.store.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.alvono.android.store.mediaservice.MediaService;

/** The home-screen player widget has the player service draw it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerWidgetProviderTest {

    @Test
    public void aResizedWidgetAsksThePlayerServiceToDrawIt() {
        Application context = RuntimeEnvironment.getApplication();
        new PlayerWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));

        // getNextStartedService takes the earliest service start not yet read and gives null if
        // there is none, so a provider that starts nothing fails with a NullPointerException on
        // the next line.
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(MediaService.class.getName(), service.getComponent().getClassName());
        assertEquals("jp.alvono.android.store.mediaservice.WIDGET_INIT", service.getAction());
    }
}
