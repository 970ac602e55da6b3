/*
 * Shows the on-device music library and switches between library fragments according to the intent
 * action. The launch intent and every later onNewIntent go through handleLibraryIntent. It shows a
 * pager page or an album or artist album list right away, but builds artist-track and playlist
 * fragments in a Runnable posted 350 ms later on seekHandler. When the stored scan-enable
 * preference is true, onCreate binds MediaScannerManagerService. ScannerConnection then either
 * registers scanListener for a running scan or clears the preference, and scanListener forwards
 * progress and completion to the top fragment.
 */
package jp.alvono.android.store;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

import jp.alvono.android.store.fragment.AlbumTrackListFragment;
import jp.alvono.android.store.fragment.ArtistAlbumListFragment;
import jp.alvono.android.store.fragment.ArtistTrackListFragment;
import jp.alvono.android.store.fragment.LibraryFragment;
import jp.alvono.android.store.fragment.LibraryPager;
import jp.alvono.android.store.fragment.PlaylistEditFragment;
import jp.alvono.android.store.fragment.PlaylistMixTrackFragment;
import jp.alvono.android.store.fragment.PlaylistTrackFragment;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.service.MediaScannerManagerService;

/**
 *
 * 端末内ライブラリを表示する画面です。
 *
 */
public class LibraryActivity extends BaseActivity {

