/*
 * Removes single entries from the default shared preferences, one fixed key per static method.
 * Each method commits at once and returns whether the write succeeded, so callers can clear the
 * stored value, its effective date and its version separately.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * GK関連の永続化情報
 * 
 */
public class GkPrefs
{
	/** GKクリア */
	public final static boolean clearGk(Context context)
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPref.edit();
		// Removing a key that is absent still commits and normally reports true.
		editor.remove("preference_gk");

		return editor.commit();
	}


	/** 効力の在る期日クリア */
	public final static boolean clearGkExpiryDate(Context context)
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("preference_effectivev_date_of_gk");

		return editor.commit();
	}


	/** GKバージョンクリア */
	public final static boolean clearGkVersion(Context context)
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("preference_gk_version");

		return editor.commit();
	}

}
