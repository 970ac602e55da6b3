/*
 * Stores the selected server environment string in the app's default shared preferences, the same
 * store GkPrefs edits, under a fixed key.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * デバッグ設定ユティリティクラス
 * 
 */
public class DebugSettings implements HomeMyArtistKeys
{

	// ============================================================
	// ■クラスメソッド
	// ============================================================
	/**
	 * 選択された実行環境を永続化する.
	 * @param context コンテキスト
	 * @param env 選択された実行環境
	 */
	public static void saveDebugServerEnvironment(Context context, String env) {
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = defaultSharedPreferences.edit();
		// Per SharedPreferences, a null env acts like removing the key.
		editor.putString("debug_key_app_front_url_server_environment", env);
		// commit finishes the write before the method returns.
		editor.commit();
	}
}
