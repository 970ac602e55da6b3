/*
 * Settings screen for three eco switches loaded from the eco_settings XML resource. It shows a
 * toast saying the eco setting was applied or released whenever a switch's new value differs from
 * its stored value. Every change is accepted.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.WazaBe.HoloEverywhere.preference.Preference;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.HomeMyArtistKeys;

/**
 * エコ設定
 */
public class EcoSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, HomeMyArtistKeys {

	private Context context;

	@Override
	public boolean hasTitle() {
		return false;
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.settings_title_eco);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is kept for getTitle and the toast strings, so getTitle depends
		// on onAttach having run first.
		context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.eco_settings);

		// findPreference returns null for a key missing from the XML, so these keys must match the
		// resource or this line throws.
		findPreference("key_eco_library_auto_update").setOnPreferenceChangeListener(this);

		findPreference("key_eco_auto_lyrics").setOnPreferenceChangeListener(this);

		findPreference("key_eco_clock_control").setOnPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		ListView listview = getListView();
		if (null != listview) {
			listview.setBackgroundResource(R.color.white);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The listener runs before the new value is saved, so the stored value is still the old
		// one. The defaults true, true and false apply when a key has no stored value. For
		// example, an unset auto update (read as true) switched to false shows the released
		// message.
		String key = preference.getKey();
		SharedPreferences preferences = getPreferenceScreen().getSharedPreferences().getPreferences();
		if (key.equals("key_eco_library_auto_update")) {
			Boolean currentValue = (Boolean) newValue;
			if (currentValue.booleanValue() != preferences.getBoolean("key_eco_library_auto_update", true)) {
				if (currentValue) {
					showToast(context.getString(R.string.eco_setting_message));
				} else {
					showToast(context.getString(R.string.eco_released_message));
				}
			}
		} else if (key.equals("key_eco_auto_lyrics")) {
			Boolean currentValue = (Boolean) newValue;
			if (currentValue.booleanValue() != preferences.getBoolean("key_eco_auto_lyrics", true)) {
				if (currentValue) {
					showToast(context.getString(R.string.eco_setting_message));
				} else {
					showToast(context.getString(R.string.eco_released_message));
				}
			}
		} else if (key.equals("key_eco_clock_control")) {
			Boolean currentValue = (Boolean) newValue;
			if (currentValue.booleanValue() != preferences.getBoolean("key_eco_clock_control", false)) {
				if (currentValue) {
					showToast(context.getString(R.string.eco_setting_message));
				} else {
					showToast(context.getString(R.string.eco_released_message));
				}
			}
		}
		// Returning true lets the preference persist the new value.
		return true;
	}
}
