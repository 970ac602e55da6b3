package jp.alvono.android.store.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that hands received alarm broadcasts over to
 * {@link AlarmIntentService}.
 */
public class AlarmIntentReceiver extends BroadcastReceiver {

    /**
     * Does no work itself. The intent is passed on unchanged, so all processing runs in the job
     * service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmIntentService.enqueueAlarm(context, intent);
    }

}
