/*
 * Measures how long a screen stays shown and sends it as a timing event through AnalyticsTracker.
 * markStart records the current time; reportDisplayTime sends the elapsed milliseconds for a known
 * event id and resets, so each markStart gives at most one report.
 */
package jp.alvono.android.store.util;

import jp.alvono.android.store.analytics.AnalyticsTracker;

public class DisplayTimer
{
	/**
	 * Zero means no timing is running.
	 */
	private long startTime = 0;
	
	public DisplayTimer() {}
	
	public long markStart()
	{
		startTime = System.currentTimeMillis();
		return startTime;
	}
	
	public boolean reportDisplayTime(int eventId)
	{
		// Returns false without sending when nothing was started or the event id is not 0 to 3; an
		// unknown id leaves the start time in place.
		if ((0 < startTime))
		{
			String screenName = null;
			switch (eventId)
			{
				case 0: // HOME
					screenName = "Home";
					break;
				case 1:
					screenName = "StorePickUp";
					break;
				case 2:
					screenName = "StoreRanking";
					break;
				case 3:
					screenName = "Display_Library_Track";
					break;
			}
			if (null != screenName)
			{
				sendEvent("DisplayTime", screenName, null, (System.currentTimeMillis() - startTime));
				return true;
			}
		}
		return false;
	}

	public void reset()
	{
		startTime = 0;
	}

	private void sendEvent(String category, String screen, String label, long time)
	{
		AnalyticsTracker.getInstance().trackTiming(category, time, screen, label);
		reset();
	}
}

// EOF
