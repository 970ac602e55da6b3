/*
 * Main menu activity that decides at launch whether to continue or restart the app, then shows the
 * home fragment. onCreate handles an app-finish intent first, then any incoming data or extras,
 * then either restarts through SplashActivity with a cleared task or binds the media scanner and
 * starts setup. The setup registers the artist library on a background thread, logs a widget
 * launch and checks stored alarms on old SDK levels. Later intents arrive through onNewIntent into
 * the same handleIntent, which routes tutorial actions to other screens before passing the rest to
 * the base class. A scan finishing plays the media for the filePath field, and onDestroy releases
 * the scanner binding and the alarm database.
 */
package jp.alvono.android.store;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.List;

import jp.alvono.android.lib.recometalibrary.IMediaScannerCallbackLitener;
import jp.alvono.android.lib.recometalibrary.IMediaScannerService;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.alarm.AlarmManagerHelper;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.fragment.MyDiscountAlbumListFragment;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.cache.ArtistMediaLoader;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

public class MenuActivity extends BaseActivity {

    static final String TAG = MenuActivity.class.getSimpleName();
    /**
     * True only for the launch intent handled in onCreate; onNewIntent sets it to false.
     */
    private boolean hasPendingIntent = false;
    private Intent currentIntent = null;
    /**
     * Opened only on the old SDK alarm path, so it stays null on newer devices and onDestroy
     * closes it only when set.
     */
    private AlarmDatabaseHelper alarmDatabase;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_RecoCommon_Top);

        // The rest of start-up runs only when handleAppFinishIntent returns false for the launch
        // intent.
        if (!handleAppFinishIntent(getIntent())) {
            // set pending intent when the activity is recreated.
            hasPendingIntent = true;
            currentIntent = getIntent();
            // Skips handling for a null intent or one with neither data nor extras, such as a bare
            // launcher start.
            if (!(getIntent() == null || (getIntent().getData() == null && getIntent().getExtras() == null))) {

                // handle intent
                handleIntent(currentIntent, hasPendingIntent);
            }
            //To re-avoid the case did not initialize Session variable, 
            //to clear the task when it is terminated in midstream the initialization process
            if (AdvertisingHelper.shouldClearAppData(this)) {
                // On API 21 and later the task is also removed from recents; before that only this
                // activity finishes.
                if (Build.VERSION.SDK_INT >= 21) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
                Intent intent = new Intent(MenuActivity.this, SplashActivity.class);
                // Starts the splash screen in a new, cleared task, so no old activity is left
                // beneath it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // Scanner binding and orientation are set only on the normal path, never when
                // restarting through the splash screen.
                bindScanner();
                applyOrientation();
                // get library information
                (new Thread() {
                    @Override
                    public void run() {
                        // Artist registration runs on its own thread, so it does not hold up
                        // onCreate.
                        new ArtistMediaLoader(getApplicationContext()).registerArtists();
                    }
                }).start();

                // Logs a widget event only when the launch intent carries from_widget set to true.
                if (currentIntent.getBooleanExtra("from_widget", false)) {
                    tracker.trackEvent("widget",
                            "move_app",
                            "",
                            0);
                }

                /**
                 * Re-schedule alarms when the OS version is 11 or lower
                 */
                if (Build.VERSION_CODES.HONEYCOMB >= Build.VERSION.SDK_INT) {
                    // Get db
                    alarmDatabase = AlarmDatabaseHelper.getInstance(this);

                    // Reschedules alarms when any flavor alarm is stored, then cancels all alarms
                    // when any alarm is stored, in that order.
                    List<Alarm> alarmList = alarmDatabase.getAlarmFlavors();
                    //re-schedule alarms
                    if (alarmList != null && alarmList.size() > 0) {
                        AlarmManagerHelper.rescheduleAlarms(this, false, true);
                    }
                    alarmList = alarmDatabase.getAlarms();
                    //if the user has alarms, cancel them
                    if (alarmList != null && alarmList.size() > 0) {
                        AlarmManagerHelper.cancelAllAlarms(this);
                    }
                }
                showHome();
            }
        }
    }

    /**
     * On phones in landscape at API level 10 or lower, the home fragment is shown after a
     * one-second delay; in every other case it is shown at once.
     */
    private void showHome() {
        if (!isTablet() && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            seekHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HomeFragment f = HomeFragment.getInstance();
                    showFragment(f);
                }
            }, 1000);
        } else {
            showFragment(HomeFragment.getInstance());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshNavigationFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Refreshes navigation and then routes the new intent, unless it is a finish intent.
        super.onNewIntent(intent);
        refreshNavigationFragment();
        // handle if finish intent.
        if (!handleAppFinishIntent(intent)) {
            // Later intents are never treated as pending, unlike the first one in onCreate.
            hasPendingIntent = false;
            // handle intent
            handleIntent(intent, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the scanner whenever a binding was made, whether or not the binder is held.
        unbindScanner();
        scannerService = null;
        currentIntent = null;
        if (alarmDatabase != null) {
            alarmDatabase.close();
        }
    }

    /**
     * Scanner binder proxy; it is null until connected and again after a disconnect.
     */
    private IMediaScannerService scannerService;
    /**
     * Records whether bindService succeeded, so unbindService is called only after a real binding.
     */
    private boolean scannerBound = false;
    private ServiceConnection scannerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Registers the scan callback once connected; a failed remote call is only logged.
            scannerService = IMediaScannerService.Stub.asInterface(binder);
            try {
                if (scannerService != null) {
                    scannerService.registerCallback(scannerCallback);
                }
            } catch (RemoteException e) {
                Logger.logError(TAG, e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Unregisters the callback and drops the proxy when the scanner process goes away.
            if (scannerService != null) {
                try {
                    scannerService.unregeisterCallback(scannerCallback);
                } catch (RemoteException e) {
                    Logger.logError(TAG, e.getMessage());
                }
                scannerService = null;
            }
        }
    };

    private void bindScanner() {
        // Does not bind again while a connection is already held.
        if (scannerService == null) {
            scannerBound = bindService(new Intent(this, MediaScannerService.class), scannerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindScanner() {
        if (scannerBound) {
            // Cleared before unbinding, so a second call does nothing even if the first throws;
            // any exception is logged.
            scannerBound = false;
            try {
                unbindService(scannerConnection);
            } catch (Exception e) {
                Logger.logErrorException(TAG, e);
            }
        }
    }

    /**
     * Only the finish event is acted on; start and progress updates are ignored.
     */
    private final IMediaScannerCallbackLitener.Stub scannerCallback = new IMediaScannerCallbackLitener.Stub() {
        @Override
        public void onScanStart() throws RemoteException {
        }

        @Override
        public void onProgressUpdate(final int progress, final int maxProgress) throws RemoteException {
        }

        @Override
        public void onScanFinish(final int value) throws RemoteException {
            // Runs on a binder thread and starts playback from the media info looked up for the
            // filePath field.
            startFromMediaFile(MediaFileRemover.getMediaInfo(getApplicationContext(), filePath));
        }
    };

    /**
     * Returns false for a null intent. A tutorial action with extra_transition from 0 to 3 opens
     * the matching screen and returns true without calling the base class. Other values, a missing
     * extra (-1) or other actions go to the base handler, whose result is returned.
     */
    @Override
    public boolean handleIntent(final Intent intent, final boolean startFirst) {
        boolean result = false;
        Logger.logVerbose("TAG", " handel handleIntent");
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // The tutorial branch needs both the exact action string and a non-null extras bundle.
            if (TextUtils.equals(action, "jp.alvono.android.store.MenuActivity.ACTION_START_TUTORIAL") && extras != null) {
                // -1 is the default for a missing key, so only values of zero or more are routed.
                if (-1 < extras
                        .getInt("extra_transition", -1)) {
                    switch (extras.getInt(
                            "extra_transition",
                            -1)) {
                        case 0:
                            Intent mArtist = new Intent(MenuActivity.this,
                                    MyPageActivity.class);
                            mArtist.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                            startActivity(mArtist);
                            return true;
                        case 1:
                            Intent library = new Intent(MenuActivity.this,
                                    LibraryActivity.class);
                            library.setAction("action_start_library_page");
                            library.putExtra(
                                    "key_value_select_page",
                                    0);
                            startActivity(library);
                            return true;
                        case 2:
                            Intent store = new Intent(MenuActivity.this,
                                    StoreActivity.class);
                            store.putExtra("key_value_select_page",
                                    0);
                            startActivity(store);
                            return true;
                        case 3:
                            Intent myPageHistory = new Intent(MenuActivity.this,
                                    MyPageActivity.class);
                            myPageHistory.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
                            startActivity(myPageHistory);
                            return true;
                        // Values above 3 fall through to the base handler.
                        default:
                            break;
                    }
                }
            } else if (currentFragment instanceof MyDiscountAlbumListFragment) {
                // A non-tutorial intent arriving while the discount album list is showing switches
                // back to home before the base handler runs.
                showHome();
            }
            result = super.handleIntent(intent, startFirst);
        }
        return result;
    }

}
