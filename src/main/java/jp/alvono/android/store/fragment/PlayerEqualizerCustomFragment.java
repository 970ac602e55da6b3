/*
 * Shows a dialog that previews an equalizer preset on the playing audio and then either keeps it
 * or rolls it back. On setup the preset stored under key_preset_no is remembered, the chosen
 * preset is written there at once, and MediaService is told to reapply effects, so the sound
 * changes before the user confirms. Band sliders, the equalizer and bass-boost toggles and the
 * volume bar drive the service through startService intents, while band levels and switch states
 * live in static arrays on EqualizerCustomFragment that other code shares. The reflect button sets
 * finished and stores the choice, and closing without the custom preset restores the remembered
 * preset itself and also sets finished; any other way out leaves finished false, so onDestroyView
 * writes the remembered preset back. A receiver for audio-becoming-noisy events is registered in
 * onCreate and removed in onDestroy.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.PlayerCommonDialogFragment;
import jp.alvono.android.store.equalizer.BassBoostController;
import jp.alvono.android.store.equalizer.EqualizerPresets;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.view.VerticalSeekBar;

/**************************************************************************************************
 * カスタムイコライザーダイアログを表示する.
 */
public class PlayerEqualizerCustomFragment extends PlayerCommonDialogFragment implements View.OnClickListener, VerticalSeekBar.OnVerticalSeekBarChangeListener
{
	/***********************************************************************************************
	 * クラス共通定数
	 **********************************************************************************************/
	/** クラス名タグ */
	public static String TAG = PlayerEqualizerCustomFragment.class.getSimpleName();

	/***********************************************************************************************
	 * クラス変数
	 **********************************************************************************************/
	/** バスブーストレイアウト */
	private LinearLayout bassBoostLayout;
	/** オーディオマネージャー */
	private AudioManager audioManager;
	/** コンテキスト */
	protected Context appContext;
	/** 保存前のプリセット */
	private int savedPreset;
	/** プリセット */
	private int selectedPreset;
	/** タイトル部 */
	private TextView titleText;
	/** 終了ボタン */
	private ImageButton closeButton;
	/** プリセット表示部 */
	private TextView presetNameText;
	/** ボリューム表示部 */
	private TextView volumeText;
	/** イコライザー１スライダー */
	private VerticalSeekBar equalizerSeek1;
	/** イコライザー２スライダー */
	private VerticalSeekBar equalizerSeek2;
	/** イコライザー３スライダー */
	private VerticalSeekBar equalizerSeek3;
	/** イコライザー４スライダー */
	private VerticalSeekBar equalizerSeek4;
	/** イコライザー５スライダー */
	private VerticalSeekBar equalizerSeek5;
	/** 再生ボタン　*/
	private Button playButton;
	/** 一時停止ボタン　*/
	private Button pauseButton;
	/** リセットボタン　*/
	private Button resetButton;
	/** 反映ボタン */
	private Button reflectionButton;
	/** イコライザー On/Off */
	private ToggleButton equalizerSwitch;
	/** バスブースト On/Off */
	private ToggleButton bassBoostSwitch;
	/** ボリュームスライダー */
	private SeekBar volumeSeekBar;
	/** 最大ボリューム数 */
	private int maxVolume = 0;
	/** イコライザー最初のバンドレベル */
	private short currentGain;
	/** カスタムフラグ */
	private boolean customPreset = false;
	/** 終了フラグ　*/
	private boolean finished = false;
	/** イコライザーボタングループ */
	private LinearLayout switchGroup;
	/** ボリュームグループ */
	private LinearLayout volumeGroup;
	/** ボリュームアイコン */
	protected ImageView volumeIcon;

	/***********************************************************************************************
	 * selectedPreset番号のイコライザーダイアログの新しいインスタンスを返します.
	 *
	 * @param selectedPreset アクティビティにより選択されたプリセット
	 **********************************************************************************************/
	public static PlayerEqualizerCustomFragment newInstance(int selectedPreset)
	{
		// ダイアログインスタンス
		PlayerEqualizerCustomFragment fragment = new PlayerEqualizerCustomFragment();
		// プリセット番号を引数として追加
		Bundle argument = new Bundle();
		// The selected preset travels in the arguments, so initViews reads it back with the same
		// key even after the fragment is recreated; if the key were missing, getInt would give 0,
		// which is the Off preset.
		argument.putInt("key_selected_presetno", selectedPreset);
		fragment.setArguments(argument);
		// 初期化済みのインスタンスを返す
		return fragment;
	}

	/***********************************************************************************************
	 * onAttach コールバック
	 *
	 * @param activity 親アクティビティ
	 **********************************************************************************************/
	@Override
	public void onAttach(Activity activity)
	{
		// The application context is kept instead of the activity. The receiver registration, the
		// startService calls and every preference read and write made later all go through this
		// one context, which outlives this fragment's view.
		super.onAttach(activity);
		// コンテキスト取得
		appContext = activity.getApplicationContext();
	}

