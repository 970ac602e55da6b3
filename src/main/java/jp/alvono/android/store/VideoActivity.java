/*
 * Hosts a single VideoFragment that plays a list of track IDs. Both static starters read the last
 * saved repeat mode from default preferences and start this activity for a result with request
 * code 0. startWithIndex also sends a start index and the saved shuffle mode, while startShuffled
 * sends a shuffle flag and shuffle mode 11. onCreate copies these extras into the fragment's
 * arguments, building the fragment only when none is found under its tag, so a recreated activity
 * keeps the restored one. The action bar is cached once and then shown or hidden on request.
 */
package jp.alvono.android.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

import jp.alvono.android.store.fragment.VideoFragment;

public class VideoActivity extends BaseActivity {

	private static final String logTag = VideoActivity.class.getSimpleName();

	private Fragment fragment;
	private ActionBar actionBar;

	public static final void startWithIndex(Activity activity, String[] trackIdList, int index) {
		Context app = activity.getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
		int modeRepeat = sharedPref.getInt("last_video_mode_repeat", 0);
		// A saved shuffle mode falls back to 10, the same default that onCreate uses when reading
		// the extra.
		int modeShuffle = sharedPref.getInt("last_video_mode_shuffle", 10);

		Intent intent = new Intent(app, VideoActivity.class);
		intent.putExtra("track_id_list", trackIdList);
		intent.putExtra("index", index);
		intent.putExtra("mode_repeat", modeRepeat);
		intent.putExtra("mode_shuffle", modeShuffle);
		activity.startActivityForResult(intent, 0);
	}

	public static final void startShuffled(Activity activity, String[] trackIdList) {
		Context app = activity.getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
		int modeRepeat = sharedPref.getInt("last_video_mode_repeat", 0);

		Intent intent = new Intent(activity.getApplicationContext(), VideoActivity.class);
		intent.putExtra("track_id_list", trackIdList);
		intent.putExtra("shuffle", true);
		intent.putExtra("mode_shuffle", 11);
		intent.putExtra("mode_repeat", modeRepeat);
		activity.startActivityForResult(intent, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before applyOrientation calls setContentView, so the inflated layout
		// uses the player theme.
		setTheme(R.style.Theme_RecoCommon_Player);
		
		applyOrientation();
		initActionBar();

		// After recreation the fragment manager has already restored the fragment, so arguments
		// are built only on first creation.
		fragment = getSupportFragmentManager().findFragmentByTag(VideoFragment.TAG);

		if (fragment == null) {
			fragment = new VideoFragment();
			Bundle argument = new Bundle();

			Intent intent = getIntent();
			argument.putStringArray("track_id_list", intent.getStringArrayExtra("track_id_list"));
			argument.putInt("mode_repeat", intent.getIntExtra("mode_repeat", 0));
			argument.putInt("mode_shuffle", intent.getIntExtra("mode_shuffle", 10));
			// An index takes precedence over the shuffle flag; for example, startWithIndex with
			// index 3 yields argument index 3 and no shuffle key.
			if (intent.hasExtra("index")) {
				argument.putInt("index", intent.getIntExtra("index", 0));
			} else if (intent.hasExtra("shuffle")) {
				argument.putBoolean("shuffle", true);
			}
			fragment.setArguments(argument);

			showFragmentWithTag(fragment, VideoFragment.TAG);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    if (menu != null) {
	        // Both menu items are looked up without a null check, so the options menu must contain
	        // search and music items.
	        menu.findItem(R.id.action_menu_search).setVisible(false);
	        menu.findItem(R.id.action_menu_music).setVisible(true);
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isPlayerFragmentActive() {
		// Always false for this activity, whatever the fragment is doing.
		return false;
	}

	@Override
	protected void applyOrientation() {
		// This override only sets the layout, and it has to run before the fragment lookup in
		// onCreate.
		setContentView(R.layout.activity_video);
	}

	/**
	 * Caches the action bar. This must run before showActionBar() or hideActionBar(),
	 * which dereference it.
	 */
	private void initActionBar() {
		actionBar = getSupportActionBar();
	}

	public void showActionBar() {
		actionBar.show();
	}

	public void popRedirectEntries() {
	}

	public void hideActionBar() {
		actionBar.hide();
		// drawerLayout comes from the base activity and may be null; when present, its drawer
		// closes with the bar.
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(Gravity.START);
		}
	}
}
