/*
 * Reads and writes lock screen settings in default shared preferences. The enable flag and the
 * default-type flag are each kept under a key ending in "_2". When that key is missing, a default
 * comes from the older key if it exists, otherwise from the new-user flag written by setNewUser.
 * The setters write only the "_2" keys and commit synchronously, so this class reads the older
 * keys but never changes them. Clock color and wallpaper URI are plain get and set pairs over
 * their own keys.
 */
package jp.alvono.android.store.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.HomeMyArtistKeys;

public class LockScreenPreferences implements HomeMyArtistKeys{

	@Deprecated
	public static boolean isLockScreenEnabledLegacy(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("key_lock_screen_enable", false);
	}

	public static boolean isLockScreenEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		boolean defaultValue = resolveLockScreenDefault(context);

		// A stored "_2" value wins. The derived default applies only until setLockScreenEnabled
		// has written one.
		return prefs.getBoolean("key_lock_screen_enable_2", defaultValue);
	}

	/**
	 * On tablets the default is always false. On other devices an existing older key supplies its
	 * value. Failing that, a new user gets true on Ice Cream Sandwich or later and false below it,
	 * and anyone else gets false.
	 */
	private static boolean resolveLockScreenDefault(Context context) {
		boolean defaultValue = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!context.getResources().getBoolean(R.bool.is_tablet)) {

			boolean isNewUserDefaultValue = false;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				isNewUserDefaultValue = true;
			}

			if (prefs.contains("key_lock_screen_enable")) {
				defaultValue = isLockScreenEnabledLegacy(context);
			} else if (isNewUser(context)) {
				defaultValue = isNewUserDefaultValue;
			}
		}

		return defaultValue;

	}

	public static void setLockScreenEnabled(Context context, boolean enable) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("key_lock_screen_enable_2", enable);
		editor.commit();

	}

	@Deprecated
	public static boolean isLockScreenTypeDefaultLegacy(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("key_lock_screen_type_default", false);
	}

	/**
	 * Uses the same derivation as resolveLockScreenDefault but without the tablet check. Below Ice
	 * Cream Sandwich the default is false even when the older key exists.
	 */
	public static boolean isLockScreenTypeDefault(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean defaultValue = false;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (prefs.contains("key_lock_screen_type_default")) {
				defaultValue = isLockScreenTypeDefaultLegacy(context);
			} else if (isNewUser(context)) {
				defaultValue = true;
			}
		}

		return prefs.getBoolean("key_lock_screen_type_default_2", defaultValue);
	}

	public static void setLockScreenTypeDefault(Context context, boolean isDefaultType) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("key_lock_screen_type_default_2", isDefaultType);
		editor.commit();
	}

	public static String getClockColorType(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// When no color has been saved, falls back to the color_pink string resource.
		String clockColorType = pref.getString("key_lock_screen_clock_color_type_name", context.getResources().getString(R.string.color_pink));
		return clockColorType;

	}

	public static void setClockColorType(Context context, String clockColorType) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("key_lock_screen_clock_color_type_name", clockColorType);
		editor.commit();

	}

	public static String getWallpaperUri(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when no wallpaper URI has been saved or after clearWallpaperUri has removed
		// it.
		return prefs.getString("key_lock_screen_wallpaper_uri", null);
	}

	public static void setWallpaperUri(Context context, String wallpaperUri) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("key_lock_screen_wallpaper_uri", wallpaperUri);
		editor.commit();
	}

	public static void clearWallpaperUri(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("key_lock_screen_wallpaper_uri");
		editor.commit();
	}

	public static void setNewUser(Context context, boolean newUser) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("key_lock_screen_new_user", newUser);
		editor.commit();
	}

	/**
	 * Returns a boxed Boolean, which is false when the flag was never set.
	 */
	public static Boolean isNewUser(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("key_lock_screen_new_user", false);
	}
}
