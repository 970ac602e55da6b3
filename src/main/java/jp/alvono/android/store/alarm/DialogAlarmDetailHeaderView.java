/*
 * Header view that inflates R.layout.alarm_time, shows an alarm time as H:MM, and forwards a click
 * on the whole inflated layout to an OnTimeClickListener. The time starts from the given Alarm, or
 * from a new Alarm when none is given, and changes through setTime.
 */
package jp.alvono.android.store.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;

public class DialogAlarmDetailHeaderView extends LinearLayout {

		private int hour;
		private int minute;
		private OnTimeClickListener clickListener;

		public interface OnTimeClickListener {
				public void onTimeClick();
		}

		private Alarm alarm;
		private TextView timeView;

		/**
		 * The alarm and listener are assigned before initView because initView reads both.
		 */
		public DialogAlarmDetailHeaderView(Context context, Alarm alarm, OnTimeClickListener listener) {
				super(context);
				this.alarm = alarm;
				this.clickListener = listener;
				initView(context);
		}

		public DialogAlarmDetailHeaderView(Context context, AttributeSet attrs) {
				super(context, attrs);
				// No alarm or listener is set here, so initView falls back to a new Alarm and
				// clicks do nothing.
				initView(context);
		}

		private void initView(Context context) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.alarm_time, this, true);
				timeView = (TextView) view.findViewById(R.id.alarmTimeLock);

				if (alarm == null) {
						alarm = new Alarm();
				}
				hour = alarm.hour;
				minute = alarm.minute;
				// Only the minute is zero-padded: hour 7, minute 5 shows "7:05", while 14:30 shows
				// "14:30".
				if (minute < 10)
						timeView.setText(new StringBuilder().append(alarm.hour).append(":0").append(alarm.minute));
				else
						timeView.setText(new StringBuilder().append(alarm.hour).append(":").append(alarm.minute));
				view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
								if (clickListener != null) {
										clickListener.onTimeClick();
								}
						}
				});

		}

		/**
		 * Updates both the fields and the shown text; setHour and setMinute below change only the
		 * fields and leave the text as it was.
		 */
		public void setTime(int hour, int minute) {
				this.hour = hour;
				this.minute = minute;
				if (this.minute < 10)
						timeView.setText(new StringBuilder().append(this.hour).append(":0").append(minute));
				else
						timeView.setText(new StringBuilder().append(this.hour).append(":").append(this.minute));
		}

		public int getHour() {
				return hour;
		}

		public void setHour(int hour) {
				this.hour = hour;
		}

		public int getMinute() {
				return minute;
		}

		public void setMinute(int minute) {
				this.minute = minute;
		}
}
