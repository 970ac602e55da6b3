package jp.alvono.android.store;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import jp.alvono.android.store.alarm.AlarmScreenActivity;
import jp.alvono.android.store.alarm.ranking.AlarmRankingScreenActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.auth.AuthPreferences;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fcm.FcmRegistration;
import jp.alvono.android.store.fcm.FcmUtils;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.fragment.BasePreferenceFragment;
import jp.alvono.android.store.fragment.EqualizerCustomFragment;
import jp.alvono.android.store.fragment.InformationDetailFragment;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.NavigationFragment;
import jp.alvono.android.store.fragment.VideoFragment;
import jp.alvono.android.store.fragment.WishItemActions;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.media.library.MediaLibraryUpdater;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.mediaservice.MediaStateControlEventReceiver;
import jp.alvono.android.store.member.MemberStore;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.service.ConnectionService2;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.InquiryHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.widget.RcSearchView;

public class BaseActivity extends SherlockFragmentActivity implements View.OnClickListener,
        MyArtistRegisterDialogFragment.MyArtistRegisterListener {

    private static final String TAG = BaseActivity.class.getSimpleName();

    protected WishItemActions currentFragment;

    private ConnectionService2 mediaServiceBinder;

    public static boolean isAppInForeground = false;

    protected DrawerLayout drawerLayout;

    private NavigationFragment navigationFragment;

    protected boolean callbackRegistered = false;

    protected boolean busy = false;
    protected boolean memberChecked = false;
    protected IMediaService mediaService;

    protected String filePath = null;
    protected Uri dataUri;

    protected Uri deepLinkUri = null;

    protected RelativeLayout miniPlayerBar = null;
    protected RelativeLayout footerLayout = null;

    protected TextView titleView = null;
    protected TextView subtitleView = null;
    protected ImageView iconView1 = null;
    protected ImageView iconView2 = null;
    protected ImageView iconView3 = null;
    protected ImageView backIcon = null;
    protected ImageView homeIcon = null;

    protected boolean canNavigate = true;

    protected AnalyticsTracker tracker;

    private String affiliateCode = null;

    private String currentAction;

    protected boolean dialogShown = false;

    protected boolean locked = false;

    protected TextView badgeView = null;

    protected RcSearchView fullSearchView = null;

    private InformationLoader informationManager;

    // Asks whether to switch accounts; on confirmation stores the new credentials and reloads member info.
    private void showAccountExchangeDialog(final Member member, final String accessToken, final String accessSecret) {
        // The first label is No and the second is Yes, and onPositiveClick performs the account
        // switch.
        final String[] labels = {
                getString(R.string.ksd_dialog_confirm_account_exchange_label_no),
                getString(R.string.ksd_dialog_confirm_account_exchange_label_yes),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.ksd_dialog_confirm_account_exchange_title),
                        getString(R.string.ksd_dialog_confirm_account_exchange_message),
                        labels);
        dialogFragment.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            public void onNegativeClick(DialogFragment dialog, Bundle bundle, int requestCode) {
                // Pressing No and cancelling the dialog both end in cancelDialog, so the purchase
                // flow sees the same result either way.
                PurchaseExecutor.cancelDialog(BaseActivity.this.getSupportFragmentManager());
            }

            @Override
            public void onNeutralClick(DialogFragment dialog, Bundle bundle, int requestCode) {
            }

            @Override
            public void onPositiveClick(DialogFragment dialog, Bundle bundle, int requestCode) {
                // The new token and secret are written before the member is saved and refreshed,
                // and before FCM registration is posted, so every later step in this handler runs
                // after the account switch.
                AuthPreferences.setAccessToken(BaseActivity.this.getApplicationContext(), accessToken);
                AuthPreferences.setAccessSecret(BaseActivity.this.getApplicationContext(), accessSecret);
                MemberStore.save(BaseActivity.this, member);
                MemberStore.refresh(BaseActivity.this.getApplicationContext());
                BaseActivity.this.registerFcm();
                PurchaseExecutor.dismissDialog(BaseActivity.this.getSupportFragmentManager());
                // The library update runs off the UI thread, and onMemberInfoLoaded runs on this
                // same thread only after the update returns. Only the icon refresh inside it is
                // posted to seekHandler; the menu refresh and the fragment update run here.
                new Thread() {
                    @Override
                    public void run() {
                        new MediaLibraryUpdater(BaseActivity.this.getApplicationContext())
                                .update((String) null);
                        BaseActivity.this.onMemberInfoLoaded(member, true);
                    }
                }.start();
            }

            @Override
            public void onDismiss(DialogFragment dialog, Bundle bundle, int requestCode) {
            }
        }, 0);
        dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PurchaseExecutor.cancelDialog(BaseActivity.this.getSupportFragmentManager());
            }
        });
        showDialog(dialogFragment);
    }

    private void registerFcm() {
        Logger.logDebug(TAG, "registerFCM()");
        // Registration and token upload are posted to seekHandler, so they run later on that
        // handler's thread rather than inline.
        seekHandler.post(new Runnable() {

            @Override
            public void run() {
                FcmRegistration.register(BaseActivity.this.getApplicationContext(), false);
                FcmUtils.sendToken(BaseActivity.this.getApplicationContext(),
                        FcmUtils.getToken(BaseActivity.this.getApplicationContext()));
            }
        });
    }

    /**
     * informationManager must be set before this is called. A count of zero hides the menu badge,
     * and the drawer gets the same count only when it exists.
     */
    public synchronized void refreshBadgeCount() {
        int newCount = informationManager.getNotMarkedCount();
        updateMenuIcon(newCount > 0);
        if (navigationFragment != null) {
            navigationFragment.setInformationCount(newCount);
        }
    }

    public void onPushInformationLoadFailed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("information_push");
        // The instanceof check also excludes null. onLoadFailed is always called, but the toast
        // appears only while the fragment is resumed.
        if (fragment != null && fragment instanceof InformationDetailFragment) {
            Logger.logDebug(TAG, "push information load failed.");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((InformationDetailFragment) fragment).onLoadFailed();
                    if (fragment.isResumed()) {
                        BaseActivity.this.showShortToast(BaseActivity.this.getString(R.string.information_loading_failed));
                    }
                }
            });
        }
    }

    protected void clearFragmentBackStack() {
        PurchaseExecutor.completeDialog(getSupportFragmentManager());
    }

    protected void onMemberInfoLoaded(final Member member, final boolean accountChanged) {
        Logger.logDebug(TAG, "onMemberInfoLoadFinished. accountChanged = " + accountChanged);
        seekHandler.post(new Runnable() {

            @Override
            public void run() {
                refreshInformationIcon();
            }
        });
        if (navigationFragment != null) {
            navigationFragment.refreshMenu();
        }
        if (currentFragment != null) {
            currentFragment.updateMember(member, accountChanged);
        }
        // A changed account closes the purchase dialog. Otherwise the dialog check is set to true;
        // onLoginFailed sets it to false.
        if (accountChanged) {
            PurchaseExecutor.dismissDialog(getSupportFragmentManager());
        } else {
            PurchaseExecutor.setDialogCheck(getSupportFragmentManager(), true);
        }
    }

    protected void onLoginFailed() {
        if (currentFragment != null) {
            currentFragment.reload();
        }
        showShortToast(getString(R.string.login_failed_toast_message));
        PurchaseExecutor.setDialogCheck(getSupportFragmentManager(), false);
    }

    public boolean queryServiceStatus() {

        boolean isServiceConnect = false;
        // Returns false when there is no binder or the remote call fails.
        if (mediaServiceBinder != null) {
            try {
                isServiceConnect = mediaServiceBinder.isConnected();
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
        return isServiceConnect;
    }

    /**
     * Only codes 1 to 5 show a dialog, and any other code is ignored. The url is used only by the
     * update dialogs (4 and 5). errorType becomes the message, but showUnsupportedDeviceFaqDialog
     * ignores it.
     */
    protected void showDialogForCode(int cd, String errorType, String url) {
        switch (cd) {
            case 1:
                showUnsupportedDeviceFaqDialog(errorType);
                break;

            case 2:
                showOsVersionErrorDialog(errorType);
                break;

            case 3:
                showExceptedDeviceDialog(errorType);
                break;

            case 4:
                showForceUpdateDialog(errorType, url);
                break;

            case 5:
                showOptionalUpdateDialog(errorType, url);
                break;

            default:
                break;
        }
    }

    public void onUpdateApplication(String url) {
        Logger.logDebug(TAG, "update application: " + url);
        // Only null is ignored here; an empty string is still passed to openBrowser.
        if (url != null)
            openBrowser(url);
    }

    public void showHelpPage() {
        openHelpUrl(true);
    }

    public void openHelpUrl(final boolean finishAfter) {
        InquiryHelper helper = new InquiryHelper(this, new InquiryHelper.Callback() {

            @Override
            public void onResult(String url, String originalUrl) {
                if (!TextUtils.isEmpty(url)) {
                    BaseActivity.this.openBrowser(url);
                    AnalyticsTracker.getInstance().trackEvent("JumpHelp", "Send", "", 1);
                } else {
                    Logger.logDebug(TAG, "help url not found.");
                }
                // When finishAfter is true, the app exits even if no help URL was found.
                // showHelpPage always passes true.
                if (finishAfter)
                    exitApp();
            }
        });

        helper.requestInquiry(null);
    }

    public boolean isServerTokenExpired() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key reads as 0, so a token never recorded counts as expired; a stored time
        // later than the clock gives a negative gap, which counts as not expired. For example, a
        // 13-hour gap is 46,800,000 ms, which exceeds the limit and returns true.
        long lastTokenReceivedTime = pref.getLong("key_last_server_token_received_time", 0);
        long now = System.currentTimeMillis();
        long gap = now - lastTokenReceivedTime;
        // 12 hours
        if (gap > 43200000L) {
            return true;
        }
        return false;
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Among BaseFragments, only the equalizer and video fragments receive keys. The key always
        // goes on to super regardless.
        if (currentFragment instanceof BaseFragment) {
            if (currentFragment instanceof EqualizerCustomFragment) {
                ((EqualizerCustomFragment) currentFragment).handleKeyDown(keyCode, event);
            } else if (currentFragment instanceof VideoFragment) {
                ((VideoFragment)currentFragment).handleKeyDown(keyCode, event);
            }
        } else if (currentFragment instanceof BaseListFragment) {
            ((BaseListFragment)currentFragment).handleKeyDown(keyCode, event);
        } else if (currentFragment instanceof BasePreferenceFragment) {
            ((BasePreferenceFragment)currentFragment).onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // イレギュラーケースの対処
        // アラームバー/アラーム解除画面が前面にいる場合は、ナビゲーションドロワーを開かない
        if (this instanceof AlarmRankingScreenActivity || this instanceof AlarmScreenActivity) {
            return true;
        }

        // The menu key toggles the drawer on key-up only. The event is still passed to super
        // afterwards.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && navigationFragment != null) {
                if (navigationFragment.isVisible()) {
                    closeNavigationDrawer();
                } else {
                    openNavigationDrawer();
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void openPurchaseHistory(boolean isUpdate, String onetimeToken, String facilityId) {
        Intent intent = new Intent(this, MyPageActivity.class);
        intent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
        intent.putExtra("purchase_history_auto_update", isUpdate);
        // Both optional extras are left out entirely when null, so the receiving screen sees them
        // as absent rather than null.
        if (onetimeToken != null) {
            intent.putExtra("purchase_history_onetime_token", onetimeToken);
        }
        if (facilityId != null) {
            intent.putExtra("purchase_history_crid", facilityId);
        }
        startActivity(intent);
    }

    protected void openInformation(String informationId) {
        // Setting memberChecked before starting the activity marks the member check as done for
        // this activity.
        memberChecked = true;
        Intent intent = new Intent(this, InformationActivity.class);
        intent.putExtra("information_id", informationId);
        if (!TextUtils.isEmpty(affiliateCode)) {
            // The affiliate code is put into the intent before it is cleared, so it travels with
            // only the next information screen. An empty code is neither sent nor cleared.
            intent.putExtra("affiliate", new String(affiliateCode));
            clearAffiliateCode();
        }
        startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The result starts as true, so when one of the caught exceptions is swallowed, the event
        // is reported as handled.
        boolean result = true;

        try {
            result = super.dispatchTouchEvent(ev);
        } catch (NullPointerException ignore) {
            Logger.logWarningException(TAG, ignore);
        } catch (IllegalStateException e) {
            Logger.logWarningException(TAG, e);
        } catch (IndexOutOfBoundsException e) {
            Logger.logWarningException(TAG, e);
        } catch (IllegalArgumentException e) {
            Logger.logWarningException(TAG, e);
        }
        return result;
    }

    protected void bindMediaService() {

        Context context = getApplicationContext();
        // The service is bound through the application context, so unbinding must use the same
        // context, as unbindMediaService does.
        context.bindService(new Intent(context, MediaService.class), mediaConnection, Context.BIND_AUTO_CREATE);
    }

    protected void unbindMediaService() {

        // The media listener is unregistered before unbinding so that it stops receiving
        // notifications. unbindService throws IllegalArgumentException when nothing is bound, so
        // calling this twice does nothing harmful.
        unregisterCallback();

        Context context = getApplicationContext();
        try {
            context.unbindService(mediaConnection);
        } catch (IllegalArgumentException ignore) {
        }
    }

    protected void registerCallback() {

        Logger.logDebug(TAG, "registerCallback");
        // The flag prevents the listener from being registered twice. unregisterCallback has no
        // such guard and clears the flag only when the remote call succeeds.
        if (mediaService != null && !callbackRegistered) {
            try {
                mediaService.registerCallback(mediaListener);

                // mediaListenerにnotifyが飛ぶ状態なのでフラグをおく
                callbackRegistered = true;
            } catch (RemoteException e) {
                Logger.logErrorException(TAG, e);
            }
        }
    }

    protected void unregisterCallback() {

        Logger.logDebug(TAG, "unregisterCallback");
        if(mediaService != null){
            try {

                mediaService.unregisterCallback(mediaListener);

                // mediaListenerにnotifyが飛ばないようにフラグをOFF
                callbackRegistered = false;
            } catch (RemoteException e) {
                Logger.logErrorException(TAG, e);
            }
        }
    }

    protected void sendMediaCommand13() {

        // sendAction is a binder call, so it runs on a new thread. If mediaService is null when
        // the thread runs, the command is dropped without any notice.
        new Thread(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {

                if (mediaService != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(13);
                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        }).start();
    }

    protected void sendMediaCommand15() {

        new Thread(new Runnable() {

            @SuppressWarnings("synthetic-access")
                @Override
                public void run() {

                if (mediaService != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(15);
                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        }).start();
    }

    protected void enableMediaStateEvents() {
        MediaStateControlEventReceiver.requestFocusIfIdle();
    }

    protected void disableMediaStateEvents() {
        // Audio focus is given up only while the session is not initialized.
        boolean initialized = SessionState.isInitialized();
        if (!initialized) {
            MediaStateControlEventReceiver.abandonAudioFocus();
        }
    }

    public IMediaService getMediaServiceInterface() {
        return mediaService;
    }

    private void broadcastMediaEvent(MediaServiceEvent event) {
        // The event is sent as a global broadcast through the application context, filtered by the
        // media service action string.
        Intent intent = new Intent(getString(R.string.broadcast_filter_mediaservice));
        intent.putExtra("media_service_event", event);
        getApplicationContext().sendBroadcast(intent);
    }

    public void showUnsupportedDeviceFaqDialog(String message) {
        final String[] labels = {
                getString(R.string.dialog_label_faq),
                getString(R.string.dialog_label_close),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        getString(R.string.dialog_message_error_device_excepted),
                        labels);
        dialogFragment.setCallback(dialogCallback, 1013);
        showDialog(dialogFragment);
        // isAppInForeground is static, so this value is shared by every activity. The device and
        // OS error dialogs set it to false, while the update dialogs set it to true.
        isAppInForeground = false;

    }

    public void showUnsupportedDeviceFinishDialog() {
        final String[] labels = {
                getString(R.string.dialog_label_finish),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        getString(R.string.dialog_message_error_device_excepted), labels);
        dialogFragment.setCallback(dialogCallback, 1001);
        dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exitApp();

            }
        });
        showDialog(dialogFragment);
    }

    public void showOsVersionErrorDialog(String message) {
        // A null or empty message falls back to the default OS version text.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.dialog_message_error_os_version);
        }
        final String[] labels = {
                getString(R.string.dialog_label_faq),
                getString(R.string.dialog_label_close),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        message, labels);
        dialogFragment.setCallback(dialogCallback, 1002);
        showDialog(dialogFragment);
        isAppInForeground = false;

    }

    public void showExceptedDeviceDialog(String message) {
        // A null or empty message falls back to the default excepted device text.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.dialog_message_error_device_excepted);
        }
        // The button order here is Close then FAQ, the reverse of showUnsupportedDeviceFaqDialog.
        // Handlers keyed by request code therefore see these buttons in different positions.
        final String[] labels = {
                getString(R.string.dialog_label_close),
                getString(R.string.dialog_label_faq),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        message, labels);
        dialogFragment.setCallback(dialogCallback,
                1003);
        showDialog(dialogFragment);
        isAppInForeground = false;

    }

    private void showUnsupportedDialog(String message, String[] labels) {
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_unsupported_device),
                        message, labels);
        // This dialog uses request code 1003, the same code as showExceptedDeviceDialog, so the
        // callback cannot tell them apart. Unlike that dialog, cancelling this one exits the app.
        dialogFragment.setCallback(dialogCallback,
                1003);
        dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exitApp();

            }
        });
        showDialog(dialogFragment);
    }

    public void showForceUpdateDialog(String message, String url) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The dialog appears only while this preference is true, and a missing key counts as true.
        // The cancel listener reads the flag again at cancel time, so a change made while the
        // dialog is open decides whether the app exits.
        boolean flag = pref.getBoolean("switcher_flag_force_update", true);
        if (flag) {
            // currentAction keeps the target URL for this dialog's buttons. A null or empty url
            // falls back to the app install URL.
            currentAction = url;
            if (TextUtils.isEmpty(currentAction)) {
                currentAction = ExternalUrls.getAppInstallUrl(this);
            }
            final String[] labels = {
                    getString(R.string.dialog_label_update),
            };
            CommonDialogFragment dialogFragment = CommonDialogFragment
                    .newInstance(
                            Integer.valueOf(android.R.drawable.ic_dialog_alert),
                            getString(R.string.dialog_title_info),
                            getString(R.string.dialog_message_error_force_update),
                            labels);
            dialogFragment.setCallback(dialogCallback, 1004);
            dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    boolean updateFlag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
                            "switcher_flag_force_update", true);
                    if(updateFlag) {
                        exitApp();
                    }
                }
            });
            showDialog(dialogFragment);
            isAppInForeground = true;
        }
    }

    public void showOptionalUpdateDialog(String message, String url) {
        currentAction = url;
        if (TextUtils.isEmpty(currentAction)) {
            currentAction = ExternalUrls.getAppInstallUrl(this);
        }
        // The optional update is marked as confirmed before the dialog is shown, so it is offered
        // only once even if it is never answered. currentAction is still updated when the dialog
        // is skipped.
        if(isOptionalUpdateConfirmed(this)) {
            Logger.logDebug(TAG, "optional update dialog is already shown.");
        } else {
            markOptionalUpdateConfirmed(this);
            final String[] labels = {
                    getString(R.string.dialog_label_later),
                    getString(R.string.dialog_label_update),
            };
            CommonDialogFragment dialogFragment = CommonDialogFragment
                    .newInstance(
                            Integer.valueOf(android.R.drawable.ic_dialog_alert),
                            getString(R.string.dialog_title_info),
                            getString(R.string.dialog_message_error_optional_update),
                            labels);
            dialogFragment.setCallback(dialogCallback, 1005);
            showDialog(dialogFragment);
            isAppInForeground = true;
        }

    }

    public void showOfflineDialog(final BaseDialogFragment.DialogCallback callback) {
        final String[] labels = {
                getString(R.string.dialog_label_reload),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_outside_range),
                        getString(R.string.dialog_message_error_offline),
                        labels);
        dialogFragment.setCallback(callback, 1006);
        showDialog(dialogFragment);
    }

    public void showTimeoutDialog(final BaseDialogFragment.DialogCallback callback) {
        final String[] labels = {
                getString(R.string.dialog_label_reload),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_connection_error),
                        getString(R.string.dialog_message_error_connection_timeout),
                        labels);
        dialogFragment.setCallback(callback,
                1007);
        showDialog(dialogFragment);
    }

    public void showSocketTimeoutDialog(final BaseDialogFragment.DialogCallback callback) {
        final String[] labels = {
                getString(R.string.dialog_label_reload),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_connection_error),
                        getString(R.string.dialog_message_error_socket_timeout),
                        labels);
        // This uses request code 1007, the same as showTimeoutDialog, so the caller's callback
        // gets the same code for both kinds of timeout.
        dialogFragment.setCallback(callback,
                1007);
        showDialog(dialogFragment);
    }

    public void showServerBusyDialog() {
        final String[] labels = {
                getString(R.string.dialog_label_close),
        };
        // No callback is set, so the button only closes the dialog.
        showDialog(CommonDialogFragment.newInstance(
                Integer.valueOf(android.R.drawable.ic_dialog_alert),
                getString(R.string.dialog_title_connection_error),
                getString(R.string.dialog_message_error_server_busy), labels));
    }

    public void showOtherErrorDialog() {
        final String[] labels = {
                getString(R.string.dialog_label_close),
                getString(R.string.dialog_label_faq),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_connection_error),
                        getString(R.string.dialog_message_error_others), labels);
        dialogFragment.setCallback(dialogCallback, 1009);

        showDialog(dialogFragment);
    }

    public void showConnectionErrorDialog(String message) {
        // A null or empty message falls back to the generic server error text.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.dialog_message_error_server);
        }
        final String[] labels = {
                getString(R.string.dialog_label_close),
                getString(R.string.dialog_label_faq),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(
                        Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        getString(R.string.dialog_title_connection_error), message, labels);
        dialogFragment.setCallback(dialogCallback,
                1010);
        showDialog(dialogFragment);
    }

    public void showMaintenanceDialog(String message, String url) {
        // A null or empty url falls back to the help URL, and a null or empty message falls back
        // to the generic server error text.
        currentAction = url;
        if (TextUtils.isEmpty(currentAction)) {
            currentAction = getString(R.string.external_help_alvono_url);
        }

        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.dialog_message_error_server);
        }

        String title = getString(R.string.dialog_title_maintenance);
        final String[] labels = {
                getString(R.string.dialog_label_detail),
        };
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(Integer.valueOf(android.R.drawable.ic_dialog_alert),
                        title, message, labels);
        dialogFragment.setCallback(dialogCallback, 1011);

        showDialog(dialogFragment);
    }

    public void showLoginConfirmDialog() {
        String title = getString(R.string.dialog_title_confirm);
        String message = getString(R.string.myartist_login_confirm);
        final String[] labels = {
                getString(R.string.cancel),
                getString(R.string.dialog_label_login_go),
        };
        CommonDialogFragment fragment = CommonDialogFragment.newInstance(Integer.valueOf(android.R.drawable.ic_dialog_info), title, message, labels);
        // Request code 432 lets dialogCallback tell the login confirmation apart from the error
        // dialogs, which use codes in the 1001 to 1013 range.
        fragment.setCallback(dialogCallback, 432);
        showDialog(fragment);
    }

    public void showLoginFailedDialog() {
        String title = getString(R.string.dialog_title_login_error);
        String message = getString(R.string.dialog_messgae_login_failed);
        final String[] labels = {
                getString(R.string.dialog_label_close),
        };
        // No callback is set, so closing this dialog triggers nothing further.
        CommonDialogFragment fragment = CommonDialogFragment.newInstance(Integer.valueOf(android.R.drawable.ic_dialog_alert), title, message, labels);
        showDialog(fragment);
    }

    public void onHookEmpty() {
    }

}
