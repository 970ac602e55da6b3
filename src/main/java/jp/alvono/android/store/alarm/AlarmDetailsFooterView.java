/*
 * Provides the save, delete and cancel buttons at the foot of an alarm detail screen and reports
 * each press to one OnFooterActionListener. initView inflates the layout and wires the three
 * buttons. The host sets the listener with setmListener and may hide the delete button or disable
 * saving.
 */
package jp.alvono.android.store.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.alvono.android.store.R;

public class AlarmDetailsFooterView extends LinearLayout {

    private Button saveAlarm;
    private Button deleteAlarm;
    private Button cancelAlarm;

    /**
     * Every button click reads this without a null check, so it must be set through setmListener
     * before any button can be pressed.
     */
    private OnFooterActionListener mListener;

    public AlarmDetailsFooterView(Context context) {
        super(context);

        initView(context);
    }

    public AlarmDetailsFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    private void initView(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(infService);
        View v = li.inflate(R.layout.alarm_detail_footer, this, true);

        saveAlarm = (Button) v.findViewById(R.id.saveAlarm);
        deleteAlarm = (Button) v.findViewById(R.id.deleteAlarm);
        cancelAlarm = (Button) v.findViewById(R.id.cancelAlarm);

        saveAlarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSaveClick(v);
            }
        });

        deleteAlarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDeleteClick(v);
            }
        });
        cancelAlarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancelClick(v);
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden delete button takes no room in the layout.
     */
    public void setDeleteVisible(boolean pVisible) {
        if (pVisible)
        {
            deleteAlarm.setVisibility(View.VISIBLE);
        } else {
            deleteAlarm.setVisibility(View.GONE);
        }
    }

    /**
     * Clickable and enabled are always set together, so a disabled save button neither reacts to
     * touches nor looks active.
     */
    public void setSaveEnabled(boolean pEnabled) {
        if (pEnabled)
        {
            saveAlarm.setClickable(true);
            saveAlarm.setEnabled(true);
        } else {
            saveAlarm.setClickable(false);
            saveAlarm.setEnabled(false);
        }
    }

    /**
     * Each callback receives the button that was pressed.
     */
    public interface OnFooterActionListener {
        public void onSaveClick(View pView);

        public void onDeleteClick(View pView);

        public void onCancelClick(View pView);
    }

    public OnFooterActionListener getmListener() {
        return mListener;
    }

    public void setmListener(OnFooterActionListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Gives the host direct access to the delete button, beyond what setDeleteVisible offers.
     */
    public Button getDeleteAlarm() {
        return deleteAlarm;
    }
}
