/*
 * Text field that lets a listener handle the Back key before the input method sees it, through
 * setListener. Every other key event is sent through the superclass's dispatchKeyEvent.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class StoreSearchEditText extends EditText {

    public StoreSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSearchEditText(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface KeyPreImeListener {

        /** イベント時に通知される */
        public void onKeyEvent(int keyCode, KeyEvent event);
    }

    private KeyPreImeListener listener;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is consumed only on release and only when a listener is set. With no listener, this
        // returns false, so the normal Back handling goes ahead.
        if(keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if(listener != null) {
                listener.onKeyEvent(keyCode, event);
                ret = true;
            }
        }
        else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    public void setListener(KeyPreImeListener l) {
        listener = l;
    }
}