	/**
	 * Set only when onCreate found the scan-enable preference true and bound the service;
	 * onDestroy uses it to decide whether to unbind.
	 */
	private ScannerConnection scannerConnection;
	/**
	 * Non-null only while the bound service reports a running scan; it is reset to null when the
	 * service is idle at connect time or disconnects.
	 */
	private MediaScannerManagerService scannerService;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.Theme_RecoCommon_Player);

		applyOrientation();
		getSupportActionBar().setTitle(getString(R.string.fragment_library_title));
		// False tells handleLibraryIntent that no library page is shown yet, so an unknown or
		// missing action still falls back to page 0.
		handleLibraryIntent(getIntent(), false);
		Logger.logDebug("LibraryActivity", "onCreate");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Missing key defaults to false, so nothing is bound unless the preference was explicitly
		// set; ScannerConnection resets it to false once it sees no scan running.
		final boolean scanningEnable = preferences.getBoolean("key_init_library_scan_enable", false);

		if (scanningEnable) {
			scannerConnection = new ScannerConnection();
			bindService(new Intent(this, MediaScannerManagerService.class), scannerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		Logger.logDebug("LibraryActivity", "onNewIntent");
		// True means a screen already exists, so an unrecognised action leaves the current screen
		// unchanged instead of resetting to page 0.
		handleLibraryIntent(intent, true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshScreen();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// searchView comes from BaseActivity and may not exist yet; the default search type is
		// reapplied each time the menu is prepared.
		if (searchView != null) {
			searchView.setDefaultSearchType(1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (218 == requestCode) {
                Context context = getApplicationContext();
                if(!PermissionController.isPermissionDenied(context, PermissionNames.libraryPermissions)) {
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (218 == requestCode) {
                Context context = getApplicationContext();
                if(!PermissionController.isPermissionDenied(context, PermissionNames.libraryPermissions)) {
                }
            }
        }
    }

	@Override
	protected void onDestroy() {
		// The exception from unbindService is swallowed so that listener removal and
		// super.onDestroy still run.
		if (scannerConnection != null) {
			try {
				unbindService(scannerConnection);
			} catch (final Exception e) {
			}
		}
		// scanListener is a single final instance, so this removal matches the one registered in
		// onServiceConnected.
		if (scannerService != null) {
			scannerService.removeListener(scanListener);
		}
		super.onDestroy();
	}

	/**
	 * Intent情報の処理を行います。
	 */
	private void handleLibraryIntent(final Intent intent, final boolean hasLibraryFragment) {

		// A null intent does nothing; each action reads its own extras and quietly skips when the
		// Bundle or the parcelable is missing.
		if (intent != null) {
			final String action = intent.getAction();
			if (TextUtils.equals("action_start_library_page", action)) {

				// A missing extra yields 0 and an explicit -1 is also mapped to 0, so page 0 is
				// shown in both cases; other values pass through unchanged.
				int selectPage = intent.getIntExtra("key_value_select_page", 0);
				if (selectPage == -1) {
					selectPage = 0;
				}
				showLibraryPage(selectPage);
			} else if (TextUtils.equals("action_start_album_track_list", action)) {
				final Bundle args = intent.getExtras();
				if (args != null) {
					final MediaParcelable parcelable = args.getParcelable("key_value_media_parcelable");
					if (parcelable != null) {
						// Unconditionally pops back to and including the entry named
						// AlbumTrackListFragment.TAG, so opening another album replaces the old
						// album list rather than stacking on it.
						popAlbumTrackList();
						getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						final AlbumTrackListFragment fragment = AlbumTrackListFragment.newInstance(parcelable, true);
						showFragmentWithTag(fragment, AlbumTrackListFragment.TAG);
						setCurrentFragment(fragment);
						refreshScreen();
					}
				}
			} else if (TextUtils.equals("action_start_artist_album_list", action)) {
				final Bundle args = intent.getExtras();
				if (args != null) {
					final MediaParcelable parcelable = args.getParcelable("key_value_media_parcelable");
					if (parcelable != null) {
						popArtistAlbumList();
						getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						final ArtistAlbumListFragment fragment = ArtistAlbumListFragment.newInstance(parcelable);
						// from_my_artist is copied into the new fragment's own arguments; when the
						// extra is absent getBoolean yields false.
						fragment.getArguments().putBoolean("from_my_artist", args.getBoolean("from_my_artist"));
						showFragmentWithTag(fragment, ArtistAlbumListFragment.TAG);
						setCurrentFragment(fragment);
						refreshScreen();
					}
				}
			} else if (TextUtils.equals("action_start_artist_track_list", action)) {
				final Bundle args = intent.getExtras();
				if (args != null) {
					final MediaParcelable parcelable = args.getParcelable("key_value_media_parcelable");
					// Read before the delay and captured by the Runnable together with args, so
					// the posted code sees the values from this intent.
					final int sortType = args.getInt("key_value_sort", 0);
					if (parcelable != null) {
						popArtistAlbumList();
						getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						// The fragment is created 350 ms later; the isFinishing check inside skips
						// it if the activity started closing during the delay.
						seekHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 終了処理中でない場合
								if (!isFinishing()) {
									final ArtistTrackListFragment fragment = ArtistTrackListFragment.newInstance(parcelable);

									Bundle arguments = fragment.getArguments();
									arguments.putBoolean("from_my_artist", args.getBoolean("from_my_artist"));
									// Only 1 and 2 are forwarded as key_sort; e.g. sortType 0 (the
									// default) or 3 leaves key_sort unset, and the fragment keeps
									// whatever its own default is.
									if (sortType == 1) {
										arguments.putInt("key_sort", 1);
									} else if (sortType == 2) {
										arguments.putInt("key_sort", 2);
									}

									// タグは新しく遷移するフラグメントのクラス名
									showFragmentWithTag(fragment, ArtistTrackListFragment.TAG);
									setCurrentFragment(fragment);
									refreshScreen();
								}
							}
						}, 350);
					}
				}
			} else if (TextUtils.equals("action_start_playlist_track_list", action)) {
				final Bundle args = intent.getExtras();
				if (args != null) {
					final MediaParcelable parcelable = args.getParcelable("key_value_media_parcelable");
					if (parcelable != null) {
						seekHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 終了処理中でない場合
								if (!isFinishing()) {
									// If a playlist track list is already on top, its
									// clearBackStack is called before a new one is shown with the
									// same tag.
									if (isTopFragment(PlaylistTrackFragment.TAG)) {
										PlaylistTrackFragment fragment = (PlaylistTrackFragment) getSupportFragmentManager().findFragmentByTag(PlaylistTrackFragment.TAG);
										if (fragment != null) {
											fragment.clearBackStack();
										}
									}

									final PlaylistTrackFragment fragment = PlaylistTrackFragment.newInstance(parcelable);
									// タグは新しく遷移するフラグメントのクラス名
									showFragmentWithTag(fragment, PlaylistTrackFragment.TAG);
									setCurrentFragment(fragment);
									refreshScreen();
								}
							}
						}, 350);
					}
				}
			} else if (TextUtils.equals("action_start_playlist_mix_track_list", action)) {
				final Bundle args = intent.getExtras();
				if (args != null) {
					seekHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 終了処理中でない場合
							if (!isFinishing()) {
								final PlaylistMixTrackFragment fragment = new PlaylistMixTrackFragment();
								// The whole incoming extras Bundle becomes the fragment's
								// arguments. Unlike the other branches, setCurrentFragment is not
								// called, so currentFragment keeps its previous value.
								fragment.setArguments(args);
								// タグは新しく遷移するフラグメントのクラス名
								showFragmentWithTag(fragment, PlaylistMixTrackFragment.TAG);
								refreshScreen();
							}
						}
					}, 350);
				}
			} else if (TextUtils.equals("action_start_playlist_recent_listen_list", action)) {
				seekHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 終了処理中でない場合
						if (!isFinishing()) {
							// newInstanceForType takes a numeric type and a title string; the
							// three recent-list actions differ only in these two values (2, 4 and
							// 5).
							final PlaylistTrackFragment fragment = PlaylistTrackFragment.newInstanceForType(2, getString(R.string.recent_listen_track));
							// タグは新しく遷移するフラグメントのクラス名
							showFragmentWithTag(fragment, PlaylistTrackFragment.TAG);
							setCurrentFragment(fragment);
							refreshScreen();
						}
					}
				}, 350);
			} else if (TextUtils.equals("action_start_playlist_recent_dl_track_list", action)) {
				seekHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 終了処理中でない場合
						if (!isFinishing()) {
							final PlaylistTrackFragment fragment = PlaylistTrackFragment.newInstanceForType(4, getString(R.string.recent_downloaded_track));
							// タグは新しく遷移するフラグメントのクラス名
							showFragmentWithTag(fragment, PlaylistTrackFragment.TAG);
							setCurrentFragment(fragment);
							refreshScreen();
						}
					}
				}, 350);
			} else if (TextUtils.equals("action_start_playlist_recent_dl_video_list", action)) {
				seekHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 終了処理中でない場合
						if (!isFinishing()) {
							final PlaylistTrackFragment fragment = PlaylistTrackFragment.newInstanceForType(5, getString(R.string.recent_downloaded_video));
							// タグは新しく遷移するフラグメントのクラス名
							showFragmentWithTag(fragment, PlaylistTrackFragment.TAG);
							setCurrentFragment(fragment);
							refreshScreen();
						}
					}
				}, 350);
			} else if (!hasLibraryFragment) {
				// Reached only from onCreate with an unrecognised or null action.
				showLibraryPage(0);
			}
		}
	}

	/**
	 * Called from onStart and after every fragment switch; it delegates to the inherited
	 * refreshMiniPlayer.
	 */
	private void refreshScreen() {
		refreshMiniPlayer();
	}

	/**
	 * アルバム曲一覧までのバックスタックを取り除きます
	 */
	private void popAlbumTrackList() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			fm.popBackStackImmediate(AlbumTrackListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * 表示中がアーティストのアルバム一覧の場合、そこまでのバックスタックを取り除きます
	 */
	private void popArtistAlbumList() {
		// The pop happens only when currentFragment is an ArtistAlbumListFragment; otherwise the
		// back stack is left as is and the new fragment is pushed on top.
		final FragmentManager fm = getSupportFragmentManager();
		if (fm != null && currentFragment instanceof ArtistAlbumListFragment) {
			fm.popBackStackImmediate(ArtistAlbumListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Chooses at connect time whether this activity follows a scan: a running scan gets
	 * scanListener registered, while an idle service is released at once.
	 */
	private class ScannerConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cast assumes the binder is the service's LocalBinder, i.e. the service runs in
			// this process.
			scannerService = ((MediaScannerManagerService.LocalBinder) service).getService();
			if (scannerService.isScanning()) {
				if (scannerService != null) {
					scannerService.addListener(scanListener);
				}
			} else {
				try {
					if (scannerService != null) {
						scannerService.removeListener(scanListener);
					}
				} finally {
					// Placed in finally so the flag is cleared even if removeListener throws;
					// commit writes it synchronously, so later onCreate calls will not bind again.
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("key_init_library_scan_enable", false).commit();
					scanListener.onScanResult(false);
				}
				// Dropping the reference here leaves onDestroy with only the unbind to do.
				scannerService = null;
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Runs only if the service process dies; the listener is removed and the reference is
			// cleared so onDestroy does not touch the stale service.
			if (scannerService != null) {
				scannerService.removeListener(scanListener);
			}
			scannerService = null;
		}
	}

	/**
	 * Of its callbacks only onScanFinish and onProgressUpdate have bodies; both look up the top
	 * fragment and dispatch on its simple class name.
	 */
	private final MediaScannerManagerService.ScanCallback scanListener = new MediaScannerManagerService.ScanCallback() {

		@Override
		public void onScanStart() {
		}

		@Override
		public void onScanFinish(final int songsAddedCount) {
			// Posted to seekHandler, so the fragment update runs on that handler's thread after
			// the current message.
			seekHandler.post(new Runnable() {
				@Override
				public void run() {
					final Fragment fragment = getTopFragment();
					if (fragment != null) {
						final String className = fragment.getClass().getSimpleName();
						// Matching compares each TAG to getSimpleName(), so it works only while a
						// TAG equals its class's simple name; a subclass would fall through both
						// branches. The five listed types are cast to LibraryFragment.
						if (TextUtils.equals(AlbumTrackListFragment.TAG, className) || TextUtils.equals(ArtistAlbumListFragment.TAG, className) || TextUtils.equals(ArtistTrackListFragment.TAG, className) || TextUtils.equals(PlaylistTrackFragment.TAG, className) || TextUtils.equals(PlaylistEditFragment.TAG, className)) {
							((LibraryFragment)fragment).hideLoading();
						} else if (TextUtils.equals(LibraryPager.TAG, className)) {
							((LibraryPager) fragment).hideScanProgress();
						}
					}
				}
			});
		}

		@Override
		public void onProgressUpdate(final int progress, final int progressMax) {
			// Unlike onScanFinish, this runs directly on whatever thread the service calls it
			// from.
			final Fragment fragment = getTopFragment();
			if (fragment != null) {
				String className = fragment.getClass().getSimpleName();
				// Both targets receive progressMax first and progress second; e.g. a scan at 30 of
				// 120 files calls showScanProgress(120, 30).
				if (TextUtils.equals(AlbumTrackListFragment.TAG, className) || TextUtils.equals(ArtistAlbumListFragment.TAG, className) || TextUtils.equals(ArtistTrackListFragment.TAG, className) || TextUtils.equals(PlaylistTrackFragment.TAG, className) || TextUtils.equals(PlaylistEditFragment.TAG, className)) {
					((LibraryFragment) fragment).updateLoadingProgress(progressMax, progress);
				} else if (TextUtils.equals(LibraryPager.TAG, className)) {
					((LibraryPager) fragment).showScanProgress(progressMax, progress);
				}
			}
		}

		@Override
		public void onArtistScanStart() {
		}

		@Override
		public void onScanResult(boolean state) {
		}

		@Override
		public void onArtistProgress(int progress, int progressMax) {
		}

		@Override
		public void onArtistFinish(int progress, int progressMax) {
		}
	};
}
