/*
 * Gives the widget's list host a new factory built on the application context for each
 * onGetViewFactory call.
 */
package jp.alvono.android.store.widget.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class StoreWidgetViewService extends RemoteViewsService {
    private static final String logTag = StoreWidgetViewService.class.getSimpleName();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StoreWidgetViewFactory(getApplicationContext(), intent);
    }
}