	/***********************************************************************************************
	 * onCreate コールバック
	 *
	 ***********************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// appContext is set in onAttach, which runs before onCreate. The receiver is registered on
		// the application context and unregistered on that same context in onDestroy.
		super.onCreate(savedInstanceState);
        // イヤホンコネクターの状態が変化を検出するインテントフィルターを定義
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // ブロードキャストレシーバを登録
        appContext.registerReceiver(noisyReceiver, filter);
	}

	/***********************************************************************************************
	 * onCreateView コールバック
	 *
	 * @param inflater 親フラグメントにより渡されるインフレータ
	 * @param container 親フラグメントにより渡されるコンテナ
	 * @param savedInstanceState 保存されたインスタンス状態
	 * @return 生成したビュー
	 **********************************************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The title feature has to be requested before the dialog's content is set, so this runs
		// before inflation. getDialog() returns a dialog here only while the fragment is shown as
		// a dialog.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// ビューを取得
		View view = inflater.inflate(R.layout.fragment_player_equalizer_custom, null);
		// 注意：ビューの中からインスタンスを取得すること
		// ビューの初期化
		initViews(view);

		// ビューを返す
		return view;
	}

	/***********************************************************************************************
	 * onStart コールバック
	 *
	 **********************************************************************************************/
	@Override
	public void onStart()
	{
		// Nothing extra happens on start, because all view state is built in onCreateView through
		// initViews.
		super.onStart();
	}

	/***********************************************************************************************
	 * onStop コールバック
	 *
	 **********************************************************************************************/
	@Override
	public void onStop()
	{
		// Dismissing in onStop means the dialog never survives the screen going to the background.
		// The dismissal then leads to onDestroyView, which restores the remembered preset unless
		// finished is already set.
		super.onStop();

		// フラグメントダイアログ終了
		dismiss();
	}

	/***********************************************************************************************
	 * onDestroyView コールバック
	 *
	 **********************************************************************************************/
	@Override
	public void onDestroyView()
	{
		// Any exit that neither confirmed the choice nor already restored the preset arrives here
		// with finished still false. In that case the preset that was active before the dialog
		// opened is written back, and the service is told to reapply it.
		if (!finished)
		{
			// 保存済みプリセットを設定
			savePreset(savedPreset);
		}

		// オーディオマネージャー解放
		audioManager = null;

		super.onDestroyView();
	}

	/***********************************************************************************************
	 * onDestroy コールバック
	 *
	 **********************************************************************************************/
	@Override
	public void onDestroy()
	{
		if (noisyReceiver != null)
		{
			// Android throws IllegalArgumentException when a receiver is not currently registered,
			// for example if registration in onCreate never happened, so that case is swallowed
			// here.
			try
			{
				// The receiver is removed from appContext, the same context it was registered on,
				// because a receiver can only be unregistered from the context that registered it.
				appContext.unregisterReceiver(noisyReceiver);
			}
			catch (IllegalArgumentException e)
			{
				// 何もしない
			}
		}

		super.onDestroy();
	}

	/***********************************************************************************************
	 * onClick コールバック
	 *
	 **********************************************************************************************/
	@Override
	public void onClick(View view)
	{
		// クリックに対応した動作で分岐
		switch (view.getId())
		{
				// Close and reset share one path. With the custom preset (number 8) the user is
				// asked to confirm through common dialog type 2, whose negative result is handled
				// in onNegative. Otherwise the remembered preset is restored at once, and finished
				// is set so that onDestroyView does not restore it a second time. The listener
				// then gets a negative notification before the dialog is dismissed.
				case R.id.btn_close
				:case R.id.equalizer_button_reset
				:
					if (customPreset)
					{
						// 確認ダイアログを表示
						showCommonDialog(2, null, null,
								appContext.getString(R.string.equalizer_dialog_cancel_message),
								new String[]
								{
										appContext.getString(R.string.cancel), appContext.getString(R.string.ok)
								});
					}
					else
					{
						// 終了フラグOn
						finished = true;
						// 保存済みプリセットを設定
						savePreset(savedPreset);
						// 終了メッセージ表示
						showToast(appContext.getString(R.string.equalizer_canceled));
						// リスナー通知
						notifyNegative(null);
						// ダイアログ表示終了
						dismiss();
					}

					break;

				// switchStates is updated before the service is told. onProgressChanged sends
				// nothing unless the equalizer entry is 1, so this order lets the five band
				// resends below go through.
				case R.id.equalizer_button_equalizer_switch
				:
					if (equalizerSwitch.isChecked())
					{// イコライザーＯｎならば
						// 状態を変更
						EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.EQUALIZER_INDEX] = 1;

						// Service へイコライザーＯｎを通知
						// 通知用Intent
						Intent intent = new Intent(appContext, MediaService.class);

						// Serviceアクション設定
						intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_EQUALIZER_ENABLE");
						// オーディオエフェクトステータスセット
						intent.putExtra("equalizer_enable", equalizerSwitch.isChecked());
						// イコライザーOnOff通知
						appContext.startService(intent);

						// イコライザースライダーが動いた時の処理を実行
						onProgressChanged(equalizerSeek1, equalizerSeek1.getProgress(), false);
						onProgressChanged(equalizerSeek2, equalizerSeek2.getProgress(), false);
						onProgressChanged(equalizerSeek3, equalizerSeek3.getProgress(), false);
						onProgressChanged(equalizerSeek4, equalizerSeek4.getProgress(), false);
						onProgressChanged(equalizerSeek5, equalizerSeek5.getProgress(), false);
					}
					else
					{// イコライザーＯｆｆならば
						// 状態を変更
						EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.EQUALIZER_INDEX] = 0;

						// Service へイコライザーＯｆｆを通知
						// 通知用Intent
						Intent intent = new Intent(appContext, MediaService.class);

						// Serviceアクション設定
						intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_EQUALIZER_ENABLE");
						// オーディオエフェクトステータスセット
						intent.putExtra("equalizer_enable", equalizerSwitch.isChecked());
						// イコライザーOnOff通知
						appContext.startService(intent);
					}

