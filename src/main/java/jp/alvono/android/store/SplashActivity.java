/*
 * Runs app start-up. After a permission check, it records device capability flags in the default
 * SharedPreferences and binds an optional switcher service whose answers choose the server
 * environment. It then either shows a terms-of-service dialog or schedules launchRunnable, which
 * forwards the incoming intent to MenuActivity or TutorialActivity. Incoming links are routed
 * first: one link form posts a temporary-key request and opens a browser, while history and login
 * links start a MemberLoginTask, which logs in, reconciles the stored member id and opens the
 * menu. The resumed flag, the shared Handler and the dialog state decide whether queued work may
 * run and whether onStop closes the screen.
 */
package jp.alvono.android.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import jp.alvono.android.remote.IAppSwitcher;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.TmpInfoGetRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TmpInfoPostRequest;
import jp.alvono.android.store.conn.appfront.v2.response.DataTextResponse;
import jp.alvono.android.store.conn.appfront.v2.response.KeyResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fcm.FcmRegistrationHelper;
import jp.alvono.android.store.fcm.FcmUtils;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginHelper.LoginResult;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.media.MediaScannerReceiver;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.permission.PermissionActivity;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.provider.cms.CmsQuery;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.report.SqliteCrashHandler;
import jp.alvono.android.store.report.UserReportManager;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.service.IConnectionService;
import jp.alvono.android.store.service.ConnectionServiceCallback;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.DebugSettings;
import jp.alvono.android.store.util.DeviceGroup;
import jp.alvono.android.store.util.DeviceModels;
import jp.alvono.android.store.util.EmptyDeviceModels;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.HiresDeviceManager;
import jp.alvono.android.store.util.IgnoreArtistsManager;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.StoreDialogs;

/**
 * Start-up screen that never stays behind: each path ends in finish(), either directly or after a
 * dialog, a browser launch or a login result.
 */
public class SplashActivity extends SherlockFragmentActivity
{
	private static final String TAG = SplashActivity.class.getSimpleName();

	
	/**
	 * Built with the no-argument constructor on the thread creating the activity, so every
	 * runnable posted to it runs on the main thread, including those posted from MemberLoginTask's
	 * worker thread through showErrorDialog, confirmAccountChange and registerFcm.
	 */
	private Handler handler = new Handler();
	
	/**
	 * True from onResumeFragments until onStop, a back press or onUserLeaveHint; launchRunnable
	 * and showTosDialog return without effect while it is false, so work queued before resume or
	 * after the user leaves is dropped.
	 */
	private boolean resumed = false;
	
	/**
	 * Holds the most recent task created by startLoginTask or startLoginFromKey; onDestroy
	 * releases its service binding, onBackPressed cancels it while it is loading, and
	 * isDialogShowing asks it about open login dialogs.
	 */
	private MemberLoginTask loginTask;

	/**
	 * Kept so isDialogShowing can see an open terms dialog and stop onStop from finishing the
	 * activity underneath it.
	 */
	private DialogFragment tosDialog;

	/**
	 * Checked by isDialogShowing next to tosDialog; a showing dialog here also keeps onStop from
	 * finishing the screen.
	 */
	private CommonDialogFragment commonDialog;
	
	/**
	 * Final hand-off to the next screen, posted through scheduleLaunch once the terms are agreed.
	 * It copies the launch intent into a MenuActivity intent, lets browser links and member-login
	 * intents divert into login flows, redirects to TutorialActivity when the tutorial is unseen,
	 * and then finishes this screen.
	 */
	private Runnable launchRunnable = new Runnable() {
		@Override
		public void run() {
			// Guards against a launch that fires before the screen is resumed or after it started
			// closing; such a run is simply lost, since nothing re-posts it here.
			if (!resumed || isFinishing()) {
				// Do nothing.
				return;
			}
			Intent i = new Intent(SplashActivity.this, MenuActivity.class);
			// Action and extras are copied so MenuActivity receives the same request the splash
			// screen was opened with.
			i.setAction(getIntent().getAction());
			i.putExtras(getIntent());
			// Any start that carries a data URI marks the tutorial as seen, so the link goes
			// straight to its target and later plain starts also skip TutorialActivity.
			if (getIntent() != null && getIntent().getData() != null) {
				i.setDataAndType(getIntent().getData(), getIntent().getType());
				Logger.logDebug(TAG, "start uri: " + i.getDataString());
				markTutorialDisplayed();
			}
			// A true result means a MemberLoginTask now owns navigation and will open the menu or
			// finish; returning here keeps this runnable from starting a second screen.
			if (handleBrowserLink(getIntent())) {
				return;
			}
			// A member-login intent has three outcomes: a requested browser login runs through the
			// connection service with enableId as the temporary key, an intent carrying NEW_TASK
			// or MULTIPLE_TASK hands the login to ConnectionService without showing anything, and
			// any other replaces the menu intent with the login result intent.
			if (LoginLauncher.isMegaplusMemberIntent(getApplicationContext(), getIntent())) {
				String enableId = LoginLauncher.getEnableId(getIntent());
				// Only an explicit true stored under key_splash_browser_login takes this path,
				// because the read defaults to false; the activity stays open until a service
				// callback opens the menu.
				if (isBrowserLoginRequested(SplashActivity.this)) {
					startLoginFromKey(enableId);
					return;
				} else if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						|| (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
					// 画面遷移をせず、サービスでログインを再開する
					Logger.logDebug(TAG, "start service");
					// Finishing before the service is started means no screen is shown; the login
					// prefs are cleared first so the resumed login does not see stale splash
					// flags.
					finish();
					clearLoginPrefs(SplashActivity.this);
					Intent intent = new Intent(SplashActivity.this, ConnectionService.class);
					intent.setAction("action_request_resume_login");
					intent.setData(getIntent().getData());
					intent.putExtra("tmpkey", enableId);
					startService(intent);
					return;
				}
				// Replaces i entirely, so the action, extras and data copied above are not passed
				// on for member-login intents.
				i = LoginLauncher.createLoginResultIntent(getApplicationContext(), getIntent().getData(), enableId);
			}
			// Only the target class changes, so TutorialActivity receives the same action, extras
			// and data the menu would have.
			if (!isTutorialDisplayed()) {
				i.setClass(SplashActivity.this, TutorialActivity.class);
			}
			// The no-animation flag together with overridePendingTransition(0, 0) below removes
			// both the opening and closing transitions, so the splash hands over without a visible
			// animation.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			// Cleared after startActivity so the next screen was already started before the
			// one-shot splash login keys disappear.
			clearLoginPrefs(SplashActivity.this);
			finish();
			overridePendingTransition(0, 0);
		}
	};
	private Context appContext;

	// ----------------------------------------------------------------
	//      Lifecycle
	// ----------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		Logger.logDebug(TAG, "onCreate()");

		// タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The no-title feature requested above must precede setContentView, which happens later in
		// startAppInternal. appContext is the application context used by preference helpers and
		// the switcher callback, so it must be set before startAppInternal binds that service.
		appContext = this.getApplicationContext();

