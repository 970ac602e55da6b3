/*
 * A dialog preference whose positive button clears the web cache through AdvertisingHelper and
 * reports the result in a toast.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.WazaBe.HoloEverywhere.Toast;
import com.WazaBe.HoloEverywhere.preference.DialogPreference;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;

public class CacheClearPreference extends DialogPreference {
	public CacheClearPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CacheClearPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		super.onClick(dialog, which);

		// Only the positive button acts. The boolean from clearWebCache picks the completed or
		// failed message, and each is shown with duration 0.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (AdvertisingHelper.clearWebCache(getContext())) {
				Toast.makeText(getContext(), R.string.settings_message_cache_clear_completed, 0)
						.show();
			} else {
				Toast.makeText(getContext(), R.string.settings_message_cache_clear_failed, 0).show();
			}
		}
	}

}
