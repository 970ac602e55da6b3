/*
 * Builds the lock screen settings screen: a list holding an enable switch (plus, on phones with
 * Ice Cream Sandwich or later, a "default" switch) and, on phones only, a footer for picking a
 * wallpaper, previewing it and choosing a clock color. Switch changes are written to
 * LockScreenPreferences and re-register the shared RemoteControlManager with the current track and
 * play state. The footer buttons are enabled only while the lock screen is on and the default type
 * is off. A wallpaper pick goes out with request code 0 or 1, and onActivityResult turns the
 * result into a file path; when a crop app can be launched it returns with request code 3 and
 * writes to a file made by createWallpaperFile. setupList must run before any switch fires,
 * because it sets lockScreenManager; context lives from onAttach until onDestroy.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.Switch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.LockScreenSettingAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.ksd.download.DownloadFileUtil;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.remote.RemoteControlManager;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.util.StoreDialogs;
import jp.alvono.android.store.mediaservice.MediaStateControlEventReceiver;

/**
 * Acts as the list's item click listener so that tapping anywhere on a row flips that row's
 * switch.
 */
public class LockScreenSettingFragment extends BaseListFragment implements AdapterView.OnItemClickListener{

	public static final String logTag = LockScreenSettingFragment.class.getSimpleName();

