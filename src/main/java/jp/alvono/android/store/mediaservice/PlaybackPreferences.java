/*
 * Stores playback state in the app's default SharedPreferences so that it can be restored later.
 * saveState writes every value in one editor commit and sets a has_preference flag. clearState
 * removes the same keys, but only while that flag is set. The getters and setters each read or
 * write a single key with a fixed default. Track id lists are stored as comma-joined strings, and
 * getTrackIds splits them back into a list. Every write uses commit, which saves synchronously.
 */
package jp.alvono.android.store.mediaservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 再生設定保存クラス
 */
public class PlaybackPreferences
{
	static final boolean isPreferenceSaved(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// False until saveState has run, and false again after clearState.
		return prefs.getBoolean("has_preference",
				false);
	}

	public static final void setRepeatMode(final Context context, int repeateMode)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putInt("last_mode_repeat",
				repeateMode).commit();
	}

	static final int getRepeatMode(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns 0 when no repeat mode has been saved.
		return prefs.getInt("last_mode_repeat",
				0);
	}

	public static final void setShuffleMode(final Context context, int shuffleMode)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putInt("last_mode_shuffle",
				shuffleMode).commit();
	}

	static final int getShuffleMode(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns 10 when no shuffle mode has been saved, unlike the 0 default used for repeat
		// mode.
		return prefs.getInt("last_mode_shuffle",
				10);
	}

	static final int getPlayIndex(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getInt("last_play_index",
				0);
	}

	static final String getTrackId(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns an empty string, not null, when no track id has been saved.
		return prefs.getString("last_track_id",
				"");
	}

	static final int getTotalTime(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getInt("last_total_time", 0);
	}

	static final List<String> getTrackIds(final Context context)
	{
		final List<String> trackIds = new ArrayList<String>();
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		final String idStr = prefs.getString("last_track_ids",
				"");
		// Without this guard an empty stored string would split into one empty id instead of an
		// empty list.
		if (!TextUtils.isEmpty(idStr))
		{
			// Example: "12,34,56" yields three ids, while "12,34," yields two, because split drops
			// trailing empty strings.
			String[] ids = idStr.split(",");
			for (String id : ids)
			{
				trackIds.add(id);
			}
		}
		return trackIds;
	}

	static void saveState(final Context context, int startPos,
			int timeTotal, int repeatMode, int shuffleMode, String trackId,
			int index, List<String> trackIds, List<String> playTrackIds)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Sets the flag that clearState checks before it removes anything.
		editor.putBoolean("has_preference",
				true);
		editor.putInt("last_seek_time",
				startPos);
		editor.putInt("last_total_time", timeTotal);
		editor.putInt("last_mode_repeat", repeatMode);
		editor.putInt("last_mode_shuffle", shuffleMode);
		editor.putString("last_track_id", trackId);
		editor.putInt("last_play_index", index);

		StringBuilder builder = new StringBuilder();

		// A separator is added only before the second and later ids, so [a, b, c] becomes "a,b,c"
		// and an empty list becomes "".
		for (String id : trackIds)
		{
			if (builder.length() > 0)
			{
				builder.append(",");
			}
			builder.append(id);
		}
		editor.putString("last_track_ids", builder.toString());

		// A fresh builder keeps the second list from continuing the first.
		builder = new StringBuilder();
		for (String id : playTrackIds)
		{
			if (builder.length() > 0)
			{
				builder.append(",");
			}
			builder.append(id);
		}
		editor.putString("last_play_track_id_list",
				builder.toString());
		// All the puts above are applied together in one synchronous commit.
		editor.commit();
	}

	public static void clearState(final Context context)
	{
		// Without the flag nothing is removed, even a mode key written alone by setRepeatMode or
		// setShuffleMode.
		if (isPreferenceSaved(context))
		{
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("has_preference");
			editor.remove("last_seek_time");
			editor.remove("last_total_time");
			editor.remove("last_mode_repeat");
			editor.remove("last_mode_shuffle");
			editor.remove("last_track_id");
			editor.remove("last_play_index");
			editor.remove("last_track_ids");
			editor.remove("last_play_track_id_list");
			editor.commit();
		}
	}
}