        // Orientation is fixed from the is_tablet resource: landscape on tablets, portrait
        // otherwise.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		// On API 23 and later, a denial of any required permission finishes this screen and opens
		// the permission screen instead; startAppInternal then does not run, so none of the
		// start-up work below happens on that launch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionController.isPermissionDenied(this, PermissionNames.REQUIRED_PERMISSIONS)) {
				finish();
				PermissionController.startPermissionActivity(this);
			} else {
				startAppInternal();
			}
		} else {
			startAppInternal();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Only set here, after fragments resume, so a dialog fragment shown by showTosDialog can
		// be committed without a state-loss error.
		resumed = true;
	}

	// ----------------------------------------------------------------
	//      onPause
	// ----------------------------------------------------------------
	
	@Override
	protected void onPause() {
		super.onPause();
		// 権限要求画面を閉じる
        if(PermissionActivity.instance != null && !PermissionActivity.instance.isFinishing()){
            PermissionActivity.instance.finish();
        }
	}

	// ----------------------------------------------------------------
    //      onStop
    // ----------------------------------------------------------------

	@Override
	protected void onStop() {
		super.onStop();
		Logger.logDebug(TAG, "onStop");
		// Clearing resumed and removing queued callbacks first keeps a pending launch from firing
		// after the screen is hidden. The screen finishes unless a terms, common or login dialog
		// is still up, so it does not linger in the back stack when left without one.
		resumed = false;
		cancelPendingCallbacks();
		if (!isDialogShowing() && !isFinishing()) {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Logger.logDebug(TAG, "onStart");
	}
	
	// ----------------------------------------------------------------
    //      onBackPressed
    // ----------------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed finishes the activity; the queued launch is then dropped, and a
		// login still loading is cancelled, which also clears login prefs and starts MenuActivity
		// with the finish action.
		super.onBackPressed();
		resumed = false;
		cancelPendingCallbacks();
		if (loginTask != null && loginTask.isLoading()) {
			loginTask.cancelLogin();
		}
	}
	
	// ----------------------------------------------------------------
    //      onUserLeaveHint
    // ----------------------------------------------------------------

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Only stops queued work; finishing is left to onStop, which checks for an open dialog.
		resumed = false;
		cancelPendingCallbacks();
	}
	
	/**
	 * tosRunnable stays null until startAppInternal creates it for a user who has not agreed yet,
	 * hence the check; launchRunnable always exists, and removing a callback that was never posted
	 * has no effect.
	 */
	private void cancelPendingCallbacks() {
		if (tosRunnable != null) {
			handler.removeCallbacks(tosRunnable);
		}
		handler.removeCallbacks(launchRunnable);
	}
	
	/**
	 * 起動処理を予約する。
	 * 
	 * @param delay
	 */
	private void scheduleLaunch(int delay) {
		// Every call in this class passes 0, so the launch runs on the next pass of the main
		// looper, after the current lifecycle callbacks return.
		handler.postDelayed(launchRunnable, delay);
	}
	
	// ----------------------------------------------------------------
	//           URI
	// ----------------------------------------------------------------
	
	/**
	 * リンク処理の始まり。
	 * 
	 * @param intent
	 */
	private boolean handleLinkIntent(Intent intent) {
		// Handles one link form before normal start-up: a recoplus, megaplus or recochokuplus
		// scheme, a history or login host, and a path containing the external_recohoku_best_text
		// resource. It returns true only for that form, and in that case the activity finishes
		// after opening a browser URL; every other intent returns false.
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				if (getString(R.string.scheme_recoplus).equals(uri.getScheme())
						|| getString(R.string.scheme_megaplus).equals(uri.getScheme())
						|| getString(R.string.scheme_recochokuplus).equals(uri.getScheme())) {
					if (getString(R.string.host_recoplus_history).equals(uri.getHost())
							|| getString(R.string.host_recoplus_login).equals(uri.getHost())) {
						if(uri.getPath().contains(getString(R.string.external_recohoku_best_text))){

							// The logged-in case needs a network request, so it runs on a separate
							// thread; the browser is started from that thread once the response
							// arrives.
							if (LoginHelper.isLoggedIn(this)) {

								Thread thread = new Thread(new Runnable() {
									@Override
									public void run() {
										// String.format renders an absent preference or session as
										// the text "null", so a missing value still produces a
										// full parameter string rather than an exception.
										String apparam = String.format("alvono_id=%s&sessionkey=%s&autherizedtoken=%s&status=MEMBER&undelivery=%s",
												PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).getString("key_alvono_member_registration_id", null),
												PreferenceStore.getFrontSession(SplashActivity.this),
												PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).getString("key_recocoku_member_auth_token", null),
												PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).getString("key_alvono_member_undelivery_flag", null));

										TmpInfoPostRequest request = new TmpInfoPostRequest(SplashActivity.this,apparam);
										// Any response other than KeyResponse, such as an error
										// result, falls to the final else and opens the error URL.
										ApiResult response = (ApiResult)AppFrontApiHelper.request(SplashActivity.this, request);
										if( response instanceof KeyResponse){
											// Login is checked again after the request, so a
											// logout during the call sends the user to the
											// no-login URL even when a key came back.
											if(LoginHelper.isLoggedIn(SplashActivity.this)) {
												KeyResponse response2 = (KeyResponse) response;
												// A non-empty key is inserted into the success URL
												// through the string resource's format argument; an
												// empty or null key opens the error URL instead.
												if(!TextUtils.isEmpty(response2.getKey())) {
													try {
														Intent intent = new Intent(Intent.ACTION_VIEW,
																Uri.parse(getString(R.string.external_recohoku_best_url_success, response2.getKey())));
														// Each branch finishes the activity whether or not a
														// browser is available; ActivityNotFoundException
														// only skips the browser launch.
														startActivity(intent);
														finish();
													} catch (android.content.ActivityNotFoundException anfe) {
														finish();
													}
												}else{
													try {
														Intent intent = new Intent(Intent.ACTION_VIEW,
																Uri.parse(getString(R.string.external_recohoku_best_url_error)));
														startActivity(intent);
														finish();
													} catch (android.content.ActivityNotFoundException anfe) {
														finish();
													}
												}
											}else{
												try {
													Intent intent = new Intent(Intent.ACTION_VIEW,
															Uri.parse(getString(R.string.external_recohoku_best_url_no_login)));
													startActivity(intent);
													finish();
												} catch (android.content.ActivityNotFoundException anfe) {
													finish();
												}
											}
										}else{
											try {
												Intent intent = new Intent(Intent.ACTION_VIEW,
														Uri.parse(getString(R.string.external_recohoku_best_url_error)));
												startActivity(intent);
												finish();
											} catch (android.content.ActivityNotFoundException anfe) {
												finish();
											}
										}
									}});
								thread.start();

							} else {
								// When not logged in, the no-login URL opens after 500 ms on the
								// main thread, through a new Handler bound to the current looper.
								new Handler().postDelayed(new Runnable(){
									@Override public void run() {
										try {
											Intent intent = new Intent(Intent.ACTION_VIEW,
													Uri.parse(getString(R.string.external_recohoku_best_url_no_login)));
											startActivity(intent);
											finish();
										} catch (android.content.ActivityNotFoundException anfe) {
											finish();
										}
									}
								}, 500);
							}

							// Returning true makes startAppInternal skip device settings, report
							// sending and the terms or launch step, since this screen is about to
							// finish.
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	// ----------------------------------------------------------------
	//           ToS ダイアログ
	// ----------------------------------------------------------------
	
	private Runnable tosRunnable;
	
	private void showTosDialog() {
		// Called only through tosRunnable; when the screen is not resumed it returns without
		// showing anything.
		if (!resumed) {
			return;
		}

		// 残存しているDialogを再利用する
		if (getSupportFragmentManager().findFragmentByTag("TOS")!=null){//タグ名指定で重複チェック
			Logger.logDebug(TAG,"Tos Dialog already exist.");
			tosDialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag("TOS");
		}else {
			DialogFragment dialog = new TOSDialogFragment();
			dialog.show(getSupportFragmentManager(), "TOS");
			tosDialog = dialog;
		}
	}
	
	/**
	 * Splash画面上のDialogが表示されているかどうか。
	 * @return
	 */
	private boolean isDialogShowing() {
		// True when the terms dialog or common dialog has a visible Dialog, or when the login task
		// reports a login or account-change fragment; a dialog fragment whose Dialog is not yet
		// created counts as not showing.
		return (tosDialog != null && tosDialog.getDialog() != null && tosDialog.getDialog().isShowing())
				|| (commonDialog != null && commonDialog.getDialog() != null && commonDialog.getDialog().isShowing())
				|| (loginTask != null && loginTask.hasPendingLoginDialog());
	}
	
	/**
	 * チュートリアルが表示済か。
	 * 
	 * @return 表示済の場合、true. 未表示の場合、false.
	 */
	private boolean isTutorialDisplayed() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Both flags must be true; a missing key defaults to false, so a fresh install counts as
		// not displayed.
		return pref.getBoolean("key_tutorial_displayed", false) && pref.getBoolean("key_fugue_tutorial_displayed", false);
	}
	
	/**
	 * チュートリアルを表示済にする。
	 */
	private void markTutorialDisplayed() {
		// Sets both flags that isTutorialDisplayed requires; commit writes synchronously so a
		// launch right after sees the new values.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
			.putBoolean("key_tutorial_displayed", true)
			.putBoolean("key_fugue_tutorial_displayed", true)
			.commit();
	}
	
	// ----------------------------------------------------------------
    //      歌詞対応端末設定
    // ----------------------------------------------------------------

	private void setSupportedLyric() {
		// Computed once per install: an existing key, even false, returns early, so later changes
		// to EmptyDeviceModels do not reach devices that already stored a value.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
	
		if (pref.contains("key_supported_lyric")) {
			return;
		}

		// 対象外リストに含まれない端末の場合、true
		String[] emptyDeviceModels = EmptyDeviceModels.models;
		List<String> deviceModelList = Arrays.asList(emptyDeviceModels);
		String deviceId = DeviceInfo.getInstance().getParams().getDeviceId(appContext);
		// True unless the device id is in EmptyDeviceModels.models. For example, an id found in
		// that list stores false and an unknown id stores true.
		boolean ret = (deviceModelList == null || !deviceModelList.contains(deviceId)) ? true : false;
		pref.edit().putBoolean("key_supported_lyric", ret).commit();
	}

	// ----------------------------------------------------------------
    //      イコライザ対応端末設定
    // ----------------------------------------------------------------

	private void setSupportEqualizer() {
		// Unlike the lyric and earphone settings, this has no contains check, so the flag is
		// recomputed on each call, including the second call from the switcher connection.
		Logger.logDebug(TAG, "setSupportEqualizer");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
	
		String[] emptyDeviceModels = DeviceModels.models;
		List<String> deviceModelList = Arrays.asList(emptyDeviceModels);
		String deviceId = DeviceInfo.getInstance().getParams().getDeviceId(appContext);
		Logger.logDebug(TAG, "deviceId = " + deviceId);
		// True unless the device id is listed in DeviceModels.models.
		boolean isSupportEqualizer = (deviceModelList == null || !deviceModelList.contains(deviceId)) ? true : false;
		pref.edit().putBoolean("key_supported_equalizer", isSupportEqualizer).commit();

		// 非対応端末ではプリセットを初期化し、音響効果を更新する
		if (!isSupportEqualizer) {
			// On an unsupported device, the preset is reset to 0 and the AUDIO_EFFECT action is
			// sent to MediaService so it can apply the reset preset.
			PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("key_preset_no", 0).commit();

			Intent service = new Intent(appContext, MediaService.class);
			service.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT");

			startService(service);
		}
	}

	// ----------------------------------------------------------------
	//      イヤホン接続時のみのイコライザ設定対応端末設定
	// ----------------------------------------------------------------

	private void setSupportEarphoneEqualizer() {
		// Stored once like the lyric flag, but with the opposite test: true only when the device
		// id is in modelListIS11.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);

		if (pref.contains("key_supported_earphone_only_equalizer")) {
			return;
		}
	
		String[] emptyDeviceModels = DeviceModels.modelListIS11;
		List<String> deviceModelList = Arrays.asList(emptyDeviceModels);
		String deviceId = DeviceInfo.getInstance().getParams().getDeviceId(appContext);
		boolean ret = (deviceModelList == null || deviceModelList.contains(deviceId)) ? true : false;
		pref.edit().putBoolean("key_supported_earphone_only_equalizer", ret).commit();
	}

	// ----------------------------------------------------------------
	//      ボリューム調整
	// ----------------------------------------------------------------

	private void disableVolumeControl()
	{
		// Build.VERSION.SDK_INT > 15 means API 16 and later, where key_volume_control is
		// overwritten with false on every call; older versions leave it unchanged.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);

		if (Build.VERSION.SDK_INT > 15) {
			// ボリューム調整をoffにしておく
			pref.edit().putBoolean("key_volume_control", false).commit();
		}
	}

	// ----------------------------------------------------------------
	//           アプリケーション本体の起動
	// ----------------------------------------------------------------

	private void startAppInternal() {

		// Main start-up sequence, run once from onCreate when permissions allow. The order
		// matters: DeviceInfo must exist before the device-list settings, the switcher binding may
		// later override the server environment, and link handling decides whether terms and
		// launch run at all.
		AdvertisingHelper.clearAppDataFlag(this);

		setContentView(R.layout.activity_splash);

		// DeviceInfo must exist before checkCmsDatabase and the device-list settings call
		// getInstance.
		if(!DeviceInfo.isCreated()){
			DeviceInfo.createInstance(appContext);
		}

		// AppSwitcherへバインド
		Intent intent = new Intent("jp.alvono.android.recoaplswitcher.ACTION_BIND");
		intent.setPackage("jp.alvono.android.recoaplswitcher");
		// The switcher is bound only when its package shares this app's signing certificate; a
		// missing package yields SIGNATURE_UNKNOWN_PACKAGE and no bind is attempted. Flag 0 omits
		// BIND_AUTO_CREATE, so the service is not created by this bind.
		if (getPackageManager().checkSignatures(getPackageName(), "jp.alvono.android.recoaplswitcher")
				== PackageManager.SIGNATURE_MATCH) {
			// Records whether bindService accepted the request, so onDestroy can unbind even when
			// onServiceConnected never ran.
			switcherBindRequested = bindService(intent, serviceConnection, 0);
		}

		// STAGE向けビルドの場合は、STAGE用のサーバーとする
		if (BuildType.isStage()) {
			// A stage build saves the stage domain as the debug server, and a release build runs
			// the CMS database check; a build of any other type does neither.
			DebugSettings.saveDebugServerEnvironment(appContext,
					getString(R.string.server_domain_appfront_stage));
		} else if (BuildType.isRelease()) {
			// CMSデータベースのバージョンチェック
			checkCmsDatabase();
		}

		// On API 23 and later, the stored key_pl_gprating_version_name is compared with the
		// installed versionName; any difference, including nothing stored (read as ""), sets
		// HomeFragment's alarm-check flag. This class only reads that key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
				String versionName = pref.getString("key_pl_gprating_version_name", "");

				PackageManager pm = appContext.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), 0);

				if (!packageInfo.versionName.equals(versionName)) {
					HomeFragment.getInstance().setShouldCheckAlarm(true);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// Do nothing
			}
		}

		AnalyticsTracker.getInstance().initialize(appContext);

		// setDefaultUncaughtExceptionHandler is static, so although it is called through the
		// current thread, it replaces the default handler for every thread in the process.
		Thread currentThread = Thread.currentThread();
		Thread.UncaughtExceptionHandler exceptionHandler = new SqliteCrashHandler(appContext);
		currentThread.setDefaultUncaughtExceptionHandler(exceptionHandler);

		// ランチャーからの再起動で既存タスクがある場合は終了する
		if (!isTaskRoot()) {
            // This check only finishes the new instance when the launch intent has
            // CATEGORY_LAUNCHER and ACTION_MAIN, so deep links opened on top of an existing task
            // still run.
            final Intent intent2 = getIntent();
            final String action = intent2.getAction();
            if (intent2.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
                    && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
		}

		// Normal start-up runs only when handleLinkIntent did not take the intent; device flags
		// are written before the launch, so the next screen sees them.
		if (!handleLinkIntent(getIntent())) {
			// 歌詞対応端末設定
			setSupportedLyric();
			// イコライザ対応端末設定
			setSupportEqualizer();
			// イヤホン接続時のみのイコライザ設定対応端末設定
			setSupportEarphoneEqualizer();
			// API 16以上の場合、ボリューム調整を無効化
			disableVolumeControl();
			// ハイレゾ対応端末リストが無い場合、取得時刻をリセット
			if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(appContext).getString("support_hires_device_list", null))) {
				// An empty or missing support_hires_device_list removes
				// key_update_ignore_devices_list_time.
				PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("key_update_ignore_devices_list_time").commit();
			}
			IgnoreArtistsManager.getInstance(RecoApplication.getAppContext()).refreshIfExpired();

			// Report handling needs storage and network access, so it runs on its own thread:
			// outdated reports are discarded first, then pending ones are sent.
			new Thread(){
				@Override
				public void run() {

					if (UserReportManager.hasOutdatedReports(getApplicationContext())) {
						// 前回までに溜まったレポートは破棄する
						UserReportManager.clearReports(getApplicationContext());
					}

					Logger.logDebug(TAG, "send user report");
					// レポートを送信
					new UserReportManager(getApplicationContext()).sendPendingReports();
				};
			}.start();

			// With terms agreed, the library scan check runs and the launch is queued at once;
			// otherwise tosRunnable is posted instead of showing the dialog directly, so
			// cancelPendingCallbacks can still remove it before it runs.
			if (isTosAgreed()) {
				checkLibScan();
				if (isTaskRoot()) {
				}
				scheduleLaunch(0);
			} else {
				tosRunnable = new Runnable() {
					@Override
					public void run() {
						showTosDialog();
					}
				};
				handler.postDelayed(tosRunnable, 0);
			}
		}           
		
	}
	
	// ----------------------------------------------------------------
	//           ToSダイアログ
	// ----------------------------------------------------------------
	
	/**
	 * Terms of Service.ダイアログ。
	 */
	public static class TOSDialogFragment extends BaseDialogFragment
			implements DialogInterface.OnClickListener {
		
		/**
		 * Set in onAttach by casting the host, so this fragment can only be attached to a
		 * SplashActivity; any other host throws ClassCastException.
		 */
		private SplashActivity splashActivity;
		private Context appContext;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			splashActivity = (SplashActivity) activity;
			appContext = activity.getApplicationContext();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder;
			// Honeycomb and later use the Holo dark theme; older versions use the default dialog
			// theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(getActivity());
			}
			builder.setTitle(R.string.tos_dialog_title);
			// The terms-of-use URL is inserted into the HTML resource, and LinkMovementMethod
			// below makes the resulting link tappable inside the dialog.
			final Spanned message = Html.fromHtml(getString(R.string.tos_dialog_message_link, ExternalUrls.getTermsOfUseUrl(appContext)));
			LayoutInflater inflater;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On Honeycomb and later the inflater uses the builder's themed context so the
				// custom view matches the dialog; older versions wrap the activity in the platform
				// Theme.
				inflater = LayoutInflater.from(builder.getContext());
			} else {
				inflater = LayoutInflater.from(new ContextThemeWrapper(getActivity(), android.R.style.Theme));
			}
			final View view = inflater.inflate(R.layout.dialog_tos, null);
			TextView tvLink = (TextView) view.findViewById(R.id.tos_link);
			tvLink.setText(message);
			tvLink.setMovementMethod(LinkMovementMethod.getInstance());
			builder.setView(view);
			// From ICS on, yes sits on the positive button and no on the negative; earlier
			// versions swap them. onClick maps both layouts back so that BUTTON_NEGATIVE always
			// means yes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				builder.setPositiveButton(R.string.tos_dialog_label_yes, this);
				builder.setNegativeButton(R.string.tos_dialog_label_no, this);
			} else {
				builder.setPositiveButton(R.string.tos_dialog_label_no, this);
				builder.setNegativeButton(R.string.tos_dialog_label_yes, this);
			}
			Dialog dialog = builder.create();
			// Touching outside does not dismiss the dialog; a back press still cancels it, and
			// onCancel then finishes the activity.
			dialog.setCanceledOnTouchOutside(false);

			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Example: on ICS, tapping yes (positive) is turned into BUTTON_NEGATIVE and takes the
			// agree branch; before ICS, yes is already the negative button, so no remapping
			// happens and the same branch runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// ICS以降はボタンを入れ替えて表示しているので、反転する
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					which = DialogInterface.BUTTON_NEGATIVE;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					which = DialogInterface.BUTTON_POSITIVE;
					break;
				}
			}
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// After the mapping, POSITIVE is the no label: the activity finishes without
				// storing agreement, so the dialog appears again on the next start.
				splashActivity.finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// Agreement stores key_tos_agreed and enables the first library scan, prepares FCM
				// with the current notification setting and marks a new lock-screen user; the scan
				// check runs before the launch so a needed scan starts first.
				Logger.logDebug(TAG, "Pressed BUTTON_NEGATIVE");
				// 同意済にする
				PreferenceManager.getDefaultSharedPreferences(appContext).edit()
						.putBoolean("key_tos_agreed", true).commit();
				// ライブラリスキャンをする
				PreferenceManager.getDefaultSharedPreferences(appContext).edit()
						.putBoolean("key_init_library_scan_enable", true).commit();
				FcmUtils.prepareFcm(appContext, FcmUtils.isAnyNotificationEnabled(appContext));

				LockScreenPreferences.setNewUser(appContext, true);

				splashActivity.checkLibScan();
				splashActivity.scheduleLaunch(0);
				break;
			}
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Cancelling the dialog counts as declining: the activity finishes and nothing is
			// stored.
			splashActivity.finish();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Focus is disabled on the tos_link view once the dialog exists, which happens only
			// after onStart has created it.
			if (getDialog() != null && getDialog() instanceof AlertDialog) {
				StoreDialogs.disableFocus((AlertDialog) getDialog(), new int[]{R.id.tos_link});
			}
		}
		
	}
	
	/**
	 * ToSにチェック済みかどうか。
	 */
	private boolean isTosAgreed() {
		// A missing key reads as false, so a fresh install always sees the terms dialog.
		return ((PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("key_tos_agreed", false)));
	}

	// ライブラリスキャン実施判定
	private void checkLibScan() {
		// An empty stored version (the default from getLibDbVersion) means no scan has run yet.
		// Otherwise both versions are split on dots and compared: for example, stored 1.2 against
		// library 1.3 scans, while stored 1.3 against library 1.3 returns without scanning.
		String prefLibVersion = getLibDbVersion(getApplicationContext());
		if(TextUtils.isEmpty(prefLibVersion)){
			// 初回
			startLibScan();
		}
		else {
			String[] storeLibVersions = prefLibVersion.split("\\.");
			String[] libVersions = jp.alvono.android.lib.recometalibrary.Build.getLibraryVersion().split("\\.");
			if(isVersionOlder(storeLibVersions,libVersions)){
				// 保存されいてるバージョンよりlibの方が上の時はスキャンさせる
				startLibScan();
			}
			else {
				return;
			}
		}
	}

	// ライブラリスキャン開始
	private void startLibScan(){
		// The library version is saved before the scan is started, so the next checkLibScan
		// compares against this version whether or not the scan finishes.
		Logger.logDebug(TAG, "startLibScan");
		// Lib,DBバージョン保存
		saveLibDbVersion(getApplicationContext(), jp.alvono.android.lib.recometalibrary.Build.getLibraryVersion());

		// スキャンとDB更新
		MediaScannerReceiver.startScanService(getApplicationContext(), true, true);
	}

	// 保存済みバージョンがライブラリのバージョンより古い場合、true
	private boolean isVersionOlder(String[] storeLibVersions, String[] libVersions) {
		// Compares dot-separated parts left to right and returns true only when the saved version
		// is lower at the first differing part. Example: saved 1.2.3 against library 1.3.0 gives 2
		// < 3 at the second part, so true. Missing saved parts count as 0, so saved 1.2 against
		// library 1.2.1 gives true. Equal versions give false. A
		// non-numeric part stops the loop with false, and an empty library part returns true.
		int index;
		// The shorter stored version is padded with "0" parts to the library's length; for
		// example, stored [1, 2] against library [1, 2, 1] becomes [1, 2, 0].
		if (libVersions.length > storeLibVersions.length) {
			int storedLength = storeLibVersions.length;
			storeLibVersions = Arrays.copyOf(storeLibVersions, libVersions.length);
			Arrays.fill(storeLibVersions, storedLength, libVersions.length, "0");
		}
		if (libVersions.length <= storeLibVersions.length){
			for (index = 0; index < libVersions.length; index++){	
				String currentLibVersion = libVersions[index];
				String currentStoreLibVersion = storeLibVersions[index];
				if (TextUtils.isEmpty(currentLibVersion))
					return true;
				try {
					int currentLibVersionInt = Integer.parseInt(currentLibVersion);
					int currentStoreLibVersionInt = Integer.parseInt(currentStoreLibVersion);
					if (currentStoreLibVersionInt < currentLibVersionInt){
						return true;
					}else if (currentLibVersionInt < currentStoreLibVersionInt){
						// A lower library part at the first difference means the stored version is
						// newer, so the loop stops and the method returns false.
						break;
					}
				}catch (NumberFormatException e) {
					break;
				}
			}
		}
		return false;
	}

	private String getLibDbVersion(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// "" is the default so that checkLibScan treats a missing value as the first run.
		return  pref.getString("key_lib_db_version", "");

	}

	private  void saveLibDbVersion(Context context,String version) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("key_lib_db_version", version);
		editor.commit();
	}
	
	// ----------------------------------------------------------------
	//           ブラウザ連係
	// ----------------------------------------------------------------
	
	private boolean handleBrowserLink(Intent intent) {
		// Parses history and login links and starts a MemberLoginTask from their query values. An
		// http link is matched on its path, and a recoplus, megaplus or recochokuplus link on its
		// host. The result is true only when a task was started, which needs a non-empty key, or
		// for custom schemes a crid value.
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				if (getString(R.string.scheme_http).equals(uri.getScheme())) {
					if (getString(R.string.path_http_history).equals(uri.getPath())
							|| getString(R.string.path_http_login).equals(uri.getPath())) {

						String rootkey = uri.getQueryParameter(getString(R.string.param_key));

						boolean autoReload = true;
						String autoRealodParam = uri.getQueryParameter(getString(R.string.param_auto_reload));
						Logger.logDebug(TAG, "uri: " + uri);
						// Auto reload is turned off only when the parameter equals the
						// param_auto_reload_off value exactly; a missing or different value leaves
						// it on.
						if (getString(R.string.param_auto_reload_off).equals(autoRealodParam)) {
							autoReload = false;
						}
						// The affiliate parameter becomes enableId, which MemberLoginTask passes
						// to loginWithCredential and which forces a credential login even when an
						// AppFront2 token exists.
						String enableId = uri.getQueryParameter(getString(R.string.param_affiliate));
						return startLoginTask(autoReload, rootkey, null, enableId);
					}
				} else if (getString(R.string.scheme_recoplus).equals(uri.getScheme())
						|| getString(R.string.scheme_megaplus).equals(uri.getScheme())
						|| getString(R.string.scheme_recochokuplus).equals(uri.getScheme())) {
					if (getString(R.string.host_recoplus_history).equals(uri.getHost())
							|| getString(R.string.host_recoplus_login).equals(uri.getHost())) {

						String rootkey = uri.getQueryParameter(getString(R.string.param_key));

						// クエリパラメータをチェック
						String productId = uri.getQueryParameter(getString(R.string.param_crid));
						// The crid value is passed into startLoginTask's alvonoId slot; a
						// non-empty crid takes precedence over the key there.
						boolean autoReload = true;
						String autoRealodParam = uri.getQueryParameter(getString(R.string.param_auto_reload));
						Logger.logDebug(TAG, "uri: " + uri);
						if (getString(R.string.param_auto_reload_off).equals(autoRealodParam)) {
							autoReload = false;
						}
						String enableId = uri.getQueryParameter(getString(R.string.param_affiliate));
						return startLoginTask(autoReload, rootkey, productId, enableId);
					}
				}
			}
		}
		return false;
	}

	private boolean startLoginTask(boolean autoReload, String key, String alvonoId, String enableId) {
		// A non-empty alvonoId picks the constructor that skips the key exchange; otherwise a
		// non-empty key is required. With both empty, nothing starts, loginTask keeps its previous
		// value, and false lets launchRunnable continue to the menu.
		if (!TextUtils.isEmpty(alvonoId)) {
			loginTask = new MemberLoginTask(this, key, alvonoId, autoReload, enableId);
		} else if (!TextUtils.isEmpty(key)) {
			loginTask = new MemberLoginTask(this, key, autoReload, enableId);
		} else {
			return false;
		}
		// start() runs MemberLoginTask.run on a new thread; the task later opens the menu or shows
		// a dialog on its own.
		loginTask.start();
		return true;
	}

	private void startLoginFromKey(String tmpKey) {
		// An existing task is reused; a new one has no login key or affiliate and reads auto
		// reload from key_splash_browser_login with a default of true. It is never started as a
		// thread; only the bind-based startLogin runs.
		if (loginTask == null) {
			loginTask = new MemberLoginTask(
					this,
					null,
					isBrowserLoginEnabledByDefault(this),
					null
			);
		}
		loginTask.startLogin(tmpKey);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logDebug(TAG, "onDestroy");
		// The login task's service binding is released first, so its callback is unregistered
		// before the activity goes away.
		if (loginTask != null) {
			loginTask.unbindMemberService();
		}
		// If the switcher connected, it is unbound. If it never connected, the bind request is
		// still released when one was made, and the stored switcher state is reset: a non-empty
		// previous mode re-registers FCM, debugMode also resets app data, and both the debug
		// server and the build mode are cleared.
		if (serviceBound) {
			unbindService(serviceConnection);
			service = null;
		} else {
			if (switcherBindRequested) {
				unbindService(serviceConnection);
			}
			// AppSwitcherに接続されていない場合、切り替え情報をクリアする
			String prevBuildMode = PreferenceStore.getSwitcherBuildMode(appContext);
			Logger.logDebug(TAG, "prevBuildMode = " + prevBuildMode);
			if (!TextUtils.isEmpty(prevBuildMode)) {
				if (prevBuildMode.equals("debugMode")) {
					AdvertisingHelper.resetAppDataForDomainSwitch(appContext);
				}
				FcmUtils.reregister(appContext);
			}
			PreferenceStore.saveDebugServerEnvironment(appContext, null);
			PreferenceStore.saveSwitcherBuildMode(appContext, null);
			// This refresh runs only in the unconnected branch; a connected switcher already
			// refreshes the hi-res list in onServiceConnected.
			HiresDeviceManager.getInstance(RecoApplication.getAppContext()).refreshIfExpired();
		}
	}

	private static boolean isBrowserLoginRequested(Context context) {
		// Reads the same key as isBrowserLoginEnabledByDefault but defaults to false, so a missing
		// key never requests a browser login.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_splash_browser_login", false);
	}

	private static boolean isBrowserLoginEnabledByDefault(Context context) {
		// Same key with a default of true, so a new login task keeps auto reload on unless the key
		// is stored as false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_splash_browser_login", true);
	}

	/**
	 * Removes the one-shot splash login keys; the stored member registration id is removed only
	 * when no member is logged in, so a logged-in user's id survives.
	 */
	private static void clearLoginPrefs(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("key_splash_browser_login");
		editor.remove("key_splash_purchase_history_auto_update");
		// 未ログインの場合、保存済みの会員IDも削除する
		if (!LoginHelper.isLoggedIn(context) && pref.contains("key_alvono_member_registration_id")) {
			editor.remove("key_alvono_member_registration_id");
		}
		editor.commit();
	}
	
	/**
	 * Login worker bound to this activity. As a thread, run() exchanges a link key or uses a given
	 * id, then reconciles it with the stored member. startLogin instead binds ConnectionService
	 * and waits for its callbacks. The same object receives the results of the dialogs it shows.
	 * Each path ends in openMenu, openMenuWithUri, cancelLogin or a finish after an error dialog.
	 */
	private class MemberLoginTask extends Thread implements
			DialogInterface.OnCancelListener, BaseDialogFragment.DialogCallback {
		
		/**
		 * The hosting activity, passed as this by every constructor call here, so it is used both
		 * as a Context and for getString.
		 */
		private Context context;
		/**
		 * The link's key parameter, exchanged through TmpInfoGetRequest when no alvonoId is given.
		 */
		private String loginKey;
		private boolean autoReload;
		/**
		 * Temporary key sent to ConnectionService as the tmpkey extra once the binding connects.
		 */
		private String tmpKey;
		/**
		 * authToken and sessionKey come from the parsed exchange data or from onMemberRegistered,
		 * and are saved to PreferenceStore only when a login or account change goes ahead.
		 */
		private String authToken;
		private String sessionKey;
		private String affiliate;
		/**
		 * Set only by onMemberRegistered and saved by the account-change branch of onNegative.
		 */
		private Member member;
		private String pendingAccountId;
		private IConnectionService connectionService;
		private String alvonoId;
		/**
		 * True while a login is in progress; onBackPressed uses it to decide whether to cancel.
		 */
		private boolean loading = false;
		/**
		 * Records a successful bindService so unbindMemberService releases the binding even if no
		 * connection arrived.
		 */
		private boolean memberServiceBound = false;

		public MemberLoginTask(Context context, String loginKey, boolean autoReload, String affiliate) {
			this.context = context;
			this.loginKey = loginKey;
			this.autoReload = autoReload;
			this.affiliate = affiliate;
		}
		
		public MemberLoginTask(Context context, String loginKey, String alvonoId,
							   boolean autoReload,String affiliate) {
			this(context, loginKey, autoReload, affiliate);
			this.alvonoId = alvonoId;
		}
		
		@Override
		public void run() {
			loading = true;
			// A credential login runs when there is no AppFront2 token or when an affiliate value
			// is present; any result other than SUCCESS opens the plain menu without a URI.
			if (TextUtils.isEmpty(PreferenceStore.getAppFront2Token(context)) || !TextUtils.isEmpty(affiliate)) {
				LoginHelper.LoginResult result = new LoginHelper(context).loginWithCredential(affiliate);
				if (result != LoginHelper.LoginResult.SUCCESS) {
					openMenu();
					return;
				}
			}
			// With an id from the link, the key exchange is skipped and the id is compared
			// directly with the stored registration id, whose default is "".
			if (alvonoId != null) {
				String storedAlvonoId =
						PreferenceManager.getDefaultSharedPreferences(context).getString(
								"key_alvono_member_registration_id", "");
				handleMemberInfo(alvonoId, storedAlvonoId);
				loading = false;
			} else {
				// Otherwise the login key is exchanged for text holding alvono_id,
				// autherizedtoken and sessionkey as query parameters.
				TmpInfoGetRequest request = new TmpInfoGetRequest(context, loginKey, false);
				ApiResult response = AppFrontApiHelper.request(context,  request);
				// A non-DataTextResponse result, null data or a missing alvono_id each open the
				// plain menu.
				if (response instanceof DataTextResponse) {
					DataTextResponse response2 = (DataTextResponse) response;
					String data = response2.getData();
					if (data != null) {
						String id = parseAlvonoId(data);
						String auth = parseAuthToken(data);
						String session = parseSessionKey(data);
						// Only non-empty parsed values overwrite authToken and sessionKey, so a
						// reply without one keeps the field as it was.
						if (!TextUtils.isEmpty(id)) {
							if (!TextUtils.isEmpty(auth)) {
								authToken = auth;
							}
							if (!TextUtils.isEmpty(session)) {
								sessionKey = session;
							}
							id = !TextUtils.isEmpty(id) ? id : null;
							if (id != null) {
								String storedAlvonoId = PreferenceManager.getDefaultSharedPreferences(context).getString("key_alvono_member_registration_id", "");
								handleMemberInfo(id, storedAlvonoId);
							}
						} else {
							openMenu();
						}
					} else {
						openMenu();
					}
				} else {
					openMenu();
				}

				loading = false;
			}
		}
		
		public boolean isLoading() {
			return loading;
		}
		
		private String parseAlvonoId(String data) {
			if (data != null) {
				// The data is URL-decoded and then split on both '=' and '&', so keys and values
				// alternate. Example: "alvono_id=a1&sessionkey=s9" gives [alvono_id, a1,
				// sessionkey, s9], and this returns "a1". A key with no value at the very end
				// yields null, because split drops trailing empty strings.
				data = Uri.decode(data);
				String[] keyAndVal = data.split("[=&]");
				for (int i = 0, l = keyAndVal.length; i < l; i++) {
					String key = keyAndVal[i];
					if ("alvono_id".equals(key) && i + 1 < l) {
						return keyAndVal[i + 1];
					}
				}
			}
			return null;
		}
		
		/**
		 * Same decode-and-split scheme as parseAlvonoId, looking for the autherizedtoken key; a
		 * key with no following element gives null.
		 */
		private String parseAuthToken(String data) {
			if (data != null) {
				data = Uri.decode(data);
				String[] keyAndVal = data.split("[=&]");
				for (int i = 0, l = keyAndVal.length; i < l; i++) {
					String key = keyAndVal[i];
					if ("autherizedtoken".equals(key) && i + 1 < l) {
						return keyAndVal[i + 1];
					}
				}
			}
			return null;
		}
		
		/**
		 * Same scheme as parseAlvonoId for the sessionkey key.
		 */
		private String parseSessionKey(String data) {
			if (data != null) {
				data = Uri.decode(data);
				String[] keyAndVal = data.split("[=&]");
				for (int i = 0, l = keyAndVal.length; i < l; i++) {
					String key = keyAndVal[i];
					if ("sessionkey".equals(key) && i + 1 < l) {
						return keyAndVal[i + 1];
					}
				}
			}
			return null;
		}
		
		/**
		 * Nothing happens when the activity is already finishing. For a logged-out user the new
		 * tokens are saved before loadCurrentMember and cleared again if it fails, followed by an
		 * error dialog. For a logged-in user, a different stored id asks for confirmation, while a
		 * matching id refreshes the tokens and opens the menu.
		 */
		private void handleMemberInfo(String id, String storedAlvonoId) {
			if (!isFinishing()) {
				if (!LoginHelper.isLoggedIn(context)) {
					PreferenceStore.saveMemberAuthToken(context, authToken);
					PreferenceStore.saveFrontSession(context, sessionKey);
					LoginHelper loginHelper = new LoginHelper(context);
					Pair<LoginResult, Member> result = loginHelper.loadCurrentMember();
					LoginResult loginResult = result.first;
					if (loginResult == LoginHelper.LoginResult.SUCCESS) {
						openMenuWithUri();
					} else {
						PreferenceStore.clearFrontSession(context);
						PreferenceStore.clearMemberAuthToken(context);
						final LoginHelper.ErrorInfo error = loginHelper.getLastError();
						// Without error details the dialog falls back to the generic connection
						// message with a single close label and no URL.
						if (error == null) {
							String title = context.getString(R.string.dialog_title_connection_error);
							String message = context.getString(R.string.error_connect_message);
							String[] labels = { context.getString(R.string.dialog_label_close) };
							showErrorDialog(title, message, labels, null);
						} else {
							String title = context.getString(R.string.dialog_title_connection_error);
							String message = null;
							String labels[] = null;
							String url = null;

							// Connection and socket timeouts share the timeout message; offline
							// uses the outside-range title. For other errors, a message built from
							// code and title needs all three fields non-empty. Example: code and
							// title set but detail empty gives the connection message and a close
							// label only; all three set gives the built message, detail as the
							// URL, and close plus FAQ labels.
							if (loginResult == LoginResult.ERROR_CONNECTION_TIMEOUT
									|| loginResult == LoginResult.ERROR_SOCKET_TIMEOUT) {
								title = context.getString(R.string.dialog_title_connection_error);
								message = context.getString(R.string.error_msg_connection_timeout);
								labels = new String[] { context.getString(R.string.dialog_label_close) };
							} else if (loginResult == LoginHelper.LoginResult.ERROR_OFFLINE) {
								title = context.getString(R.string.dialog_title_outside_range);
								message = context.getString(R.string.error_msg_offline);
								labels = new String[] { context.getString(R.string.dialog_label_close) };
							} else {
								if (!TextUtils.isEmpty(error.errorCode)
										&& !TextUtils.isEmpty(error.errorTitle)
										&& !TextUtils.isEmpty(error.errorDetail)) {
									message = buildErrorMessage(error.errorCode, error.errorTitle);
								}
								if (TextUtils.isEmpty(message)) {
									if (!TextUtils.isEmpty(error.errorDetail)) {
										message = context.getString(R.string.dialog_message_error_server);
									} else {
										message = context.getString(R.string.error_connect_message);
									}
								}
								if (!TextUtils.isEmpty(error.errorDetail)) {
									url = error.errorDetail;
									labels = new String[] { context.getString(R.string.dialog_label_close),
											context.getString(R.string.dialog_label_faq) };
								} else {
									labels = new String[] { context.getString(R.string.dialog_label_close) };
								}
							}
							showErrorDialog(title, message, labels, url);
						}
					}
				} else {
					// Example: nothing stored (read as "") against id "a1" differs, so the retry
					// confirmation is shown rather than silently switching accounts.
					if (!TextUtils.equals(storedAlvonoId, id)) {
						confirmAccountChange(id, REQUEST_MEMBER_INFO_RETRY);
					} else {
						// With the same member, only non-empty tokens overwrite the stored ones
						// before the menu opens.
						if (!TextUtils.isEmpty(authToken)) {
							PreferenceStore.saveMemberAuthToken(context, authToken);
						}
						if (!TextUtils.isEmpty(sessionKey)) {
							PreferenceStore.saveFrontSession(context, sessionKey);
						}
						openMenuWithUri();
					}
				}
			}
		}
		
		/**
		 * Produces three lines: the server error message, the error title line and the error code
		 * line, each from a string resource.
		 */
		private String buildErrorMessage(String errorCode, String message) {
			StringBuilder sb = new StringBuilder();
			sb.append(context.getString(R.string.dialog_message_error_server)).append("\n");
			sb.append(context.getString(R.string.ksd_dialog_error_message, message)).append("\n");
			sb.append(context.getString(R.string.ksd_dialog_error_code, errorCode));
			
			return sb.toString();
		}
		
		private void showErrorDialog(final String title, final String message, final String[] labels,
									 final String url) {
			// Posted to the main-thread handler because callers run on worker threads. A non-empty
			// url is stored under dialog_key_url so onNegative's ERROR_DIALOG case can open it;
			// the task is both callback and cancel listener.
			handler.post(new Runnable() {
				@Override
				public void run() {
					DialogFragment fragment = CommonDialogFragment.newInstance(android.R.drawable.ic_dialog_alert, title, message, labels);
					Bundle args = fragment.getArguments();
					if (!TextUtils.isEmpty(url)) {
						args.putString("dialog_key_url", url);
					}
					fragment.setArguments(args);

					((CommonDialogFragment) fragment).setCallback(MemberLoginTask.this, ERROR_DIALOG);
					((CommonDialogFragment) fragment).setCancelListener(MemberLoginTask.this);
					fragment.show(getSupportFragmentManager(), "member_info_failure");
				}
			});
		}
		
		/**
		 * Request codes passed to CommonDialogFragment and returned in onPositive and onNegative
		 * to tell apart the retry confirmation, the new-account confirmation and the error dialog.
		 */
		private static final int REQUEST_MEMBER_INFO_RETRY = 1;
		private static final int REQUEST_CONFIRM_ACCOUNT = 2;
		private static final int ERROR_DIALOG = 3;
		
		private void confirmAccountChange(final String accountId, final int which) {
			Logger.logInfo(TAG, "confirm account change: " + accountId);
			// Posts the dialog to the main thread. Labels are given in the order no, yes, and
			// which is handed back as the request code; onMemberRegistered passes a null id
			// together with REQUEST_CONFIRM_ACCOUNT.
			pendingAccountId = accountId;
			handler.post(new Runnable() {
				@Override
				public void run() {
					String title = context.getString(R.string.ksd_dialog_confirm_account_exchange_title);
					String message = context.getString(R.string.ksd_dialog_confirm_account_exchange_message);
					String[] labels = new String[] {context.getString(R.string.ksd_dialog_confirm_account_exchange_label_no),
							context.getString(R.string.ksd_dialog_confirm_account_exchange_label_yes)};
					DialogFragment dialog = CommonDialogFragment.newInstance(android.R.drawable.ic_dialog_alert, title, message, labels);
					((CommonDialogFragment) dialog).setCallback(MemberLoginTask.this, which);
					((CommonDialogFragment) dialog).setCancelListener(MemberLoginTask.this);
					dialog.show(getSupportFragmentManager(), "confirm_account_change");
				}
			});
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling any dialog this task shows ends the login the same way as a back press.
			cancelLogin();
		}

		/**
		 * Clears splash login prefs and the binding, finishes this screen, and starts MenuActivity
		 * with the APPLICATION_FINISH action.
		 */
		public void cancelLogin() {
			clearLoginStateAndUnbind();
			finish();
			sendAppFinish();
			loading = false;
		}
		
		@Override
		public void onPositive(DialogFragment dialog, Bundle args, int requestCode) {
			// For both confirmation codes this keeps the current member and opens the menu with
			// the history URI; for the error dialog it opens the plain menu.
			switch (requestCode) {
			case REQUEST_CONFIRM_ACCOUNT:
			case REQUEST_MEMBER_INFO_RETRY:
				openMenuWithUri();
				break;
			case ERROR_DIALOG:
				openMenu();
				break;
			}
		}
		
		@Override
		public void onNegative(DialogFragment dialog, Bundle args, final int requestCode) {
			switch (requestCode) {
			case REQUEST_CONFIRM_ACCOUNT:
				// Takes the newly registered member: its session, token and member info are saved
				// and the login state cleared before FCM is re-registered. The artist list is
				// fetched on a new thread because it is a network call, and only then does the
				// menu open and the service binding get released.
				loading = true;
				PreferenceStore.saveFrontSession(getApplicationContext(), sessionKey);
				PreferenceStore.saveMemberAuthToken(getApplicationContext(), authToken);
				LoginHelper.saveMemberInfo(context, member);
				LoginHelper.clearLoginState(getApplicationContext());
				registerFcm();
				new Thread() {
					@Override
					public void run() {
						new MyArtistManager(getApplicationContext()).fetchArtistList(null);
						openMenuWithUri();
						unbindMemberService();
						loading = false;
					}
				}.start();
				break;
			case REQUEST_MEMBER_INFO_RETRY:
				Logger.logInfo(TAG, "yes clicked");
				// Switches accounts: the old member is logged out before the new tokens are saved,
				// and the member reload runs on a new thread; its failure handling matches
				// handleMemberInfo.
				LoginHelper.logout(context);
				PreferenceStore.saveMemberAuthToken(context, authToken);
				PreferenceStore.saveFrontSession(context, sessionKey);
				new Thread(new Runnable() {
					@Override
					public void run() {
						LoginHelper loginHelper = new LoginHelper(context);
						Pair<LoginResult, Member> result = loginHelper.loadCurrentMember();
						LoginResult loginResult = result.first;
						if (loginResult == LoginHelper.LoginResult.SUCCESS) {
							openMenuWithUri();
						} else {
							PreferenceStore.clearFrontSession(context);
							PreferenceStore.clearMemberAuthToken(context);
							final LoginHelper.ErrorInfo error = loginHelper.getLastError();
							if (error == null) {
								String title = context.getString(R.string.dialog_title_connection_error);
								String message = context.getString(R.string.error_connect_message);
								String[] labels = { context.getString(R.string.dialog_label_close) };
								showErrorDialog(title, message, labels, null);
							} else {
								String title = context.getString(R.string.dialog_title_connection_error);
								String message = null;
								String labels[] = null;
								String url = null;

								if (loginResult == LoginResult.ERROR_CONNECTION_TIMEOUT
										|| loginResult == LoginResult.ERROR_SOCKET_TIMEOUT) {
									title = context.getString(R.string.dialog_title_connection_error);
									message = context.getString(R.string.error_msg_connection_timeout);
									labels = new String[] { context.getString(R.string.dialog_label_close) };
								} else if (loginResult == LoginHelper.LoginResult.ERROR_OFFLINE) {
									title = context.getString(R.string.dialog_title_outside_range);
									message = context.getString(R.string.error_msg_offline);
									labels = new String[] { context.getString(R.string.dialog_label_close) };
								} else {
									if (!TextUtils.isEmpty(error.errorCode)
											&& !TextUtils.isEmpty(error.errorTitle)
											&& !TextUtils.isEmpty(error.errorDetail)) {
										message = buildErrorMessage(error.errorCode, error.errorTitle);
									}
									if (TextUtils.isEmpty(message)) {
										if (!TextUtils.isEmpty(error.errorDetail)) {
											message = context.getString(R.string.dialog_message_error_server);
										} else {
											message = context.getString(R.string.error_connect_message);
										}
									}
									if (!TextUtils.isEmpty(error.errorDetail)) {
										url = error.errorDetail;
										labels = new String[] { context.getString(R.string.dialog_label_close),
												context.getString(R.string.dialog_label_faq) };
									} else {
										labels = new String[] { context.getString(R.string.dialog_label_close) };
									}
								}
								showErrorDialog(title, message, labels, url);
							}
						}
					}
				}).start();
				break;
			case ERROR_DIALOG:
				// Opens the FAQ URL stored by showErrorDialog in a browser when one exists; a
				// missing browser is ignored. The screen then finishes without opening the menu.
				if (dialog != null && dialog.getArguments() != null) {
					String url = dialog.getArguments().getString("dialog_key_url");
					if (!TextUtils.isEmpty(url)) {
						Logger.logDebug(TAG, "start Browser: " + url);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				}

				clearLoginStateAndUnbind();
				finish();
				break;
			}
		}
		@Override
		public void onNeutral(DialogFragment dialog, Bundle args, final int requestCode) {
			
		}
		
		@Override
		public void onDismissed(DialogFragment dialog, Bundle args, int requestCode) {
			
		}
		
		/**
		 * メインメニューを表示する。
		 */
		private void openMenu() {
			// Plain menu start with no data, redirected to TutorialActivity when the tutorial is
			// unseen; login prefs and the binding are cleared before finishing.
			Intent intent = new Intent(SplashActivity.this, MenuActivity.class);
			if (!isTutorialDisplayed()) {
				intent.setClass(SplashActivity.this, TutorialActivity.class);
			}
			startActivity(intent);
			clearLoginStateAndUnbind();
			finish();
			loading = false;
		}
		
		/**
		 * URI付きでメインメニューを表示する。
		 */
		private void openMenuWithUri() {
			// Builds a URI from the scheme_megaplus scheme and the host_recoplus_history host.
			// Example: with autoReload false it adds the param_auto_reload parameter set to the
			// param_auto_reload_off value; with true the URI has no query.
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(context.getString(R.string.scheme_megaplus))
					.authority(context.getString(R.string.host_recoplus_history));
			if (!autoReload) {
				builder.appendQueryParameter(context.getString(R.string.param_auto_reload), context.getString(R.string.param_auto_reload_off));
			}
			Intent intent = new Intent(SplashActivity.this, MenuActivity.class);
			Logger.logInfo(TAG, "start ph: " + builder);
			intent.setData(builder.build());
			if (!isTutorialDisplayed()) {
				intent.setClass(SplashActivity.this, TutorialActivity.class);
			}
			startActivity(intent);
			clearLoginStateAndUnbind();
			finish();
			loading = false;
		}
		
		private void registerFcm() {
			Logger.logDebug(TAG, "registerFcm()");
			// Runs on the main thread; clearing the registered-on-server flag first lets
			// prepareFcm send the registration again for the new account.
			handler.post(new Runnable() {
				@Override
				public void run() {
					FcmRegistrationHelper.setRegisteredOnServer(getApplicationContext(), false);
					FcmUtils.prepareFcm(getApplicationContext(), FcmUtils.isAnyNotificationEnabled(getApplicationContext()));
				}
			});
		}
		
		public void startLogin(String tmpKey) {
			loading = true;
			this.tmpKey = tmpKey;
			Intent intent = new Intent(SplashActivity.this, ConnectionService.class);
			intent.setAction("jp.alvono.android.store.service.ConnectionService.BIND");
			// BIND_AUTO_CREATE creates ConnectionService if needed; the member-info request is
			// only sent from onServiceConnected, after the callback is registered.
			memberServiceBound = bindService(intent, memberConnection, Context.BIND_AUTO_CREATE);
		}
		
		private ServiceConnection memberConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				connectionService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The listener is registered before the request intent is sent so that a quick
				// result is not missed.
				connectionService = IConnectionService.ConnectionServiceStub.asInterface(service);
				Logger.logDebug(TAG, "connected " + name.getShortClassName() + " to " + SplashActivity.this.getClass().getSimpleName());
				try {
					connectionService.registerListener(memberCallback);
					Intent intent = new Intent(SplashActivity.this, ConnectionService.class);
					intent.setAction("action_request_member_info");
					// A null or empty key is logged as it is, and any non-empty key is masked as
					// ***.
					Logger.logDebug(TAG, "tmpkey = " + (TextUtils.isEmpty(tmpKey) ? tmpKey : "***"));
					intent.putExtra("tmpkey", tmpKey);
					startService(intent);
				} catch (RemoteException e) {
					// On RemoteException the request is not sent and loading is cleared, but the
					// binding remains until unbindMemberService runs.
					Logger.logWarningException(TAG, e);
					loading = false;
				}
			}
		};

		private ConnectionServiceCallback.Stub memberCallback = new ConnectionServiceCallback.Stub() {

			@Override
			public void onConnected() throws RemoteException {
				
			}
			
			@Override
			public void onDisconnected() throws RemoteException {
				
			}
			
			@Override
			public void onReconnecting() throws RemoteException {
				
			}
			
			@Override
			public void onMemberUpdated(Member member, boolean isOverwrite) throws RemoteException {
				// An update result opens the menu with the history URI and releases the binding.
				openMenuWithUri();
				unbindMemberService();
				loading = false;
			}
			
			@Override
			public void onStatusChanged(int status, String currentVer, String newVer, String url)
					throws RemoteException {
				
			}
			
			@Override
			public void onMemberRegistered(Member member, String sessionKey, String authToken)
					throws RemoteException {
				// The registration result is stored for onNegative's REQUEST_CONFIRM_ACCOUNT
				// branch, and the user is asked to confirm; the binding stays open until that
				// choice is made.
				MemberLoginTask.this.member = member;
				MemberLoginTask.this.sessionKey = sessionKey;
				MemberLoginTask.this.authToken = authToken;
				confirmAccountChange(null, REQUEST_CONFIRM_ACCOUNT);
				loading = false;
			}
			
			@Override
			public void onFailed() throws RemoteException {
				// A failure falls back to the plain menu and releases the binding.
				openMenu();
				unbindMemberService();
				loading = false;
			}
		};
		
		private void unbindMemberService() {
			// memberServiceBound records the binding, so it is released even before a connection
			// or after a system disconnect.
			if (connectionService != null) {
				try {
					connectionService.unregisterListener(memberCallback);
				} catch (RemoteException e) {
					Logger.logWarningException(TAG, e);
				}
				connectionService = null;
			}
			if (memberServiceBound) {
				memberServiceBound = false;
				unbindService(memberConnection);
			}
		}
		
		private void sendAppFinish() {
			Intent intent = new Intent(context, MenuActivity.class);
			intent.setAction("jp.alvono.android.store.MenuActivity.APPLICATION_FINISH");
			startActivity(intent);
		}
		
		private void clearLoginStateAndUnbind() {
			clearLoginPrefs(context);
			unbindMemberService();
		}

		/**
		 * Looks only at the login_dialog_fragment and confirm_account_change tags in this
		 * activity's fragment manager.
		 */
		public boolean hasPendingLoginDialog() {
			return getSupportFragmentManager() != null
					&& ((getSupportFragmentManager().findFragmentByTag("login_dialog_fragment") != null)
					|| getSupportFragmentManager().findFragmentByTag("confirm_account_change") != null);
		}
	}	
	
	// ----------------------------------------------------------------
	//      Service Connection
	// ----------------------------------------------------------------
	
	// AppSwitcher
	private IAppSwitcher service = null;
	/**
	 * True only between onServiceConnected and onServiceDisconnected; onDestroy uses it to choose
	 * between a plain unbind and the reset of switcher state.
	 */
	private boolean serviceBound = false;
	private boolean switcherBindRequested = false;
	
	/**
	 * Connection to the switcher service. On connect, its answers are saved and decide the build
	 * type, server domain, TParameter, store cache mode and token clearing. The device flags are
	 * then written again and the hi-res list is applied.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.logDebug(TAG, "onServiceDisconnected()");
			// After a disconnect, onDestroy takes the unconnected branch, which resets the saved
			// switcher state.
			service = null;
			serviceBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			Logger.logDebug(TAG, "onServiceConnected()");
			service = IAppSwitcher.Stub.asInterface(iservice);
			serviceBound = true;
			
			try {
				String prevBuildMode = PreferenceStore.getSwitcherBuildMode(appContext);
				Logger.logDebug(TAG, "prevBuildMode = " + prevBuildMode);

				// The values from getState, getToken and getStatus are saved as reported, and
				// isEnabled is saved as the force-update flag.
				String imei = service.getState();
				Logger.logDebug(TAG, "Device IMEI = " + imei);
				PreferenceStore.saveSwitcherDeviceImei(appContext, imei);
				
				String deviceId =  service.getToken();
				Logger.logDebug(TAG, "Device ID = " + deviceId);
				PreferenceStore.saveSwitcherDeviceId(appContext, deviceId);
				
				// OSバージョン情報を保存する。
				String osVersion =  service.getStatus();
				Logger.logDebug(TAG, "OSVersion = " + osVersion);
				PreferenceStore.saveSwitcherDeviceOsVersion(appContext, osVersion);
				
				PreferenceStore.saveSwitcherForceUpdateFlag(appContext, service.isEnabled());

				// isActive switches to the develop build type with the domain from getVersion; a
				// domain that is new or differs from the saved one triggers onAppSwitched.
				if (service.isActive()) {
					BuildType.setDevelop();
					String domain = service.getVersion();
					
					// 切り替え前の環境（Domain）
					String appSw_beforeSwitching = PreferenceStore.getDebugServerEnvironment(appContext);
					
					Logger.logDebug(TAG, "domain = " + domain);
					Logger.logDebug(TAG, "prevDomain = " + appSw_beforeSwitching);
					
						if(appSw_beforeSwitching == null || !appSw_beforeSwitching.equals(domain)){
							onAppSwitched(domain, appSw_beforeSwitching);
						}
						
						// 本番用ドメイン以外の場合、TParameterを保存する。
						if (!getString(R.string.server_domain_appfront).equals(domain)) {
							String tParam = service.getName();
							Logger.logDebug(TAG, "Tparam = " + tParam);
							PreferenceStore.saveTParameter(appContext, tParam);
						}
						
						// The isConnected value drives handleStoreDbCache, which clears caches
						// only when it differs from the stored setting.
						boolean isCache = service.isConnected();
						handleStoreDbCache(isCache);
						Logger.logDebug(TAG, "isClearCache = " + isCache);
					
						PreferenceStore.saveDebugServerEnvironment(appContext, domain);
						PreferenceStore.saveSwitcherBuildMode(appContext, "debugMode");
					
					
				} else {
					// An inactive switcher means release mode; coming from a saved debugMode, app
					// data is reset and FCM re-registered, and the debug server environment is
					// cleared.
					BuildType.setRelease();
					
					// 検証アプリ→本番アプリの切り替え
					if(prevBuildMode != null && prevBuildMode.equals("debugMode")){
							Logger.logDebug(TAG, "#1876-検証アプリ→本番アプリに切り替え");
							AdvertisingHelper.resetAppDataForDomainSwitch(appContext);
							FcmUtils.reregister(appContext);
					}
					
						PreferenceStore.saveDebugServerEnvironment(appContext, null);
						PreferenceStore.saveSwitcherBuildMode(appContext, "releaseMode");
				}
					
				// A true isEnabled clears the stored login tokens.
				if (service.isEnabled()) {
					LoginHelper.clearTokens(getApplicationContext());
				}

				// 歌詞対応端末設定
				setSupportedLyric();

				// イコライザ対応端末設定
				setSupportEqualizer();

				// イヤホン接続時のみのイコライザ設定
				setSupportEarphoneEqualizer();

				// API 16以上の場合、ボリューム調整を無効化
				disableVolumeControl();

				// ハイレゾ対応端末リストを取得
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
				String jsonString = pref.getString("support_hires_device_list", null);
				if (jsonString != null) {
					// GSONに変換
					Gson gson = new Gson();
					// The saved hi-res list is parsed with Gson into DeviceGroup objects and
					// applied. A refresh follows whether or not a list was saved.
					Type type = new TypeToken<List<DeviceGroup>>(){}.getType();
					List<DeviceGroup> nosupportList = gson.fromJson(jsonString, type);
					HiresDeviceManager hiresDeviceManager = HiresDeviceManager.getInstance(appContext);
					hiresDeviceManager.updateHiresSupport(appContext, nosupportList);
				}
				// Hi-Resリスト更新
				HiresDeviceManager hiresDeviceManager = HiresDeviceManager.getInstance(appContext);
				hiresDeviceManager.refreshIfExpired();
			} catch (RemoteException e) {
				// A RemoteException from any switcher call skips all later steps, including the
				// device flags and hi-res handling in this callback.
				Logger.logErrorException(TAG, e);
			}
		}
	};

	// CMSデータベースのバージョンチェック
	private void checkCmsDatabase() {
		String currentVersionString = DeviceInfo.getInstance().getParams().getAppVersion();

		currentVersionString = currentVersionString.replaceAll("\\.", "");

		try {
			int currentVersionValue = Integer.valueOf(currentVersionString);

			Logger.logDebug(TAG, "currentVersionValue:" + currentVersionValue);

			if (currentVersionValue >= 3000) {
				// The flag is set before the data is cleared, so clearing happens at most once per
				// install once the version passes the threshold.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_cms_initialized", false)) {
					// 初期化済みのため処理なし
				} else {
					Logger.logDebug(TAG, "initialize cms database");
					PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key_cms_initialized", true).commit();
					CmsQuery.clearAll(this);
					deleteDatabase("medialibrary.db");
				}
			}
		} catch (NumberFormatException e) {
			// A version with non-digit parts cannot be parsed; it is logged and the database is
			// left untouched.
			Logger.logWarningException(TAG, e);
		}
	}

	private void onAppSwitched(String appSw_afterSwitching, String appSw_beforeSwitching) {
		Logger.logDebug(TAG, "updateAppAfterSwitchingApp");
		
		AdvertisingHelper.resetAppDataForDomainSwitch(appContext);
		
		// FCM is re-registered when no previous domain was saved, or when switching between
		// develop and either stage or production in either direction. Example: stage to production
		// keeps the registration, while develop to stage re-registers.
		String SERVER_DEVELOP_VERSIONID = appContext.getString(R.string.server_domain_appfront_develop);
		String SERVER_STAGING_VERSIONID = appContext.getString(R.string.server_domain_appfront_stage);
		String SERVER_PRODUCCTION_VERSIONID = appContext.getString(R.string.server_domain_appfront);
		
		// 開発環境とそれ以外をまたいで切り替えた場合、FCM IDを再登録する
		if (
			appSw_beforeSwitching == null // 切り替え前の環境が未保存
			|| ( SERVER_DEVELOP_VERSIONID.equals(appSw_beforeSwitching) // 開発 to
					&& ( SERVER_STAGING_VERSIONID.equals(appSw_afterSwitching) // ステージング
						|| SERVER_PRODUCCTION_VERSIONID.equals(appSw_afterSwitching) ) ) // もしくは本番
			|| ( ( SERVER_STAGING_VERSIONID.equals(appSw_beforeSwitching) // ステージング　か
					|| SERVER_PRODUCCTION_VERSIONID.equals(appSw_beforeSwitching) ) // OR 本番
					&& SERVER_DEVELOP_VERSIONID.equals(appSw_afterSwitching) ) // 開発
			) {
			FcmUtils.reregister(appContext);
		}
	}
	
	private void handleStoreDbCache(boolean isCache) {
		// The stored setting defaults to true. A change clears CMS times, CMS queries and the
		// image cache, saves the new value and shows a toast; an unchanged value does nothing.
		boolean nowValue = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("key_store_db_cache", true);
		Logger.logDebug(TAG, "handleStoreDBCacheSetting(), isCache = " + isCache);
		Logger.logDebug(TAG, "handleStoreDBCacheSetting(), nowValue = " + nowValue);
		
		if (nowValue != isCache) {
			// Medias
			CmsCursorLoader.clearAllCmsTimes(appContext);
			CmsQuery.clearAll(appContext);
			
			// Image
			ImageLoader imageLoader = new ImageLoader();
			imageLoader.clearCache();
			
			PreferenceStore.saveStoreDbCache(appContext, isCache);
			
			if (isCache) {
				Toast.makeText(this, "ストアキャッシュの" + appContext.getString(R.string.recommend_setting_message), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "ストアキャッシュの" + appContext.getString(R.string.recommend_released_message), Toast.LENGTH_LONG).show();
			}
		}
	}
}