	/**
	 * Application context taken in onAttach and set to null in onDestroy; it is used for strings,
	 * preferences and the remote control manager.
	 */
	private Context context;
	private LockScreenSettingAdapter adapter;
	private RemoteControlManager lockScreenManager;
	private TextView fileNameText;
	private TextView clockColorText;
	private Button wallpaperButton;
	private Button prevButton;
	private Button clockColorButton;
	/**
	 * Set to true only by the headset dialog's onNegative callback and read then reset in
	 * onDismissed, so a dismissal without that callback unchecks the default switch.
	 */
	private boolean headsetConfirmed = false;
	/**
	 * Set in startCropIntent just before the crop activity starts with request code 3, and read
	 * back when that request returns.
	 */
	private Uri cropOutputUri;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		return inflater.inflate(R.layout.fragment_lock_screen, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupList();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The footer text exists only on phones; it is refreshed here because a pick or preview
		// may have changed the wallpaper, and getWallpaperPath also clears a stored URI whose file
		// is gone.
		if(fileNameText != null) {
			String path = getWallpaperPath();
			Logger.logDebug(logTag, "exist path name : " + path);
			fileNameText.setText(context.getString(R.string.lock_screen_setting_wallpaper_file_name, path));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setFocusable(false);
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter before clearing it so the list does not draw from an emptied
		// adapter.
		if(getListView() != null) {
			getListView().setAdapter(null);
		}
		if(adapter != null) {
			adapter.clear();
		}
		adapter = null;

		PermissionController.dismissBatteryOptimizationDialog();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs before context is set to null, because logLockScreenSetting reads preferences
		// through it.
		logLockScreenSetting();
		context = null;
		lockScreenManager = null;
	}

	/*
	 * 一覧取得
	 */
	private void setupList() {
		ListView list = getListView();
		list.setOnItemClickListener(this);

		// Creates the shared manager the first time, so the switch listener always has one to
		// call.
		if (!RemoteControlManager.isInstanceCreated()) {
			RemoteControlManager.createInstance(context);
		}
		lockScreenManager = RemoteControlManager.getInstance();

		// Row order matters: onItemClick treats position 0 as the enable row and position 1 as the
		// default row, and on tablets or older releases only row 0 exists.
		List<String> LockScreenSettingList = new ArrayList<>();
		LockScreenSettingList.add(context.getString(R.string.settings_title_lock));

		//tabletではデフォルトが存在しない
		if(isPhone() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LockScreenSettingList.add(context.getString(R.string.lock_screen_setting_default));
		}

		// ロック画面の切替リスナーを準備
		adapter = new LockScreenSettingAdapter(getActivity(), R.layout.adapter_lockscreen_item, LockScreenSettingList , switchCheckListener);

		//ボトムエリアの作成とリスナーの登録
		if(isPhone()) {
			// The footer is added before setListAdapter and is not selectable; on tablets it is
			// never built, so every footer field stays null.
			list.addFooterView(createFooterView(), null, false);
		}

		setListAdapter(adapter);
	}

	/**
	 * 壁紙選択等のボットムエリアの生成
	 * @return 　ボットムエリアのView
	 */
	private View createFooterView() {
		//ビューの生成
		View view = getLayoutInflater(null).inflate(R.layout.adapter_lockscreen_footer_item, null);
		//ボタンの生成
		wallpaperButton = (Button) view.findViewById(R.id.lock_screen_wallpaper_btn);
		prevButton = (Button) view.findViewById(R.id.lock_screen_prev_btn);
		clockColorButton = (Button) view.findViewById(R.id.lock_screen_clock_color_btn);

		//リスナーの登録
		wallpaperButton.setOnClickListener(footerClickListener);
		prevButton.setOnClickListener(footerClickListener);
		clockColorButton.setOnClickListener(footerClickListener);

		//表示テキストの設定
		fileNameText = (TextView) view.findViewById(R.id.lock_screen_text_footer_2);
		clockColorText = (TextView) view.findViewById(R.id.lock_screen_clock_color_text);

		String colorName = LockScreenPreferences.getClockColorType(context);
		clockColorText.setText(context.getString(R.string.lock_screen_setting_wallpaper_clock_color, colorName));
		String path = getWallpaperPath();
		Logger.logDebug(logTag, "exist path name : " + path);
		fileNameText.setText(context.getString(R.string.lock_screen_setting_wallpaper_file_name, path));

		// The footer starts disabled; only switchCheckListener turns it on, once the lock screen
		// is on and the type is custom.
		setFooterEnabled(false);

		return view;
	}

	/**
	 * フッターボタンの有効・無効状態の切替
	 * @param enabled are footer enable
	 */
	private void setFooterEnabled(boolean enabled) {
		// On tablets the buttons are null, so this call does nothing there.
		if(wallpaperButton != null && clockColorButton != null && prevButton != null) {
			wallpaperButton.setEnabled(enabled);
			clockColorButton.setEnabled(enabled);
			prevButton.setEnabled(enabled);
		}
	}

	/**
	 * リスナー
	 * @param parent parent view
	 * @param view the view
	 * @param position position of item
	 * @param id id of item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The default row is flipped only while the lock screen is enabled; any other position,
		// such as the footer, is ignored.
		switch (position) {
			case 0:
				Switch lockScreenSwitch = (Switch) view.findViewById(R.id.lock_screen_switch);
				lockScreenSwitch.setChecked(!lockScreenSwitch.isChecked());
				break;
			case 1:
				if (LockScreenPreferences.isLockScreenEnabled(getActivity().getApplicationContext())) {
					Switch defaultSwitch = (Switch) view.findViewById(R.id.lock_screen_switch);
					if(defaultSwitch != null) {
						defaultSwitch.setChecked(!defaultSwitch.isChecked());
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.lock_screen_setting_title);
	}

	@Override
	public boolean hasTitle() {
		return false;
	}

	/*
	 * アクティビティからの帰還
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 0 (ACTION_GET_CONTENT, before KitKat) and 1 (ACTION_OPEN_DOCUMENT) come from the
		// wallpaper button, and code 3 comes from the crop activity.
		if(data != null && resultCode == Activity.RESULT_OK
				&& (requestCode == 0 || requestCode == 1)) {
			// selected image
			Uri uri = null;
			String path = null;

			if (data != null && requestCode == 0) {
				uri = data.getData();
			} else if (data != null && requestCode == 1) {
				if (context != null) {
					uri = data.getData();
					// A media document URI is resolved to a file path through two MediaStore
					// queries; when that works the path is stored directly, crop is skipped and
					// the method returns.
					if (uri != null && isMediaDocument(uri)) {
						path = getDocumentImagePath(context, uri);
						if (!TextUtils.isEmpty(path)) {
							LockScreenPreferences.setWallpaperUri(context, Uri.fromFile(new File(path)).toString());
							addFragment(new LockScreenPrevFragment());
							return;
						}
					}
				}
			}

			// Otherwise a crop is tried; if startCropIntent returns false, the path is read from
			// the MediaStore DATA column and stored, provided one was found.
			try {
				if (uri != null && !startCropIntent(uri)) {
					String pathColumn = null;
					pathColumn = getDataColumnPath(uri);
					if (!TextUtils.isEmpty(path)) {
						pathColumn = path;
					}
					if (pathColumn != null) {
						LockScreenPreferences.setWallpaperUri(context, Uri.fromFile(new File(pathColumn)).toString());
						addFragment(new LockScreenPrevFragment());
					}
				}
			} catch (Exception e) {
				Logger.logErrorException(logTag, e);
				String pathColumn = getDataColumnPath(uri);
				if (!TextUtils.isEmpty(path)) {
					pathColumn = path;
				}
				if (pathColumn != null) {
					LockScreenPreferences.setWallpaperUri(context, Uri.fromFile(new File(pathColumn)).toString());
					addFragment(new LockScreenPrevFragment());
				}
			}

		} else if(requestCode == 3
				&& resultCode == Activity.RESULT_OK) {
			//ロック画面設定をファイル名に変更
			LockScreenPreferences.setWallpaperUri(getActivity(), cropOutputUri.toString());
			addFragment(new LockScreenPrevFragment());
		} else {
			// Cancelled picks, null data and unknown codes are only logged.
			Logger.logError(logTag, "error");
		}
	}

	/**
	 * 終了時のログネタ（解析）処理
	 */
	private void logLockScreenSetting() {
		try {
			// Sends an event only when the lock screen is on: type "default" with an empty color,
			// or "custom" with the stored clock color. Exceptions are swallowed so that teardown
			// goes on.
			if (LockScreenPreferences.isLockScreenEnabled(context)) {
				String type;
				String color;
				if (LockScreenPreferences.isLockScreenTypeDefault(context)) {
					type = "default";
					color = "";
				} else {
					type = "custom";
					color = LockScreenPreferences.getClockColorType(context);
				}
				AnalyticsTracker.getInstance().trackEvent("Lock_Screen", type, color, 0);
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * クロップ処理のIntent
	 * @param uri 画像のUri
	 * @return true/false
	 */
	private boolean startCropIntent(Uri uri) {
		// クロップ可能なクロップアプリがあるか確認
		Intent intent = new Intent("com.android.camera.action.CROP").setType("image/*");
		// Grants read and write access on the picked URI to the camera package before asking who
		// handles the crop action.
		context.grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> CropAppsList = null;
		try {
			CropAppsList = packageManager.queryIntentActivities(intent, 0);
			// An empty match list returns false, and the caller then stores the uncropped image
			// instead.
			if (CropAppsList.size() == 0) {
				return false;
			}
		} catch (NullPointerException e) {
			Logger.logErrorException(logTag, e);
		}

		if (CropAppsList == null) {
			return false;
		}

		// Without an output file there is nowhere to write the crop, so the caller falls back as
		// well.
		File file = createWallpaperFile();

		if(file == null) {
			return false;
		}

		intent.setData(uri);
		cropOutputUri = Uri.fromFile(file);

		Display currDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		currDisplay.getMetrics(dm);

		int x = dm.widthPixels;
		// The crop fills the screen minus the jacket area: on a 1080x1920 display with a 300px
		// lock_jacket_height, outputX is 1080 and outputY is 1620, and the aspect ratio is set to
		// the same 1080:1620.
		int y = dm.heightPixels - getActivity().getResources().getDimensionPixelSize(R.dimen.lock_jacket_height);
		Logger.logDebug(logTag, "Height : " + y);
		Logger.logDebug(logTag, "Width : " + x);

		intent.putExtra("outputX",x);
		intent.putExtra("outputY",y);
		intent.putExtra("aspectX",x);
		intent.putExtra("aspectY",y);
		intent.putExtra("scale",true);
		// With return-data false and EXTRA_OUTPUT set, the cropped image is written to
		// cropOutputUri as a JPEG instead of being returned in the result intent.
		intent.putExtra("return-data",false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
		intent.putExtra("setWallpaper", false);
		intent.putExtra("noFaceDetection", false);
		try {
			// Request code 3 sends the result to the crop branch of onActivityResult.
			startActivityForResult(intent, 3);
		} catch (ActivityNotFoundException e) {
			Logger.logErrorException(logTag, e);
			return false;
		}
		return true;
	}

	/**
	 * デフォルトのホームフォルダを生成し、ロック壁紙のファイルを生成
	 * @return 生成したファイル、もしくはnull
	 */
	private File createWallpaperFile() {
		File file = null;

		//保存先のフォルダを取得とフォルダを作成
		String minZip = DownloadFileUtil.getExternalDownloadRoot(context);
		String dirPath = DownloadFileUtil.appendLockscreenDirectory(context, DownloadFileUtil.appendMainDirectory(context, minZip));
		File dir = new File(dirPath);

		boolean validDir = true;
		// The directory is created only when it is missing, and a failed mkdirs returns null.
		if (!dir.exists()) {
			validDir = dir.mkdirs();
		}
		//エラーなどで作れなければnullを返す
		if (!validDir) {
			return null;
		} else {
			String dirName = dir.getAbsolutePath();
			// The file name is a fixed string resource, so each crop overwrites the same file.
			file = new File(dirName, context.getString(R.string.lock_screen_default_file_name));
		}
		return file;
	}

	/*
	 * タブレットか否か
	 * @return Phone or not
	 */
	private boolean isPhone() {
		// Reads the is_tablet boolean resource; any layout where it is false counts as a phone.
		return !context.getResources().getBoolean(R.bool.is_tablet);
	}

	/**
	 * ロック画面壁紙の利用パスの取得
	 * @return 壁紙のフルパス、もしくは未検出時の文言
	 */
	private String getWallpaperPath() {
		File file = null;
		boolean isExists = false;

		// default value
		String colorName = context.getString(R.string.lock_screen_setting_wallpaper_not_found);
		// Returns the absolute path when the stored URI points to an existing file. If the file is
		// missing, the stored URI is cleared and the "not found" text is returned; with no URI
		// stored, that text is returned and nothing is cleared.
		String uri = LockScreenPreferences.getWallpaperUri(getActivity().getApplicationContext());
		if(uri != null) {
			Uri realUri = Uri.parse(uri);
			if(realUri != null) {
				file = new File(realUri.getPath());
				if(file != null) {
					isExists = file.exists();
				}
				if(isExists) {
					colorName = file.getAbsolutePath();
				} else {
					LockScreenPreferences.clearWallpaperUri(getActivity().getApplicationContext());
				}
			} else {
				LockScreenPreferences.clearWallpaperUri(getActivity().getApplicationContext());
			}
		}

		return colorName;
	}

	/**
	 * テキスト色のダイアログを生成
	 */
	private void showClockColorDialog() {
		final CharSequence[] colorNames;

		// 表示するダイアログを生成
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
		// The tapped label itself is stored as the clock color type, so the preference holds the
		// shown text, which is also what the footer and analytics display.
		colorNames = getResources().getStringArray(R.array.clock_color_selection);

		alertDialog.setTitle(context.getString(R.string.lock_screen_setting_wallpaper_clock_color_select));

		alertDialog.setItems(colorNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String result = colorNames[which].toString();
				LockScreenPreferences.setClockColorType(getActivity().getApplicationContext(), result);
				if(clockColorText != null) {
					clockColorText.setText(context.getString(R.string.lock_screen_setting_wallpaper_clock_color, result));
				}
			}
		});

		AlertDialog dialog = alertDialog.create();
		dialog.show();

		StoreDialogs.disableFocus(dialog);
	}

	/**
	 * ヘッドホンのADSが有効か否かの確認ダイアログを表示。
	 */
	private void showHeadsetDialog(final Switch headset) {
		// Builds the headset confirmation with cancel and OK labels; only onNegative accepts it,
		// while onPositive and onNeutral just dismiss.
		CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(0
				, context.getString(R.string.lock_screen_setting_dialog_headset_confirm_title)
				, context.getString(R.string.lock_screen_setting_dialog_headset_confirm_msg)
				, new String[] { context.getString(R.string.cancel)
				,                context.getString(R.string.ok)});
		dialogFragment.setCallback(new BaseDialogFragment.DialogCallback() {
			@Override
			public void onPositive(DialogFragment dialog, Bundle args, int which) {
				dialog.dismiss();
			}

			@Override
			public void onNeutral(DialogFragment dialog, Bundle args, int which) {
				dialog.dismiss();
			}

			@Override
			public void onNegative(DialogFragment dialog, Bundle args, int which) {
				headsetConfirmed = true;
				dialog.dismiss();
				// ADSの設定を更新
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				// key_head_set defaults to true; only when it is false does accepting register
				// media control and store true.
				boolean control = pref.getBoolean("key_head_set", true);
				if (!control) {
					MediaStateControlEventReceiver.registerMediaControl(context);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("key_head_set", !control);
					editor.commit();
				}
			}

			@Override
			public void onDismissed(DialogFragment dialog, Bundle args, int which) {
				// If the dialog closes without onNegative having run, the default switch passed in
				// is unchecked again; the flag is then reset for the next dialog.
				if (!headsetConfirmed) {
					headset.setChecked(false);
				}
				headsetConfirmed = false;
			}
		}, 0);

		showDialog(dialogFragment);
	}

	private final View.OnClickListener footerClickListener = new View.OnClickListener() {//NOPMD
		@Override
		public void onClick(View view) {

			// Wallpaper picking and preview need the lock screen enabled, but the clock color
			// dialog opens regardless.
			switch (view.getId()) {
				case R.id.lock_screen_wallpaper_btn://壁紙選択

					if (LockScreenPreferences.isLockScreenEnabled(context)) {
						Intent intent;
						int code;
						// Before KitKat the picker uses ACTION_GET_CONTENT with code 0; later
						// releases use ACTION_OPEN_DOCUMENT with code 1, which onActivityResult
						// tries to resolve through the media document provider. A missing picker
						// is only logged.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							code = 0;
						} else {
							intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							code = 1;
						}

						try {
							startActivityForResult(intent, code);
						} catch (ActivityNotFoundException e) {
							Logger.logErrorException(logTag, e);
						}
					}
					break;
				case R.id.lock_screen_prev_btn://壁紙プレビュー
					if (LockScreenPreferences.isLockScreenEnabled(context)) {
						addFragment(new LockScreenPrevFragment());
					}
					break;
				case R.id.lock_screen_clock_color_btn://色選択
					showClockColorDialog();
					break;
				default:
					break;
			}
		}
	};

	private final CompoundButton.OnCheckedChangeListener switchCheckListener = new CompoundButton.OnCheckedChangeListener() {//NOPMD
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Switches are told apart by their tag, which must equal the displayed label string
			// set up in setupList.
			Switch switchButton = (Switch) buttonView;
			String value = (String) switchButton.getTag();

			if(TextUtils.equals(value, context.getString(R.string.settings_title_lock))) {

				//ロック画面設定を変更
				boolean beforeBool = LockScreenPreferences.isLockScreenEnabled(context);
				LockScreenPreferences.setLockScreenEnabled(context, isChecked);
				if(beforeBool != isChecked) {
					int mode;

					//ロック画面のON/OFF
					if(isChecked) {
						//Mediaがロック画面になれるようにする。
						if(SessionState.isPlaying()) {
							mode = RemoteControlClient.PLAYSTATE_PLAYING;
						} else {
							mode = RemoteControlClient.PLAYSTATE_PAUSED;
						}
						lockScreenManager.register(SessionState.getTrackPath(), mode);
						showToast(context.getString(R.string.lock_screen_setting_valid));
					} else {
						// On Android O and later, turning the lock screen off may show the battery
						// optimization dialog, which onDestroyView dismisses.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if(PermissionController.isBatteryOptimizationNeeded(context)) {
								PermissionController.showBatteryOptimizationDialog(LockScreenSettingFragment.this.activity);
							}
						}

						lockScreenManager.unregister();
						// After unregistering, the device receiver is registered again if the
						// manager needs it.
						lockScreenManager.registerDeviceReceiverIfNeeded();
						showToast(context.getString(R.string.lock_screen_setting_invalid));
					}

					//ListViewを更新
					LockScreenSettingFragment.this.adapter.notifyDataSetChanged();
				}

				// Recomputed on every callback: the footer is on only when the lock screen is
				// enabled and the type is custom.
				if(isChecked && !LockScreenPreferences.isLockScreenTypeDefault(context)) {
					setFooterEnabled(true);
				} else {
					setFooterEnabled(false);
				}
			} else if(TextUtils.equals(value, context.getString(R.string.lock_screen_setting_default))) {
				//デフォルトの設定を変更
				boolean bool = LockScreenPreferences.isLockScreenTypeDefault(context);
				LockScreenPreferences.setLockScreenTypeDefault(context, isChecked);
				if(bool != isChecked) {
					//ロック画面を再登録
					lockScreenManager.unregister();
					int mode;
					if (!SessionState.isPlaying()) {
						mode = RemoteControlClient.PLAYSTATE_PAUSED;
					} else {
						mode = RemoteControlClient.PLAYSTATE_PLAYING;
					}
					lockScreenManager.registerDeviceReceiverIfNeeded();
					lockScreenManager.register(SessionState.getTrackPath(), mode);

					//壁紙の保存先を準備
					createWallpaperFile();

					// Switching to default disables the footer and asks for headset confirmation
					// only when key_head_set is false; switching to custom enables the footer.
					if(isChecked) {
						setFooterEnabled(false);

						 // Headsetの確認
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
						boolean control = pref.getBoolean("key_head_set", true);
						if (!control){
							showHeadsetDialog(switchButton);
						}

					} else {
						setFooterEnabled(true);
					}

				}
			}
		}
	};

	/**
	 * Reads the DATA column from the first row for the URI; it returns null when there is no
	 * cursor, no row or an exception, and the cursor is closed in every case.
	 */
	private String getDataColumnPath(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				return cursor.getString(columnIndex);
			}
		} catch (Exception e) {
			Logger.logErrorException(logTag, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// for KitKat or later
	private boolean isMediaDocument(Uri uri) {
		// Only URIs from the media documents provider go through getDocumentImagePath.
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	// for KitKat or later
	private String getDocumentImagePath(Context context, Uri imageUri) {
		Cursor cursor = null;
		String imagePath = null;
		ContentResolver contentResolver = context.getContentResolver();
		// Id
		String imageId = null;
		try {
			String documentId = null;
			cursor = contentResolver.query(imageUri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				documentId = cursor.getString(cursor.getColumnIndex("document_id"));
			}

			if (!TextUtils.isEmpty(documentId)) {
				String[] contentId = documentId.split(":");
				String category = contentId[0];
				if (category != null && category.contains("image")) {
					imageId = contentId[1];
				}
			}
		} catch (Exception ignore) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// path
		if (!TextUtils.isEmpty(imageId)) {
			cursor = null;
			try {
				// The id is passed as a selection argument and is not joined into the selection
				// string.
				cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{imageId}, null);
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				}
			} catch (Exception ignore) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return imagePath;
	}

}
