package jp.alvono.android.store.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

/**
 * Reschedules the alarms after boot, a package replacement and changes of
 * the date, the time or the time zone.
 */
public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (TextUtils.equals(Intent.ACTION_BOOT_COMPLETED, intent.getAction())
				|| TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, intent.getAction())
				|| TextUtils.equals(Intent.ACTION_DATE_CHANGED, intent.getAction())
				|| TextUtils.equals(Intent.ACTION_TIME_CHANGED, intent.getAction())
				|| TextUtils.equals(Intent.ACTION_TIMEZONE_CHANGED, intent.getAction()))
		{
			// Up to Honeycomb the alarms are rescheduled as MenuActivity does there. Later releases use
			// scheduleAllAlarms.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB){
				AlarmManagerHelper.rescheduleAlarms(context, false, true);
			}else{
				AlarmManagerHelper.scheduleAllAlarms(context, false, true);
			}
			// Additional alarms are rescheduled on every listed broadcast, whatever the platform
			// version.
			AlarmManagerHelper.scheduleAllRankingAlarms(context, false, true);
		}
	}
}