					break;

				// Bass boost is switched both on the shared BassBoostController and in the
				// service, and SWITCH_STATES records the choice. That state reaches preferences
				// only through onReflectPressed with the custom preset, or through the Samsung
				// reset in loadSettings.
				case R.id.equalizer_button_bassboost_switch
				:
					if (bassBoostSwitch.isChecked())
					{// バスブーストＯｎならば
						// 状態を変更
						EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX] = 1;
						// バスブーストを有効にする
						EqualizerCustomFragment.bassBoostController.setBassBoostEnabled(true);

						// Service へバスブーストＯｎを通知
						// 通知用Intent
						Intent intent = new Intent(appContext, MediaService.class);

						// Serviceアクション設定
						intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BASS_BOOST_ENABLE");
						// オーディオエフェクトステータスセット
						intent.putExtra("bass_boost_enable", bassBoostSwitch.isChecked());
						// バスブーストOnOff通知
						appContext.startService(intent);
					}
					else
					{// バスブーストＯｆｆならば
						// 状態を変更
						EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX] = 0;
						// バスブーストを無効にする
						EqualizerCustomFragment.bassBoostController.setBassBoostEnabled(false);

						// Service へバスブーストＯｆｆを通知
						// 通知用Intent
						Intent intent = new Intent(appContext, MediaService.class);

						// Serviceアクション設定
						intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BASS_BOOST_ENABLE");
						// オーディオエフェクトステータスセット
						intent.putExtra("bass_boost_enable", bassBoostSwitch.isChecked());
						// バスブーストOnOff通知
						appContext.startService(intent);
					}

					break;

				// Play first pushes the current equalizer settings, then switches the buttons to
				// the playing layout, and only then starts playback through the hosting
				// MusicPlayerActivity.
				case R.id.equalizer_button_play
				:
					onPlayPressed();
					break;

				// The hosting activity must be a MusicPlayerActivity or the cast throws
				// ClassCastException. After pausing, the buttons are set to the stopped layout
				// from the argument, without reading SessionState again.
				case R.id.equalizer_button_pause
				:
					((MusicPlayerActivity) getActivity()).pauseTrack();
					updatePlayPauseButtons(false);
					break;

				// Reflect is the only path that keeps the previewed preset. finished is set before
				// onReflectPressed so that onDestroyView will not roll the preset back, and the
				// listener gets a positive notification.
				case R.id.equalizer_button_reflection
				:
					// 終了フラグOn
					finished = true;
					// 反映ボタンプレス
					onReflectPressed();
					// 終了メッセージ表示
					showToast(appContext.getString(R.string.equalizer_completed));
					// リスナー通知
					notifyPositive(null);
					// ダイアログ表示終了
					dismiss();
					break;

				// Clicks from any other view are ignored.
				default
				:
					break;
		}
	}

	/***********************************************************************************************
	 * onKey イコライザーダイアログで用のキーイベント.
	 *
	 * @param dialog  表示中のダイアログ
	 * @param keyCode 入力されたキーコード
	 * @param event   キーイベント
	 * @return 処理終了ならばtrue
	 **********************************************************************************************/
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// アクションを取得
		int action = event.getAction();

		// アクション別に分岐
		switch (action)
		{
				// Key releases change nothing; only ACTION_DOWN adjusts the shown volume. Whatever
				// branch runs, the event is still passed on to the base handler, and its result is
				// what this method returns.
				case KeyEvent.ACTION_UP
				:
					// 何もしない
					break;

				case KeyEvent.ACTION_DOWN
				:
					// 現在の音量、最大音量を取得
					int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// This local maxVolume shadows the field of the same name, and it is read
					// fresh from the music stream on every key press.
					int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// ボリュームをクリックで対応することで分岐

					switch (event.getKeyCode())
					{
							// Volume up moves the bar and text one step above the stream's current
							// volume, capped at the stream maximum. For example, with stream
							// volume 7 and maximum 15 the bar shows 8, and at 15 nothing changes.
							// Because the bar is set from code, volumeChangeListener sees fromUser
							// false and does not call setPlayerVolume.
							case KeyEvent.KEYCODE_VOLUME_UP
							:// 音量UPボタンを押した時の処理
								if (currentVolume < maxVolume)
								{
									// 音量をＵＰ
									currentVolume += 1;
									// ボリューム表示を更新
									volumeText.setText(String.valueOf(currentVolume));
									volumeSeekBar.setProgress(currentVolume);
								}

								break;

							// Volume down mirrors volume up and stops at zero: from 1 the bar
							// shows 0, and from 0 nothing changes.
							case KeyEvent.KEYCODE_VOLUME_DOWN
							:// 音量DOWNボタンを押した時の処理
								if (currentVolume > 0)
								{
									// 音量をＤＯＷＮ
									currentVolume -= 1;
									// ボリューム表示を更新
									volumeText.setText(String.valueOf(currentVolume));
									volumeSeekBar.setProgress(currentVolume);
								}

								break;

							// Other keys leave the bar as it is, but the icon below is still
							// refreshed from the bar's current progress.
							default
							:
								break;
					}

					// 音量アイコンを更新
					updateVolumeIcon(volumeSeekBar.getProgress());

					break;

				default
				:
					break;
		}

		// 継承とする
		return super.onKey(dialog, keyCode, event);
	}

	/***********************************************************************************************
	 * onProgressChanged イコライザースライダーが動いた時の処理.
	 *
	 * @param vSeekBar 操作されたスライダー
	 * @param progress スライダーの値
	 * @param fromUser ユーザー操作かどうか
	 **********************************************************************************************/
	@Override
	public void onProgressChanged(VerticalSeekBar vSeekBar, int progress, boolean fromUser)
	{
		// バンドインデックス
		short band = -1;

		// イコライザーオンの時のみ有効
		if (EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.EQUALIZER_INDEX] == 1)
		{
			// ＳＥＥＫＢＡＲのＩＤによってバンド番号を設定する
			switch (vSeekBar.getId())
			{
					// The slider ids map to band indexes 0 through 4. An id that is not listed
					// leaves band at -1, and the intent below is still sent with that value.
					case R.id.equalizer_seek1
					:band = 0;
						break;

					case R.id.equalizer_seek2
					:band = 1;
						break;

					case R.id.equalizer_seek3
					:band = 2;
						break;

					case R.id.equalizer_seek4
					:band = 3;
						break;

					case R.id.equalizer_seek5
					:band = 4;
						break;

					default
					:
						break;
			}

			// スライダーの値からバンドレベルを算出する
			short scalingGain = (short) ((progress * 200 + currentGain) / 200);

			// 通知用Intent
			Intent intent = new Intent(appContext, MediaService.class);

			// Serviceアクション設定
			intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BAND_LEVEL");
			// EQバンド設定
			intent.putExtra("band_index", band);
			// Both extras are put as shorts because both variables are short. The level is the
			// progress scaled by 200, offset by currentGain, and divided by 200 with integer
			// truncation. For example, progress 10 with currentGain 150 gives (2000 + 150) / 200 =
			// 10, while currentGain -150 gives 1850 / 200 = 9. The fromUser flag is not read, so
			// programmatic calls send exactly the same intent as drags do.
			intent.putExtra("band_level", scalingGain);
			// バンドレベル通知
			appContext.startService(intent);
		}
	}

	/***********************************************************************************************
	 * onStartTrackingTouch
	 *
	 * @param seekBar
	 **********************************************************************************************/
	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar)
	{
		// do nothing
	}

	/***********************************************************************************************
	 * onStopTrackingTouch
	 *
	 * @param seekBar
	 **********************************************************************************************/
	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar)
	{
		// do nothing
	}

	/***********************************************************************************************
	 * onNegative コールバック
	 *
	 **********************************************************************************************/
	@Override
	public void onNegative(final DialogFragment dialog, final Bundle args, final int commonDialogType)
	{
		// Type 2 is the confirmation raised by close or reset with the custom preset; on its
		// negative result the remembered preset is restored and the dialog closes. Because
		// finished stays false on this path, onDestroyView writes the same preset again during the
		// dismissal.
		switch (commonDialogType)
		{
				case 2
				:
					// 保存済みプリセットを設定
					savePreset(savedPreset);
					// 終了メッセージ表示
					showToast(appContext.getString(R.string.equalizer_canceled));
					// ダイアログ表示終了
					dismiss();
					break;

				// Every other common dialog type is only closed through dismissCurrentDialog, with
				// no change to the preset.
				default
				:
					// 表示ダイアログを終了
					dismissCurrentDialog();
					break;
		}
	}

	/***************************************************************************
	 * ビューを初期化する
	 *
	 * @param view ビュー
	 **************************************************************************/
	protected void initViews(View view)
	{
		// 保存前のプリセット取得
		savedPreset = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("key_preset_no", 0);
		// 引数のプリセットを取得
		selectedPreset = getArguments().getInt("key_selected_presetno");

		// カスタム判定取得
		customPreset = 8 == selectedPreset;

		// 選択したプリセット適用
		savePreset(selectedPreset);

		// 終了ボタン取得
		closeButton = (ImageButton) view.findViewById(R.id.btn_close);
		// タイトル
		titleText = (TextView) view.findViewById(R.id.text_title);
		// By this point the remembered preset has been read, and the selected one has already been
		// written and sent to the service, so the preview starts before any view is wired up.
		// Preset 8 is the only value that counts as custom.
		titleText.setText(appContext.getString(R.string.fragment_equalizer_title));
		// プリセット
		presetNameText = (TextView) view.findViewById(R.id.equalizer_text_name);
		// ボリューム
		volumeText = (TextView) view.findViewById(R.id.equalizer_text_volume);
		// イコライザースライダー取得
		equalizerSeek1 = (VerticalSeekBar) view.findViewById(R.id.equalizer_seek1);
		// All five sliders are used later without null checks, so each of these ids must exist in
		// the inflated layout.
		equalizerSeek2 = (VerticalSeekBar) view.findViewById(R.id.equalizer_seek2);
		equalizerSeek3 = (VerticalSeekBar) view.findViewById(R.id.equalizer_seek3);
		equalizerSeek4 = (VerticalSeekBar) view.findViewById(R.id.equalizer_seek4);
		equalizerSeek5 = (VerticalSeekBar) view.findViewById(R.id.equalizer_seek5);
		// ボタン取得
		playButton = (Button) view.findViewById(R.id.equalizer_button_play);
		pauseButton = (Button) view.findViewById(R.id.equalizer_button_pause);
		resetButton = (Button) view.findViewById(R.id.equalizer_button_reset);
		reflectionButton = (Button) view.findViewById(R.id.equalizer_button_reflection);
		// スイッチ取得
		equalizerSwitch = (ToggleButton) view.findViewById(R.id.equalizer_button_equalizer_switch);
		bassBoostSwitch = (ToggleButton) view.findViewById(R.id.equalizer_button_bassboost_switch);
		// イコライザーボタングループ取得
		switchGroup = (LinearLayout) view.findViewById(R.id.equalizer_group_switch);
		// ボリュームグループ取得
		volumeGroup = (LinearLayout) view.findViewById(R.id.equalizer_group_volume);
		// バスブーストレイアウト取得
		bassBoostLayout = (LinearLayout) view.findViewById(R.id.equalizer_layout_bassboost_switch);
		// ボリュームシークバー
		volumeSeekBar = (SeekBar) view.findViewById(R.id.equalizer_seek_volume);
		// ボリュームアイコン
		volumeIcon = (ImageView) view.findViewById(R.id.equalizer_image_volume);

		// タブレットの場合
		if (((BaseActivity) getActivity()).isTablet())
		{
			// ボリューム無し
			volumeGroup.setVisibility(View.GONE);
		}
		else
		{
			// On phones, the volume group is shown only when a track path exists and something is
			// playing. With a track path but nothing playing, its visibility is left as
			// the layout defines it.
			if (TextUtils.isEmpty(SessionState.getTrackPath()))
			{// メタ情報取得前
				// ボリューム無し
				volumeGroup.setVisibility(View.GONE);
			}
			else
			{// メタ情報取得後
				if (SessionState.isPlaying())
				{
					// ボリューム有効
					volumeGroup.setVisibility(View.VISIBLE);
				}
			}
		}

		// プリセット名設定
		presetNameText.setText(presetName(selectedPreset));
		// イコライザーバンドレベル最大値設定
		equalizerSeek1.setMax(EqualizerCustomFragment.MAX_LEVEL);
		// Every slider gets the same maximum, MAX_LEVEL. This happens before loadSettings, so its
		// setProgress calls are measured against this range.
		equalizerSeek2.setMax(EqualizerCustomFragment.MAX_LEVEL);
		equalizerSeek3.setMax(EqualizerCustomFragment.MAX_LEVEL);
		equalizerSeek4.setMax(EqualizerCustomFragment.MAX_LEVEL);
		equalizerSeek5.setMax(EqualizerCustomFragment.MAX_LEVEL);

		// Built-in presets are shown read-only: their sliders are disabled and the switch group is
		// hidden, so only the custom preset's sliders accept input.
		if (!customPreset)
		{
			// スライダーを無効化
			equalizerSeek1.setEnabled(false);
			equalizerSeek2.setEnabled(false);
			equalizerSeek3.setEnabled(false);
			equalizerSeek4.setEnabled(false);
			equalizerSeek5.setEnabled(false);

			// スライダーボタングループを消す
			switchGroup.setVisibility(View.GONE);
		}

		// Play and pause visibility follows the same rule as updatePlayPauseButtons, except that
		// the playing state is read from SessionState instead of being passed in.
		if (TextUtils.isEmpty(SessionState.getTrackPath()))
		{// メタ情報取得前
			// いずれも非表示
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
		}
		else
		{// メタ情報取得後
			// The else-if tests the plain negation, so exactly one of the two buttons is shown
			// once a track path exists.
			if (SessionState.isPlaying())
			{// 再生中
				// 再生ボタンを隠す
				playButton.setVisibility(View.GONE);
				// 一時停止ボタン
				pauseButton.setVisibility(View.VISIBLE);
			}
			else if (!SessionState.isPlaying())
			{// 停止中
				// 再生ボタンを表示
				playButton.setVisibility(View.VISIBLE);
				// 一時停止を隠す
				pauseButton.setVisibility(View.GONE);
			}
		}

		// イコライザーエンジンが未生成の場合
		if (EqualizerCustomFragment.bassBoostController == null)
		{
			// イコライザーエンジンを生成
			EqualizerCustomFragment.bassBoostController = new BassBoostController();
		}

		// 保存データを読み込む
		loadSettings();

		// 0番目のバンドレベルを取得しておく
		currentGain = MediaService.getFirstBandLevel();

		// ボリューム初期化
		initVolume();

		// リスナーを設定
		equalizerSwitch.setOnClickListener(this);
		// Listeners are attached only after loadSettings and initVolume. This way the setProgress
		// and setChecked calls made during setup fire no onProgressChanged or volume callbacks.
		bassBoostSwitch.setOnClickListener(this);
		// currentGain is read once, after loadSettings, and is then used by every band intent sent
		// while the dialog stays open; nothing here refreshes it.
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		reflectionButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		equalizerSeek1.setOnSeekBarChangeListener(this);
		equalizerSeek2.setOnSeekBarChangeListener(this);
		equalizerSeek3.setOnSeekBarChangeListener(this);
		equalizerSeek4.setOnSeekBarChangeListener(this);
		equalizerSeek5.setOnSeekBarChangeListener(this);
		// The volume bar gets its own listener object, so its callbacks stay apart from those of
		// the band sliders, which arrive through this class's VerticalSeekBar listener.
		volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);

		// キーリスナーを設定
		getDialog().setOnKeyListener(this);
	}

	/***********************************************************************************************
	 * 再生ボタンプレス
	 *
	 **********************************************************************************************/
	private void onPlayPressed()
	{
		// プリセット設定
		if (customPreset)
		{
			// イコライザースライダーが動いた時の処理を実行
			onProgressChanged(equalizerSeek1, equalizerSeek1.getProgress(), false);
			// For the custom preset the five current slider levels are resent, but
			// onProgressChanged only sends them while the equalizer switch entry is 1. Built-in
			// presets are reapplied through savePreset instead.
			onProgressChanged(equalizerSeek2, equalizerSeek2.getProgress(), false);
			onProgressChanged(equalizerSeek3, equalizerSeek3.getProgress(), false);
			onProgressChanged(equalizerSeek4, equalizerSeek4.getProgress(), false);
			onProgressChanged(equalizerSeek5, equalizerSeek5.getProgress(), false);
		}
		else
		{
			// 選択したプリセット適用
			savePreset(selectedPreset);
		}

		// ボタンレイアウト更新
		updatePlayPauseButtons(true);

		// 再生処理
		((MusicPlayerActivity) getActivity()).playTrack();
	}

	/***********************************************************************************************
	 * 再生／一時停止ボタンレイアウト更新
	 *
	 * @param isPlay 再生状態かどうか
	 **********************************************************************************************/
	private void updatePlayPauseButtons(boolean isPlay)
	{
		// With no track path, both buttons stay hidden whatever isPlay says.
		if (TextUtils.isEmpty(SessionState.getTrackPath()))
		{// メタ情報取得前
			// いずれも非表示
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
		}
		else
		{// メタ情報取得後
			// isPlay true shows pause, and false shows play, so exactly one of the two buttons is
			// visible once a track path exists.
			if (isPlay)
			{// 再生状態
				// 再生ボタンを隠す
				playButton.setVisibility(View.GONE);
				// 一時停止ボタン
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{// 停止状態
				// 再生ボタンを表示
				playButton.setVisibility(View.VISIBLE);
				// 一時停止を隠す
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/***********************************************************************************************
	 * initVolume 初期ボリューム値設定.
	 *
	 **********************************************************************************************/
	private void initVolume()
	{
		// AudioManagerを取得
		audioManager = (AudioManager) appContext.getSystemService(android.content.Context.AUDIO_SERVICE);
		// 最大音量を取得
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 現在のボリューム値を取得
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// SeekBarに値を設定
		volumeSeekBar.setMax(maxVolume);
		// The maximum is set before the progress, because a progress above the current maximum
		// would be clamped. maxVolume is kept in the field here, while the key handler reads its
		// own copy.
		volumeText.setText(String.valueOf(currentVolume));
		// volumeChangeListener is not attached yet, and fromUser would be false anyway, so no
		// setPlayerVolume call follows. The stream is then set to the value it already has, with
		// flags 0, so no system volume UI appears.
		volumeSeekBar.setProgress(currentVolume);

		// 音量を設定
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		// 音量アイコン更新
		updateVolumeIcon(currentVolume);
	}

	/***********************************************************************************************
	 * 音量によるアイコンの状態を更新する.
	 *
	 * @param volume 音量
	 **********************************************************************************************/
	protected void updateVolumeIcon(int volume)
	{
		// Zero, or anything below it, shows the muted icon, and any positive volume shows the
		// normal one.
		if (volume <= 0)
		{
			volumeIcon.setImageResource(R.drawable.icon_play_volume_zero_bl);
		}
		else
		{
			volumeIcon.setImageResource(R.drawable.icon_play_volume_bl);
		}
	}

	/***********************************************************************************************
	 * 指定したプリセットを設定する
	 *
	 * @param preset プリセット
	 **********************************************************************************************/
	private void savePreset(int preset)
	{
		// プリセット保存
		PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("key_preset_no", preset).commit();

		// MediaService通知用Intentを作成
		Intent intent = new Intent(appContext, MediaService.class);

		// サービスにターゲットのアクションを設定
		intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT");
		// イベントを送る
		appContext.startService(intent);
	}

	/***************************************************************************
	 * loadSettings 保存されたイコライザーの値を設定する.
	 *
	 **************************************************************************/
	private void loadSettings()
	{
		// プリファレンスを取得
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);

		// For the custom preset the five levels come from their own preference keys, with 0 when a
		// key is unset, while built-in presets copy from the EqualizerPresets tables. Either way
		// the shared BAND_LEVELS array is overwritten, so any code that reads it afterwards sees
		// the previewed preset.
		if (customPreset)
		{
			// プリファレンスからレベルが設定されている場合そこから取得し、設定する
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND1_INDEX] = settings.getInt("key_custom_band1", 0);
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND2_INDEX] = settings.getInt("key_custom_band2", 0);
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND3_INDEX] = settings.getInt("key_custom_band3", 0);
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND4_INDEX] = settings.getInt("key_custom_band4", 0);
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND5_INDEX] = settings.getInt("key_custom_band5", 0);
		}
		else
		{
			//　UI表示用にセット
			int[] presetBandLevels_temp;

			// Preset 0 and any number outside 1 to 7 both fall back to PRESET_LOW_CUT. Preset 8
			// never reaches this switch because it takes the custom branch above.
			switch (selectedPreset)
			{
					case 0 // Off
					:
						presetBandLevels_temp = EqualizerPresets.PRESET_LOW_CUT;
						break;

					case 1 // Standard
					:
						presetBandLevels_temp = EqualizerPresets.PRESET_FLAT;
						break;

					case 2 //　Rock
					:
						presetBandLevels_temp = EqualizerPresets.PRESET_ROCK;
						break;

					case 3 //　Bass boost
					:
						presetBandLevels_temp = EqualizerPresets.PRESET_BASS_BOOST;
						break;

					case 4 // Pop
					:
						presetBandLevels_temp = EqualizerPresets.PRESET_POP;
						break;

					case 5 // Jazz
					:
						presetBandLevels_temp = EqualizerPresets.PRESET_JAZZ;
						break;

					case 6 // Classical
					:
						presetBandLevels_temp = EqualizerPresets.PRESET_CLASSICAL;
						break;

					case 7 // Vocal
					:
						presetBandLevels_temp = EqualizerPresets.PRESET_VOCAL;
						break;

					default
					:
						presetBandLevels_temp = EqualizerPresets.PRESET_LOW_CUT;
						break;

			}

			// Each preset table must hold at least five entries, one for each band index copied
			// here.
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND1_INDEX] = presetBandLevels_temp[0];
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND2_INDEX] = presetBandLevels_temp[1];
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND3_INDEX] = presetBandLevels_temp[2];
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND4_INDEX] = presetBandLevels_temp[3];
			EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND5_INDEX] = presetBandLevels_temp[4];
		}

		Logger.logDebug(TAG, "読込 : " + "band1=[" + EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND1_INDEX] + "] / " + "band2=["
				+ EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND2_INDEX] + "] / " + "band3=["
				+ EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND3_INDEX] + "] / " + "band4=["
				+ EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND4_INDEX] + "] / " + "band5=["
				+ EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND5_INDEX] + "]");

		//　シークバーの値をセット（オフセットを加算）
		equalizerSeek1.setProgress(EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND1_INDEX] + EqualizerCustomFragment.LEVEL_OFFSET);
		// Levels are shifted by LEVEL_OFFSET into the slider range, and onReflectPressed subtracts
		// the same offset. A level L is therefore shown as L + LEVEL_OFFSET and saved back as L.
		equalizerSeek2.setProgress(EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND2_INDEX] + EqualizerCustomFragment.LEVEL_OFFSET);
		equalizerSeek3.setProgress(EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND3_INDEX] + EqualizerCustomFragment.LEVEL_OFFSET);
		equalizerSeek4.setProgress(EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND4_INDEX] + EqualizerCustomFragment.LEVEL_OFFSET);
		equalizerSeek5.setProgress(EqualizerCustomFragment.BAND_LEVELS[EqualizerCustomFragment.BAND5_INDEX] + EqualizerCustomFragment.LEVEL_OFFSET);

		// プリファレンスから「ＥＱオンオフ」を読込（OFFが初期値）
		EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.EQUALIZER_INDEX] = settings.getInt("key_eq_sw", 0);

		// key_eq_sw is stored as an int; only 1 shows the toggle as on, and any other stored value
		// shows it off.
		if (EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.EQUALIZER_INDEX] == 1)
		{
			// EQ ONの場合
			equalizerSwitch.setChecked(true);
		}
		else
		{
			// EQ OFFの場合
			equalizerSwitch.setChecked(false);
		}

		// プリファレンスから「BASSオンオフ」を読込（OFFが初期値）
		EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX] = settings.getInt("key_bass_sw", 0);

		// On Samsung devices the bass-boost row is hidden, and a stored on state is turned off on
		// the controller and in the service. A 0 is then committed back to key_bass_sw so the
		// switch stays off next time. Upper-casing the manufacturer makes this comparison ignore
		// letter case.
		if (Build.MANUFACTURER.toUpperCase().equals("SAMSUNG"))
		{// SAMSUNG端末固有の対応
			// バスブーストは非表示とし、OFF状態にする
			bassBoostLayout.setVisibility(View.GONE);

			if (EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX] == 1)
			{
				EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX] = 0;
				// バスブーストを無効にする
				EqualizerCustomFragment.bassBoostController.setBassBoostEnabled(false);

				// Service へバスブーストの状態を通知
				// 通知用Intent
				Intent intent = new Intent(appContext, MediaService.class);

				// Serviceアクション設定
				intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BASS_BOOST_ENABLE");
				// オーディオエフェクトステータスセット
				intent.putExtra("bass_boost_enable", bassBoostSwitch.isChecked());
				// バスブーストOnOff通知
				appContext.startService(intent);

				// プリファレンスへバスブーストオンオフを保存
				settings.edit().putInt("key_bass_sw",
						EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX]).commit();
			}
		}

		// This runs after the Samsung check, so on those devices the toggle always ends up
		// unchecked.
		if (EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX] == 1)
		{
			// BASS ONの場合
			bassBoostSwitch.setChecked(true);
		}
		else
		{
			// BASS OFFの場合
			bassBoostSwitch.setChecked(false);
		}

		Logger.logDebug(TAG, "読込 : " + "EQUALIZER_SWITCH=[" + EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.EQUALIZER_INDEX] + "]"
				+ " / " + "BASSBOOST_SWITCH=[" + EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX] + "]");
	}

	/***********************************************************************************************
	 * リフレクトボタンプレス
	 *
	 **********************************************************************************************/
	private void onReflectPressed()
	{
		// Band levels and switch states are saved only for the custom preset. A built-in preset
		// stores nothing but its number, which savePreset writes at the end.
		int eq1;
		int eq2;
		int eq3;
		int eq4;
		int eq5;

		if (customPreset)
		{
			// EQの値を取得（オフセットを減算）
			eq1 = equalizerSeek1.getProgress() - EqualizerCustomFragment.LEVEL_OFFSET;
			eq2 = equalizerSeek2.getProgress() - EqualizerCustomFragment.LEVEL_OFFSET;
			eq3 = equalizerSeek3.getProgress() - EqualizerCustomFragment.LEVEL_OFFSET;
			eq4 = equalizerSeek4.getProgress() - EqualizerCustomFragment.LEVEL_OFFSET;
			eq5 = equalizerSeek5.getProgress() - EqualizerCustomFragment.LEVEL_OFFSET;

			// 「カスタム」であれば、PREFERENCEに保存する
			Logger.logWarning(TAG, "保存：" + "EQ1 = " + eq1 + " / " + "EQ2 = " + eq2 + " / " + "EQ3 = " + eq3 + " / " + "EQ4 = " + eq4 + " / " + "EQ5 = "
					+ eq5);

			// Each key is committed in its own edit, so each write finishes before the next one
			// starts.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
			settings.edit().putInt("key_custom_band1", eq1).commit();
			settings.edit().putInt("key_custom_band2", eq2).commit();
			settings.edit().putInt("key_custom_band3", eq3).commit();
			settings.edit().putInt("key_custom_band4", eq4).commit();
			settings.edit().putInt("key_custom_band5", eq5).commit();

			// イコライザーのオンオフ状態を保存
			Logger.logDebug(TAG, "保存 : " + "EQUALIZER_SWITCH=[" + EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.EQUALIZER_INDEX] + "]"
					+ " / " + "BASSBOOST_SWITCH=[" + EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX] + "]");

			// Switch states reach preferences only through this custom branch and through the
			// Samsung reset in loadSettings.
			settings.edit().putInt("key_eq_sw", EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.EQUALIZER_INDEX]).commit();
			settings.edit().putInt("key_bass_sw", EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX]).commit();
		}

		// プリセットによって分岐
		switch (selectedPreset)
		{
				// Each preset number is reported under the equalizer category with its own label.
				// An unknown number sends no event, but savePreset still stores it.
				case 0
				:
					trackPreset("off");
					break;

				case 1
				:
					trackPreset("normal");
					break;

				case 2
				:
					trackPreset("rock");
					break;

				case 3
				:
					trackPreset("bassboost");
					break;

				case 4
				:
					trackPreset("pop");
					break;

				case 5
				:
					trackPreset("jazz");
					break;

				case 6
				:
					trackPreset("classic");
					break;

				case 7
				:
					trackPreset("vocal");
					break;

				case 8
				:
					trackPreset("custom");
					break;

				default
				:
					break;
		}

		// 選択したプリセット適用
		savePreset(selectedPreset);
	}

	/***********************************************************************************************
	 * プリセット名を取得する.
	 *
	 * @param presetNo プリセット番号
	 * @return 選択したプリセット名
	 **********************************************************************************************/
	private String presetName(int presetNo)
	{
		// The name starts empty, so numbers without a case, including 0, give an empty name.
		String presetName = "";

		// The names come from string resources through appContext, so onAttach must already have
		// run.
		switch (presetNo)
		{
				case 1
				:
					presetName = appContext.getResources().getString(R.string.equalizer_preset_default);
					break;

				case 3
				:
					presetName = appContext.getResources().getString(R.string.equalizer_preset_bass_boost);
					break;

				case 2
				:
					presetName = appContext.getResources().getString(R.string.equalizer_preset_rock);
					break;

				case 5
				:
					presetName = appContext.getResources().getString(R.string.equalizer_preset_jazz);
					break;

				case 7
				:
					presetName = appContext.getResources().getString(R.string.equalizer_preset_vocal);
					break;

				case 4
				:
					presetName = appContext.getResources().getString(R.string.equalizer_preset_pop);
					break;

				case 6
				:
					presetName = appContext.getResources().getString(R.string.equalizer_preset_classical);
					break;

				case 8
				:
					presetName = appContext.getResources().getString(R.string.equalizer_preset_custom);
					break;

				default
				:
					break;
		}

		return presetName;
	}

	/***********************************************************************************************
	 * トラッキング
	 *
	 * @param type トラッキングタイプ
	 *
	 **********************************************************************************************/
	private void trackPreset(String type)
	{
		// appManager is inherited from the base class; when it is null, no event is sent.
		if (appManager != null)
		{
			appManager.trackEvent("equalizer", type, "", 0);
		}
	}

	/***********************************************************************************************
	 * ボリュームシークバーのリスナー
	 */
	private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			// 何もしない
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only the user's own drags change the player volume. setProgress calls from the key
			// handler, from initVolume and from the noisy receiver arrive with fromUser false and
			// are ignored here.
			if (fromUser)
			{// 手動変更
				// ボリューム表示を更新
				volumeText.setText(String.valueOf(progress));
				// ボリューム変更
				((MusicPlayerActivity) getActivity()).setPlayerVolume(progress);

				// 音量アイコンを更新
				updateVolumeIcon(progress);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// 何もしない
		}
	};

	/***********************************************************************************************
	 * イヤホン抜去検出用レシーバー
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The buttons switch to the stopped layout on every such event, even when the volume
			// itself is left alone.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
			{
				// Volume is zeroed only while the views exist (audioManager is cleared in
				// onDestroyView), key_volume_control is true (the default), and something is
				// playing. The bar and text then show the value read back from the stream.
				if ((audioManager != null) && (volumeSeekBar != null) && (volumeText != null)
						&& PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("key_volume_control", true)
						&& (SessionState.isPlaying()))
				{
					// AudioManager取得
					audioManager = (AudioManager) appContext.getSystemService(android.content.Context.AUDIO_SERVICE);
					// 音量を0にする
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					// プログレスバーをゼロスタートにする
					volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					// テキストの音量も更新する
					volumeText.setText(String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
				}

				// 再生ボタン表示更新
				updatePlayPauseButtons(false);
			}
		}
	};
}
