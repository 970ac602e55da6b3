package jp.alvono.android.store;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.activity.transition.MiniPlayerTransition;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.AndroidAppUri;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.KpiRequest;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.WishItemActions;
import jp.alvono.android.store.ksd.KsdLoaderService;
import jp.alvono.android.store.ksd.download.DownloadService;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.cache.VideoLibrary;
import jp.alvono.android.store.media.MediaFileRemover;

/**
 * Base activity that routes notification extras, deep links, file URIs and KPI or App Indexing
 * reports to the matching screens and services.
 */
public class BaseActivity extends SherlockFragmentActivity implements
        View.OnClickListener, MyArtistRegisterDialogFragment.RegisterListener {
	/**
	 * ログタグ
	 */
	private static final String TAG = BaseActivity.class.getSimpleName();

	/** App Indexing deep link URI */
	private static final Uri appIndexUri = Uri
			.parse("android-app://jp.alvono.android.store/appindex");

	protected AnalyticsTracker analyticsTracker;

	private String tempKey;

	protected boolean needsReset;

	protected boolean isRefreshPending;

	/** 表示中のフラグメント */
	protected WishItemActions currentFragment;

	protected boolean callbackRegistered = false;

	private boolean backStackEnabled = false;

	/** 再生対象ファイルのパス */
	protected String filePath = null;

	/** 再生対象ファイルのURI */
	protected Uri deepLinkUri = null;

	/** ボトムバー表示用のLayout */
	protected LinearLayout bottomBar = null;

	/** ミニプレイヤー部表示用のLayout */
	protected RelativeLayout miniPlayerBar = null;

	/** ミニプレイヤージャケット画像 */
	protected ImageView jacketImage = null;

	protected ImageView iconView1 = null;

	protected boolean locked = false;

	/**
	 * 通知から指定された画面を起動.
	 * 
	 * @param intent
	 *            Intent
	 * @return 開始フラグ
	 */
	private boolean openPlayerFromExtra(Intent intent) {
		// Returns false for a null intent or an unrecognised extra. Returns true whenever a screen
		// was started.
		boolean startFlag = true;

		if (intent != null) {
			String extra = intent.getStringExtra("extras_select_view");

			if (TextUtils.equals(extra, "select_player_sleep")) {
				// With the sleep extra but an empty session title, the library page opens instead
				// of the player.
				if (TextUtils.isEmpty(SessionState.getTitle())) {
					// ライブラリー画面
					if (analyticsTracker != null) {
						analyticsTracker.trackEvent(
								"active", LibraryActivity.class.getSimpleName().toString(),
								"notification", 0);
					}
					Intent startIntent = new Intent(this,
							LibraryActivity.class);
					startIntent.setAction("action_start_library_page");
					startIntent.putExtra("key_value_select_page",
							0);
					startActivity(startIntent);
				} else {
					// スリープ
					if (analyticsTracker != null) {
						analyticsTracker.trackEvent(
								"active", MusicPlayerActivity.class.getSimpleName().toString(),"notification", 0);
					}
					Intent startIntent = new Intent(this,
							MusicPlayerActivity.class);
					startIntent.putExtra("extras_select_view",
							"select_player_sleep");

					// The shared jacket transition is used only on API 14 and above, and only when
					// jacketImage is set. Otherwise the activity is started plainly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						startIntent.putExtra(
								"open_from_mini_button", true);

						if (jacketImage != null) {
							MiniPlayerTransition.from(this)
									.withView(jacketImage).start(startIntent);
						} else {
							startActivity(startIntent);
						}
					} else {
						startActivity(startIntent);
					}
				}
			} else if (TextUtils.equals(extra, "select_player")) {
				// 通常
				if (analyticsTracker != null) {
					analyticsTracker.trackEvent(
							"active", MusicPlayerActivity.class.getSimpleName().toString(),"notification", 0);
				}
				Intent startIntent = new Intent(this,
						MusicPlayerActivity.class);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					startIntent.putExtra(
							"open_from_mini_button", true);

					if (jacketImage != null) {
						MiniPlayerTransition.from(this)
								.withView(jacketImage).start(startIntent);
					} else {
						startActivity(startIntent);
					}
				} else {
					startActivity(startIntent);
				}
			} else {
				startFlag = false;
			}
		} else {
			startFlag = false;
		}

		return startFlag;
	}

	/**
	 * プレーヤー起動.
	 * 
	 * @param uri
	 *            音声ファイルURI
	 * @param extension
	 *            MIMEタイプ
	 * @return 開始フラグ
	 */
	private boolean startFromFileUri(Uri uri, String extension) {
		// ファイルデータの保存

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored preference keys are updated before the player start is attempted. The same
		// preferences are passed on so startFromFilePath can clear them.
		String path = saveFileUriPrefs(pref, uri, extension);

		// プレーヤーの起動
		return startFromFilePath(pref.edit(), path, uri);
	}

	/**
	 * Uri Store保存.
	 * 
	 * @param pref
	 *            pref
	 * 
	 * @param uri
	 *            音声ファイルURI
	 * @param extension
	 *            MIMEタイプ
	 * @return 再生対象ファイルのフルパス
	 */
	private String saveFileUriPrefs(SharedPreferences pref, Uri uri,
			String extension) {

		String path = null;

		// Both keys are removed first, so at most one of the audio and video keys holds the new
		// URI. Each change is committed at once rather than batched.
		SharedPreferences.Editor pref_edit = pref.edit();
		// 音声ファイルのURIのクリア
		if (pref.contains("audio_play_from_file")) {
			pref_edit
					.remove("audio_play_from_file").commit();
		}

		// 動画ファイルのURIのクリア
		if (pref.contains("video_play_from_file")) {
			pref_edit
					.remove("video_play_from_file").commit();
		}

		// A MIME type that starts with neither "audio/" nor "video/" stores nothing, but the path
		// is still resolved. A null URI leaves both keys cleared and returns null.
		if (uri != null && !TextUtils.isEmpty(extension)) {
			// 音声ファイルを示す場合
			if (extension.startsWith("audio/")) {
				pref_edit
						.putString("audio_play_from_file",
								uri.toString()).commit();
			} else if (extension.startsWith("video/")) {
				pref_edit
						.putString("video_play_from_file",
								uri.toString()).commit();
			}

			path = resolveFilePath(uri.toString());
		} else if (uri != null) {
			// MIMEタイプが不明でもパスは取得する
			path = resolveFilePath(uri.toString());
		}

		return path;
	}

	/**
	 * 再生対象ファイルのフルパス取得.
	 * 
	 * @param uriString
	 *            URI文字列
	 * @return 再生対象ファイルのフルパス
	 */
	private String resolveFilePath(String uriString) {

		String path = null;

		if (uriString.startsWith("file:")) {
			String[] sp = uriString.split("//");
			if (sp.length == 2) {
				path = sp[1];

				// file://以降の文字列をデコード
				try {
					// Percent escapes are decoded, so "/sdcard/My%20Song.mp3" becomes "/sdcard/My
					// Song.mp3". URLDecoder also turns '+' into a space.
					path = URLDecoder.decode(path, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e1) {
					// A malformed percent escape makes URLDecoder throw. The raw text is then
					// handed to AdvertisingHelper.decodeUrlText instead.
					if (path != null) {
						StringBuilder pathBuild = new StringBuilder(path);
						path = AdvertisingHelper.decodeUrlText(pathBuild);
					}
				}
			}
		} else if (uriString.startsWith("content:")) {
			// Any content URI containing "/video" anywhere is resolved through VideoLibrary. Every
			// other content URI goes through LocalTrackStore. URIs with neither a file: nor a
			// content: scheme give null.
			if (uriString.indexOf("/video") == -1) {
				LocalTrackStore tempLocalTrackStore = new LocalTrackStore(getApplicationContext());
				path = tempLocalTrackStore
						.resolveFilePath(getApplicationContext(),
								Uri.parse(uriString));
			} else {
				VideoLibrary tempVideoLibrary = new VideoLibrary(getApplicationContext());
				path = tempVideoLibrary.getFilePathFromUri(Uri
						.parse(uriString));
			}
		}

		return path;
	}

	/**
	 * 再生対象ファイルのフルパス取得とactivityの起動.
	 * 
	 * @param editor
	 *            sharedpreferenceのeditor
	 * @param path
	 *            再生対象のファイルパス
	 * @param uri
	 *            音声ファイルURI
	 * @return 再生フラグ
	 */
	private boolean startFromFilePath(SharedPreferences.Editor editor,
			String path, Uri uri) {
		// An empty or null path removes both stored URIs and returns false.
		boolean launchRequested = false;
		// パス取得
		if (!TextUtils.isEmpty(path)) {

			// startFromMediaFile reads filePath and deepLinkUri from these fields, not from
			// parameters, so both must be assigned before it is called.
			this.filePath = path;
			this.deepLinkUri = uri;

			// パスから、メディアデータを取得
			MediaParcelable tempMediaParcelable = MediaFileRemover
					.findMediaByPath(getApplicationContext(), path);

			// メディアデータ未登録時は登録のサービスを起動
			if (tempMediaParcelable == null) {
				// When the path is not yet known to the media store, a scan is started for it and
				// no player is opened here. The method still returns true.
				Intent intent = new Intent(this, MediaScannerService.class);
				intent.setAction(MediaScannerService.ACTION_SCANSTART);
				intent.putExtra("jp.alvono.android.lib.media.extra.filepath", path);
				startService(intent);
				// ここでプレーヤーは起動しない
				launchRequested = true;

			} else {
				// プレーヤーの起動
				launchRequested = startFromMediaFile(tempMediaParcelable);
			}
		} else {
			// パスが分からないぶんの情報を削除
			editor.remove(
					"audio_play_from_file").commit();
			editor.remove(
					"video_play_from_file").commit();
		}
		return launchRequested;
	}

	/**
	 * プレーヤーの起動.
	 * 
	 * @param mediaParcelable
	 *            メディアデータ
	 * @return 再生フラグ
	 */
	protected boolean startFromMediaFile(MediaParcelable mediaParcelable) {
		// Returns false when filePath is empty, the media is null, or the media lacks a type, a
		// track id or the deep link URI. Only the last case shows the unsupported toast.
		boolean launchRequested = true;
		Logger.logDebug(TAG, "startFromMediaFile : Path: " + filePath);

		// 渡されたメディアデータが空ではない場合のみプレーヤーを起動
		if (!TextUtils.isEmpty(filePath) && mediaParcelable != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();

			String trackId = mediaParcelable.getTrackId();

			// 再生すべき対象のデータをもっている場合のみ、プレーヤーを起動
			if (mediaParcelable.getFileType() != null
					&& !TextUtils.isEmpty(trackId) && deepLinkUri != null) {
				// A file type of 16 opens VideoActivity and stores the URI under the video key.
				// Any other non-null type opens the music player and stores it under the audio
				// key. Either way the single track is started at index 0.
				if (Long.valueOf(16L).equals(
						mediaParcelable.getFileType())) {

					editor.putString(
							"video_play_from_file",
							deepLinkUri.toString()).commit();

					VideoActivity.startWithIndex(this, new String[] { trackId },
							0);
				} else {
					editor.putString(
							"audio_play_from_file",
							deepLinkUri.toString()).commit();
					// ミュージックプレイヤーを起動
					MusicPlayerActivity.startWithIndex(this,
							new String[] { trackId }, 0,
							"external");
				}

				// filePath is cleared after a launch, so a repeated call with the same media
				// returns false until a new path is set.
				filePath = null;
			} else {
				showToast(
						getString(R.string.player_msg_unsupported),
						Toast.LENGTH_SHORT);
				launchRequested = false;
			}
		} else {
			launchRequested = false;
		}

		return launchRequested;
	}

	/**
	 * WebブラウザDeeplinkイベントのGA処理.
	 * 
	 * @param intent
	 *            Intent
	 * @return WebDeeplink
	 */
	private boolean handleWebUri(Intent intent) {
		boolean launchRequested = false;
		Uri uri;
		String category = null;
		String label = "";

		try {
			uri = intent != null ? intent.getData() : null;

			if (uri == null) {
				launchRequested = false;
				category = null;
			} else if (getString(R.string.scheme_http).equals(uri.getScheme())) {
				if (getString(R.string.path_http_history).equals(uri.getPath())
						|| getString(R.string.path_http_login).equals(
								uri.getPath())) {
					String key = uri
							.getQueryParameter(getString(R.string.param_key));
					String autoReload = uri.getQueryParameter(getString(R.string.param_auto_reload));
					category = "KSD";
					label = "";
					Logger.logDebug(TAG, "uri: " + uri);

					// For history and login links, auto reload is on unless the parameter equals
					// the off value. A missing parameter therefore means on.
					startAutoReload(
							!(getString(R.string.param_auto_reload_off)
									.equals(autoReload)), key, null);
					launchRequested = true;
				} else if (getString(R.string.path_http_oazukari).equals(
						uri.getPath())) {
					String autoReload = uri
							.getQueryParameter(getString(R.string.param_auto_reload));
					category = "purchases";
					label = "";
					Logger.logDebug(TAG, "uri: " + uri);
					// Here Boolean.parseBoolean is used, so only "true" (any case) turns auto
					// reload on. A missing parameter means off.
					startAutoReload(Boolean.parseBoolean(autoReload), null, null);
					launchRequested = true;
				} else {
					launchRequested = false;
				}
			} else if (getString(R.string.scheme_recoplus).equals(
					uri.getScheme())
					|| getString(R.string.scheme_megaplus).equals(
							uri.getScheme())
					|| getString(R.string.scheme_recochokuplus).equals(
							uri.getScheme())) {
				if (getString(R.string.host_recoplus_history).equals(
						uri.getHost())
						|| getString(R.string.host_recoplus_login).equals(
								uri.getHost())) {
					final String key = uri
							.getQueryParameter(getString(R.string.param_key));
					final String crid = uri
							.getQueryParameter(getString(R.string.param_crid));
					final String autoReload = uri
							.getQueryParameter(getString(R.string.param_auto_reload));
					category = "KSD";
					label = "";
					Logger.logDebug(TAG, "uri: " + uri);
					// Only the custom-scheme links pass crid. The http links always pass null for
					// it.
					startAutoReload(
							!(getString(R.string.param_auto_reload_off)
									.equals(autoReload)), key, crid);
					launchRequested = true;
				} else if (getString(R.string.host_recoplus_oazukari).equals(
						uri.getHost())) {

					String autoReload = uri
							.getQueryParameter(getString(R.string.param_auto_reload));
					category = "purchases";
					label = "";
					Logger.logDebug(TAG, "uri: " + uri);
					startAutoReload(Boolean.parseBoolean(autoReload), null, null);
					launchRequested = true;
				} else if (getString(R.string.host_megaplus_widget).equals(
						uri.getHost())) {
					Logger.logDebug(TAG, "uri: " + uri);
					if (analyticsTracker != null) {
						analyticsTracker.trackEvent("active",
								LibraryActivity.class.getSimpleName()
										.toString(), "widget", 0);
					}
					// The widget host opens the library page but leaves category null and the
					// return value false, so no scheme event is recorded.
					Intent startIntent = new Intent(this, LibraryActivity.class);
					startIntent.setAction("action_start_library_page");
					startIntent.putExtra("key_value_select_page",
							0);
					startActivity(startIntent);
				} else {
					launchRequested = false;
				}
			} else {
				launchRequested = false;
			}
		} finally {
			// The finally block records the scheme event even if startAutoReload throws. The event
			// is sent only when one of the KSD or purchases branches set category.
			if (category != null) {
				analyticsTracker.trackEvent("scheme",
						category, label, 0);
			}
		}
		return launchRequested;
	}

	/**
	 * KSDイベントのGA処理.
	 * 
	 * @param intent
	 *            Intent
	 * @return ksdflag
	 */
	private boolean handleKsdIntent(Intent intent) {
		boolean launchRequested = false;
		// from notification click.
		if (intent != null && intent.getAction() != null) {
			// Matches notification actions by exact string. Any other action, or a null action,
			// returns false.
			if (intent
					.getAction()
					.equals("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI")
					|| intent
							.getAction()
							.equals("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI_ERROR")) {
				Intent kintent = new Intent(this, MyPageActivity.class);
				kintent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY_FROM_NOTIFICATION_KSD_UPDATE");
				// All extras of the notification intent are copied onto the MyPage intent.
				kintent.putExtras(intent);
				startActivity(kintent);
				launchRequested = true;
				if (intent
						.getAction()
						.equals("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI_ERROR")) {
					// remove_notification_error.
					Intent reset = new Intent(
							"jp.alvono.android.store.ksd.KsdLoaderService.RESET_NOTIFICATION_COUNT");
					reset.setClass(this, KsdLoaderService.class);
					startService(reset);
				}

			} else if (intent
					.getAction()
					.equals("jp.alvono.android.store.fragment.KsdFragment.DOWNLOAD_ERROR")) {
				Intent kintent = new Intent(this, MyPageActivity.class);
				kintent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY_FROM_NOTIFICATION_DOWNLOAD");
				kintent.putExtras(intent);
				startActivity(kintent);
				launchRequested = true;
				Intent reset = new Intent(
						"jp.alvono.android.store.ksd.download.RESET_DOWNLOAD_FAILED_COUNT");
				reset.setClass(this, DownloadService.class);
				startService(reset);
			} else {
				launchRequested = false;
			}
		}
		return launchRequested;
	}

	/**
	 * My Pageイベントのハンドリング.
	 * 
	 * @param intent
	 *            Intent
	 * @return 起動フラグ
	 */
	private boolean handleMyPageIntent(Intent intent) {
		boolean launchRequested = false;
		// from web uri
		String category = null;
		String label = "";

		try {
			if (intent != null) {
				Uri uri = intent.getData();
				if (uri == null) {
					launchRequested = false;
					category = null;
				} else {
					String path = uri.getPath();
					// Only the megaplus scheme combined with the mypage host is handled. category
					// is set before the path is checked, so every such URI is tracked.
					if (getString(R.string.scheme_megaplus).equals(
							uri.getScheme())
							&& getString(R.string.host_megaplus_mypage)
									.equals(uri.getHost())) {
						// My page
						category = "mypage";

						if (getString(R.string.path_megaplus_mypage_album)
								.equals(path)) {
							Intent startIntent = new Intent(this,
									MyPageActivity.class);
							startIntent
									.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM");
							startActivity(startIntent);
							launchRequested = true;
						} else if (getString(R.string.path_megaplus_mypage_prepaid)
								.equals(path)) {
							Intent startIntent = new Intent(this,
									MyPageActivity.class);
							startIntent
									.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE_PREPAID");
							startActivity(startIntent);
							launchRequested = true;
						} else if (getString(R.string.path_megaplus_mypage_wishlist)
								.equals(path)) {
							Intent startIntent = new Intent(this,
									MyPageActivity.class);
							startIntent
									.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
							startActivity(startIntent);
							launchRequested = true;
						} else {
							// An unrecognised or absent path falls back to the plain MyPage
							// screen.
							Intent startIntent = new Intent(this,
									MyPageActivity.class);
							startIntent
									.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE");
							startActivity(startIntent);
							launchRequested = true;
						}
					} else {
						launchRequested = false;
					}
				}
			}
		} finally {
			if (category != null) {
				analyticsTracker.trackEvent("scheme",
						category, label, 0);
			}
		}
		return launchRequested;
	}

	/**
	 * ホーム画面が表示されているかどうかを返す.<br>
	 * MenuActivityのHomeFragmentのみ対応.
	 * 
	 * @return 表示されている場合はtrue
	 */
	private boolean isHomeFragmentShown() {
		return ((this instanceof MenuActivity) && (currentFragment instanceof HomeFragment));
	}

	public void showMyArtistRegisterDialog(int myArtistState, int from,
			String id, String name, String label) {
		MyArtistRegisterDialogFragment dialog = new MyArtistRegisterDialogFragment();

		Bundle args = new Bundle();
		args.putInt("key_my_artist_state",
				myArtistState);

		try {
			long artistId = Long.valueOf(id);

			// The artist id and name are added only when the id is 0 or greater and the name is
			// non-empty. For example, "-1", "abc" or a null id leaves both out. The state and
			// label are always added.
			if ((-1 < artistId)
					&& !TextUtils.isEmpty(name)) {
				args.putLong("key_artist_id",
						artistId);
				args.putString("key_artist_name",
						name);
			}
		} catch (Exception e) {
			// 不正なアーティストIDは無視する
		}

		args.putString("analytics_register_label", label);
		dialog.setArguments(args);
		dialog.setListener(this);

		showFragment(dialog);
	}

	@Override
	public void onRegisterSucceeded(String type, String label) {
	}

	@Override
	public void onRegisterFailed(MyArtistManager.ResultCode resultCode,
			String label) {
	}

	/**
	 * bottomBar and miniPlayerBar must already be assigned, and both are always hidden or shown
	 * together.
	 */
	public void hideBottomBar() {
		bottomBar.setVisibility(View.GONE);
		miniPlayerBar.setVisibility(View.GONE);
	}

	public void showBottomBar() {
		bottomBar.setVisibility(View.VISIBLE);
		miniPlayerBar.setVisibility(View.VISIBLE);
	}

	public boolean isUnlocked() {
		return !locked;
	}

	/**
	 * recordAppIndexView.
	 * 
	 * @param uri
	 *            Uri
	 */
	protected void recordAppIndexView(Uri uri) {
		if (uri != null) {
			// Remove leading slashes from the scheme-specific part.
			String path = uri.getSchemeSpecificPart().substring(2);
			// Create App Indexing uri
			Uri appIndexUri = BaseActivity.appIndexUri.buildUpon()
					.appendEncodedPath(path).build();
			Logger.logDebug(TAG, "App index uri: " + appIndexUri.toString());
			Action viewAction = Actions.newView("",
					appIndexUri.toString());
			Task<Void> task = FirebaseUserActions.getInstance().start(
					viewAction);

			task.addOnSuccessListener(new OnSuccessListener<Void>() {
				private void handleRecorded(Void aVoid) {
					Logger.logDebug(TAG,
							"App Indexing API: Recorded view successfully.");
				}

				@Override
				public void onSuccess(Void arg0) {
					handleRecorded(arg0);
				}
			});
			task.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Logger.logError(TAG,
							"App Indexing API: There was an error recording the view."
									+ e);
				}
			});
		}
	}

	/**
	 * recordAppIndexEnd.
	 * 
	 * @param uri
	 *            Uri
	 */
	protected void recordAppIndexEnd(Uri uri) {
		// Builds the URI the same way as recordAppIndexView, so the end action matches the view
		// that was started.
		if (uri != null) {
			// Remove leading slashes from the scheme-specific part.
			String path = uri.getSchemeSpecificPart().substring(2);
			// Create App Indexing uri
			Uri appIndexUri = BaseActivity.appIndexUri.buildUpon()
					.appendEncodedPath(path).build();
			Logger.logInfo(TAG, "App index uri: " + appIndexUri.toString());
			Action viewEndAction = Actions.newView("",
					appIndexUri.toString());
			Task<Void> endTask = FirebaseUserActions.getInstance().end(
					viewEndAction);
			endTask.addOnSuccessListener(new OnSuccessListener<Void>() {
				private void handleRecorded(Void aVoid) {
					Logger.logDebug(TAG,
							"App Indexing API: Recorded view end successfully.");
				}

				@Override
				public void onSuccess(Void arg0) {
					handleRecorded(arg0);
				}
			});
			endTask.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Logger.logError(
							TAG,
							"App Indexing API: There was an error when end recording the view."
									+ e);
				}
			});
		}
	}

	/**
	 * Referrer is taken only from the launching intent's extras, as read by getReferrerFromIntent.
	 */
	@Override
	public Uri getReferrer() {
		return getReferrerFromIntent();
	}

	/**
	 * Try to retrieve the intent extra EXTRA_REFERRER but fall back to
	 * EXTRA_REFERRER_NAME if not set.
	 *
	 * @return referrer or null if none is set
	 */
	private Uri getReferrerFromIntent() {
		// EXTRA_REFERRER is preferred. EXTRA_REFERRER_NAME is parsed only when it is absent, and
		// null is returned when neither is set.
		Intent intent = getIntent();
		Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
		if (referrer == null) {
			String referrerName = intent
					.getStringExtra(Intent.EXTRA_REFERRER_NAME);
			if (referrerName != null) {
				try {
					referrer = Uri.parse(referrerName);
				} catch (ParseException e) {
					return null;
				}
			}
		}
		return referrer;
	}

	/**
	 * AppFrontへのHTTPアクセス.
	 *
	 * @param path
	 *            リクエストアドレス
	 */
	protected void requestAppFront(final String path) {
		// Each call starts its own thread, so the KPI request runs off the UI thread. Nothing is
		// returned to the caller.
		Thread thread = new Thread() {
			@Override
			public void run() {
				AppFrontApiHelper appFrontApi = null;
				appFrontApi = new AppFrontApiHelper(BaseActivity.this);
				KpiRequest mKpiRequest = new KpiRequest(BaseActivity.this);
				mKpiRequest.setPath(path);
				appFrontApi.execute(mKpiRequest, null);
			}
		};
		thread.start();
	}

	/**
	 * Events are recorded only for http or https referrers and for the Google search app. A
	 * referrer from the app crawler records nothing.
	 */
	protected void logAppIndexReferrer(Intent intent) {
		Logger.logInfo(TAG, "AppIndexGA");
		Uri referrerUri = getReferrer();
		if (referrerUri != null) {
			String category = null;
			String label = "";
			String scheme = referrerUri.getScheme();
			if (scheme.equals("http") || scheme.equals("https")) {
				String host = referrerUri.getHost();
				Logger.logInfo(TAG, "Uri: " + referrerUri.toString());
				category = "view";
				label = "view";
				// category and label stay "view" unless the intent carries data, in which case
				// they are derived from that URI.
				if (intent.getData() != null) {
					category = getEventCategory(intent.getData());
					label = getEventLabel(intent.getData());
				}
				// Tracking of Android App Indexing API to GoogleAnalytics
				Logger.logInfo(TAG, "App Index GA" + " - Catagory: "
						+ "App_Indexing" + " - Event: " + category
						+ " - Label: " + label);
				analyticsTracker.trackEvent("App_Indexing", category,
						label, 0);
			} else if (scheme.equals("android-app")) {
				Logger.logInfo(TAG, "AppIndex: " + referrerUri);
				AndroidAppUri androidAppUri = AndroidAppUri
						.newAndroidAppUri(referrerUri);
				String packageName = androidAppUri.getPackageName();
				if ("com.google.android.googlequicksearchbox".equals(packageName)) {
					// From google search.
					Logger.logInfo(TAG,
							"Uri: " + androidAppUri.getDeepLinkUri().toString());
					category = "view";
					label = "view";
					if (intent.getData() != null) {
						category = getEventCategory(intent.getData());
						label = getEventLabel(intent.getData());
					}
					Logger.logInfo(TAG, "App Index GA" + " - Catagory: "
							+ "App_Indexing" + " - Event: " + category
							+ " - Label: " + label);
					analyticsTracker.trackEvent("App_Indexing", category,
							label, 0);
				} else if ("com.google.appcrawler"
						.equals(packageName)) {
					// From app crawler: nothing is recorded.
				}
			}
		}
	}
}
