package jp.alvono.android.store.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jp.alvono.android.store.R;

/**
 * Footer of the alarm detail dialog's list. The dialog's own save, delete and cancel buttons sit
 * below the list, so this footer only keeps a margin under the last row.
 */
public class DialogAlarmDetailsFooterView extends LinearLayout {

    public DialogAlarmDetailsFooterView(Context context) {
        super(context);
        initView();
    }

    public DialogAlarmDetailsFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.dialog_alarm_details_footer_height));
    }
}
