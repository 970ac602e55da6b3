/*
 * Computes when each stored alarm should next go off and registers it with the system
 * AlarmManager, either as a one-time exact alarm or as one that repeats every 24 hours, and
 * cancels those registrations again. Plain alarms come from getAlarms and fire AlarmIntentReceiver
 * from API 26 or AlarmService before it. Ranking alarms come from getAlarmFlavors and fire
 * AlarmRankingIntentReceiver or AlarmRankingService. Every scheduling entry point reads the clock,
 * walks the enabled alarms, branches on RepeatType and may write a moved date or next index back
 * through the database helper. The static scheduledNextCycle flag limits month-rollover
 * registrations until a cancel or announcement step clears it.
 */
package jp.alvono.android.store.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.ranking.AlarmRankingIntentReceiver;
import jp.alvono.android.store.alarm.ranking.AlarmRankingService;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil.RepeatType;
import jp.alvono.android.store.util.TextFormatter;

/**
 * Registered as a broadcast receiver, its only instance work is onReceive; every other member is
 * static and is called directly, without creating an instance.
 */
public class AlarmManagerHelper extends BroadcastReceiver {

	/**
	 * Process-wide flag that only the month-rollover fallbacks read and set: once true, those
	 * fallbacks skip registering a next-month alarm. It is reset to false by every cancel method,
	 * by scheduleRankingAlarmsAfterChange and by every showScheduledMessage call, so within one
	 * pass a later alarm only reaches its fallback again if something in between cleared it. Being
	 * static, it keeps its value between calls for the life of the process.
	 */
	public static boolean scheduledNextCycle = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast delivered here rebuilds the whole plain-alarm schedule. With message false
		// no toast text is shown, but quickSettings false makes the registration helpers receive
		// qSettings true, so the status notification is still posted for each registered alarm.
		// Ranking alarms are not touched on this path.
		scheduleAllAlarms(context, false, false);
	}

	/**
	 * Registers a single one-shot alarm from the alarm's snooze markers rather than its regular
	 * time: alarmIndex becomes the hour and rowIndex the minute, on today's date with seconds
	 * zeroed. The time is not moved to tomorrow when it has already passed today; AlarmManager
	 * receives it as it is. Because the request code is always 0, a second call reuses the same
	 * PendingIntent with refreshed extras, and AlarmManager.set replaces the earlier trigger for
	 * that PendingIntent.
	 */
	public static void scheduleAlarm(Context context, Alarm alarm) {
		Intent alarmIntent;
		// From API 26 the alarm is delivered as a broadcast to AlarmIntentReceiver; before that it
		// starts AlarmService directly. The same version test chooses getBroadcast or getService
		// below, and the two choices have to agree, since a service PendingIntent cannot reach a
		// receiver class.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			alarmIntent = new Intent(context, AlarmIntentReceiver.class);
		} else {
			alarmIntent = new Intent(context, AlarmService.class);
		}
		alarmIntent.putExtra("id", alarm.rowId);
		alarmIntent.putExtra("name", alarm.title);
		alarmIntent.putExtra("timeHour", alarm.hour);
		alarmIntent.putExtra("timeMinute", alarm.minute);
		// A null label is sent as an empty string, so the alarmUrl extra always holds a String for
		// whoever reads it.
		alarmIntent.putExtra("alarmUrl", alarm.label != null ? alarm.label : "");
		alarmIntent.putExtra("runtime", alarm.status);
		alarmIntent.putExtra("snoozeDic", alarm.snoozeCount);
		alarmIntent.putExtra("snoozeNum", alarm.positionIndex);
		// This issnooze value taken from vibrate does not survive: the if below writes the same
		// key again, and putExtra with an existing key replaces the earlier value.
		alarmIntent.putExtra("issnooze", alarm.vibrate);
		alarmIntent.putExtra("randomSound", alarm.active);
		alarmIntent.putExtra("songTitle", alarm.description);
		alarmIntent.putExtra("songID", alarm.memo);
		alarmIntent.putExtra("currentVolume", alarm.duration);
		alarmIntent.putExtra("isMannerMode", alarm.silent);
		// isActiveAfterClose is only sent on this snooze path, and snoozeType is true here,
		// whereas createAlarmIntent always sends snoozeType false.
		alarmIntent.putExtra("isActiveAfterClose", true);
		alarmIntent.putExtra("snoozeType", true);
		// issnooze ends up false exactly when positionIndex is 0, and true for any other value,
		// including -1.
		if(alarm.positionIndex == 0) {
			alarmIntent.putExtra("issnooze", false);
		} else {
			alarmIntent.putExtra("issnooze", true);
		}
		// Calendar.getInstance starts from the current moment, so only hour, minute and second are
		// replaced: the date stays today and milliseconds keep whatever the clock had.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, alarm.alarmIndex);
		calendar.set(Calendar.MINUTE, alarm.rowIndex);
		calendar.set(Calendar.SECOND, 0);
		// Both parts are zero-padded to two digits: alarmIndex 7 and rowIndex 5 give 07 and 05, so
		// the text appended below is a space followed by 07:05.
		String snoozeHour = alarm.alarmIndex < 10 ? "0"+alarm.alarmIndex : ""+alarm.alarmIndex;
		String snoozeMinute = alarm.rowIndex < 10 ? "0"+alarm.rowIndex : ""+alarm.rowIndex;
		// The append changes the caller's Alarm object in place, and the combined text is what
		// travels to the receiver as snoozeDate.
		alarm.name += " " + snoozeHour + ":" + snoozeMinute;
		alarmIntent.putExtra("snoozeDate", alarm.name);
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Request code 0 is shared by every scheduleAlarm call. createAlarmIntent targets the
			// same components with the row id as request code, so the two only resolve to the same
			// PendingIntent when a row id is 0.
			pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device. From API 19 plain set may
		// deliver later than asked, unlike the setExactAndAllowWhileIdle path in setExactAlarm.
		manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Cancels every enabled plain alarm, then hands each enabled alarm to scheduleNextOccurrence
	 * with today's weekday and the current hour and minute. Cancelling first means an alarm whose
	 * next time cannot be found is left unregistered instead of keeping an old trigger. message
	 * controls the toast; quickSettings true makes the registration helpers skip both the toast
	 * and the notification.
	 */
	public static void scheduleAllAlarms(Context context, boolean message, boolean quickSettings) {
		cancelAllAlarms(context);
		AlarmDatabaseHelper helper = AlarmDatabaseHelper.getInstance(context);

		// A null list is handled like an empty one: nothing is registered, and the helper is still
		// closed after the if.
		List<Alarm> alarms = helper.getAlarms();
		if (alarms != null) {
			for (Alarm alarm : alarms) {
				if (!alarm.enabled)
					continue;
				// alarmTime is today at the alarm's hour and minute; scheduleNextOccurrence moves
				// it in place, which is why a fresh Calendar is built for every alarm instead of
				// reusing one across iterations.
				Calendar alarmTime = Calendar.getInstance();
				alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
				alarmTime.set(Calendar.MINUTE, alarm.minute);
				alarmTime.set(Calendar.SECOND, 0);
				// todayDay is the Calendar weekday number of today, 1 for Sunday up to 7 for
				// Saturday; it is read before alarmTime is moved, so it still describes today.
				int todayDay = alarmTime.get(Calendar.DAY_OF_WEEK);
				// alarmFired false seeds scheduleNextOccurrence's scheduled flag, so the next-week
				// fallbacks may run when nothing later this week is found.
				scheduleNextOccurrence(context, alarm, alarmTime, false,
						Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
						Calendar.getInstance().get(Calendar.MINUTE), todayDay,
						message, quickSettings, helper);
			}
		}
		// scheduleNextOccurrence writes through this same helper, so it is closed only once, after
		// the last alarm has been handled.
		helper.close();
	}

	/**
	 * Same cancel-and-rebuild as scheduleAllAlarms, except that with quickSettings true an alarm
	 * whose rowIndex, alarmIndex and positionIndex are all set to something other than -1 is
	 * treated as a pending snooze. Such an alarm never reaches scheduleNextOccurrence in this
	 * call; it is either handed to scheduleAlarm or has its markers reset.
	 */
	public static void rescheduleAlarms(Context context, boolean message, boolean quickSettings) {
		cancelAllAlarms(context);
		AlarmDatabaseHelper helper = AlarmDatabaseHelper.getInstance(context);

		List<Alarm> alarms = helper.getAlarms();
		if (alarms != null) {
			for (Alarm alarm : alarms) {
				if (!alarm.enabled)
					continue;
				Calendar alarmTime = Calendar.getInstance();
				alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
				alarmTime.set(Calendar.MINUTE, alarm.minute);
				alarmTime.set(Calendar.SECOND, 0);
				int todayDay = alarmTime.get(Calendar.DAY_OF_WEEK);
				// The current hour and minute are read again for each alarm, so alarms late in a
				// long list are compared with a slightly later clock than the first ones.
				int hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				int minuteNow = Calendar.getInstance().get(Calendar.MINUTE);
				// All three markers must differ from -1; a single -1 sends the alarm down the
				// regular path at the end of the loop body.
				if (quickSettings && alarm.rowIndex != -1
						&& alarm.alarmIndex != -1 && alarm.positionIndex != -1) {
					// positionIndex is copied into snoozeInterval on the in-memory alarm before
					// either branch runs, so the object handed to updateAlarm in the stale case
					// still carries the old positionIndex as snoozeInterval even though
					// positionIndex itself is reset.
					alarm.snoozeInterval = alarm.positionIndex;
					Calendar c1 = Calendar.getInstance();
					int monthNow = c1.get(Calendar.MONTH) + 1;
					int dayNow = c1.get(Calendar.DATE);
					int yearNow = c1.get(Calendar.YEAR);
					String month = monthNow < 10 ? "0" + monthNow : "" + monthNow;
					String day = dayNow < 10 ? "0" + dayNow : "" + dayNow;
					// Builds today as dd/MM/yyyy with zero padding, for example day 5 of month 3
					// gives 05/03/ followed by the year, so it can be compared with alarm.name
					// character for character.
					String now = day + "/" + month + "/" + yearNow;
					// A name equal to today's string means the snooze belongs to today: it is
					// registered through scheduleAlarm, but only while
					// AlarmScreenActivity.savedIntent is null, and the regular occurrence is
					// skipped either way by the continue.
					if (now.equals(alarm.name)) {
						if (AlarmScreenActivity.savedIntent == null) {
							scheduleAlarm(context, alarm);
						}
						continue;
					} else {
						// A name from another day is treated as stale: the three markers go back
						// to -1, name is overwritten with today's date string, and the alarm is
						// written back through updateAlarm. The continue still skips the regular
						// occurrence for this alarm in this pass.
						alarm.positionIndex = -1;
						alarm.alarmIndex = -1;
						alarm.rowIndex = -1;
						Calendar c = Calendar.getInstance();
						int month1 = c.get(Calendar.MONTH) + 1;
						int day1 = c.get(Calendar.DATE);
						int year1 = c.get(Calendar.YEAR);
						String monthToDate = month1 < 10 ? "0" + month1 : ""
								+ month1;
						String dayToDate = day1 < 10 ? "0" + day1 : "" + day1;
						alarm.name = dayToDate + "/" + monthToDate + "/"
								+ year1;
						helper.updateAlarm(alarm);
						continue;
					}

				}
				// Alarms reach this call when quickSettings is false or when their snooze markers
				// are not all set.
				scheduleNextOccurrence(context, alarm, alarmTime, false,
						hourNow, minuteNow, todayDay, message, quickSettings,
						helper);
			}
		}
		helper.close();
	}

	/**
	 * Performs the same steps as scheduleAllAlarms: cancel every enabled plain alarm, then compute
	 * and register each enabled alarm's next occurrence through scheduleNextOccurrence.
	 */
	public static void rescheduleAllAlarms(Context context, boolean message, boolean quickSettings) {
		cancelAllAlarms(context);
		AlarmDatabaseHelper helper = AlarmDatabaseHelper.getInstance(context);

		List<Alarm> alarms = helper.getAlarms();
		if (alarms != null) {
			for (Alarm alarm : alarms) {
				if (!alarm.enabled)
					continue;
				Calendar alarmTime = Calendar.getInstance();
				alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
				alarmTime.set(Calendar.MINUTE, alarm.minute);
				alarmTime.set(Calendar.SECOND, 0);
				int todayDay = alarmTime.get(Calendar.DAY_OF_WEEK);
				scheduleNextOccurrence(context, alarm, alarmTime, false,
						Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
						Calendar.getInstance().get(Calendar.MINUTE), todayDay,
						message, quickSettings, helper);
			}
		}
		helper.close();
	}

	/**
	 * Decides the next trigger for one plain alarm from its RepeatType and registers it; several
	 * branches only show the toast and notification for a computed date without registering
	 * anything. currentAlarmTime must arrive as today at the alarm's time, and todayDay, hourNow
	 * and minuteNow describe the current moment. Only the None branch writes to the database,
	 * moving a passed date to tomorrow. quickSettings true passes qSettings false to the helpers,
	 * so registered alarms are then neither toasted nor notified.
	 */
	public static void scheduleNextOccurrence(Context context, Alarm alarm, Calendar currentAlarmTime, boolean alarmFired, int hourNow, 
			int minuteNow, int todayDay, boolean message, boolean quickSettings, AlarmDatabaseHelper mDatabaseHelper) {
		// scheduled starts as alarmFired, so a caller passing true skips every next-week fallback,
		// while the searches within this week still run. Every caller in this class passes false.
		boolean scheduled = alarmFired;
		if (alarm.repeatType == RepeatType.None) {
			// This pattern yields zero-padded day/month/year, the same shape the code builds by
			// hand for alarm.date, so the stored string must keep exactly that shape for the
			// comparison below to match.
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			String dateTemp = dateFormat.format(currentAlarmTime.getTime());
			// A one-shot alarm is handled only when its stored date is today; a stored date on any
			// other day leaves it unregistered in this pass.
			if (alarm.date.equals(dateTemp)) {
				// A time already reached counts as passed: an alarm at 7:30 checked at 7:30 goes
				// to tomorrow, because equal minutes fall into this branch.
				if (alarm.hour < hourNow
						|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
					// Setting DAY_OF_WEEK to the weekday it already has keeps the date on today;
					// the add of one DAY_OF_MONTH then rolls into the next month or year when
					// needed, for example from the 31st to the 1st.
					currentAlarmTime.set(Calendar.DAY_OF_WEEK, todayDay);
					currentAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
					currentAlarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
					currentAlarmTime.set(Calendar.MINUTE, alarm.minute);
					currentAlarmTime.set(Calendar.SECOND, 0);
					int m = currentAlarmTime.get(Calendar.MONTH) + 1;
					int d = currentAlarmTime.get(Calendar.DATE);
					int y = currentAlarmTime.get(Calendar.YEAR);
					String month = m < 10 ? "0" + m : "" + m;
					String day = d < 10 ? "0" + d : "" + d;
					// The new date is stored in dd/MM/yyyy so that a pass run tomorrow finds it
					// equal to the formatted current date; with the old date kept, that pass would
					// see a date that is no longer today and skip the alarm.
					alarm.date = day + "/" + month + "/" + y;

					mDatabaseHelper.updateAlarm(alarm);
					// Day -1 leaves out the weekday extra, while the non-null calendar makes
					// createAlarmIntent add alarmdate for this RepeatType.
					setExactAlarm(context, currentAlarmTime,
							createAlarmIntent(context, alarm, currentAlarmTime, -1),
							alarm.repeatType, message, quickSettings == false);
				} else {
					// The time is still ahead today, so the alarm is registered for today and the
					// stored date is left unchanged.
					currentAlarmTime.set(Calendar.DAY_OF_WEEK, todayDay);
					currentAlarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
					currentAlarmTime.set(Calendar.MINUTE, alarm.minute);
					currentAlarmTime.set(Calendar.SECOND, 0);
					setExactAlarm(context, currentAlarmTime,
							createAlarmIntent(context, alarm, currentAlarmTime, -1),
							alarm.repeatType, message, quickSettings == false);
				}
			}
		} else if (alarm.repeatType == RepeatType.RepeatEveryDay) {
			// A daily alarm is registered only while today's time is still ahead; once it has
			// passed, this branch neither registers nor announces anything for tomorrow.
			if (alarm.hour > hourNow
					|| (alarm.hour == hourNow && alarm.minute > minuteNow)) {
				currentAlarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
				currentAlarmTime.set(Calendar.MINUTE, alarm.minute);
				currentAlarmTime.set(Calendar.SECOND, 0);
				setExactAlarm(context, currentAlarmTime,
						createAlarmIntent(context, alarm, currentAlarmTime, -1),
						alarm.repeatType, message, quickSettings == false);
			}
		} else if (alarm.repeatType == RepeatType.RepeateBeginMonth) {
			// RepeateBeginMonth is keyed to the 1st: on any other day the date is set to 1 and one
			// month added, so from the 17th it becomes the 1st of next month. That date is only
			// announced, and only when quickSettings is false; no alarm is registered for it here.
			Calendar c = Calendar.getInstance();
			int dataNow = c.get(Calendar.DATE);
			if (dataNow != 1) {
				currentAlarmTime.set(Calendar.DATE, 1);
				currentAlarmTime.add(Calendar.MONTH, 1);
				if (!quickSettings) {
					showScheduledMessage(context, currentAlarmTime,
							alarm.repeatType, message);
					showAlarmNotification(context, currentAlarmTime);
				}
			} else {
				// On the 1st itself the alarm is registered for today while its time is ahead; a
				// passed time moves to the 1st of next month, which again is only announced.
				if (alarm.hour < hourNow
						|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
					currentAlarmTime.set(Calendar.DATE, 1);
					currentAlarmTime.add(Calendar.MONTH, 1);
					if (!quickSettings) {
						showScheduledMessage(context, currentAlarmTime,
								alarm.repeatType, message);
						showAlarmNotification(context, currentAlarmTime);
					}
				} else {
					currentAlarmTime.set(Calendar.DATE, 1);
					setExactAlarm(context, currentAlarmTime,
							createAlarmIntent(context, alarm, currentAlarmTime, -1),
							alarm.repeatType, message, quickSettings == false);
				}
			}
		} else if (alarm.repeatType == RepeatType.RepeateEndMonth) {
			// max is the last day of the current month as reported by getActualMaximum, for
			// example 30 in April, or 28 or 29 in February.
			Calendar c = Calendar.getInstance();
			int dataNow = c.get(Calendar.DATE);
			int max = currentAlarmTime.getActualMaximum(Calendar.DATE);
			// Only on the last day with the time still ahead does this branch register an alarm. A
			// passed time moves to next month: setting day max and then adding a month lets
			// Calendar clamp, so from the 31st into a 30-day month the date becomes the 30th. That
			// case and the not-last-day case only post the notification, without a toast and
			// without checking quickSettings.
			if (dataNow == max) {
				if (alarm.hour < hourNow
						|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
					currentAlarmTime.set(Calendar.DATE, max);
					currentAlarmTime.add(Calendar.MONTH, 1);
					showAlarmNotification(context, currentAlarmTime);
				} else {
					currentAlarmTime.set(Calendar.DATE, max);
					setExactAlarm(context, currentAlarmTime,
							createAlarmIntent(context, alarm, currentAlarmTime, -1),
							alarm.repeatType, message, quickSettings == false);
				}
			} else {
				currentAlarmTime.set(Calendar.DATE, max);
				showAlarmNotification(context, currentAlarmTime);
			}
		} else if (alarm.repeatType == RepeatType.RepeateHaflWeek) {
			// RepeateHaflWeek considers only Calendar weekdays 2 to 6, Monday to Friday. Passing
			// index - 1 to isWeekdaySelected pairs slot 0 with Calendar day 1, as the Sunday
			// checks below also do. The first selected day from today onward is taken, skipping
			// today once its time has been reached.
			for (int index = 2; index <= 6; index++) {
				if (alarm.isWeekdaySelected(index - 1)) {
					if (index >= todayDay) {
						if (index == todayDay) {
							if (alarm.hour < hourNow) {
								continue;
							} else if (alarm.hour == hourNow
									&& alarm.minute <= minuteNow) {
								continue;
							}
						}
						// currentAlarmTime moves to that weekday in its current calendar week,
						// keeping the alarm's time. The registration then repeats every 24 hours
						// from this first trigger, and the chosen weekday number travels in the
						// intent as the weekday extra.
						currentAlarmTime.set(Calendar.DAY_OF_WEEK, index);
						setRepeatingAlarmAndNotify(context, currentAlarmTime,
								createAlarmIntent(context, alarm, null, index),
								alarm.repeatType, message, quickSettings == false);
						scheduled = true;
						break;
					}
				}
			}
			// Nothing later this week matched: the first selected weekday from Monday up to today
			// is taken one week ahead, and only for alarms flagged repeating. Example: today
			// Thursday (5) with only Tuesday (3) selected gives Tuesday of next week; a
			// non-repeating alarm stays unregistered.
			if (!scheduled) {
				// fall back to a selected day of next week
				for (int index = 2; index <= 6; index++) {
					if (alarm.isWeekdaySelected(index - 1)) {
						if (index <= todayDay) {
							if (alarm.repeating) {
								// add a week
								currentAlarmTime.set(Calendar.DAY_OF_WEEK, index);
								currentAlarmTime.add(Calendar.WEEK_OF_YEAR, 1);
								setRepeatingAlarmAndNotify(context, currentAlarmTime,
										createAlarmIntent(context, alarm, null, index),
										alarm.repeatType, message, quickSettings == false);
								return;
							}
						}
					}
				}
			}
		} else {
			// Covers every RepeatType not matched above and selects days over all seven slots. A
			// US-locale Calendar starts its week on Sunday, so setting DAY_OF_WEEK moves within
			// the Sunday-to-Saturday week containing today. This Calendar starts from the current
			// moment, not from currentAlarmTime.
			Calendar calendarCh = Calendar.getInstance(Locale.US);
			calendarCh.set(Calendar.HOUR_OF_DAY, alarm.hour);
			calendarCh.set(Calendar.MINUTE, alarm.minute);
			calendarCh.set(Calendar.SECOND, 0);

			// calendarDay counts iterations of the scan from today that ended without registering.
			// On a Sunday the scan covers indexes 1 to 6, so a value of 6, that is 7 - todayDay,
			// means nothing was found in it.
			int calendarDay = 0;
			// If today is SUN
			if (alarm.isWeekdaySelected(0) && todayDay == 1) {
				// If any upcoming day selected
				for (int index = todayDay; index < 7; index++) {
					// The scan starts at todayDay and stops before 7, so Saturday is outside this
					// loop and index >= todayDay always holds inside it.
					if (alarm.isWeekdaySelected(index - 1)) {
						if (index >= todayDay) {
							// Today's slot counts as past once its time is reached; it is then
							// counted and skipped instead of being registered.
							if (index == todayDay) {
								if (alarm.hour < hourNow) {
									calendarDay++;
									continue;
								} else if (alarm.hour == hourNow
										&& alarm.minute <= minuteNow) {
									calendarDay++;
									continue;
								}
							}
							calendarCh.set(Calendar.DAY_OF_WEEK, index);
							setRepeatingAlarmAndNotify(context, calendarCh,
									createAlarmIntent(context, alarm, null, index),
									alarm.repeatType, message, quickSettings == false);
							scheduled = true;
							break;
						}
					}
					calendarDay++;
				}
				// check if first day selected if i went all the way
				if (!scheduled) {
					// The time conditions only have an effect when todayDay is 1, where they
					// require the Sunday time to be still ahead: a later hour, or the same hour
					// with a later minute. When everything holds this Sunday is registered;
					// otherwise the Monday-to-Saturday search below runs.
					if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
							&& (1 != todayDay || alarm.hour >= hourNow)
							&& (1 != todayDay || alarm.hour != hourNow || alarm.minute > minuteNow)) {
						calendarCh.set(Calendar.DAY_OF_WEEK, 1);
						setRepeatingAlarmAndNotify(context, calendarCh,
								createAlarmIntent(context, alarm, null, 1),
								alarm.repeatType, message, quickSettings == false);
						scheduled = true;
					} else {
						// check forward
						for (int index = 2; index <= 7; index++) {
							// Reached from a Sunday, every index from 2 upward exceeds todayDay,
							// so the first selected weekday from Monday to Saturday is registered
							// this week.
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index >= todayDay) {
									if (index == todayDay) {
										if (alarm.hour < hourNow) {
											continue;
										} else if (alarm.hour == hourNow
												&& alarm.minute <= minuteNow) {
											continue;
										}
									}
									calendarCh.set(Calendar.DAY_OF_WEEK, index);
									setRepeatingAlarmAndNotify(context, calendarCh,
											createAlarmIntent(context, alarm, null, index),
											alarm.repeatType, message, quickSettings == false);
									scheduled = true;
									break;
								}
							}
						}
					}
				}
			} else {
				// check forward
				for (int index = 2; index <= 7; index++) {
					// Reached when Sunday is not selected or today is not Sunday: the search
					// covers Monday to Saturday from today onward, and selected days earlier in
					// the week are left for the next-week fallback below.
					if (alarm.isWeekdaySelected(index - 1)) {
						if (index >= todayDay) {
							if (index == todayDay) {
								if (alarm.hour < hourNow) {
									continue;
								} else if (alarm.hour == hourNow
										&& alarm.minute <= minuteNow) {
									continue;
								}
							}
							calendarCh.set(Calendar.DAY_OF_WEEK, index);
							setRepeatingAlarmAndNotify(context, calendarCh,
									createAlarmIntent(context, alarm, null, index),
									alarm.repeatType, message, quickSettings == false);
							scheduled = true;
							break;
						}
					}
				}
			}
			// No day remaining this week was found, so a day of the following week is chosen;
			// every registration in this block adds one WEEK_OF_YEAR and requires alarm.repeating.
			if (!scheduled) {
				if (alarm.isWeekdaySelected(0)) {
					calendarDay = 0;
					// Starting at todayDay with the test index <= todayDay, only the first
					// iteration can register: today's own weekday, if selected, one week ahead.
					// Example: Wednesday (4) selected and today a Wednesday after the alarm time
					// gives next Wednesday.
					for (int index = todayDay; index < 7; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index <= todayDay) {
								if (alarm.repeating) {
									// add a week
									calendarCh.set(Calendar.DAY_OF_WEEK, index);
									calendarCh.add(Calendar.WEEK_OF_YEAR, 1);
									setRepeatingAlarmAndNotify(context, calendarCh,
											createAlarmIntent(context, alarm, null, index),
											alarm.repeatType, message, quickSettings == false);
									scheduled = true;
									break;
								}
							}
						}
						calendarDay++;
					}
					// check if first day selected if i went all the way
					if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
							&& alarm.repeating) {
						// add a week
						calendarCh.set(Calendar.DAY_OF_WEEK, 1);
						// Runs when the scan above did not break. On a Saturday (todayDay 7) the
						// loop never runs, so calendarDay 0 equals 7 - 7. Setting DAY_OF_WEEK 1 on
						// the US calendar goes back to the Sunday that began this week, and adding
						// a week gives the Sunday right after today.
						calendarCh.add(Calendar.WEEK_OF_YEAR, 1);
						setRepeatingAlarmAndNotify(context, calendarCh,
								createAlarmIntent(context, alarm, null, 1),
								alarm.repeatType, message, quickSettings == false);
						// Returning here leaves the method, so the searches below cannot add a
						// second next-week registration for this alarm.
						return;
					}
					if (!scheduled) {
						// check forward
						for (int index = 2; index <= 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										calendarCh.set(Calendar.DAY_OF_WEEK, index);
										calendarCh.add(Calendar.WEEK_OF_YEAR, 1);
										setRepeatingAlarmAndNotify(context, calendarCh,
												createAlarmIntent(context, alarm, null, index),
												alarm.repeatType, message, quickSettings == false);
										return;
									}
								}
							}
						}
					}
					return;
				}
				// check forward
				for (int index = 2; index <= 7; index++) {
					// Sunday not selected: the first selected weekday from Monday through today is
					// registered one week ahead, for repeating alarms only; a later selected
					// weekday would already have been found by the forward search above.
					if (alarm.isWeekdaySelected(index - 1)) {
						if (index <= todayDay) {
							if (alarm.repeating) {
								// add a week
								calendarCh.set(Calendar.DAY_OF_WEEK, index);
								calendarCh.add(Calendar.WEEK_OF_YEAR, 1);
								setRepeatingAlarmAndNotify(context, calendarCh,
										createAlarmIntent(context, alarm, null, index),
										alarm.repeatType, message, quickSettings == false);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Re-registers every enabled plain alarm after alarmChangePlay was edited, matching alarms to
	 * it by rowId. Only the edited alarm's old registration is cancelled; the others are
	 * registered again with the same PendingIntent identity, which replaces their earlier
	 * AlarmManager entry. Only the edited alarm gets the toast and notification, and the
	 * preference key key_alarm_id_show_notification receives its row id while the ranking key gets
	 * -1. The per-RepeatType date logic follows scheduleNextOccurrence, with the differences noted
	 * below.
	 */
	public static void updateAlarmsAfterChange(Context context, 
			boolean message, Alarm alarmChangePlay) {
		cancelAlarm(context, alarmChangePlay);
		AlarmDatabaseHelper mDatabaseHelper = AlarmDatabaseHelper
				.getInstance(context);

		List<Alarm> alarms = mDatabaseHelper.getAlarms();
		for (Alarm alarm : alarms) {
			if (!alarm.enabled) {
				continue;
			}
			Calendar alarmTime = Calendar.getInstance();
			alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
			alarmTime.set(Calendar.MINUTE, alarm.minute);
			alarmTime.set(Calendar.SECOND, 0);

			// todayDay is read from alarmTime before any change, so it is today's weekday number,
			// 1 for Sunday to 7 for Saturday.
			int todayDay = alarmTime.get(Calendar.DAY_OF_WEEK);

			int hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int minuteNow = Calendar.getInstance().get(Calendar.MINUTE);
			PendingIntent getPI;
			if (alarm.repeatType == RepeatType.None) {
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				String dateTemp = dateFormat.format(alarmTime.getTime());
				// As in scheduleNextOccurrence, a one-shot alarm is only handled when its stored
				// date equals today's dd/MM/yyyy string.
				if (alarm.date.equals(dateTemp)) {
					if (alarm.hour < hourNow
							|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
						// A passed one-shot time moves to tomorrow, the stored date is rewritten
						// in dd/MM/yyyy and passed to updateAlarm before registration, so a later
						// pass on that day still matches.
						alarmTime.set(Calendar.DAY_OF_WEEK, todayDay);
						alarmTime.add(Calendar.DAY_OF_MONTH, 1);
						alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
						alarmTime.set(Calendar.MINUTE, alarm.minute);
						alarmTime.set(Calendar.SECOND, 0);

						int m = alarmTime.get(Calendar.MONTH) + 1;
						int d = alarmTime.get(Calendar.DATE);
						int y = alarmTime.get(Calendar.YEAR);
						String month = m < 10 ? "0" + m : "" + m;
						String day = d < 10 ? "0" + d : "" + d;
						alarm.date = day + "/" + month + "/" + y;
						getPI = createAlarmIntent(context, alarm, alarmTime, -1);

						mDatabaseHelper.updateAlarm(alarm);
						// For the edited alarm both preference values are written with commit,
						// which saves synchronously, before registering with qSettings true so its
						// toast and notification appear; every other alarm registers silently with
						// qSettings false.
						if (alarm.rowId == alarmChangePlay.rowId) {
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_rankig_id_show_notification", -1).commit();
							// set alarm and show notification for alarm with id
							// as alarmChangePlay
							setExactAlarm(context, alarmTime, getPI,
									alarm.repeatType, message, true);
						} else {
							setExactAlarm(context, alarmTime, getPI,
									alarm.repeatType, message, false);
						}
					} else {
						alarmTime.set(Calendar.DAY_OF_WEEK, todayDay);
						alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
						alarmTime.set(Calendar.MINUTE, alarm.minute);
						alarmTime.set(Calendar.SECOND, 0);
						getPI = createAlarmIntent(context, alarm, alarmTime, -1);

						if (alarm.rowId == alarmChangePlay.rowId) {
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_rankig_id_show_notification", -1).commit();
							setExactAlarm(context, alarmTime, getPI,
									alarm.repeatType, message, true);
						} else {
							setExactAlarm(context, alarmTime, getPI,
									alarm.repeatType, message, false);
						}
					}
				}
			} else if (alarm.repeatType == RepeatType.RepeatEveryDay) {
				// Unlike scheduleNextOccurrence, a passed daily time is moved to tomorrow here
				// (adding one DATE rolls across month ends), but that date is only announced, and
				// only for the edited alarm; no alarm is registered for tomorrow.
				if (alarm.hour < hourNow
						|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
					alarmTime.add(Calendar.DATE, 1);
					alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
					alarmTime.set(Calendar.MINUTE, alarm.minute);
					alarmTime.set(Calendar.SECOND, 0);

					if (alarm.rowId == alarmChangePlay.rowId) {
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_rankig_id_show_notification", -1).commit();
						showScheduledMessage(context, alarmTime,
								alarm.repeatType, message);
						showAlarmNotification(context, alarmTime);
					}
				} else {
					alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
					alarmTime.set(Calendar.MINUTE, alarm.minute);
					alarmTime.set(Calendar.SECOND, 0);

					getPI = createAlarmIntent(context, alarm, alarmTime, -1);
					// A future daily time clears the stored date to an empty string and writes the
					// alarm back before it is registered for today.
					alarm.date = "";
					mDatabaseHelper.updateAlarm(alarm);
					if (alarm.rowId == alarmChangePlay.rowId) {
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_rankig_id_show_notification", -1).commit();
						setExactAlarm(context, alarmTime, getPI,
								alarm.repeatType, message, true);
					} else {
						setExactAlarm(context, alarmTime, getPI,
								alarm.repeatType, message, false);
					}
				}
			} else if (alarm.repeatType == RepeatType.RepeateBeginMonth) {
				Calendar c = Calendar.getInstance();
				int dataNow = c.get(Calendar.DATE);
				// As in scheduleNextOccurrence, when today is not the 1st, or the time on the 1st
				// has passed, the 1st of next month is only announced, here for the edited alarm
				// alone; only a future time on the 1st registers an alarm.
				if (dataNow != 1) {
					alarmTime.set(Calendar.DATE, 1);
					alarmTime.add(Calendar.MONTH, 1);
					if (alarm.rowId == alarmChangePlay.rowId) {
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_rankig_id_show_notification", -1).commit();
						showScheduledMessage(context, alarmTime,
								alarm.repeatType, message);
						showAlarmNotification(context, alarmTime);
					}
				} else {
					if (alarm.hour < hourNow
							|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
						alarmTime.set(Calendar.DATE, 1);
						alarmTime.add(Calendar.MONTH, 1);

						if (alarm.rowId == alarmChangePlay.rowId) {
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_rankig_id_show_notification", -1).commit();
							showScheduledMessage(context, alarmTime,
									alarm.repeatType, message);
							showAlarmNotification(context, alarmTime);
						}
					} else {
						alarmTime.set(Calendar.DATE, 1);

						getPI = createAlarmIntent(context, alarm, alarmTime, -1);

						if (alarm.rowId == alarmChangePlay.rowId) {
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_rankig_id_show_notification", -1).commit();
							setExactAlarm(context, alarmTime, getPI,
									alarm.repeatType, message, true);
						} else {
							setExactAlarm(context, alarmTime, getPI,
									alarm.repeatType, message, false);
						}
						continue;
					}
				}
			} else if (alarm.repeatType == RepeatType.RepeateEndMonth) {
				Calendar c = Calendar.getInstance();
				int dataNow = c.get(Calendar.DATE);
				// max is the last day of the current month; an alarm is registered only when today
				// is that day and the time is still ahead, otherwise the computed date is
				// announced for the edited alarm only.
				int max = alarmTime.getActualMaximum(Calendar.DATE);
				Log.v("TAG", "end month ------------ ");

				if (dataNow == max) {
					if (alarm.hour < hourNow
							|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
						alarmTime.set(Calendar.DATE, max);
						alarmTime.add(Calendar.MONTH, 1);
						if (alarm.rowId == alarmChangePlay.rowId) {
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_rankig_id_show_notification", -1).commit();
							showScheduledMessage(context, alarmTime,
									alarm.repeatType, message);
							showAlarmNotification(context, alarmTime);
						}
					} else {
						alarmTime.set(Calendar.DATE, max);

						getPI = createAlarmIntent(context, alarm, alarmTime, -1);
						if (alarm.rowId == alarmChangePlay.rowId) {
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_rankig_id_show_notification", -1).commit();
							setExactAlarm(context, alarmTime, getPI,
									alarm.repeatType, message, true);
						} else {
							setExactAlarm(context, alarmTime, getPI,
									alarm.repeatType, message, false);
						}
						continue;
					}
				} else {
					alarmTime.set(Calendar.DATE, max);

					if (alarm.rowId == alarmChangePlay.rowId) {
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_rankig_id_show_notification", -1).commit();
						showScheduledMessage(context, alarmTime,
								alarm.repeatType, message);
						showAlarmNotification(context, alarmTime);
					}
				}

			} else if (alarm.repeatType == RepeatType.RepeateHaflWeek) {
				// The same Monday-to-Friday search as in scheduleNextOccurrence, with a local flag
				// that starts false; each registration point decides from the row id whether the
				// toast and notification appear.
				boolean scheduled = false;
				for (int index = 2; index <= 6; index++) {
					if (alarm.isWeekdaySelected(index - 1)) {
						if (index >= todayDay) {
							if (index == todayDay) {
								if (alarm.hour < hourNow) {
									continue;
								} else if (alarm.hour == hourNow
										&& alarm.minute <= minuteNow) {
									continue;
								}
							}
							alarmTime.set(Calendar.DAY_OF_WEEK, index);
							getPI = createAlarmIntent(context, alarm, null, index);

							if (alarm.rowId == alarmChangePlay.rowId) {
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_rankig_id_show_notification", -1).commit();
								setRepeatingAlarmAndNotify(context,
										alarmTime, getPI, alarm.repeatType,
										message, true);
							} else {
								setRepeatingAlarmAndNotify(context,
										alarmTime, getPI, alarm.repeatType,
										message, false);
							}

							scheduled = true;
							break;
						}
					}
				}
				// The next-week fallback takes the first selected weekday from Monday to today one
				// week ahead, for repeating alarms only, and breaks after one registration.
				if (!scheduled) {
					// fall back to a selected day of next week
					for (int index = 2; index <= 6; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index <= todayDay) {
								if (alarm.repeating) {
									// add a week
									alarmTime.set(Calendar.DAY_OF_WEEK, index);
									alarmTime.add(Calendar.WEEK_OF_YEAR, 1);

									getPI = createAlarmIntent(context, alarm, null, index);

									if (alarm.rowId == alarmChangePlay.rowId) {
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_rankig_id_show_notification", -1).commit();
										setRepeatingAlarmAndNotify(context,
												alarmTime, getPI, alarm.repeatType,
												message, true);
									} else {
										setRepeatingAlarmAndNotify(context,
												alarmTime, getPI, alarm.repeatType,
												message, false);
									}
									break;
								}
							}
						}
					}
				}
			} else {
				// The same seven-slot weekday search as the final branch of scheduleNextOccurrence
				// on a US-locale Calendar, repeated at every registration point for the edited and
				// unedited cases.
				boolean scheduled = false;
				Calendar alarmTimeCh = Calendar.getInstance(Locale.US);
				alarmTimeCh.set(Calendar.HOUR_OF_DAY, alarm.hour);
				alarmTimeCh.set(Calendar.MINUTE, alarm.minute);
				alarmTimeCh.set(Calendar.SECOND, 0);

				int calendarDay = 0;
				// If today is SUN
				if (alarm.isWeekdaySelected(0) && todayDay == 1) {
					// If any upcoming day selected
					for (int index = todayDay; index < 7; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index >= todayDay) {
								if (index == todayDay) {
									if (alarm.hour < hourNow) {
										calendarDay++;
										continue;
									} else if (alarm.hour == hourNow
											&& alarm.minute <= minuteNow) {
										calendarDay++;
										continue;
									}
								}
								alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
								getPI = createAlarmIntent(context, alarm, null, index);
								if (alarm.rowId == alarmChangePlay.rowId) {
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_rankig_id_show_notification", -1).commit();
									setRepeatingAlarmAndNotify(context,
											alarmTimeCh, getPI,
											alarm.repeatType, message, true);
								} else {
									setRepeatingAlarmAndNotify(context,
											alarmTimeCh, getPI,
											alarm.repeatType, message, false);
								}

								// Marking the alarm scheduled stops the Sunday fallback and the
								// next-week search below from adding another registration for it.
								scheduled = true;
								break;
							}
						}
						calendarDay++;
					}
					// check if first day selected if i went all the way
					if (!scheduled) {
						// The time terms only apply when todayDay is 1 and demand a Sunday time
						// still ahead; when they fail, the Monday-to-Saturday forward search takes
						// over.
						if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
								&& (1 != todayDay || alarm.hour >= hourNow)
								&& (1 != todayDay || alarm.hour != hourNow || alarm.minute > minuteNow)) {
							alarmTimeCh.set(Calendar.DAY_OF_WEEK, 1);
							getPI = createAlarmIntent(context, alarm, null, 1);
							if (alarm.rowId == alarmChangePlay.rowId) {
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_rankig_id_show_notification", -1).commit();
								setRepeatingAlarmAndNotify(context,
										alarmTimeCh, getPI,
										alarm.repeatType, message, true);
							} else {
								setRepeatingAlarmAndNotify(context,
										alarmTimeCh, getPI,
										alarm.repeatType, message, false);
							}
							scheduled = true;
						} else {
							// check forward
							for (int index = 2; index <= 7; index++) {
								if (alarm.isWeekdaySelected(index - 1)) {
									if (index >= todayDay) {
										if (index == todayDay) {
											if (alarm.hour < hourNow) {
												continue;
											} else if (alarm.hour == hourNow
													&& alarm.minute <= minuteNow) {
												continue;
											}
										}

										alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
										getPI = createAlarmIntent(context, alarm, null, index);
										if (alarm.rowId == alarmChangePlay.rowId) {
											PreferenceManager.getDefaultSharedPreferences(context).edit()
													.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
											PreferenceManager.getDefaultSharedPreferences(context).edit()
													.putLong("key_alarm_rankig_id_show_notification", -1).commit();
											setRepeatingAlarmAndNotify(
													context, alarmTimeCh,
													getPI, alarm.repeatType,
													message, true);
										} else {
											setRepeatingAlarmAndNotify(
													context, alarmTimeCh,
													getPI, alarm.repeatType,
													message, false);
										}

										scheduled = true;
										break;
									}
								}
							}
						}
					}
				} else {
					// check forward
					for (int index = 2; index <= 7; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index >= todayDay) {
								if (index == todayDay) {
									if (alarm.hour < hourNow) {
										continue;
									} else if (alarm.hour == hourNow
											&& alarm.minute <= minuteNow) {
										continue;
									}
								}

								alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
								getPI = createAlarmIntent(context, alarm, null, index);
								if (alarm.rowId == alarmChangePlay.rowId) {
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_rankig_id_show_notification", -1).commit();
									setRepeatingAlarmAndNotify(context,
											alarmTimeCh, getPI,
											alarm.repeatType, message, true);
								} else {
									setRepeatingAlarmAndNotify(context,
											alarmTimeCh, getPI,
											alarm.repeatType, message, false);
								}

								scheduled = true;
								break;
							}
						}
					}
				}
				// The next-week block mirrors scheduleNextOccurrence: today's weekday a week
				// ahead, else the coming Sunday, else the first selected weekday through today,
				// each only for repeating alarms.
				if (!scheduled) {
					if (alarm.isWeekdaySelected(0)) {
						calendarDay = 0;
						for (int index = todayDay; index < 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
										alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
										getPI = createAlarmIntent(context, alarm, null, index);
										if (alarm.rowId == alarmChangePlay.rowId) {
											PreferenceManager.getDefaultSharedPreferences(context).edit()
													.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
											PreferenceManager.getDefaultSharedPreferences(context).edit()
													.putLong("key_alarm_rankig_id_show_notification", -1).commit();
											setRepeatingAlarmAndNotify(
													context, alarmTimeCh,
													getPI, alarm.repeatType,
													message, true);
										} else {
											setRepeatingAlarmAndNotify(
													context, alarmTimeCh,
													getPI, alarm.repeatType,
													message, false);
										}

										scheduled = true;
										break;
									}
								}
							}
							calendarDay++;
						}
						// check if first day selected if i went all the way
						if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
								&& alarm.repeating) {
							// add a week
							alarmTimeCh.set(Calendar.DAY_OF_WEEK, 1);
							alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
							getPI = createAlarmIntent(context, alarm, null, 1);

							if (alarm.rowId == alarmChangePlay.rowId) {
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_rankig_id_show_notification", -1).commit();
								setRepeatingAlarmAndNotify(context,
										alarmTimeCh, getPI,
										alarm.repeatType, message, true);
							} else {
								setRepeatingAlarmAndNotify(context,
										alarmTimeCh, getPI,
										alarm.repeatType, message, false);
							}
							// continue moves to the next alarm right after the next-week Sunday is
							// registered, so the searches that follow add nothing more for this
							// one.
							continue;
						}
						if (!scheduled) {
							// check forward
							for (int index = 2; index <= 7; index++) {
								if (alarm.isWeekdaySelected(index - 1)) {
									if (index <= todayDay) {
										if (alarm.repeating) {
											// add a week
											alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
											alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
											getPI = createAlarmIntent(context, alarm, null, index);
											if (alarm.rowId == alarmChangePlay.rowId) {
												PreferenceManager.getDefaultSharedPreferences(context).edit()
														.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
												PreferenceManager.getDefaultSharedPreferences(context).edit()
														.putLong("key_alarm_rankig_id_show_notification", -1).commit();
												setRepeatingAlarmAndNotify(
														context, alarmTimeCh,
														getPI, alarm.repeatType,
														message, true);
											} else {
												setRepeatingAlarmAndNotify(
														context, alarmTimeCh,
														getPI, alarm.repeatType,
														message, false);
											}
											break;
										}
									}
								}
							}
						}
						// An alarm with Sunday selected always ends here, so the Monday search
						// below only serves alarms without Sunday.
						continue;
					}
					// not sunday
					// check forward
					for (int index = 2; index <= 7; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index <= todayDay) {
								if (alarm.repeating) {
									// add a week
									alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
									alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
									getPI = createAlarmIntent(context, alarm, null, index);
									if (alarm.rowId == alarmChangePlay.rowId) {
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_id_show_notification", alarm.rowId).commit();
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_rankig_id_show_notification", -1).commit();
										setRepeatingAlarmAndNotify(
												context, alarmTimeCh,
												getPI, alarm.repeatType,
												message, true);
									} else {
										setRepeatingAlarmAndNotify(
												context, alarmTimeCh,
												getPI, alarm.repeatType,
												message, false);
									}
									break;
								}
							}
						}
					}
				}
			}
		}
		mDatabaseHelper.close();
	}

	/**
	 * Schedule alarms related to ranking alarm. 
	 */
	public static void scheduleAllRankingAlarms(Context context, boolean message, boolean quickSettings) {
		// Clearing the ranking registrations first leaves alarms that no longer qualify
		// unregistered, and also resets scheduledNextCycle so a monthly fallback may register in
		// this pass. The rest mirrors scheduleNextOccurrence over getAlarmFlavors, adds Repeat4Day
		// and RepeatEveryMonth cases, and builds every intent with createRankingAlarmIntent.
		cancelRankingAlarms(context);

		AlarmDatabaseHelper mDatabaseHelper = AlarmDatabaseHelper
				.getInstance(context);

		List<Alarm> alarms = mDatabaseHelper.getAlarmFlavors();
		if (alarms != null) {
			for (Alarm alarm : alarms) {
				if (!alarm.enabled)
					continue;
				Calendar alarmTime = Calendar.getInstance();
				alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
				alarmTime.set(Calendar.MINUTE, alarm.minute);
				alarmTime.set(Calendar.SECOND, 0);

				// todayDay comes from alarmTime before any change, so it is today's weekday
				// number.
				int todayDay = alarmTime.get(Calendar.DAY_OF_WEEK);

				int hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				int minuteNow = Calendar.getInstance().get(Calendar.MINUTE);
				if (alarm.repeatType == RepeatType.None) {
					String dateStr = alarm.date;
					// A missing date is taken as today, so a one-shot ranking alarm without a
					// stored date is handled as due today; the filled-in value stays on the
					// in-memory alarm unless the passed-time branch writes it back.
					if(dateStr == null) {
						Calendar c1 = Calendar.getInstance();
						int monthNow = c1.get(Calendar.MONTH) + 1;
						int dayNow = c1.get(Calendar.DATE);
						int yearNow = c1.get(Calendar.YEAR);
						String month = monthNow < 10 ? "0" + monthNow : "" + monthNow;
						String day = dayNow < 10 ? "0" + dayNow : "" + dayNow;
						String now = day + "/" + month + "/" + yearNow;
						alarm.date = now;
						dateStr = alarm.date;
					}
					
					// The stored date must equal today in dd/MM/yyyy; any other date leaves the
					// alarm unregistered in this pass.
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					String dateTemp = dateFormat.format(alarmTime.getTime());
					if (dateStr.equals(dateTemp)) {
						if (alarm.hour < hourNow
								|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
							alarmTime.set(Calendar.DAY_OF_WEEK, todayDay);
							alarmTime.add(Calendar.DAY_OF_MONTH, 1);
							alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
							alarmTime.set(Calendar.MINUTE, alarm.minute);
							alarmTime.set(Calendar.SECOND, 0);
							int m = alarmTime.get(Calendar.MONTH) + 1;
							int d = alarmTime.get(Calendar.DATE);
							int y = alarmTime.get(Calendar.YEAR);
							String month = m < 10 ? "0" + m : "" + m;
							String day = d < 10 ? "0" + d : "" + d;
							alarm.date = day + "/" + month + "/" + y;
							mDatabaseHelper.updateAlarm(alarm);
							setExactAlarm(context, alarmTime,
									createRankingAlarmIntent(context, alarm,
											alarmTime, -1), alarm.repeatType,
									message, quickSettings == false);
						} else {
							alarmTime.set(Calendar.DAY_OF_WEEK, todayDay);
							alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
							alarmTime.set(Calendar.MINUTE, alarm.minute);
							alarmTime.set(Calendar.SECOND, 0);
							setExactAlarm(context, alarmTime,
									createRankingAlarmIntent(context, alarm,
											alarmTime, -1), alarm.repeatType,
									message, quickSettings == false);
						}
					}
				} else if (alarm.repeatType == RepeatType.RepeatEveryDay) {
					// A daily ranking alarm whose time has passed is moved to tomorrow and
					// announced unless quickSettings is set, but is not registered; a future time
					// is registered for today.
					if (alarm.hour < hourNow
							|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
						alarmTime.add(Calendar.DATE, 1);
						alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
						alarmTime.set(Calendar.MINUTE, alarm.minute);
						alarmTime.set(Calendar.SECOND, 0);
						if (!quickSettings) {
							showScheduledMessage(context, alarmTime,
									alarm.repeatType, message);
							showAlarmNotification(context, alarmTime);
						}
					} else {
						alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
						alarmTime.set(Calendar.MINUTE, alarm.minute);
						alarmTime.set(Calendar.SECOND, 0);
						setExactAlarm(context, alarmTime,
								createRankingAlarmIntent(context, alarm,
										alarmTime, -1), alarm.repeatType,
								message, quickSettings == false);
					}
				} else if (alarm.repeatType == RepeatType.RepeateBeginMonth) {
					// Same 1st-of-month rule as in scheduleNextOccurrence: only a future time on
					// the 1st registers; other cases announce the 1st of next month when
					// quickSettings is false.
					Calendar c = Calendar.getInstance();
					int dataNow = c.get(Calendar.DATE);
					if (dataNow != 1) {
						alarmTime.set(Calendar.DATE, 1);
						alarmTime.add(Calendar.MONTH, 1);
						if (!quickSettings) {
							showScheduledMessage(context, alarmTime,
									alarm.repeatType, message);
							showAlarmNotification(context, alarmTime);
						}
					} else {
						if (alarm.hour < hourNow
								|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
							alarmTime.set(Calendar.DATE, 1);
							alarmTime.add(Calendar.MONTH, 1);
							if (!quickSettings) {
								showScheduledMessage(context, alarmTime,
										alarm.repeatType, message);
								showAlarmNotification(context, alarmTime);
							}
						} else {
							alarmTime.set(Calendar.DATE, 1);
							
							setExactAlarm(context, alarmTime,
									createRankingAlarmIntent(context, alarm,
											alarmTime, -1), alarm.repeatType,
									message, quickSettings == false);
							continue;
						}
					}
				} else if (alarm.repeatType == RepeatType.Repeat4Day) {
					// Repeat4Day acts only when the stored date equals today and the time is still
					// ahead; a passed time skips the alarm through continue, and a null or
					// different date leaves it untouched.
					String dateStr = alarm.date;
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					String dateTemp = dateFormat.format(alarmTime.getTime());
					if (dateStr != null && dateStr.equals(dateTemp)) {
						if (alarm.hour < hourNow
								|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
							continue;
						} else {
							alarmTime.set(Calendar.DAY_OF_WEEK, todayDay);
							alarmTime.set(Calendar.HOUR_OF_DAY, alarm.hour);
							alarmTime.set(Calendar.MINUTE, alarm.minute);
							alarmTime.set(Calendar.SECOND, 0);
							setExactAlarm(context, alarmTime,
									createRankingAlarmIntent(context, alarm,
											alarmTime, -1), alarm.repeatType,
									message, quickSettings == false);
						}
					}
				} else if (alarm.repeatType == RepeatType.RepeateEndMonth) {
					// End of month behaves as in scheduleNextOccurrence, except that the
					// notification for the computed date is skipped when quickSettings is true.
					Calendar c = Calendar.getInstance();
					int dataNow = c.get(Calendar.DATE);
					int max = alarmTime.getActualMaximum(Calendar.DATE);

					if (dataNow == max) {
						if (alarm.hour < hourNow
								|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
							alarmTime.set(Calendar.DATE, max);
							alarmTime.add(Calendar.MONTH, 1);
							if (!quickSettings) {
								showAlarmNotification(context, alarmTime);
							}
						} else {
							alarmTime.set(Calendar.DATE, max);

							setExactAlarm(context, alarmTime,
									createRankingAlarmIntent(context, alarm,
											alarmTime, -1), alarm.repeatType,
									message, quickSettings == false);
							continue;
						}
					} else {
						alarmTime.set(Calendar.DATE, max);
						if (!quickSettings) {
							showAlarmNotification(context, alarmTime);
						}
					}

				} else if (alarm.repeatType == RepeatType.RepeatEveryMonth) {
					// getRepeatDays is split on commas only to count its entries; the day used for
					// each entry comes from getRepeatValue(i), and dayOfMonth serves here as the
					// index of the next entry to try.
					Calendar c = Calendar.getInstance();
					int dataNow = c.get(Calendar.DATE);
					String tmp = alarm.getRepeatDays();
					String[] tmpAry = tmp.split(",");
					boolean scheduled = false;
					// If the stored entry's day lies later than today, the scan restarts at entry
					// 0. Example: entries giving 5, 15 and 25, dayOfMonth 2 and today the 3rd: 25
					// > 3 resets the index to 0, and the scan below picks the 5th.
					if (alarm.dayOfMonth > 0) {
						int today = alarm.getRepeatValue(alarm.dayOfMonth);
						if (today > dataNow) {
							alarm.dayOfMonth = 0;
						}
					}

					// Entries before today, or today with the time reached, are skipped; the first
					// remaining one is registered, dayOfMonth advances to the next index, wrapping
					// to 0 after the last, and the alarm goes to updateAlarmFlavor. In the example
					// the 5th is registered and dayOfMonth becomes 1.
					for (int i = alarm.dayOfMonth; i < tmpAry.length; i++) {
						if (alarm.getRepeatValue(i) < dataNow) {
							continue;
						} else if (alarm.getRepeatValue(i) == dataNow
								&& alarm.hour < hourNow) {
							continue;
						} else if (alarm.getRepeatValue(i) == dataNow
								&& alarm.hour == hourNow
								&& alarm.minute <= minuteNow) {
							continue;
						}
						// Calendar is lenient by default, so a day number beyond the month's
						// length rolls into the following month, for example 31 in a 30-day month
						// becomes the 1st.
						alarmTime.set(Calendar.DAY_OF_MONTH,
								alarm.getRepeatValue(i));

						setExactAlarm(context, alarmTime,
								createRankingAlarmIntent(context, alarm,
										alarmTime, -1), alarm.repeatType,
								message, quickSettings == false);

						scheduled = true;

						alarm.dayOfMonth = (i + 1 < tmpAry.length) ? (i + 1)
								: 0;

						mDatabaseHelper.updateAlarmFlavor(alarm);
						break;
					}

					// With nothing left this month, the entry at the current index is registered
					// in the next month, but only when today's date number is at least the entry
					// count and scheduledNextCycle is false. Example: three entries and today the
					// 28th satisfy 28 >= 3. The flag is set after registering, so it stays true
					// even though setExactAlarm may have cleared it.
					if (!scheduled && dataNow >= tmpAry.length
							&& scheduledNextCycle == false) {
						alarmTime.add(Calendar.MONTH, 1);
						alarmTime.set(Calendar.DAY_OF_MONTH,
								alarm.getRepeatValue(alarm.dayOfMonth));

						setExactAlarm(context, alarmTime,
								createRankingAlarmIntent(context, alarm,
										alarmTime, -1), alarm.repeatType,
								message, quickSettings == false);
						scheduledNextCycle = true;
					}
				} else if (alarm.repeatType == RepeatType.RepeateHaflWeek) {
					// Same Monday-to-Friday search and next-week fallback as for plain alarms,
					// registered through createRankingAlarmIntent.
					boolean scheduled = false;
					for (int index = 2; index <= 6; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index >= todayDay) {
								if (index == todayDay) {
									if (alarm.hour < hourNow) {
										continue;
									} else if (alarm.hour == hourNow
											&& alarm.minute <= minuteNow) {
										continue;
									}
								}

								alarmTime.set(Calendar.DAY_OF_WEEK, index);
								setRepeatingAlarmAndNotify(context, alarmTime,
										createRankingAlarmIntent(context, alarm, null, index),
										alarm.repeatType, message,
										quickSettings == false);
								scheduled = true;
								break;
							}
						}
					}
					// The fallback breaks after the first next-week registration and stays empty
					// for alarms that are not repeating.
					if (!scheduled) {
						// fall back to a selected day of next week
						for (int index = 2; index <= 6; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										alarmTime.set(Calendar.DAY_OF_WEEK, index);
										alarmTime.add(Calendar.WEEK_OF_YEAR, 1);
										setRepeatingAlarmAndNotify(context, alarmTime,
												createRankingAlarmIntent(context, alarm, null, index),
												alarm.repeatType, message,
												quickSettings == false);
										break;
									}
								}
							}
						}
					}
				} else {
					boolean scheduled = false;
					// A US-locale Calendar starts weeks on Sunday, so DAY_OF_WEEK changes below
					// stay within the Sunday-to-Saturday week containing today.
					Calendar alarmTimeCh = Calendar.getInstance(Locale.US);
					alarmTimeCh.set(Calendar.HOUR_OF_DAY, alarm.hour);
					alarmTimeCh.set(Calendar.MINUTE, alarm.minute);
					alarmTimeCh.set(Calendar.SECOND, 0);

					int calendarDay = 0;
					// If today is SUN
					if (alarm.isWeekdaySelected(0) && todayDay == 1) {
						// If any upcoming day selected
						for (int index = todayDay; index < 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index >= todayDay) {
									if (index == todayDay) {
										if (alarm.hour < hourNow) {
											calendarDay++;
											continue;
										} else if (alarm.hour == hourNow
												&& alarm.minute <= minuteNow) {
											calendarDay++;
											continue;
										}
									}
									alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);

									// dayOfMonth is set to index + 1 on the in-memory alarm before
									// its intent is built.
									alarm.dayOfMonth = index + 1;

									setRepeatingAlarmAndNotify(context, alarmTimeCh,
											createRankingAlarmIntent(context, alarm, null, index),
											alarm.repeatType, message,
											quickSettings == false);
									scheduled = true;
									break;
								}
							}
							calendarDay++;
						}

						// check if first day selected if i went all the way
						if (!scheduled) {
							if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
									&& (1 != todayDay || alarm.hour >= hourNow)
									&& (1 != todayDay || alarm.hour != hourNow || alarm.minute > minuteNow)) {
								alarmTimeCh.set(Calendar.DAY_OF_WEEK, 1);

								setRepeatingAlarmAndNotify(context, alarmTimeCh,
										createRankingAlarmIntent(context, alarm, null, 1),
										alarm.repeatType, message,
										quickSettings == false);
								scheduled = true;
							} else {
								// check forward
								for (int index = 2; index <= 7; index++) {
									if (alarm.isWeekdaySelected(index - 1)) {
										if (index >= todayDay) {
											if (index == todayDay) {
												if (alarm.hour < hourNow) {
													continue;
												} else if (alarm.hour == hourNow
														&& alarm.minute <= minuteNow) {
													continue;
												}
											}

											alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
											setRepeatingAlarmAndNotify(context, alarmTimeCh,
													createRankingAlarmIntent(context, alarm, null, index),
													alarm.repeatType, message,
													quickSettings == false);
											scheduled = true;
											break;
										}
									}
								}
							}
						}
					} else {
						// check forward
						for (int index = 2; index <= 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index >= todayDay) {
									if (index == todayDay) {
										if (alarm.hour < hourNow) {
											continue;
										} else if (alarm.hour == hourNow
												&& alarm.minute <= minuteNow) {
											continue;
										}
									}

									alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
									setRepeatingAlarmAndNotify(context, alarmTimeCh,
											createRankingAlarmIntent(context, alarm, null, index),
											alarm.repeatType, message,
											quickSettings == false);
									scheduled = true;
									break;
								}
							}
						}
					}
					if (!scheduled) {
						// The next-week block runs only when no day this week was registered; with
						// Sunday selected it tries today's weekday, then the coming Sunday, then
						// the Monday search, all requiring alarm.repeating.
						if (alarm.isWeekdaySelected(0)) {
							calendarDay = 0;
							for (int index = todayDay; index < 7; index++) {
								if (alarm.isWeekdaySelected(index - 1)) {
									if (index <= todayDay) {
										if (alarm.repeating) {
											// add a week
											alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
											alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
											setRepeatingAlarmAndNotify(context, alarmTimeCh,
													createRankingAlarmIntent(context, alarm, null, index),
													alarm.repeatType, message,
													quickSettings == false);

											scheduled = true;
											break;
										}
									}
								}
								calendarDay++;
							}
							// check if first day selected if i went all the way
							if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
									&& alarm.repeating) {
								// add a week
								alarmTimeCh.set(Calendar.DAY_OF_WEEK, 1);
								alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
								setRepeatingAlarmAndNotify(context, alarmTimeCh,
										createRankingAlarmIntent(context, alarm, null, 1),
										alarm.repeatType, message,
										quickSettings == false);
								// continue moves to the next alarm after the next-week Sunday is
								// registered, so the searches below cannot register it again.
								continue;
							}
							if (!scheduled) {
								// check forward
								for (int index = 2; index <= 7; index++) {
									if (alarm.isWeekdaySelected(index - 1)) {
										if (index <= todayDay) {
											if (alarm.repeating) {
												// add a week
												alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
												alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
												setRepeatingAlarmAndNotify(context, alarmTimeCh,
														createRankingAlarmIntent(context, alarm, null, index),
														alarm.repeatType, message,
														quickSettings == false);
												break;
											}
										}
									}
								}
							}
							continue;
						}
						// not sunday
						// check forward
						for (int index = 2; index <= 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
										alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
										setRepeatingAlarmAndNotify(context, alarmTimeCh,
												createRankingAlarmIntent(context, alarm, null, index),
												alarm.repeatType, message,
												quickSettings == false);
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		mDatabaseHelper.close();
	}

	/**
	 * Re-registers enabled ranking alarms after alarmChangePlay was edited, matching by alarmId.
	 * It resets scheduledNextCycle and cancels only the edited alarm's PendingIntent; the others
	 * are replaced by re-registering. For the edited alarm the ranking key gets its alarmId and
	 * the plain key -1, and it is registered with toast and notification only when quickSettings
	 * is false. With quickSettings true the edited alarm is left unregistered in this call while
	 * the others register silently.
	 */
	public static void scheduleRankingAlarmsAfterChange(Context context,
			Alarm alarmChangePlay, boolean message, boolean quickSettings) {
		// The cancel rebuilds the PendingIntent with no calendar and day -1; matching ignores
		// extras and uses the component and alarmId, so it finds the registered one.
		scheduledNextCycle = false;
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.cancel(createRankingAlarmIntent(context, alarmChangePlay, null, -1));
		AlarmDatabaseHelper mDatabaseHelper = AlarmDatabaseHelper
				.getInstance(context);

		List<Alarm> alarms = mDatabaseHelper.getAlarmFlavors();
		if (alarms != null) {
			for (Alarm alarm : alarms) {
				if (!alarm.enabled) {
					continue;
				}
				Calendar date = Calendar.getInstance();
				date.set(Calendar.HOUR_OF_DAY, alarm.hour);
				date.set(Calendar.MINUTE, alarm.minute);
				date.set(Calendar.SECOND, 0);

				int todayDay = date.get(Calendar.DAY_OF_WEEK);

				int hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				int minuteNow = Calendar.getInstance().get(Calendar.MINUTE);
				PendingIntent getPI;
				if (alarm.repeatType == RepeatType.None) {
					String dateStr = alarm.date;
					// A null stored date counts as today, as in scheduleAllRankingAlarms.
					if (dateStr == null) {
						Calendar c1 = Calendar.getInstance();
						int monthNow = c1.get(Calendar.MONTH) + 1;
						int dayNow = c1.get(Calendar.DATE);
						int yearNow = c1.get(Calendar.YEAR);
						String month = monthNow < 10 ? "0" + monthNow : "" + monthNow;
						String day = dayNow < 10 ? "0" + dayNow : "" + dayNow;
						alarm.date = day + "/" + month + "/" + yearNow;
						dateStr = alarm.date;
					}
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					String dateTemp = dateFormat.format(date.getTime());
					if (dateStr.equals(dateTemp)) {
						if (alarm.hour < hourNow
								|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
							date.set(Calendar.DAY_OF_WEEK, todayDay);
							date.add(Calendar.DAY_OF_MONTH, 1);
							date.set(Calendar.HOUR_OF_DAY, alarm.hour);
							date.set(Calendar.MINUTE, alarm.minute);
							date.set(Calendar.SECOND, 0);
							int m = date.get(Calendar.MONTH) + 1;
							int d = date.get(Calendar.DATE);
							int y = date.get(Calendar.YEAR);
							String month = m < 10 ? "0" + m : "" + m;
							String day = d < 10 ? "0" + d : "" + d;
							alarm.date = day + "/" + month + "/" + y;
							mDatabaseHelper.updateAlarm(alarm);
							getPI = createRankingAlarmIntent(context, alarm, date, -1);
							// The edited alarm is recognised by alarmId here, whereas the
							// plain-alarm version compares rowId; alarmId is also the request code
							// of the ranking PendingIntent.
							if (alarm.alarmId == alarmChangePlay.alarmId) {
								if (!quickSettings) {
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_id_show_notification", -1).commit();
									setExactAlarm(context, date, getPI, alarm.repeatType, message, true);
								}
							} else {
								setExactAlarm(context, date, getPI, alarm.repeatType, message, false);
							}
						} else {
							date.set(Calendar.DAY_OF_WEEK, todayDay);
							date.set(Calendar.HOUR_OF_DAY, alarm.hour);
							date.set(Calendar.MINUTE, alarm.minute);
							date.set(Calendar.SECOND, 0);
							getPI = createRankingAlarmIntent(context, alarm, date, -1);
							if (alarm.alarmId == alarmChangePlay.alarmId) {
								if (!quickSettings) {
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_id_show_notification", -1).commit();
									setExactAlarm(context, date, getPI, alarm.repeatType, message, true);
								}
							} else {
								setExactAlarm(context, date, getPI, alarm.repeatType, message, false);
							}
						}
					}
				} else if (alarm.repeatType == RepeatType.RepeatEveryDay) {
					if (alarm.hour < hourNow
							|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
						date.add(Calendar.DATE, 1);
						date.set(Calendar.HOUR_OF_DAY, alarm.hour);
						date.set(Calendar.MINUTE, alarm.minute);
						date.set(Calendar.SECOND, 0);
						// When the edited daily alarm has passed, tomorrow is announced only when
						// quickSettings is false, and nothing is registered.
						if (alarm.alarmId == alarmChangePlay.alarmId && !quickSettings) {
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_id_show_notification", -1).commit();
							showScheduledMessage(context, date, alarm.repeatType, message);
							showAlarmNotification(context, date);
						}
					} else {
						date.set(Calendar.HOUR_OF_DAY, alarm.hour);
						date.set(Calendar.MINUTE, alarm.minute);
						date.set(Calendar.SECOND, 0);
						getPI = createRankingAlarmIntent(context, alarm, date, -1);
						if (alarm.alarmId == alarmChangePlay.alarmId) {
							if (!quickSettings) {
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_id_show_notification", -1).commit();
								setExactAlarm(context, date, getPI, alarm.repeatType, message, true);
							}
						} else {
							setExactAlarm(context, date, getPI, alarm.repeatType, message, false);
						}
					}
				} else if (alarm.repeatType == RepeatType.RepeateBeginMonth) {
					Calendar c = Calendar.getInstance();
					int dataNow = c.get(Calendar.DATE);
					// A single condition covers the 1st: only on the 1st with the time still ahead
					// is an alarm registered for today; every other case falls through to
					// announcing the 1st of next month for the edited alarm.
					if (dataNow == 1 && (alarm.hour > hourNow
							|| (alarm.hour == hourNow && alarm.minute > minuteNow))) {
						date.set(Calendar.DATE, 1);
						getPI = createRankingAlarmIntent(context, alarm, date, -1);
						if (alarm.alarmId == alarmChangePlay.alarmId) {
							if (!quickSettings) {
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_id_show_notification", -1).commit();
								setExactAlarm(context, date, getPI, alarm.repeatType, message, true);
							}
						} else {
							setExactAlarm(context, date, getPI, alarm.repeatType, message, false);
						}
						continue;
					}
					date.set(Calendar.DATE, 1);
					date.add(Calendar.MONTH, 1);
					if (alarm.alarmId == alarmChangePlay.alarmId && !quickSettings) {
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putLong("key_alarm_id_show_notification", -1).commit();
						showScheduledMessage(context, date, alarm.repeatType, message);
						showAlarmNotification(context, date);
					}
				} else if (alarm.repeatType == RepeatType.Repeat4Day) {
					String dateStr = alarm.date;
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					String dateTemp = dateFormat.format(date.getTime());
					// For Repeat4Day a passed time today moves the date to tomorrow and writes it
					// through updateAlarmFlavor; either way an alarm is registered, while a null
					// or non-matching date skips the alarm.
					if (dateStr != null && dateStr.equals(dateTemp)) {
						if (alarm.hour < hourNow
								|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
							date.set(Calendar.DAY_OF_WEEK, todayDay);
							date.add(Calendar.DAY_OF_MONTH, 1);
							date.set(Calendar.HOUR_OF_DAY, alarm.hour);
							date.set(Calendar.MINUTE, alarm.minute);
							date.set(Calendar.SECOND, 0);
							int m = date.get(Calendar.MONTH) + 1;
							int d = date.get(Calendar.DATE);
							int y = date.get(Calendar.YEAR);
							String month = m < 10 ? "0" + m : "" + m;
							String day = d < 10 ? "0" + d : "" + d;
							alarm.date = day + "/" + month + "/" + y;
							mDatabaseHelper.updateAlarmFlavor(alarm);
						} else {
							date.set(Calendar.DAY_OF_WEEK, todayDay);
							date.set(Calendar.HOUR_OF_DAY, alarm.hour);
							date.set(Calendar.MINUTE, alarm.minute);
							date.set(Calendar.SECOND, 0);
						}
						getPI = createRankingAlarmIntent(context, alarm, date, -1);
						if (alarm.alarmId == alarmChangePlay.alarmId) {
							if (!quickSettings) {
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_id_show_notification", -1).commit();
								setExactAlarm(context, date, getPI, alarm.repeatType, message, true);
							}
						} else {
							setExactAlarm(context, date, getPI, alarm.repeatType, message, false);
						}
					}
				} else if (alarm.repeatType == RepeatType.RepeateEndMonth) {
					Calendar c = Calendar.getInstance();
					int dataNow = c.get(Calendar.DATE);
					int max = date.getActualMaximum(Calendar.DATE);
					// End of month matches scheduleAllRankingAlarms except that the announcement
					// is limited to the edited alarm and includes the toast.
					if (dataNow == max) {
						if (alarm.hour < hourNow
								|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
							date.set(Calendar.DATE, max);
							date.add(Calendar.MONTH, 1);
							if (alarm.alarmId == alarmChangePlay.alarmId && !quickSettings) {
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_id_show_notification", -1).commit();
								showScheduledMessage(context, date, alarm.repeatType, message);
								showAlarmNotification(context, date);
							}
						} else {
							date.set(Calendar.DATE, max);
							getPI = createRankingAlarmIntent(context, alarm, date, -1);
							if (alarm.alarmId == alarmChangePlay.alarmId) {
								if (!quickSettings) {
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
									PreferenceManager.getDefaultSharedPreferences(context).edit()
											.putLong("key_alarm_id_show_notification", -1).commit();
									setExactAlarm(context, date, getPI, alarm.repeatType, message, true);
								}
							} else {
								setExactAlarm(context, date, getPI, alarm.repeatType, message, false);
							}
							continue;
						}
					} else {
						date.set(Calendar.DATE, max);
						if (alarm.alarmId == alarmChangePlay.alarmId && !quickSettings) {
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong("key_alarm_id_show_notification", -1).commit();
							showScheduledMessage(context, date, alarm.repeatType, message);
							showAlarmNotification(context, date);
						}
					}
				} else if (alarm.repeatType == RepeatType.RepeatEveryMonth) {
					// Same index-based monthly scan as in scheduleAllRankingAlarms; only the
					// handling of the edited alarm's registration differs.
					Calendar c = Calendar.getInstance();
					int dataNow = c.get(Calendar.DATE);
					String tmp = alarm.getRepeatDays();
					String[] tmpAry = tmp.split(",");
					boolean scheduled = false;
					if (alarm.dayOfMonth > 0) {
						int today = alarm.getRepeatValue(alarm.dayOfMonth);
						if (today > dataNow) {
							alarm.dayOfMonth = 0;
						}
					}

					for (int i = alarm.dayOfMonth; i < tmpAry.length; i++) {
						if (alarm.getRepeatValue(i) < dataNow) {
							continue;
						} else if (alarm.getRepeatValue(i) == dataNow
								&& alarm.hour < hourNow) {
							continue;
						} else if (alarm.getRepeatValue(i) == dataNow
								&& alarm.hour == hourNow
								&& alarm.minute <= minuteNow) {
							continue;
						}
						date.set(Calendar.DAY_OF_MONTH, alarm.getRepeatValue(i));
						getPI = createRankingAlarmIntent(context, alarm, date, -1);
						if (alarm.alarmId == alarmChangePlay.alarmId) {
							if (!quickSettings) {
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_id_show_notification", -1).commit();
								setExactAlarm(context, date, getPI, alarm.repeatType, message, true);
							}
						} else {
							setExactAlarm(context, date, getPI, alarm.repeatType, message, false);
						}

						scheduled = true;

						alarm.dayOfMonth = (i + 1 < tmpAry.length) ? (i + 1)
								: 0;

						mDatabaseHelper.updateAlarmFlavor(alarm);
						break;
					}
					// scheduledNextCycle was cleared at the start of this method, so the first
					// alarm reaching this fallback can register its next-month entry.
					if (!scheduled && dataNow >= tmpAry.length
							&& scheduledNextCycle == false) {
						date.add(Calendar.MONTH, 1);
						date.set(Calendar.DAY_OF_MONTH,
								alarm.getRepeatValue(alarm.dayOfMonth));
						getPI = createRankingAlarmIntent(context, alarm, date, -1);
						if (alarm.alarmId == alarmChangePlay.alarmId) {
							if (!quickSettings) {
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit()
										.putLong("key_alarm_id_show_notification", -1).commit();
								setExactAlarm(context, date, getPI, alarm.repeatType, message, true);
							}
						} else {
							setExactAlarm(context, date, getPI, alarm.repeatType, message, false);
						}
						scheduledNextCycle = true;
					}
				} else if (alarm.repeatType == RepeatType.RepeateHaflWeek) {
					// Same Monday-to-Friday search as the other methods, with the edited alarm
					// registered only when quickSettings is false.
					boolean scheduled = false;
					for (int index = 2; index <= 6; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index >= todayDay) {
								if (index == todayDay) {
									if (alarm.hour < hourNow) {
										continue;
									} else if (alarm.hour == hourNow
											&& alarm.minute <= minuteNow) {
										continue;
									}
								}

								date.set(Calendar.DAY_OF_WEEK, index);
								getPI = createRankingAlarmIntent(context, alarm, null, index);
								if (alarm.alarmId == alarmChangePlay.alarmId) {
									if (!quickSettings) {
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_id_show_notification", -1).commit();
										setRepeatingAlarmAndNotify(context, date, getPI, alarm.repeatType, message, true);
									}
								} else {
									setRepeatingAlarmAndNotify(context, date, getPI, alarm.repeatType, message, false);
								}
								scheduled = true;
								break;
							}
						}
					}
					if (!scheduled) {
						// fall back to a selected day of next week
						for (int index = 2; index <= 6; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										date.set(Calendar.DAY_OF_WEEK, index);
										date.add(Calendar.WEEK_OF_YEAR, 1);
										getPI = createRankingAlarmIntent(context, alarm, null, index);
										if (alarm.alarmId == alarmChangePlay.alarmId) {
											if (!quickSettings) {
												PreferenceManager.getDefaultSharedPreferences(context).edit()
														.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
												PreferenceManager.getDefaultSharedPreferences(context).edit()
														.putLong("key_alarm_id_show_notification", -1).commit();
												setRepeatingAlarmAndNotify(context, date, getPI, alarm.repeatType, message, true);
											}
										} else {
											setRepeatingAlarmAndNotify(context, date, getPI, alarm.repeatType, message, false);
										}
										break;
									}
								}
							}
						}
					}
				} else {
					boolean scheduled = false;
					// The US-locale Calendar keeps DAY_OF_WEEK changes within a Sunday-to-Saturday
					// week, as in the other weekly branches.
					Calendar alarmTimeCh = Calendar.getInstance(Locale.US);
					alarmTimeCh.set(Calendar.HOUR_OF_DAY, alarm.hour);
					alarmTimeCh.set(Calendar.MINUTE, alarm.minute);
					alarmTimeCh.set(Calendar.SECOND, 0);

					int calendarDay = 0;
					// If today is SUN
					if (alarm.isWeekdaySelected(0) && todayDay == 1) {
						// If any upcoming day selected
						for (int index = todayDay; index < 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index >= todayDay) {
									if (index == todayDay) {
										if (alarm.hour < hourNow) {
											calendarDay++;
											continue;
										} else if (alarm.hour == hourNow
												&& alarm.minute <= minuteNow) {
											calendarDay++;
											continue;
										}
									}
									alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);

									// dayOfMonth is set to index + 1 on the in-memory alarm, as in
									// scheduleAllRankingAlarms.
									alarm.dayOfMonth = index + 1;

									getPI = createRankingAlarmIntent(context, alarm, null, index);
									if (alarm.alarmId == alarmChangePlay.alarmId) {
										if (!quickSettings) {
											PreferenceManager.getDefaultSharedPreferences(context).edit()
													.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
											PreferenceManager.getDefaultSharedPreferences(context).edit()
													.putLong("key_alarm_id_show_notification", -1).commit();
											setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, true);
										}
									} else {
										setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, false);
									}
									scheduled = true;
									break;
								}
							}
							calendarDay++;
						}

						// check if first day selected if i went all the way
						if (!scheduled) {
							if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
									&& (1 != todayDay || alarm.hour >= hourNow)
									&& (1 != todayDay || alarm.hour != hourNow || alarm.minute > minuteNow)) {
								alarmTimeCh.set(Calendar.DAY_OF_WEEK, 1);
								getPI = createRankingAlarmIntent(context, alarm, null, 1);
								if (alarm.alarmId == alarmChangePlay.alarmId) {
									if (!quickSettings) {
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_id_show_notification", -1).commit();
										setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, true);
									}
								} else {
									setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, false);
								}
								scheduled = true;
							} else {
								// check forward
								for (int index = 2; index <= 7; index++) {
									if (alarm.isWeekdaySelected(index - 1)) {
										if (index >= todayDay) {
											if (index == todayDay) {
												if (alarm.hour < hourNow) {
													continue;
												} else if (alarm.hour == hourNow
														&& alarm.minute <= minuteNow) {
													continue;
												}
											}

											alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
											getPI = createRankingAlarmIntent(context, alarm, null, index);
											if (alarm.alarmId == alarmChangePlay.alarmId) {
												if (!quickSettings) {
													PreferenceManager.getDefaultSharedPreferences(context).edit()
															.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
													PreferenceManager.getDefaultSharedPreferences(context).edit()
															.putLong("key_alarm_id_show_notification", -1).commit();
													setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, true);
												}
											} else {
												setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, false);
											}
											scheduled = true;
											break;
										}
									}
								}
							}
						}
					} else {
						// check forward
						for (int index = 2; index <= 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index >= todayDay) {
									if (index == todayDay) {
										if (alarm.hour < hourNow) {
											continue;
										} else if (alarm.hour == hourNow
												&& alarm.minute <= minuteNow) {
											continue;
										}
									}

									alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
									getPI = createRankingAlarmIntent(context, alarm, null, index);
									if (alarm.alarmId == alarmChangePlay.alarmId) {
										if (!quickSettings) {
											PreferenceManager.getDefaultSharedPreferences(context).edit()
													.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
											PreferenceManager.getDefaultSharedPreferences(context).edit()
													.putLong("key_alarm_id_show_notification", -1).commit();
											setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, true);
										}
									} else {
										setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, false);
									}
									scheduled = true;
									break;
								}
							}
						}
					}
					if (!scheduled) {
						if (alarm.isWeekdaySelected(0)) {
							calendarDay = 0;
							for (int index = todayDay; index < 7; index++) {
								if (alarm.isWeekdaySelected(index - 1)) {
									if (index <= todayDay) {
										if (alarm.repeating) {
											// add a week
											alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
											alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
											getPI = createRankingAlarmIntent(context, alarm, null, index);
											if (alarm.alarmId == alarmChangePlay.alarmId) {
												if (!quickSettings) {
													PreferenceManager.getDefaultSharedPreferences(context).edit()
															.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
													PreferenceManager.getDefaultSharedPreferences(context).edit()
															.putLong("key_alarm_id_show_notification", -1).commit();
													setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, true);
												}
											} else {
												setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, false);
											}
											scheduled = true;
											break;
										}
									}
								}
								calendarDay++;
							}
							// check if first day selected if i went all the way
							if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
									&& alarm.repeating) {
								// add a week
								alarmTimeCh.set(Calendar.DAY_OF_WEEK, 1);
								alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
								getPI = createRankingAlarmIntent(context, alarm, null, 1);
								if (alarm.alarmId == alarmChangePlay.alarmId) {
									if (!quickSettings) {
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
										PreferenceManager.getDefaultSharedPreferences(context).edit()
												.putLong("key_alarm_id_show_notification", -1).commit();
										setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, true);
									}
								} else {
									setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, false);
								}
								// continue moves to the next alarm once the next-week Sunday is
								// registered, so the Monday search below adds nothing more.
								continue;
							}
							if (!scheduled) {
								// check forward
								for (int index = 2; index <= 7; index++) {
									if (alarm.isWeekdaySelected(index - 1)) {
										if (index <= todayDay) {
											if (alarm.repeating) {
												// add a week
												alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
												alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
												getPI = createRankingAlarmIntent(context, alarm, null, index);
												if (alarm.alarmId == alarmChangePlay.alarmId) {
													if (!quickSettings) {
														PreferenceManager.getDefaultSharedPreferences(context).edit()
																.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
														PreferenceManager.getDefaultSharedPreferences(context).edit()
																.putLong("key_alarm_id_show_notification", -1).commit();
														setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, true);
													}
												} else {
													setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, false);
												}
												break;
											}
										}
									}
								}
							}
							continue;
						}
						// not sunday
						// check forward
						for (int index = 2; index <= 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										alarmTimeCh.set(Calendar.DAY_OF_WEEK, index);
										alarmTimeCh.add(Calendar.WEEK_OF_YEAR, 1);
										getPI = createRankingAlarmIntent(context, alarm, null, index);
										if (alarm.alarmId == alarmChangePlay.alarmId) {
											if (!quickSettings) {
												PreferenceManager.getDefaultSharedPreferences(context).edit()
														.putLong("key_alarm_rankig_id_show_notification", alarm.alarmId).commit();
												PreferenceManager.getDefaultSharedPreferences(context).edit()
														.putLong("key_alarm_id_show_notification", -1).commit();
												setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, true);
											}
										} else {
											setRepeatingAlarmAndNotify(context, alarmTimeCh, getPI, alarm.repeatType, message, false);
										}
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		mDatabaseHelper.close();
	}

	/**
	 * Rebuilds ranking registrations after clearing them, but registers through setAlarm and
	 * setRepeatingDailyAlarm, which never show a toast or notification. RepeateBeginMonth walks a
	 * window of ten entries and RepeateEndMonth walks day numbers up to the month's last day, both
	 * storing the next position in dayOfMonth. setAlarm uses plain AlarmManager.set, so from API
	 * 19 delivery may be deferred.
	 */
	public static void scheduleRankingNextOccurrence(Context context,
			Alarm alarmChangePlay, boolean message) {
		cancelRankingAlarms(context);
		AlarmDatabaseHelper mDatabaseHelper = AlarmDatabaseHelper
				.getInstance(context);

		List<Alarm> alarms = mDatabaseHelper.getAlarmFlavors();
		if (alarms != null) {
			for (Alarm alarm : alarms) {
				if (!alarm.enabled) {
					continue;
				}
				Calendar date = Calendar.getInstance();
				date.set(Calendar.HOUR_OF_DAY, alarm.hour);
				date.set(Calendar.MINUTE, alarm.minute);
				date.set(Calendar.SECOND, 0);

				int todayDay = date.get(Calendar.DAY_OF_WEEK);

				int hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				int minuteNow = Calendar.getInstance().get(Calendar.MINUTE);
				if (alarm.repeatType == RepeatType.None) {
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					String dateTemp = dateFormat.format(date.getTime());
					// A null date counts as today; the alarm registers only while the time is
					// still ahead, and a passed one-shot time is left unregistered without moving
					// the date.
					if ((alarm.date == null || alarm.date.equals(dateTemp)) && (alarm.hour > hourNow
							|| (alarm.hour == hourNow && alarm.minute > minuteNow))) {
						date.set(Calendar.DAY_OF_WEEK, todayDay);
						date.set(Calendar.HOUR_OF_DAY, alarm.hour);
						date.set(Calendar.MINUTE, alarm.minute);
						date.set(Calendar.SECOND, 0);
						setAlarm(context, date,
								createRankingAlarmIntent(context, alarm,
										date, -1), alarm.repeatType,
								message);
					}
				} else if (alarm.repeatType == RepeatType.RepeatEveryDay) {
					// Daily ranking alarms register for today only while the time is ahead;
					// nothing is set for tomorrow here.
					if (alarm.hour > hourNow
							|| (alarm.hour == hourNow && alarm.minute > minuteNow)) {
						date.set(Calendar.HOUR_OF_DAY, alarm.hour);
						date.set(Calendar.MINUTE, alarm.minute);
						date.set(Calendar.SECOND, 0);
						setAlarm(context, date,
								createRankingAlarmIntent(context, alarm, date,
										-1), alarm.repeatType, message);
					}
				} else if (alarm.repeatType == RepeatType.RepeateBeginMonth) {
					Calendar c = Calendar.getInstance();
					int dataNow = c.get(Calendar.DATE);
					boolean scheduled = false;
					// Scans getRepeatValue for indexes dayOfMonth to 9 and registers the first day
					// not yet past, storing the next index and wrapping from 9 to 0. Example:
					// values 1 to 10 for indexes 0 to 9, dayOfMonth 0, today the 3rd at noon,
					// alarm at 8:00: the 1st to 3rd are skipped, the 4th registers and dayOfMonth
					// becomes 4.
					for (int i = alarm.dayOfMonth; i < 10; i++) {
						if (alarm.getRepeatValue(i) < dataNow) {
							continue;
						} else if (alarm.getRepeatValue(i) == dataNow
								&& alarm.hour < hourNow) {
							continue;
						} else if (alarm.getRepeatValue(i) == dataNow
								&& alarm.hour == hourNow
								&& alarm.minute <= minuteNow) {
							continue;
						}
						date.set(Calendar.DAY_OF_MONTH,
								alarm.getRepeatValue(i));

						setAlarm(context, date,
								createRankingAlarmIntent(context, alarm, date,
										-1), alarm.repeatType, message);
						scheduled = true;

						alarm.dayOfMonth = (i + 1 < 10) ? (i + 1) : 0;

						mDatabaseHelper.updateAlarmFlavor(alarm);
						break;
					}

					// From the 10th onward with no entry left, the stored index's day is
					// registered in the next month, once until scheduledNextCycle is cleared.
					if (!scheduled && dataNow >= 10 && scheduledNextCycle == false) {
						date.add(Calendar.MONTH, 1);
						date.set(Calendar.DATE,
								alarm.getRepeatValue(alarm.dayOfMonth));
						setAlarm(context, date,
								createRankingAlarmIntent(context, alarm, date,
										-1), alarm.repeatType, message);

						scheduledNextCycle = true;
					}
				} else if (alarm.repeatType == RepeatType.Repeat4Day) {
					// Repeat4Day registers only when the stored date is today and the time is
					// still ahead; a passed time skips the alarm.
					String dateStr = alarm.date;
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					String dateTemp = dateFormat.format(date.getTime());
					if (dateStr != null && dateStr.equals(dateTemp)) {
						if (alarm.hour < hourNow
								|| (alarm.hour == hourNow && alarm.minute <= minuteNow)) {
							continue;
						} else {
							date.set(Calendar.DAY_OF_WEEK, todayDay);
							date.set(Calendar.HOUR_OF_DAY, alarm.hour);
							date.set(Calendar.MINUTE, alarm.minute);
							date.set(Calendar.SECOND, 0);

							setAlarm(context, date,
									createRankingAlarmIntent(context, alarm,
											date, -1), alarm.repeatType,
									message);
						}
					}
				} else if (alarm.repeatType == RepeatType.RepeateEndMonth) {
					Calendar c = Calendar.getInstance();
					int dataNow = c.get(Calendar.DATE);
					int max = date.getActualMaximum(Calendar.DATE);
					// minimum is ten days before the month's last day, for example 20 in a 30-day
					// month; dayOfMonth wraps back to it after the last day.
					int minimum = max - 10;
					boolean scheduled = false;

					// Walks day numbers from dayOfMonth to the last day and registers the first
					// that is not past. Example: 30-day month, dayOfMonth 20, today the 28th at
					// 9:00, alarm at 8:00: days 20 to 27 precede today, the 28th has passed, so
					// the 29th registers and dayOfMonth becomes 30.
					for (int i = alarm.dayOfMonth; i <= max; i++) {
						if (i < dataNow) {
							continue;
						} else if (i == dataNow && alarm.hour < hourNow) {
							continue;
						} else if (i == dataNow && alarm.hour == hourNow
								&& alarm.minute <= minuteNow) {
							continue;
						}
						date.set(Calendar.DAY_OF_MONTH, i);
						setAlarm(context, date,
								createRankingAlarmIntent(context, alarm, date,
										-1), alarm.repeatType, message);
						scheduled = true;

						alarm.dayOfMonth = (i + 1 <= max) ? (i + 1) : minimum;

						mDatabaseHelper.updateAlarmFlavor(alarm);
						break;
					}

					// Nothing found: on the last day the schedule moves to next month at its last
					// day minus ten, 21 for a 31-day month; otherwise, when today is earlier than
					// minimum, day minimum of this month is registered. Both store dayOfMonth and
					// set scheduledNextCycle.
					if (!scheduled) {
						if (dataNow == max && scheduledNextCycle == false) {
							// Adding a month keeps or clamps the day, and getActualMaximum then
							// reads the next month's length before the day is replaced.
							date.add(Calendar.MONTH, 1);
							int max1 = date.getActualMaximum(Calendar.DATE);

							alarm.dayOfMonth = max1 - 10;

							date.set(Calendar.DATE, alarm.dayOfMonth);
							setAlarm(context, date,
									createRankingAlarmIntent(context, alarm, date,
											-1), alarm.repeatType, message);

							mDatabaseHelper.updateAlarmFlavor(alarm);

							scheduledNextCycle = true;
						} else if (dataNow < minimum
								&& scheduledNextCycle == false) {
							alarm.dayOfMonth = minimum;
							date.set(Calendar.DATE, alarm.dayOfMonth);
							setAlarm(context, date,
									createRankingAlarmIntent(context, alarm, date,
											-1), alarm.repeatType, message);

							mDatabaseHelper.updateAlarmFlavor(alarm);

							scheduledNextCycle = true;
						}
					}

				} else if (alarm.repeatType == RepeatType.RepeatEveryMonth) {
					// Same index-based monthly scan as in scheduleAllRankingAlarms, registered
					// through setAlarm without any announcement.
					Calendar c = Calendar.getInstance();
					int dataNow = c.get(Calendar.DATE);
					String tmp = alarm.getRepeatDays();
					String[] tmpAry = tmp.split(",");
					boolean scheduled = false;
					if (alarm.dayOfMonth > 0) {
						int today = alarm.getRepeatValue(alarm.dayOfMonth);
						if (today > dataNow) {
							alarm.dayOfMonth = 0;
						}
					}

					for (int i = alarm.dayOfMonth; i < tmpAry.length; i++) {
						if (alarm.getRepeatValue(i) < dataNow) {
							continue;
						} else if (alarm.getRepeatValue(i) == dataNow
								&& alarm.hour < hourNow) {
							continue;
						} else if (alarm.getRepeatValue(i) == dataNow
								&& alarm.hour == hourNow
								&& alarm.minute <= minuteNow) {
							continue;
						}
						date.set(Calendar.DAY_OF_MONTH,
								alarm.getRepeatValue(i));

						setAlarm(context, date,
								createRankingAlarmIntent(context, alarm, date,
										-1), alarm.repeatType, message);

						scheduled = true;

						alarm.dayOfMonth = (i + 1 < tmpAry.length) ? (i + 1)
								: 0;

						mDatabaseHelper.updateAlarmFlavor(alarm);
						break;
					}
					if (!scheduled && dataNow >= tmpAry.length
							&& scheduledNextCycle == false) {
						date.add(Calendar.MONTH, 1);
						date.set(Calendar.DAY_OF_MONTH,
								alarm.getRepeatValue(alarm.dayOfMonth));

						setAlarm(context, date,
								createRankingAlarmIntent(context, alarm, date,
										-1), alarm.repeatType, message);
						scheduledNextCycle = true;
					}
				} else if (alarm.repeatType == RepeatType.RepeateHaflWeek) {
					boolean scheduled = false;
					for (int index = 2; index <= 6; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index >= todayDay) {
								if (index == todayDay) {
									if (alarm.hour < hourNow) {
										continue;
									} else if (alarm.hour == hourNow
											&& alarm.minute <= minuteNow) {
										continue;
									}
								}

								date.set(Calendar.DAY_OF_WEEK, index);
								// setRepeatingDailyAlarm repeats every 24 hours from this first
								// trigger and shows nothing.
								setRepeatingDailyAlarm(context, date,
										createRankingAlarmIntent(context, alarm, null, index),
										alarm.repeatType, message);
								scheduled = true;
								break;
							}
						}
					}
					if (!scheduled) {
						// fall back to a selected day of next week
						for (int index = 2; index <= 6; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										date.set(Calendar.DAY_OF_WEEK, index);
										date.add(Calendar.WEEK_OF_YEAR, 1);
										setRepeatingDailyAlarm(context, date,
												createRankingAlarmIntent(context, alarm, null, index),
												alarm.repeatType, message);
										break;
									}
								}
							}
						}
					}
				} else {
					boolean scheduled = false;
					// calendarDay counts scan iterations that did not register, as in the other
					// weekly branches; here the Calendar is the default-locale date, not a US one.
					int calendarDay = 0;
					// If today is SUN
					if (alarm.isWeekdaySelected(0) && todayDay == 1) {
						// If any upcoming day selected
						for (int index = todayDay; index < 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index >= todayDay) {
									if (index == todayDay) {
										if (alarm.hour < hourNow) {
											calendarDay++;
											continue;
										} else if (alarm.hour == hourNow
												&& alarm.minute <= minuteNow) {
											calendarDay++;
											continue;
										}
									}
									date.set(Calendar.DAY_OF_WEEK, index);

									// dayOfMonth is set to index + 1 on the in-memory alarm before
									// its intent is built.
									alarm.dayOfMonth = index + 1;

									setRepeatingDailyAlarm(context, date,
											createRankingAlarmIntent(context, alarm, null, index),
											alarm.repeatType, message);

									scheduled = true;
									break;
								}
							}
							calendarDay++;
						}

						// check if first day selected if i went all the way
						if (!scheduled) {
							if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
									&& (1 != todayDay || alarm.hour >= hourNow)
									&& (1 != todayDay || alarm.hour != hourNow || alarm.minute > minuteNow)) {
								date.set(Calendar.DAY_OF_WEEK, 1);
								setRepeatingDailyAlarm(context, date,
										createRankingAlarmIntent(context, alarm, null, 1),
										alarm.repeatType, message);
								scheduled = true;
							} else {
								// check forward
								for (int index = 2; index <= 7; index++) {
									if (alarm.isWeekdaySelected(index - 1)) {
										if (index >= todayDay) {
											if (index == todayDay) {
												if (alarm.hour < hourNow) {
													continue;
												} else if (alarm.hour == hourNow
														&& alarm.minute <= minuteNow) {
													continue;
												}
											}

											date.set(Calendar.DAY_OF_WEEK, index);
											setRepeatingDailyAlarm(context, date,
													createRankingAlarmIntent(context, alarm, null, index),
													alarm.repeatType, message);

											scheduled = true;
											break;
										}
									}
								}
							}
						}
					} else {
						// check forward
						for (int index = 2; index <= 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index >= todayDay) {
									if (index == todayDay) {
										if (alarm.hour < hourNow) {
											continue;
										} else if (alarm.hour == hourNow
												&& alarm.minute <= minuteNow) {
											continue;
										}
									}

									date.set(Calendar.DAY_OF_WEEK, index);
									setRepeatingDailyAlarm(context, date,
											createRankingAlarmIntent(context, alarm, null, index),
											alarm.repeatType, message);
									scheduled = true;
									break;
								}
							}
						}
					}
					if (!scheduled) {
						if (alarm.isWeekdaySelected(0)) {
							calendarDay = 0;
							for (int index = todayDay; index < 7; index++) {
								if (alarm.isWeekdaySelected(index - 1)) {
									if (index <= todayDay) {
										if (alarm.repeating) {
											// add a week
											date.set(Calendar.DAY_OF_WEEK, index);
											date.add(Calendar.WEEK_OF_YEAR, 1);
											setRepeatingDailyAlarm(context, date,
													createRankingAlarmIntent(context, alarm, null, index),
													alarm.repeatType, message);

											scheduled = true;
											break;
										}
									}
								}
								calendarDay++;
							}
							// check if first day selected if i went all the way
							if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
									&& alarm.repeating) {
								// add a week
								date.set(Calendar.DAY_OF_WEEK, 1);
								date.add(Calendar.WEEK_OF_YEAR, 1);
								setRepeatingDailyAlarm(context, date,
										createRankingAlarmIntent(context, alarm, null, 1),
										alarm.repeatType, message);
								continue;
							}
							if (!scheduled) {
								// check forward
								for (int index = 2; index <= 7; index++) {
									if (alarm.isWeekdaySelected(index - 1)) {
										if (index <= todayDay) {
											if (alarm.repeating) {
												// add a week
												date.set(Calendar.DAY_OF_WEEK, index);
												date.add(Calendar.WEEK_OF_YEAR, 1);
												setRepeatingDailyAlarm(context, date,
														createRankingAlarmIntent(context, alarm, null, index),
														alarm.repeatType, message);
												break;
											}
										}
									}
								}
							}
							continue;
						}
						// not sunday
						// check forward
						for (int index = 2; index <= 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										date.set(Calendar.DAY_OF_WEEK, index);
										date.add(Calendar.WEEK_OF_YEAR, 1);
										setRepeatingDailyAlarm(context, date,
												createRankingAlarmIntent(context, alarm, null, index),
												alarm.repeatType, message);
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		mDatabaseHelper.close();
	}

	/**
	 * Registers one plain alarm by row id after cancelling every enabled plain alarm, so the other
	 * alarms are left unregistered by this call. Registration goes through setAlarmAndNotify or
	 * setRepeatingAlarmAndReschedule, so the notification always appears and the toast does when
	 * message is true. A missing or disabled row cancels everything and registers nothing.
	 */
	public static void scheduleAlarmById(Context context, boolean message, long rowId) {
		cancelAllAlarms(context);

		AlarmDatabaseHelper mDatabaseHelper = AlarmDatabaseHelper.getInstance(context);

		Alarm alarm = mDatabaseHelper.getAlarm(rowId);
		// A null row or a disabled alarm skips all scheduling, but the cancel above has already
		// run and the helper is still closed.
		if (alarm != null && alarm.enabled) {
			Calendar date = Calendar.getInstance();
			date.set(Calendar.HOUR_OF_DAY, alarm.hour);
			date.set(Calendar.MINUTE, alarm.minute);
			date.set(Calendar.SECOND, 0);
			int todayDay = date.get(Calendar.DAY_OF_WEEK);

			int hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int minuteNow = Calendar.getInstance().get(Calendar.MINUTE);
			boolean scheduled = false;
			if (alarm.repeatType == RepeatType.None) {
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				String dateTemp = dateFormat.format(date.getTime());
				// Only a one-shot alarm dated today with its time still ahead is registered; a
				// passed time is not moved to tomorrow here.
				if (alarm.date.equals(dateTemp) && (alarm.hour > hourNow
						|| (alarm.hour == hourNow && alarm.minute > minuteNow))) {
					date.set(Calendar.DAY_OF_WEEK, todayDay);
					date.set(Calendar.HOUR_OF_DAY, alarm.hour);
					date.set(Calendar.MINUTE, alarm.minute);
					date.set(Calendar.SECOND, 0);
					setAlarmAndNotify(context, date,
							createAlarmIntent(context, alarm, date, -1),
							alarm.repeatType, message);
				}
			} else if (alarm.repeatType == RepeatType.RepeatEveryDay) {
				// A daily alarm registers for today only while its time is ahead.
				if (alarm.hour > hourNow
						|| (alarm.hour == hourNow && alarm.minute > minuteNow)) {
					date.set(Calendar.HOUR_OF_DAY, alarm.hour);
					date.set(Calendar.MINUTE, alarm.minute);
					date.set(Calendar.SECOND, 0);
					setAlarmAndNotify(context, date, createAlarmIntent(context, alarm, date, -1),
							alarm.repeatType, message);
				}
			} else if (alarm.repeatType == RepeatType.RepeateBeginMonth) {
				Calendar c = Calendar.getInstance();
				int dataNow = c.get(Calendar.DATE);
				// Same ten-entry window as scheduleRankingNextOccurrence; the next index wraps to
				// 0 after 9 and the alarm is written back through updateAlarm.
				for (int i = alarm.dayOfMonth; i < 10; i++) {
					if (alarm.getRepeatValue(i) < dataNow) {
						continue;
					} else if (alarm.getRepeatValue(i) == dataNow
							&& alarm.hour < hourNow) {
						continue;
					} else if (alarm.getRepeatValue(i) == dataNow
							&& alarm.hour == hourNow
							&& alarm.minute <= minuteNow) {
						continue;
					}
					date.set(Calendar.DAY_OF_MONTH, alarm.getRepeatValue(i));

					setAlarmAndNotify(context, date,
							createAlarmIntent(context, alarm, date, -1),
							alarm.repeatType, message);

					alarm.dayOfMonth = (i + 1 < 10) ? (i + 1) : 0;

					mDatabaseHelper.updateAlarm(alarm);
					scheduled = true;
					break;
				}

				if (!scheduled && dataNow >= 10 && scheduledNextCycle == false) {
					date.add(Calendar.MONTH, 1);
					date.set(Calendar.DATE,
							alarm.getRepeatValue(alarm.dayOfMonth));
					setAlarmAndNotify(context, date,
							createAlarmIntent(context, alarm, date, -1),
							alarm.repeatType, message);

					scheduledNextCycle = true;
				}
			} else if (alarm.repeatType == RepeatType.RepeateEndMonth) {
				Calendar c = Calendar.getInstance();
				int dataNow = c.get(Calendar.DATE);
				// max and minimum follow scheduleRankingNextOccurrence: the last day of the month
				// and ten days before it.
				int max = date.getActualMaximum(Calendar.DATE);
				int minimum = max - 10;

				for (int i = alarm.dayOfMonth; i <= max; i++) {
					if (i < dataNow) {
						continue;
					} else if (i == dataNow && alarm.hour < hourNow) {
						continue;
					} else if (i == dataNow && alarm.hour == hourNow
							&& alarm.minute <= minuteNow) {
						continue;
					}
					date.set(Calendar.DAY_OF_MONTH, i);
					setAlarmAndNotify(context, date,
							createAlarmIntent(context, alarm, date, -1),
							alarm.repeatType, message);

					alarm.dayOfMonth = (i + 1 <= max) ? (i + 1) : minimum;

					mDatabaseHelper.updateAlarm(alarm);
					scheduled = true;
					break;
				}

				// The fallbacks match the ranking version but announce through setAlarmAndNotify
				// and write through updateAlarm.
				if (!scheduled) {
					if (dataNow == max && scheduledNextCycle == false) {
						date.add(Calendar.MONTH, 1);
						int max1 = date.getActualMaximum(Calendar.DATE);
						alarm.dayOfMonth = max1 - 10;

						date.set(Calendar.DATE, alarm.dayOfMonth);
						setAlarmAndNotify(context, date,
								createAlarmIntent(context, alarm, date, -1),
								alarm.repeatType, message);

						mDatabaseHelper.updateAlarm(alarm);

						scheduledNextCycle = true;
					} else if (dataNow < minimum && scheduledNextCycle == false) {
						alarm.dayOfMonth = minimum;
						date.set(Calendar.DATE, alarm.dayOfMonth);
						setAlarmAndNotify(context, date,
								createAlarmIntent(context, alarm, date, -1),
								alarm.repeatType, message);

						mDatabaseHelper.updateAlarm(alarm);

						scheduledNextCycle = true;
					}
				}

			} else if (alarm.repeatType == RepeatType.RepeateHaflWeek) {
				// Same Monday-to-Friday search as elsewhere, registered with a daily repeat that
				// always announces.
				for (int index = 2; index <= 6; index++) {
					if (alarm.isWeekdaySelected(index - 1)) {
						if (index >= todayDay) {
							if (index == todayDay) {
								if (alarm.hour < hourNow) {
									continue;
								} else if (alarm.hour == hourNow
										&& alarm.minute <= minuteNow) {
									continue;
								}
							}

							date.set(Calendar.DAY_OF_WEEK, index);
							setRepeatingAlarmAndReschedule(context, date,
									createAlarmIntent(context, alarm, null, index),
									alarm.repeatType, message);
							scheduled = true;
							break;
						}
					}
				}
				if (!scheduled) {
					// fall back to a selected day of next week
					for (int index = 2; index <= 6; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index <= todayDay) {
								if (alarm.repeating) {
									date.set(Calendar.DAY_OF_WEEK, index);
									date.add(Calendar.WEEK_OF_YEAR, 1);
									setRepeatingAlarmAndReschedule(context, date,
											createAlarmIntent(context, alarm, null, index),
											alarm.repeatType, message);
									break;
								}
							}
						}
					}
				}
			} else {
				int calendarDay = 0;
				// Unlike the other weekly searches, this scan from today runs whenever Sunday is
				// selected, not only on Sundays, and moves the default-locale Calendar date rather
				// than a US one.
				if (alarm.isWeekdaySelected(0)) {
					// If any upcoming day selected
					for (int index = todayDay; index < 7; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index >= todayDay) {
								if (index == todayDay) {
									if (alarm.hour < hourNow) {
										calendarDay++;
										continue;
									} else if (alarm.hour == hourNow
											&& alarm.minute <= minuteNow) {
										calendarDay++;
										continue;
									}
								}
								date.set(Calendar.DAY_OF_WEEK, index);
								setRepeatingAlarmAndReschedule(context, date,
										createAlarmIntent(context, alarm, null, index),
										alarm.repeatType, message);

								scheduled = true;
								break;
							}
						}
						calendarDay++;
					}
					// check if first day selected if i went all the way
					if (!scheduled) {
						// The extra 1 == todayDay term limits the same-week Sunday registration to
						// Sundays with the time still ahead; on other days the Monday-to-Saturday
						// search runs.
						if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay && 1 == todayDay
								&& (1 != todayDay || alarm.hour >= hourNow)
								&& (1 != todayDay || alarm.hour != hourNow || alarm.minute > minuteNow)) {
							date.set(Calendar.DAY_OF_WEEK, 1);
							setRepeatingAlarmAndReschedule(context, date,
									createAlarmIntent(context, alarm, null, 1),
									alarm.repeatType, message);
							scheduled = true;
						} else {
							// check forward
							for (int index = 2; index <= 7; index++) {
								if (alarm.isWeekdaySelected(index - 1)) {
									if (index >= todayDay) {
										if (index == todayDay) {
											if (alarm.hour < hourNow) {
												continue;
											} else if (alarm.hour == hourNow
													&& alarm.minute <= minuteNow) {
												continue;
											}
										}

										date.set(Calendar.DAY_OF_WEEK, index);
										setRepeatingAlarmAndReschedule(context, date,
												createAlarmIntent(context, alarm, null, index),
												alarm.repeatType, message);
										scheduled = true;
										break;
									}
								}
							}
						}
					}
				} else {
					// check forward
					for (int index = 2; index <= 7; index++) {
						if (alarm.isWeekdaySelected(index - 1)) {
							if (index >= todayDay) {
								if (index == todayDay) {
									if (alarm.hour < hourNow) {
										continue;
									} else if (alarm.hour == hourNow
											&& alarm.minute <= minuteNow) {
										continue;
									}
								}

								date.set(Calendar.DAY_OF_WEEK, index);
								setRepeatingAlarmAndReschedule(context, date,
										createAlarmIntent(context, alarm, null, index),
										alarm.repeatType, message);
								scheduled = true;
								break;
							}
						}
					}
				}
				// The next-week block keeps the same order as the other methods: today's weekday a
				// week ahead, else the coming Sunday, else the first selected weekday through
				// today, each for repeating alarms only.
				if (!scheduled) {
					if (alarm.isWeekdaySelected(0)) {
						calendarDay = 0;
						for (int index = todayDay; index < 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										date.set(Calendar.DAY_OF_WEEK, index);
										date.add(Calendar.WEEK_OF_YEAR, 1);
										setRepeatingAlarmAndReschedule(context, date,
												createAlarmIntent(context, alarm, null, index),
												alarm.repeatType, message);

										scheduled = true;
										break;
									}
								}
							}
							calendarDay++;
						}
						// check if first day selected if i went all the way
						if (alarm.isWeekdaySelected(0) && calendarDay == 7 - todayDay
								&& alarm.repeating) {
							// add a week
							date.set(Calendar.DAY_OF_WEEK, 1);
							// This step is joined to the Monday search by else if, so the search
							// below runs only when the Sunday step did not register.
							date.add(Calendar.WEEK_OF_YEAR, 1);
							setRepeatingAlarmAndReschedule(context, date,
									createAlarmIntent(context, alarm, null, 1),
									alarm.repeatType, message);
						} else if (!scheduled) {
							// check forward
							for (int index = 2; index <= 7; index++) {
								if (alarm.isWeekdaySelected(index - 1)) {
									if (index <= todayDay) {
										if (alarm.repeating) {
											// add a week
											date.set(Calendar.DAY_OF_WEEK, index);
											date.add(Calendar.WEEK_OF_YEAR, 1);
											setRepeatingAlarmAndReschedule(context, date,
													createAlarmIntent(context, alarm, null, index),
													alarm.repeatType, message);
											break;
										}
									}
								}
							}
						}
					} else {
						// not sunday
						// check forward
						for (int index = 2; index <= 7; index++) {
							if (alarm.isWeekdaySelected(index - 1)) {
								if (index <= todayDay) {
									if (alarm.repeating) {
										// add a week
										date.set(Calendar.DAY_OF_WEEK, index);
										date.add(Calendar.WEEK_OF_YEAR, 1);
										setRepeatingAlarmAndReschedule(context, date,
												createAlarmIntent(context, alarm, null, index),
												alarm.repeatType, message);
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		mDatabaseHelper.close();
	}

	/**
	 * Tell the system to go off at the specified time, optionally showing the
	 * scheduled message and notification.
	 */
	@SuppressLint("NewApi")
	private static void setExactAlarm(Context context,
			Calendar date, PendingIntent getPI,
			RepeatType repeatType, boolean message,
			boolean qSettings) {
		final AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// setExactAndAllowWhileIdle, available from API 23, may run even while the device is in
		// low-power idle; older versions fall back to set, which from API 19 may batch and deliver
		// late.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), getPI);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), getPI);
		}
		// Callers pass quickSettings == false here, so quick-settings runs register silently and
		// all others show the toast (when message is true) and the notification.
		if (qSettings) {
			showScheduledMessage(context, date, repeatType, message);
			showAlarmNotification(context, date);
		}
	}

	/**
	 * Same exact registration as setExactAlarm, but it always announces the date;
	 * scheduleAlarmById uses it for one-shot and month-based alarms.
	 */
	private static void setAlarmAndNotify(Context context, Calendar date, PendingIntent getPI, RepeatType repeatType, boolean message) { 
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), getPI);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), getPI);
		}
		showScheduledMessage(context, date, repeatType, message);
		showAlarmNotification(context, date);
	}

	/**
	 * Registers with AlarmManager.set and RTC_WAKEUP only, without the API 23 branch and without
	 * any toast or notification; scheduleRankingNextOccurrence uses it.
	 */
	private static void setAlarm(Context context, Calendar date, PendingIntent getPI,
			RepeatType repeatType, boolean message) {

		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), getPI);
	}

	/**
	 * Tell the system to go off at the specified time, and then
	 * daily at the specified time.
	 */
	@SuppressLint("NewApi")
	private static void setRepeatingAlarmAndNotify(Context context, Calendar date, PendingIntent getPI,
			RepeatType repeatType, boolean message ,boolean qSettings) {
		// setRepeating fires first at the given time and then every INTERVAL_DAY; from API 19
		// repeating alarms are inexact. The weekly searches pass the first chosen day, and the
		// weekday extra in the intent tells the receiver which day was picked.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				getPI);
		if (qSettings) {
			showScheduledMessage(context, date, repeatType, message);
			showAlarmNotification(context, date);
		}
	}

	/**
	 * Daily repeating registration that always announces the date; only scheduleAlarmById calls
	 * it.
	 */
	private static void setRepeatingAlarmAndReschedule(Context context, Calendar date,
			PendingIntent getPI, RepeatType repeatType, boolean message) { 
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, getPI);
		showScheduledMessage(context, date, repeatType, message);
		showAlarmNotification(context, date);
	}

	/**
	 * Daily repeating registration without any announcement; only scheduleRankingNextOccurrence
	 * calls it.
	 */
	private static void setRepeatingDailyAlarm(Context context, Calendar date, PendingIntent getPI,
			RepeatType repeatType, boolean message) { 
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, getPI);
	}

	/**
	 * Shows a short toast with the time remaining until currentAlarmTime when message is true,
	 * then clears scheduledNextCycle in every case.
	 */
	private static void showScheduledMessage(Context mContext,
			Calendar currentAlarmTime, RepeatType repeatType, boolean message) { 
		if (message) {
			int hours = currentAlarmTime.get(Calendar.HOUR_OF_DAY);
			int minutes = currentAlarmTime.get(Calendar.MINUTE);
			String context = "";
			if (hours > 0) {
				context += hours + "時間";
			}
			if (minutes > 0) {
				context += minutes + " 分";
			}
			context += "後に設定しました";

			// The toast text is produced by formatRemainingTime, which measures from now to
			// currentAlarmTime.
			String timeMsg = formatRemainingTime(repeatType, currentAlarmTime);
			Toast.makeText(mContext, timeMsg,
					Toast.LENGTH_SHORT).show();
		}
		// The reset runs even when message is false, so each announced alarm re-opens the monthly
		// next-cycle fallbacks for the rest of the pass.
		scheduledNextCycle = false;
	}

	/**
	 * Measures milliseconds from now to currentAlarmTime, truncates to whole seconds and picks a
	 * format by RepeatType: hours and minutes for None and RepeatEveryDay, days as well for all
	 * other types, except that RepeateHaflWeek and RepeatSelectDay use hours and minutes when the
	 * time is already past. The alarm time is also printed to standard output.
	 */
	private static String formatRemainingTime(RepeatType repeatType,
			Calendar currentAlarmTime) { 
		System.out.println("---------- date "
				+ currentAlarmTime.getTime().toString());
		Calendar c = Calendar.getInstance();
		Date d1 = currentAlarmTime.getTime();
		Date d2 = c.getTime();
		// diff is negative for a time in the past; Java division truncates toward zero, so the
		// counts derived from it come out zero or negative.
		long diff = d1.getTime() - d2.getTime();
		long diffSeconds = diff / 1000;

		// The RepeatType decides the format before any day count is computed; no other value is
		// inspected.
		if (repeatType == RepeatType.None
				|| repeatType == RepeatType.RepeatEveryDay) {
			return formatHoursMinutes(diffSeconds);
		} else if (repeatType == RepeatType.RepeateHaflWeek
				|| repeatType == RepeatType.RepeatSelectDay) {
			if (currentAlarmTime.getTime().before(c.getTime())) {
				return formatHoursMinutes(diffSeconds);
			} else {
				return formatDaysHoursMinutes(diffSeconds);
			}
		} else {
			return formatDaysHoursMinutes(diffSeconds);
		}
	}

	/**
	 * Splits seconds into total hours and the minute within the hour, adding one minute so any
	 * part-minute counts as a whole one; even an exact count gains one, 120 seconds giving 3
	 * minutes. A result of 60 carries into the hour: 3599 seconds gives 0 hours and 59 + 1 = 60
	 * minutes, which becomes 1 hour 0 minutes. Only positive counts are written, each with its
	 * unit, and the closing phrase is always appended.
	 */
	public static String formatHoursMinutes(long remainingTime) { 
		long hours = remainingTime / 3600;
		// The modulo keeps minutes within the hour before the extra one is added, so the value
		// before the carry check ranges from 1 to 60.
		long minutes = remainingTime / 60 % 60 + 1;
		if (minutes >= 60) {
			minutes = 0;
			hours += 1;
		}
		String message = "";
		if (hours > 0) {
			message += hours + "時間";
		}
		if (minutes > 0) {
			message += minutes + " 分";
		}
		message += "後に設定しました";
		return message;
	}

	/**
	 * Same rounding and carry as formatHoursMinutes, then the hours are split into days and
	 * remaining hours. Example: 95400 seconds, 26 hours 30 minutes, gives hours 26 and minutes 30
	 * + 1 = 31, then 1 day and 2 hours. The day count is written only when nonzero, hours and
	 * minutes only when positive.
	 */
	public static String formatDaysHoursMinutes(long remainingTime) { 
		long hours = remainingTime / 3600;
		long minutes = remainingTime / 60 % 60 + 1;
		if (minutes >= 60) {
			minutes = 0;
			hours += 1;
		}
		// days counts whole 24-hour blocks of the carried hours, and the modulo below leaves hours
		// between 0 and 23.
		long days = hours / 24;

		hours = hours % 24;
		if (hours == 24) {
			days += 1;
			hours = 0;
		}
		String message = "";
		if (days == 0) {
			if (hours > 0) {
				message += hours + "時間";
			}
			if (minutes > 0) {
				message += minutes + " 分";
			}
			message += "後に設定しました";
		} else {
			message += days + "日";
			if (hours > 0) {
				message += hours + "時間";
			}
			if (minutes > 0) {
				message += minutes + " 分";
			}
			message += "後に設定しました";
		}
		return message;
	}

	/**
	 * Shows a notification when an alarm is set.
	 * 
	 * @param context context
	 * @param currentAlarmTime currentAlarmTime
	 */
	@SuppressWarnings("deprecation")
	public static void showAlarmNotification(Context context, Calendar currentAlarmTime) { 
		// The fixed id 11111 keeps at most one such notification: it is cancelled and posted again
		// on every call, and cancelNotifications removes it by the same number. The same number,
		// as a string, names the channel.
		int notificationId = 11111;
		// The content intent wraps an empty broadcast Intent with request code 0; with
		// setAutoCancel(true) a tap also removes the notification.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, new Intent(),
				PendingIntent.FLAG_UPDATE_CURRENT);
		int hour = currentAlarmTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentAlarmTime.get(Calendar.MINUTE);
		String dateFormat = TextFormatter.formatCalendarDate(currentAlarmTime, context);
		// Builds the text from TextFormatter's date string, the hour without padding, a full-width
		// colon and a two-digit minute, then a fixed phrase; 7:05 gives the date string, 7, the
		// colon and 05.
		String alarmReadable = dateFormat + "" + hour + "：" + (minute < 10 ? "0" + minute : minute) + " に設定されています";

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);

		String channelId = String.valueOf(notificationId);
		// From API 26 a notification needs a channel; createNotificationChannel is called on every
		// post with low importance and the channel id derived from the notification id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AdvertisingHelper.createNotificationChannel(nm, NotificationManager.IMPORTANCE_LOW,
					context.getString(R.string.alarm_notification_title), channelId);
		}

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId)
				.setContentTitle(context.getString(R.string.alarm_notification_title))
				.setContentText("You've received new messages.")
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_notify_alarm);

		// This replaces the placeholder content text set on the builder above.
		notification.setContentText(alarmReadable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			notification.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
		}

		nm.notify(notificationId, notification.build());
	}

	/**
	 * Cancel all notifications related to alarm intent.
	 */
	public static void cancelNotifications(Context context) {
		// Cancels by number: 11111 is the id showAlarmNotification posts; 22222 is not posted
		// anywhere in this class.
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(22222);
		manager.cancel(11111);
	}

	/**
	 * Remove all enabled alarms from the schedule.
	 */
	public static void cancelAllAlarms(Context context) {
		// Also resets scheduledNextCycle, so the next scheduling pass may register a
		// month-rollover alarm again.
		scheduledNextCycle = false;
		AlarmDatabaseHelper mDatabaseHelper = AlarmDatabaseHelper
				.getInstance(context);

		List<Alarm> alarms = mDatabaseHelper.getAlarms();
		if (alarms != null) {
			for (Alarm alarm : alarms) {
				if (!alarm.enabled)
					continue;
				// The PendingIntent is rebuilt with no calendar and day -1; matching ignores
				// extras and compares the component and request code, so it finds the one
				// registered earlier.
				PendingIntent getPI = createAlarmIntent(context, alarm, null, -1);
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				am.cancel(getPI);
			}
		}
		mDatabaseHelper.close();

	}

	/**
	 * Cancel alarm set passed as parameter.
	 */
	public static void cancelAlarm(Context context, Alarm alarm) {
		// Cancels one alarm's registration by rebuilding its PendingIntent; a null or disabled
		// alarm cancels nothing. scheduledNextCycle is reset either way.
		scheduledNextCycle = false;
		AlarmDatabaseHelper mDatabaseHelper = AlarmDatabaseHelper
				.getInstance(context);
		mDatabaseHelper.getAlarms();
		if (alarm != null && alarm.enabled) {
			PendingIntent getPI = createAlarmIntent(context, alarm, null, -1);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(getPI);
		}
		mDatabaseHelper.close();
	}

	/**
	 * Cancel all ranking alarms.
	 */
	public static void cancelRankingAlarms(Context context) {
		// Resets scheduledNextCycle and cancels the ranking registration of every enabled ranking
		// alarm.
		scheduledNextCycle = false;
		AlarmDatabaseHelper mDatabaseHelper = AlarmDatabaseHelper
				.getInstance(context);

		List<Alarm> alarms = mDatabaseHelper.getAlarmFlavors();
		if (alarms != null) {
			for (Alarm alarm : alarms) {
				if (!alarm.enabled)
					continue;
				// Matching uses the ranking component and alarmId, so the rebuilt PendingIntent
				// finds the registered one regardless of extras.
				PendingIntent getPI = createRankingAlarmIntent(context, alarm,
						null, -1);
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				am.cancel(getPI);
			}
		}
		mDatabaseHelper.close();
	}

	/**
	 * Looks the row up through a helper constructed directly instead of through getInstance, and
	 * cancels its PendingIntent when the row exists and is enabled.
	 */
	public static void cancelAlarmById(Context context, long id) {
		scheduledNextCycle = false;
		AlarmDatabaseHelper mDatabaseHelper = new AlarmDatabaseHelper(context);
		Alarm alarm = mDatabaseHelper.getAlarm(id);
		if (alarm != null && alarm.enabled) {
			PendingIntent getPI = createAlarmIntent(context, alarm, null, -1);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(getPI);
		}
		mDatabaseHelper.close();
	}

	/**
	 * Creates the PendingIntent that fires an alarm.
	 */
	private static PendingIntent createAlarmIntent(Context context,
			Alarm alarm, Calendar calendar, int day) {
		// Identity comes from the component and the row id used as request code; extras take no
		// part in matching, so cancel callers may pass a null calendar and day -1.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with these, so the
		// last caller's values are what a later delivery carries.
		Intent serviceIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			serviceIntent = new Intent(context, AlarmIntentReceiver.class);
		} else {
			serviceIntent = new Intent(context, AlarmService.class);
		}
		serviceIntent.putExtra("id", alarm.rowId);
		serviceIntent.putExtra("name", alarm.title);
		serviceIntent.putExtra("timeHour", alarm.hour);
		serviceIntent.putExtra("timeMinute", alarm.minute);
		// A null soundUri or label (an empty alarm_url reads back as null) is sent as "" instead of failing.
		serviceIntent.putExtra("alarmTone",	alarm.soundUri != null ? alarm.soundUri.toString() : "");
		serviceIntent.putExtra("alarmUrl", alarm.label != null ? alarm.label : "");
		serviceIntent.putExtra("runtime", alarm.status);
		serviceIntent.putExtra("snoozeDic", alarm.snoozeCount);
		serviceIntent.putExtra("snoozeNum", alarm.snoozeInterval);
		serviceIntent.putExtra("issnooze", alarm.vibrate);
		serviceIntent.putExtra("songTitle", alarm.description);
		serviceIntent.putExtra("songID", alarm.memo);
		serviceIntent.putExtra("randomSound", alarm.active);
		// repeatType travels as the number from getValue, not as the enum itself.
		serviceIntent.putExtra("repeatType", alarm.repeatType.getValue());
		serviceIntent.putExtra("currentVolume", alarm.duration); // volume
		serviceIntent.putExtra("isMannerMode", alarm.silent);
		// snoozeType is always false here, unlike scheduleAlarm, which sends true.
		serviceIntent.putExtra("snoozeType", false);

		// alarmdate is sent only with a calendar and only for the four date-based types; weekly
		// registrations pass a null calendar and carry weekday instead.
		if (calendar != null
				&& (alarm.repeatType == RepeatType.None
						|| alarm.repeatType == RepeatType.RepeatEveryDay
						|| alarm.repeatType == RepeatType.RepeateBeginMonth || alarm.repeatType == RepeatType.RepeateEndMonth)) {
			serviceIntent.putExtra("alarmdate", calendar.getTime());
		}
		if (day != -1) {
			serviceIntent.putExtra("weekday", day);
		}
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The cast keeps the low 32 bits of the long row id as the request code.
			pendingIntent = PendingIntent.getBroadcast(context, (int) alarm.rowId, serviceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getService(context, (int) alarm.rowId, serviceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	// Creates the PendingIntent that fires a ranking alarm
	private static PendingIntent createRankingAlarmIntent(Context context,
			Alarm mCurrentAlarm, Calendar mCurrentCalendar, int mPlayingDay) {
		// Built like createAlarmIntent, with keys prefixed alarm_ranking_ and the ranking
		// components; it also sends getSoundTitle and repeatMode. The request code is alarmId
		// rather than the row id, so registering and cancelling must use an alarm whose alarmId is
		// set.
		Intent serviceIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			serviceIntent = new Intent(context, AlarmRankingIntentReceiver.class);
		} else {
			serviceIntent = new Intent(context, AlarmRankingService.class);
		}
		serviceIntent.putExtra("alarm_ranking_id", mCurrentAlarm.rowId);
		serviceIntent.putExtra("alarm_ranking_name", mCurrentAlarm.title);
		serviceIntent.putExtra("alarm_ranking_timeHour", mCurrentAlarm.hour);
		serviceIntent.putExtra("alarm_ranking_timeMinute", mCurrentAlarm.minute);
		// As for plain alarms, a null tone or URL (stored as "", read back as null) is sent as "".
		serviceIntent.putExtra("alarm_ranking_alarmTone", mCurrentAlarm.soundUri != null
				? mCurrentAlarm.soundUri.toString() : "");
		serviceIntent.putExtra("alarm_ranking_alarmUrl", mCurrentAlarm.label != null
				? mCurrentAlarm.label : "");
		serviceIntent.putExtra("alarm_ranking_runtime", mCurrentAlarm.status);
		serviceIntent.putExtra("alarm_ranking_snoozeDic",
				mCurrentAlarm.snoozeCount);
		serviceIntent.putExtra("alarm_ranking_snoozeNum",
				mCurrentAlarm.snoozeInterval);
		serviceIntent.putExtra("alarm_ranking_issnooze", mCurrentAlarm.vibrate);
		serviceIntent.putExtra("alarm_ranking_button_text",
				mCurrentAlarm.getSoundTitle());
		serviceIntent
				.putExtra("alarm_ranking_songTitle", mCurrentAlarm.description);
		serviceIntent.putExtra("alarm_ranking_songID", mCurrentAlarm.memo);
		serviceIntent.putExtra("alarm_ranking_randomSound",
				mCurrentAlarm.active);
		serviceIntent.putExtra("alarm_ranking_repeatType",
				mCurrentAlarm.repeatType.getValue());
		serviceIntent.putExtra("alarm_ranking_currentVolume",
				mCurrentAlarm.duration); // volume
		serviceIntent.putExtra("alarm_ranking_isMannerMode",
				mCurrentAlarm.silent);
		// repeatMode is sent under the key alarm_ranking_tyoe_setting, so a reader has to use that
		// exact spelling.
		serviceIntent.putExtra("alarm_ranking_tyoe_setting",
				mCurrentAlarm.repeatMode);
		serviceIntent.putExtra("alarm_ranking_snoozeType", false);

		// alarmdate is sent for six date-based types here, including Repeat4Day and
		// RepeatEveryMonth, which the plain builder does not list.
		if (mCurrentCalendar != null
				&& (mCurrentAlarm.repeatType == RepeatType.None
						|| mCurrentAlarm.repeatType == RepeatType.RepeatEveryDay
						|| mCurrentAlarm.repeatType == RepeatType.RepeateBeginMonth
						|| mCurrentAlarm.repeatType == RepeatType.Repeat4Day || mCurrentAlarm.repeatType == RepeatType.RepeatEveryMonth || mCurrentAlarm.repeatType == RepeatType.RepeateEndMonth)) {
			serviceIntent.putExtra("alarm_ranking_alarmdate",
					mCurrentCalendar.getTime());
		}
		if (mPlayingDay != -1) {
			serviceIntent.putExtra("alarm_ranking_weekday", mPlayingDay);
		}
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// alarmId is used directly as the request code, so two ranking alarms with the same
			// alarmId share one registration.
			pendingIntent = PendingIntent.getBroadcast(context, mCurrentAlarm.alarmId,
					serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getService(context, mCurrentAlarm.alarmId, serviceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}
}
