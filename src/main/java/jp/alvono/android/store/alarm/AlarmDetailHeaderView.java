/*
 * Shows an alarm's time as a clickable header and keeps its own copy of the hour and minute. Both
 * constructors call initView, which inflates the layout and reads the time from the given Alarm,
 * or from a new Alarm when none is passed. Clicks go to the optional OnTimeClickListener. Later,
 * setTime replaces both the stored values and the shown text.
 */
package jp.alvono.android.store.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;

public class AlarmDetailHeaderView extends LinearLayout {

    /**
     * Hour and minute held by the header. They start from the alarm and change through the
     * setters, but only setTime also redraws the text.
     */
    private int hour;
    private int minute;
    private OnTimeClickListener listener;
    private Alarm ala;
    private TextView time;

    /**
     * Layout-inflation constructor: no alarm or listener is given, so the time comes from a new
     * Alarm and clicks do nothing.
     */
    public AlarmDetailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public AlarmDetailHeaderView(Context context, Alarm alarm, OnTimeClickListener listener) {
        super(context);

        ala = alarm;
        this.listener = listener;
        initView(context);

    }

    private void initView(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(infService);
        View v = li.inflate(R.layout.alarm_time, this, true);

        time = (TextView) v.findViewById(R.id.alarmTimeLock);

        if (ala == null)
        {
            ala = new Alarm();
        }

        hour = ala.hour;
        minute = ala.minute;


        // Only the minute is zero-padded: hour 7 and minute 5 show as 7:05, and hour 7 and minute
        // 30 as 7:30.
        if (minute < 10) {
            time.setText(ala.hour + ":0" + ala.minute);
        } else {
            time.setText(ala.hour + ":" + ala.minute);
        }

        v.findViewById(R.id.alarmTimeLockLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimeClick();
                }
            }
        });
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimeClick();
                }
            }
        });

    }

    public int getHour() {
        return hour;
    }

    public void setHour(int pHour) {
        this.hour = pHour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int pMinute) {
        this.minute = pMinute;
    }

    public void setTime(int pHour, int pMinute) {
        this.hour = pHour;
        this.minute = pMinute;

        if (minute < 10) {
            time.setText(hour + ":0" + pMinute);
        } else {
            time.setText(hour + ":" + this.minute);
        }
    }

    public interface OnTimeClickListener {
        public void onTimeClick();
    }
}
