/*
 * Shows the current time as text, refreshed once per second while the view is attached.
 * onAttachedToWindow creates a handler and a tick that reschedules itself. Each tick formats the
 * time with the pattern from setFormat and sets the text only when it changed.
 * onDetachedFromWindow sets a flag that stops the next tick from running or rescheduling.
 */
package jp.alvono.android.store.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.alvono.android.store.R;

public class CustomDigitalClock extends TextView {
    /**
     * Stays null until setFormat runs. Ticks skip formatting while it is empty, so the view shows
     * no time until then.
     */
    private String format = null;

    private Calendar calendar;

    private Handler handler;

    private Runnable tickRunnable;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) reads entry 0; the array must start
     * with Sunday and hold seven entries.
     */
    private String dayNames[];

    private boolean syncInvalidate = true;

    private boolean detached = false;

    private Locale locale = Locale.US;

    public CustomDigitalClock(Context context) {
        super(context);
        initialize(context);
    }

    public CustomDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CustomDigitalClock(Context context, AttributeSet attrs, Locale locale) {
        super(context, attrs);
        this.locale = locale;
        initialize(context);
    }

    public CustomDigitalClock(Context context, Locale locale) {
        super(context);
        this.locale = locale;
        initialize(context);
    }

    private void initialize(final Context context) {
        if (dayNames == null) {
            dayNames = getResources().getStringArray(R.array.day_of_week);
        }

        if (calendar == null) {
            calendar = Calendar.getInstance(locale);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();

        handler = new Handler();

        tickRunnable = new Runnable() {
            public void run() {
                if (detached) {
                    return;
                }

                calendar.setTimeInMillis(System.currentTimeMillis());
                Date date = calendar.getTime();

                if (!TextUtils.isEmpty(format)) {
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    String text;

                    // Only the exact pattern yyyy/MM/dd gets the day name appended after a space.
                    if (!TextUtils.equals(format, "yyyy/MM/dd")) {
                        text = sdf.format(date);
                    } else {
                        text = sdf.format(date) + " " + dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
                    }

                    // Skipping unchanged text avoids resetting it every second. With
                    // syncInvalidate false the text stays frozen, but ticks keep running.
                    if (syncInvalidate && !TextUtils.equals(getText(), text)) {
                        setText(text);
                        invalidate();
                    }
                }

                // schedule the next tick at the start of the next second
                final long now = SystemClock.uptimeMillis();
                // Rounds up to the next whole second of uptime. At 12345 ms the remainder is 345,
                // so the next tick is at 13000; at exactly 13000 it waits a full second, to 14000.
                final long next = now + (1000 - now % 1000);
                handler.postAtTime(tickRunnable, next);
            }
        };
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this, the pending tick returns early without reposting, which ends the loop.
        // Attaching again builds a new handler and tick.
        detached = true;
    }

    public void setFormat(String formatString) {
        // Null or empty input falls back to HH:mm.
        format = TextUtils.isEmpty(formatString) ? "HH:mm" : formatString;
    }

    public void setSyncInvalidate(boolean sync) {
        syncInvalidate = sync;
    }
}
