/*
 * Lets the user pick an alarm sound from the music library. It reads the action of the launching
 * or newly delivered intent to decide which screen to show: the category pager, an album, artist
 * or playlist track list, or a recent-items list. If a preference flag marks the first library
 * scan as enabled, it binds to the media scanner service at creation. While a scan is running, it
 * forwards progress and completion to whichever fragment is on top. The pager reports the chosen
 * category through PagerListener into a static field, and startSoundSettings reads that field when
 * handing the selection to the settings screen.
 */
package jp.alvono.android.store.alarm;

import android.app.Activity;
import android.content.ComponentName;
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

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SettingsActivity;
import jp.alvono.android.store.fragment.AlbumTrackListFragment;
import jp.alvono.android.store.fragment.ArtistAlbumListFragment;
import jp.alvono.android.store.fragment.ArtistTrackListFragment;
import jp.alvono.android.store.fragment.LibraryFragment;
import jp.alvono.android.store.fragment.PlaylistEditFragment;
import jp.alvono.android.store.fragment.PlaylistMixTrackFragment;
import jp.alvono.android.store.fragment.PlaylistTrackFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.RepeatUtil.SoundType;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.service.MediaScannerManagerService;

/**
 * サウンドアクティビティクラス
 */
public class SoundActivity extends BaseActivity implements SoundPager.PagerListener {
    /**
     * Static, so it is shared by every instance and outlives the activity. It is written by
     * onCategorySelected and read by startSoundSettings, which calls getValue on it, so a category
     * must have been selected before that call.
     */
    public static SoundType soundSettings;

