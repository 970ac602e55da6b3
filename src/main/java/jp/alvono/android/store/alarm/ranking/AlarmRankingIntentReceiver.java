/*
 * Passes every broadcast it receives, as received, to AlarmRankingIntentService so the alarm check
 * runs as queued work.
 */
package jp.alvono.android.store.alarm.ranking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmRankingIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AlarmRankingIntentService.startRanking(context, intent);
    }

}
