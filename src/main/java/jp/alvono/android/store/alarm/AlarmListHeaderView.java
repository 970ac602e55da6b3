/*
 * Inflates the list header layout through initView from either constructor, and forwards the
 * button press to the listener given at construction.
 */
package jp.alvono.android.store.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.alvono.android.store.R;

/**
 * List header with a single new-alarm button; its click goes to OnNewAlarmListener.onNewAlarmClick.
 */
public class AlarmListHeaderView extends LinearLayout {

    /**
     * Null when the view is created from XML through the attribute constructor, so the click then
     * does nothing; only the two-argument constructor supplies it.
     */
    private OnNewAlarmListener listener;
    private Button btnNewAlarm;

    public AlarmListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public AlarmListHeaderView(Context context, OnNewAlarmListener listener) {
        super(context);

        this.listener = listener;
        initView(context);
    }

    private void initView(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(infService);
        View v = li.inflate(R.layout.activity_alarm_list_header, this, true);

        // The inflated layout must contain R.id.newAlarm, since the click listener is set on that
        // button directly.
        btnNewAlarm = (Button) v.findViewById(R.id.newAlarm);

        btnNewAlarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNewAlarmClick();
                }
            }
        });
    }

    /**
     * Callback for the new-alarm button. It is a separate interface from the detail header's
     * callback.
     */
    public interface OnNewAlarmListener {
        public void onNewAlarmClick();
    }
}