    /**
     * Non-null only after a connection that found a scan running, so a non-null value means
     * scanListener is registered with the service.
     */
    private MediaScannerManagerService mediaScannerService;
    /**
     * Created only when onCreate finds the first-scan flag set; onDestroy unbinds only when it is
     * non-null.
     */
    private ScannerServiceConnection serviceConnection;
    /**
     * Of the scanner events, only progress updates and scan finish change the screen; the other
     * events are ignored.
     */
    private final MediaScannerManagerService.ScanCallback scanListener = new MediaScannerManagerService.ScanCallback() {
        @Override
        public void onScanStart() {
        }

        @Override
        public void onProgressUpdate(final int totalNum, final int trackCount) {
            // Both handlers below pick a target by matching the top fragment's simple class name
            // against each TAG constant, so a match works only when a TAG equals its class's
            // simple name. The five list screens are cast to LibraryFragment, which throws
            // ClassCastException if one of them is not a subclass; any other top fragment receives
            // nothing.
            final Fragment f = getTopFragment();
            if (f == null) {
                return;
            }
            final String tagName = f.getClass().getSimpleName();
            // trackCount is passed first and totalNum second, the reverse of the callback's
            // parameter order; SoundPager.showProgress receives them in the same order.
            if (TextUtils.equals(AlbumTrackListFragment.TAG, tagName)
                    || TextUtils.equals(ArtistAlbumListFragment.TAG, tagName)
                    || TextUtils.equals(ArtistTrackListFragment.TAG, tagName)
                    || TextUtils.equals(PlaylistTrackFragment.TAG, tagName)
                    || TextUtils.equals(PlaylistEditFragment.TAG, tagName)) {
                ((LibraryFragment) f).updateLoadingProgress(trackCount, totalNum);
            } else if (TextUtils.equals(SoundPager.TAG, tagName)) {
                ((SoundPager) f).showProgress(trackCount, totalNum);
            }
        }

        @Override
        public void onArtistScanStart() {
        }

        @Override
        public void onArtistProgress(int totalNum, int trackCount) {
        }

        @Override
        public void onArtistFinish(int newAdds, int totalTracks) {
        }

        @Override
        public void onScanFinish(int addCandidates) {
            // Unlike progress updates, finish handling is posted to seekHandler, so the lookup and
            // hide calls run later on that handler's queue rather than inside the service
            // callback.
            seekHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The top fragment is read again when the runnable runs, because the screen
                    // may have changed since the post.
                    final Fragment f = getTopFragment();
                    if (f == null) {
                        return;
                    }
                    final String tagName = f.getClass().getSimpleName();
                    if (TextUtils.equals(AlbumTrackListFragment.TAG, tagName)
                            || TextUtils.equals(ArtistAlbumListFragment.TAG, tagName)
                            || TextUtils.equals(ArtistTrackListFragment.TAG, tagName)
                            || TextUtils.equals(PlaylistTrackFragment.TAG, tagName)
                            || TextUtils.equals(PlaylistEditFragment.TAG, tagName)) {
                        ((LibraryFragment) f).hideLoading();
                    } else if (TextUtils.equals(SoundPager.TAG, tagName)) {
                        ((SoundPager) f).hideProgress();
                    }
                }
            });
        }

        @Override
        public void onScanResult(boolean result) {
        }
    };

    /**
     * Decides on connection whether to follow a running scan or to close out the first-scan flag.
     */
    private class ScannerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return its LocalBinder from onBind.
            mediaScannerService = ((MediaScannerManagerService.LocalBinder) service).getService();
            // A running scan gets the listener. Otherwise the finally block clears the flag even
            // if removeListener throws, so later onCreate calls no longer bind.
            if (mediaScannerService.isScanning()) {
                // サービスに接続したのでリスナーを登録する
                if (mediaScannerService != null) {
                    mediaScannerService.addListener(scanListener);
                }
            } else {
                // 終了している場合は、スキャンを開始しない
                try {
                    // リスナを削除する
                    if (mediaScannerService != null) {
                        mediaScannerService.removeListener(scanListener);
                    }
                } finally {
                    // フラグをゼロにする
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // commit writes synchronously, so the flag is false before anything that
                    // follows runs.
                    preferences.edit().putBoolean("key_init_library_scan_enable", false).commit();

                    scanListener.onScanResult(false);
                }

                // Clearing the reference makes onServiceDisconnected and onDestroy skip
                // removeListener for a scan that was never followed.
                mediaScannerService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect, the listener is removed and the reference dropped, so
            // onDestroy does not touch a dead service.
            if (mediaScannerService != null) {
                mediaScannerService.removeListener(scanListener);
            }
            mediaScannerService = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_RecoCommon_Player);
        applyOrientation();

        getSupportActionBar().setTitle(getString(R.string.fragment_alarm_title));

        // On first creation, isNewIntent is false, so a missing or unknown action falls back to
        // the pager on page 0.
        handleSoundIntent(getIntent(), false);
        Logger.logDebug("SoundActivity", "onCreate");

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key reads as false, so no bind takes place until something sets the flag.
        final boolean isInitLibraryScan = preferences.getBoolean("key_init_library_scan_enable", false);

        if (isInitLibraryScan) {
            // サウンドアクティビティ生成時のライブラリ初回スキャン状態を取得して処理を分岐する
            // サービスに接続する
            serviceConnection = new ScannerServiceConnection();
            final Intent intent = new Intent(this, MediaScannerManagerService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; the result arrives
            // asynchronously in ScannerServiceConnection.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.logDebug("SoundActivity", "onNewIntent");

        // Passing true means an intent with an unknown action leaves the current screen unchanged
        // instead of reopening the pager.
        handleSoundIntent(intent, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The search view is shown again on each start, and also whenever the pager reports that
        // it has started.
        showSoundSearchView();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (searchView != null) {
            // The default search type is reapplied each time the menu is prepared, so changes made
            // elsewhere do not persist across menu refreshes.
            searchView.setDefaultSearchType(1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runtime permissions exist only from API 23 (M) on. Request code 218 leads to the same
        // SOUND_LIBRARY check through both the activity-result and permission-result paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (218 == requestCode) {
                PermissionController.isAnyItemDenied(getApplicationContext(), PermissionNames.SOUND_LIBRARY);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (218 == requestCode) {
                PermissionController.isAnyItemDenied(getApplicationContext(), PermissionNames.SOUND_LIBRARY);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // サービス接続解除
        if (serviceConnection != null) {
            // unbindService throws IllegalArgumentException when the connection is not bound, for
            // example after the service has gone. The exception is swallowed so that destruction
            // still reaches super.onDestroy.
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                // ignore
            }
        }

        // リスナー削除
        if (mediaScannerService != null) {
            // Removes the listener only when a running scan was being followed, that is, when
            // onServiceConnected kept the reference.
            mediaScannerService.removeListener(scanListener);
        }

        super.onDestroy();
    }

    /**
     * Maps an intent action to a screen; a null intent does nothing. The page, album and
     * artist-album actions act at once. The artist-track, playlist, mix and recent actions are
     * posted with a 350 ms delay, and each bails out if the activity is finishing by then, so no
     * fragment is shown on a closing activity.
     */
    private void handleSoundIntent(Intent intent, boolean isNewIntent) {
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals("action_start_library_page", action)) {
                // Without the extra, the pager opens on page 0.
                int position = intent.getIntExtra("key_value_select_page", 0);
                showSoundPager(position, this);
            } else if (TextUtils.equals("action_start_album_track_list", action)) {
                final Bundle localBundle = intent.getExtras();
                if (localBundle != null) {
                    final MediaParcelable param = localBundle.getParcelable("key_value_media_parcelable");
                    if (param != null) {
                        // Pops the back stack down to and including the entry named
                        // AlbumTrackListFragment.TAG, so opening another album does not stack a
                        // second album track list.
                        popAlbumTrackEntries();
                        // Standard navigation mode turns off any list or tab navigation the pager
                        // may have set.
                        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                        AlbumTrackListFragment fragment = AlbumTrackListFragment.newInstance(param, true);
                        showFragmentWithTag(fragment, AlbumTrackListFragment.TAG);
                        setCurrentFragment(fragment);
                        refreshMiniPlayer();
                    }
                }
            } else if (TextUtils.equals("action_start_artist_album_list", action)) {
                final Bundle localBundle = intent.getExtras();
                if (localBundle != null) {
                    final MediaParcelable param = localBundle.getParcelable("key_value_media_parcelable");
                    if (param != null) {
                        popArtistAlbumEntries();
                        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                        final ArtistAlbumListFragment fragment = ArtistAlbumListFragment.newInstance(param);
                        final Bundle frBundle = fragment.getArguments();
                        // Copies the from_my_artist flag into the fragment's arguments; getBoolean
                        // gives false when the extra is absent. This requires newInstance to have
                        // set an arguments bundle.
                        frBundle.putBoolean("from_my_artist", localBundle.getBoolean("from_my_artist"));
                        showFragmentWithTag(fragment, ArtistAlbumListFragment.TAG);
                        setCurrentFragment(fragment);
                        refreshMiniPlayer();
                    }
                }
            } else if (TextUtils.equals("action_start_artist_track_list", action)) {
                final Bundle localBundle = intent.getExtras();
                if (localBundle != null) {
                    final MediaParcelable param = localBundle.getParcelable("key_value_media_parcelable");
                    // Only sort values 1 and 2 are forwarded as key_sort. For 0, which is also the
                    // default, or any other value, key_sort stays unset and the fragment uses its
                    // own default.
                    final int sort = localBundle.getInt("key_value_sort", 0);
                    if (param != null) {
                        // Pops an artist album list only if one is current, so the track list
                        // replaces it rather than stacking above it.
                        popArtistAlbumEntries();
                        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                        // localBundle, param and sort are final so the delayed runnable can
                        // capture them after handleSoundIntent has returned.
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                final ArtistTrackListFragment fragment = ArtistTrackListFragment.newInstance(param);
                                final Bundle frBundle = fragment.getArguments();
                                frBundle.putBoolean("from_my_artist", localBundle.getBoolean("from_my_artist"));
                                if (sort == 1) {
                                    frBundle.putInt("key_sort", 1);
                                } else if (sort == 2) {
                                    frBundle.putInt("key_sort", 2);
                                }
                                showFragmentWithTag(fragment, ArtistTrackListFragment.TAG);
                                setCurrentFragment(fragment);
                                refreshMiniPlayer();
                            }
                        }, 350);
                    }
                }
            } else if (TextUtils.equals("action_start_playlist_track_list", action)) {
                final Bundle localBundle = intent.getExtras();
                if (localBundle != null) {
                    final MediaParcelable param = localBundle.getParcelable("key_value_media_parcelable");
                    if (param != null) {
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                final PlaylistTrackFragment fragment = PlaylistTrackFragment.newInstance(param);
                                showFragmentWithTag(fragment, PlaylistTrackFragment.TAG);
                                setCurrentFragment(fragment);
                                refreshMiniPlayer();
                            }
                        }, 350);
                    }
                }
            } else if (TextUtils.equals("action_start_playlist_mix_track_list", action)) {
                final Bundle localBundle = intent.getExtras();
                if (localBundle != null) {
                    seekHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            final PlaylistMixTrackFragment fragment = new PlaylistMixTrackFragment();
                            // The whole extras bundle, not a single parcelable, becomes the
                            // fragment's arguments, so every extra on the intent reaches the
                            // fragment.
                            fragment.setArguments(localBundle);
                            showFragmentWithTag(fragment, PlaylistMixTrackFragment.TAG);
                            refreshMiniPlayer();
                        }
                    }, 350);
                }
            } else if (TextUtils.equals("action_start_playlist_recent_listen_list", action)) {
                seekHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        // The three recent-item actions share PlaylistTrackFragment and differ
                        // only in the type code and title string passed to newInstanceForType.
                        final PlaylistTrackFragment fragment = PlaylistTrackFragment.newInstanceForType(
                                2, getString(R.string.recent_listen_track));
                        showFragmentWithTag(fragment, PlaylistTrackFragment.TAG);
                        setCurrentFragment(fragment);
                        refreshMiniPlayer();
                    }
                }, 350);
            } else if (TextUtils.equals("action_start_playlist_recent_dl_track_list", action)) {
                seekHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        final PlaylistTrackFragment fragment = PlaylistTrackFragment.newInstanceForType(
                                4, getString(R.string.recent_downloaded_track));
                        showFragmentWithTag(fragment, PlaylistTrackFragment.TAG);
                        setCurrentFragment(fragment);
                        refreshMiniPlayer();
                    }
                }, 350);
            } else if (TextUtils.equals("action_start_playlist_recent_dl_video_list", action)) {
                seekHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        final PlaylistTrackFragment fragment = PlaylistTrackFragment.newInstanceForType(
                                5, getString(R.string.recent_downloaded_video));
                        showFragmentWithTag(fragment, PlaylistTrackFragment.TAG);
                        setCurrentFragment(fragment);
                        refreshMiniPlayer();
                    }
                }, 350);
            } else if (!isNewIntent) {
                // Reached only on first creation with an unrecognised action, giving the activity
                // a default screen.
                showSoundPager(0, this);
            }
        }
    }

    /**
     * Pops unconditionally, unlike popArtistAlbumEntries, which first checks the current fragment.
     */
    private void popAlbumTrackEntries() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            manager.popBackStackImmediate(AlbumTrackListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void popArtistAlbumEntries() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops only when currentFragment is an ArtistAlbumListFragment, so the artist track path
        // does not discard an unrelated back stack.
        if (fm != null && currentFragment instanceof ArtistAlbumListFragment) {
            fm.popBackStackImmediate(ArtistAlbumListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts SettingsActivity with the track id list, the selected index and the chosen category,
     * then closes the caller with result code 2 carrying the same intent. The static soundSettings
     * must be non-null, or getValue throws NullPointerException.
     */
    public static final void startSoundSettings(Activity activity, String[] ids, int position, String trackName) {
        final Intent intent = new Intent(activity.getApplicationContext(), SettingsActivity.class);
        intent.putExtra("track_id_list", ids);
        intent.putExtra("index", position);
        intent.setAction("sound_settings_action");
        intent.putExtra("sound_settings_type", soundSettings.getValue());
        activity.startActivity(intent);
        // setResult is called before finish so that the result reaches whoever started the calling
        // activity.
        activity.setResult(2, intent);
        activity.finish();
    }

    @Override
    public void onPagerStarted() {
        showSoundSearchView();
    }

    @Override
    public void onCategorySelected(SoundType sound) {
        // Kept in the static field so that the static startSoundSettings can read it without an
        // instance.
        soundSettings = sound;
    }
}
