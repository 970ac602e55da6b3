/*
 * Shows one equalizer preset as five vertical band bars with equalizer and bass-boost switches,
 * lets the user preview it against the current track, and then keeps or rolls back the choice. On
 * view creation bindViews records the preset number already stored in preferences, applies the
 * selected one at once, loads its band levels into the bars and only then attaches listeners; only
 * preset 8 has editable bars and visible switches. Every audio change reaches MediaService as a
 * started-service intent, while the active preset number itself is written to a shared preference
 * by applyPreset. Apply saves and keeps the selection, cancel restores the stored number, and
 * otherwise onDestroyView restores it unless skipRestore was set. Band levels and switch states
 * live in public static arrays, and a separate part mirrors the music stream volume through a seek
 * bar, the volume keys and an audio-becoming-noisy receiver.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.equalizer.EqualizerPresets;
import jp.alvono.android.store.equalizer.BassBoostController;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.view.VerticalSeekBar;

/**
 * The fragment is the click listener for all six buttons and switches and the change listener for
 * all five band bars; the volume bar has its own listener further down.
 */
public class EqualizerCustomFragment extends BasePlayerFragment implements View.OnClickListener,
        VerticalSeekBar.OnVerticalSeekBarChangeListener {

    private static String TAG = EqualizerCustomFragment.class.getSimpleName();

    /**
     * Positions in SWITCH_STATES: 0 holds the equalizer switch and 1 the bass-boost switch, each
     * stored as 1 for on and 0 for off. The third entry is neither read nor written in this class.
     */
    public static int EQUALIZER_INDEX = 0;
    public static int BASS_BOOST_INDEX = 1;
    /**
     * Static, so the values outlive this fragment and are shared by every instance; loadSettings
     * overwrites the first two entries from preferences, so the initial 1 for the equalizer only
     * matters before a view has been bound.
     */
    public static int[] SWITCH_STATES = new int[] {
            1, 0, 0
    };
    /**
     * Band levels without the bar offset, one per band in the order BAND1_INDEX..BAND5_INDEX;
     * loadSettings fills it and adds LEVEL_OFFSET to place each level on a bar.
     */
    public static int[] BAND_LEVELS = new int[] {
            0, 0, 0, 0, 0
    };
    public static int BAND1_INDEX = 0;
    public static int BAND2_INDEX = 1;
    public static int BAND3_INDEX = 2;
    public static int BAND4_INDEX = 3;
    public static int BAND5_INDEX = 4;
    /**
     * Bars run from 0 to MAX_LEVEL, and a level is the bar position minus LEVEL_OFFSET, so levels
     * span -8..7: a stored level of -3 is drawn at position 5, and position 15 is saved as 7.
     */
    public static int MAX_LEVEL = 15;
    public static int LEVEL_OFFSET = 8;
    /**
     * Static and created lazily in bindViews, before loadSettings, which may call it to force bass
     * boost off.
     */
    public static BassBoostController bassBoostController = null;

    private AudioManager audioManager;
    private TextView presetNameView;
    private ToggleButton equalizerSwitch;
    private ToggleButton bassBoostSwitch;
    private VerticalSeekBar seekBand1;
    private VerticalSeekBar seekBand2;
    private VerticalSeekBar seekBand3;
    private VerticalSeekBar seekBand4;
    private VerticalSeekBar seekBand5;
    private Button playButton;
    private Button pauseButton;
    private Button resetButton;
    private Button applyButton;
    private LinearLayout bassBoostSwitchLayout;
    private LinearLayout switchGroup;
    private LinearLayout volumeGroup;
    private SeekBar volumeSeekBar;
    private TextView volumeText;
    protected ImageView volumeIcon;
    private int maxVolume = 0;
    /**
     * savedPresetNo is the preset stored in preferences before this screen applied anything, and
     * it is what cancel and onDestroyView go back to; selectedPresetNo is the preset being
     * previewed.
     */
    private int savedPresetNo;
    private int selectedPresetNo;
    private boolean isCustomPreset = false;
    /**
     * Band level offset read from MediaService once per bound view and used in the gain formula in
     * onProgressChanged.
     */
    private short firstBandLevel;
    /**
     * Set by apply, and by cancelling a built-in preset, so that onDestroyView does not apply
     * savedPresetNo again.
     */
    private boolean skipRestore = false;

    /**
     * The preset number goes into the arguments under the key bindViews reads back; an instance
     * created any other way has null arguments, and bindViews would throw.
     */
    public static EqualizerCustomFragment newInstance(int presetNo) {
        EqualizerCustomFragment instance = new EqualizerCustomFragment();
        Bundle args = new Bundle();
        args.putInt("key_selected_presetno", presetNo);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later call goes through appContext, so it must be set here before onCreate
        // registers the receiver; it is the application context, so the registration is not tied
        // to the activity.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime and unregistered in onDestroy; the receiver
        // itself does nothing while its view-bound fields are null.
        appContext.registerReceiver(audioNoisyReceiver, new IntentFilter(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // All state reading and wiring happens in bindViews, so each newly created view applies
        // the selected preset again.
        View v = layoutInflater.inflate(R.layout.fragment_equalizer_custom, null);
        bindViews(v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the volume bar each time the fragment starts, so a change made while it was
        // stopped is shown; bindViews has already called it once before the first start.
        initVolume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open dialog, such as the reset confirmation, when the fragment stops.
        dismissDialog();
    }

    @Override
    public void onDestroyView() {
        // Leaving the screen without apply, and without cancelling a built-in preset, puts the
        // previously stored preset back into effect, undoing the preview started in bindViews.
        if (!skipRestore) {
            applyPreset(savedPresetNo);
        }
        // With audioManager null, the noisy receiver skips its work until a new view runs
        // initVolume.
        audioManager = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (audioNoisyReceiver != null) {
            // Swallowing IllegalArgumentException covers the case where the receiver is not
            // registered.
            try {
                appContext.unregisterReceiver(audioNoisyReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
        super.onDestroy();
    }

    protected void bindViews(View v) {
        SharedPreferences prefPresetNo = PreferenceManager.getDefaultSharedPreferences(appContext);
        // This read must stay before applyPreset below, because applyPreset overwrites
        // key_preset_no with the selected number; a missing value reads as preset 0.
        savedPresetNo = prefPresetNo.getInt("key_preset_no", 0);
        // getArguments() is non-null only for instances built by newInstance.
        selectedPresetNo = getArguments().getInt("key_selected_presetno");
        // preset number 8 is the user-defined custom preset
        isCustomPreset = (8 == selectedPresetNo);
        // The selected preset takes effect at once as a preview; onDestroyView or cancel reverts
        // it.
        applyPreset(selectedPresetNo);
        presetNameView = (TextView)v.findViewById(R.id.equalizer_text_name);
        volumeText = (TextView)v.findViewById(R.id.equalizer_text_volume);
        seekBand1 = (VerticalSeekBar)v.findViewById(R.id.equalizer_seek1);
        seekBand2 = (VerticalSeekBar)v.findViewById(R.id.equalizer_seek2);
        seekBand3 = (VerticalSeekBar)v.findViewById(R.id.equalizer_seek3);
        seekBand4 = (VerticalSeekBar)v.findViewById(R.id.equalizer_seek4);
        seekBand5 = (VerticalSeekBar)v.findViewById(R.id.equalizer_seek5);
        playButton = (Button)v.findViewById(R.id.equalizer_button_play);
        pauseButton = (Button)v.findViewById(R.id.equalizer_button_pause);
        resetButton = (Button)v.findViewById(R.id.equalizer_button_reset);
        applyButton = (Button)v.findViewById(R.id.equalizer_button_reflection);
        equalizerSwitch = (ToggleButton)v.findViewById(R.id.equalizer_button_equalizer_switch);
        bassBoostSwitch = (ToggleButton)v.findViewById(R.id.equalizer_button_bassboost_switch);
        bassBoostSwitchLayout = (LinearLayout)v.findViewById(R.id.equalizer_layout_bassboost_switch);
        switchGroup = (LinearLayout)v.findViewById(R.id.equalizer_group_switch);
        volumeGroup = (LinearLayout)v.findViewById(R.id.equalizer_group_volume);
        volumeSeekBar = (SeekBar)v.findViewById(R.id.equalizer_seek_volume);
        volumeIcon = (ImageView)v.findViewById(R.id.equalizer_image_volume);
        // The volume group is hidden on tablets and when there is no track path. It is shown only
        // when a track path exists and something is playing. Otherwise the layout's own
        // visibility is kept.
        if (((BaseActivity) getActivity()).isTablet()) {
            volumeGroup.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(SessionState.getTrackPath())) {
                volumeGroup.setVisibility(View.GONE);
            } else {
                if (SessionState.isPlaying()) {
                    volumeGroup.setVisibility(View.VISIBLE);
                }
            }
        }
        presetNameView.setText(getPresetName(selectedPresetNo));
        // With a maximum of 15, bar positions 0..15 map to levels -8..7 through LEVEL_OFFSET.
        seekBand1.setMax(MAX_LEVEL);
        seekBand2.setMax(MAX_LEVEL);
        seekBand3.setMax(MAX_LEVEL);
        seekBand4.setMax(MAX_LEVEL);
        seekBand5.setMax(MAX_LEVEL);
        // Built-in presets are view-only: the bars stay disabled and the switch group is hidden.
        if (!isCustomPreset) {
            seekBand1.setEnabled(false);
            seekBand2.setEnabled(false);
            seekBand3.setEnabled(false);
            seekBand4.setEnabled(false);
            seekBand5.setEnabled(false);
            switchGroup.setVisibility(View.GONE);
        }
        // No track path hides both buttons. Playing shows pause, otherwise play is
        // shown.
        if (TextUtils.isEmpty(SessionState.getTrackPath())) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
        } else {
            if (SessionState.isPlaying()) {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                if (!SessionState.isPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
        // Must exist before loadSettings, which may turn bass boost off through it.
        if (null == bassBoostController) {
            bassBoostController = new BassBoostController();
        }
        // Listeners are attached only after loadSettings has set the bars and switches, so those
        // setProgress and setChecked calls send no intents from this class.
        loadSettings();
        // The value is then fixed for every gain computed while this view lives.
        firstBandLevel = MediaService.getFirstBandLevel();
        // initVolume needs volumeSeekBar, volumeText and volumeIcon, which are bound above.
        initVolume();
        equalizerSwitch.setOnClickListener(this);
        bassBoostSwitch.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        seekBand1.setOnSeekBarChangeListener(this);
        seekBand2.setOnSeekBarChangeListener(this);
        seekBand3.setOnSeekBarChangeListener(this);
        seekBand4.setOnSeekBarChangeListener(this);
        seekBand5.setOnSeekBarChangeListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.equalizer_button_equalizer_switch:
                if (equalizerSwitch.isChecked()) {
                    // The switch state is stored before the bars are resent, because
                    // onProgressChanged sends nothing unless this entry is 1.
                    SWITCH_STATES[EQUALIZER_INDEX] = 1;
                } else {
                    SWITCH_STATES[EQUALIZER_INDEX] = 0;
                }
                // The service is told only about the switch; the preset number in preferences is
                // not touched.
                Intent intentAudioEffectOnlyEnableEqualizer = new Intent(appContext, MediaService.class);
                intentAudioEffectOnlyEnableEqualizer
                        .setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_EQUALIZER_ENABLE");
                intentAudioEffectOnlyEnableEqualizer.putExtra("equalizer_enable",
                        equalizerSwitch.isChecked());
                appContext.startService(intentAudioEffectOnlyEnableEqualizer);
                // Turning the equalizer on resends all five bar positions, so the service gets the
                // current levels; turning it off sends no band levels.
                if (equalizerSwitch.isChecked()) {
                    onProgressChanged(seekBand1, seekBand1.getProgress(), false);
                    onProgressChanged(seekBand2, seekBand2.getProgress(), false);
                    onProgressChanged(seekBand3, seekBand3.getProgress(), false);
                    onProgressChanged(seekBand4, seekBand4.getProgress(), false);
                    onProgressChanged(seekBand5, seekBand5.getProgress(), false);
                }
                break;
            case R.id.equalizer_button_bassboost_switch:
                // Bass boost is set both on the shared controller and through MediaService; the
                // state reaches preferences only if apply is pressed on the custom preset.
                if (bassBoostSwitch.isChecked()) {
                    SWITCH_STATES[BASS_BOOST_INDEX] = 1;
                    bassBoostController.setBassBoostEnabled(true);
                } else {
                    SWITCH_STATES[BASS_BOOST_INDEX] = 0;
                    bassBoostController.setBassBoostEnabled(false);
                }
                Intent intentAudioEffectOnlyEnableBassBoost = new Intent(appContext, MediaService.class);
                intentAudioEffectOnlyEnableBassBoost
                        .setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BASS_BOOST_ENABLE");
                intentAudioEffectOnlyEnableBassBoost.putExtra("bass_boost_enable",
                        bassBoostSwitch.isChecked());
                appContext.startService(intentAudioEffectOnlyEnableBassBoost);
                break;
            case R.id.equalizer_button_play:
                play();
                break;
            case R.id.equalizer_button_pause:
                // setPlayingState(false) follows pause() so the play button replaces the pause
                // button right away.
                pause();
                setPlayingState(false);
                break;
            case R.id.equalizer_button_reset:
                // A custom preset may have unsaved bar edits, so it asks for confirmation with
                // dialog request code 2, which is handled in onNegative; a built-in preset reverts
                // at once.
                if (isCustomPreset) {
                    // request code 2: confirm discarding custom changes
                    showCommonDialog(2, null, null,
                            appContext.getString(R.string.equalizer_dialog_cancel_message),
                            new String[] {
                                    appContext.getString(R.string.cancel), appContext.getString(R.string.ok)
                            });
                } else {
                    // skipRestore keeps onDestroyView from applying savedPresetNo a second time
                    // after this explicit revert.
                    skipRestore = true;
                    applyPreset(savedPresetNo);
                    showToast(appContext.getString(R.string.equalizer_canceled));
                    clearBackStack();
                }
                break;
            case R.id.equalizer_button_reflection:
                // skipRestore is set so onDestroyView keeps the newly saved preset instead of
                // restoring the old one.
                skipRestore = true;
                savePreset();
                showToast(appContext.getString(R.string.equalizer_completed));
                clearBackStack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, Bundle requestBundle, int requestCode) {
        // Request code 2 is the reset confirmation shown in onClick: the stored preset is applied
        // and the screen is left. skipRestore stays false here, so onDestroyView applies
        // savedPresetNo once more. Any other code only closes the dialog.
        switch (requestCode) {
            case 2:
                applyPreset(savedPresetNo);
                showToast(appContext.getString(R.string.equalizer_canceled));
                clearBackStack();
                break;
            default:
                dismissDialog();
                break;
        }
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        // Nothing is sent while the equalizer switch is off, so moving a bar then only changes the
        // bar.
        if (SWITCH_STATES[EQUALIZER_INDEX] == 1) {
            int index = -1;
            // Bars 1..5 map to band indexes 0..4; any other id leaves the index at -1.
            switch (seekBar.getId()) {
                case R.id.equalizer_seek1:
                    index = 0;
                    break;
                case R.id.equalizer_seek2:
                    index = 1;
                    break;
                case R.id.equalizer_seek3:
                    index = 2;
                    break;
                case R.id.equalizer_seek4:
                    index = 3;
                    break;
                case R.id.equalizer_seek5:
                    index = 4;
                    break;
                default:
                    index = -1;
                    break;
            }
            // The gain is (progress*200 + firstBandLevel)/200, and integer division truncates
            // toward zero. With firstBandLevel at -1500, position 15 gives (3000-1500)/200 = 7,
            // position 8 gives 100/200 = 0, and position 0 gives -1500/200 = -7. The result is
            // narrowed to a short.
            short gain = (short)((progress * 200 + firstBandLevel) / 200);
            // Each callback starts MediaService with one band index and one level, so a drag sends
            // one intent per progress change.
            Intent intent = new Intent(appContext, MediaService.class);
            intent.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BAND_LEVEL");
            intent.putExtra("band_index", (short)index);
            intent.putExtra("band_level", gain);
            appContext.startService(intent);
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Only while playing, and only on key-down, the text, bar and icon are set one step away
        // from the current stream volume; the stream volume itself is not changed here. At 0,
        // volume-down leaves the display as it is, and so does volume-up at the maximum.
        if (SessionState.isPlaying()) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
                    int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            if (current > 0) {
                                final int newVolume = current - 1;
                                volumeText.setText(String.valueOf(newVolume));
                                volumeSeekBar.setProgress(newVolume);
                                updateVolumeIcon(newVolume);
                            }
                            break;
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            if (current < max) {
                                final int newVolume = current + 1;
                                volumeText.setText(String.valueOf(newVolume));
                                volumeSeekBar.setProgress(newVolume);
                                updateVolumeIcon(newVolume);
                            }
                            break;
                    }
                    break;
            }
        }
        // Returning false leaves the key event unconsumed.
        return false;
    }

    @Override
    protected void play() {
        // Before playback starts, a custom preset resends its five bars, which takes effect only
        // when the equalizer switch is on; a built-in preset is applied again by number.
        if (isCustomPreset) {
            onProgressChanged(seekBand1, seekBand1.getProgress(), false);
            onProgressChanged(seekBand2, seekBand2.getProgress(), false);
            onProgressChanged(seekBand3, seekBand3.getProgress(), false);
            onProgressChanged(seekBand4, seekBand4.getProgress(), false);
            onProgressChanged(seekBand5, seekBand5.getProgress(), false);
        } else {
            applyPreset(selectedPresetNo);
        }
        setPlayingState(true);
        super.play();
    }

    @Override
    protected void setPlayingState(boolean isPlayable) {
        super.setPlayingState(isPlayable);
        // Same rule as in bindViews, but the argument replaces SessionState.isPlaying(): with no
        // track path both buttons are hidden, otherwise the argument picks pause or play.
        if (TextUtils.isEmpty(SessionState.getTrackPath())) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
        } else {
            if (isPlayable) {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user change the stream volume; the setProgress calls in
            // initVolume, handleKeyDown and the noisy receiver arrive with fromUser false and do
            // not feed back into setVolume.
            if (fromUser) {
                volumeText.setText(String.valueOf(progress));
                setVolume(progress);
                updateVolumeIcon(progress);
            }
        }
    };

    private BroadcastReceiver audioNoisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // The null checks keep the receiver from touching the view after onDestroyView, or
                // before initVolume has run.
                if (!(null == audioManager || null == volumeSeekBar || null == volumeText)) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
                    // Muting happens only while playing, and only when the key_volume_control
                    // preference is true, which is its default.
                    if (pref.getBoolean("key_volume_control", true)) {
                        if (SessionState.isPlaying()) {
                            // mute the music stream when the audio output becomes noisy
                            audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            // The bar and the text show the volume read back from AudioManager
                            // after the call, not the literal 0.
                            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                            volumeText.setText(String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
                        }
                    }
                }
            }
        }
    };

    private void initVolume() {
        // Reads the music stream's maximum and current level, sizes the bar to the maximum and
        // shows the current level.
        audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(maxVolume);
        volumeText.setText(String.valueOf(currentVolume));
        volumeSeekBar.setProgress(currentVolume);
        // Sets the stream to the level just read, with no flags, so no system volume UI is
        // requested.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        updateVolumeIcon(currentVolume);
    }

    protected void updateVolumeIcon(int volume) {
        // Any level of 0 or below shows the zero-volume icon.
        if (volume <= 0) {
            volumeIcon.setImageResource(R.drawable.icon_play_volume_zero_bl);
        } else {
            volumeIcon.setImageResource(R.drawable.icon_play_volume_bl);
        }
    }

    private void applyPreset(int presetNo) {
        // commit() stores the number synchronously before the service is started. The intent
        // carries no extras; the preset number is recorded only in this preference.
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit()
                .putInt("key_preset_no", presetNo)
                .commit();
        Intent i = new Intent(appContext, MediaService.class);
        i.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT");
        appContext.startService(i);
    }

    /**
     * Custom levels come from preferences and default to 0. Built-in levels come from
     * EqualizerPresets, and any number outside 0..7 falls back to PRESET_LOW_CUT. Each preset array
     * needs at least five entries.
     */
    private void loadSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        int preset[] = null;
        if (isCustomPreset) {
            BAND_LEVELS[BAND1_INDEX] = pref.getInt("key_custom_band1", 0);
            BAND_LEVELS[BAND2_INDEX] = pref.getInt("key_custom_band2", 0);
            BAND_LEVELS[BAND3_INDEX] = pref.getInt("key_custom_band3", 0);
            BAND_LEVELS[BAND4_INDEX] = pref.getInt("key_custom_band4", 0);
            BAND_LEVELS[BAND5_INDEX] = pref.getInt("key_custom_band5", 0);
        } else {
            switch (selectedPresetNo) {
                case 0:
                    preset = EqualizerPresets.PRESET_LOW_CUT;
                    break;
                case 1:
                    preset = EqualizerPresets.PRESET_FLAT;
                    break;
                case 2:
                    preset = EqualizerPresets.PRESET_ROCK;
                    break;
                case 3:
                    preset = EqualizerPresets.PRESET_BASS_BOOST;
                    break;
                case 4:
                    preset = EqualizerPresets.PRESET_POP;
                    break;
                case 5:
                    preset = EqualizerPresets.PRESET_JAZZ;
                    break;
                case 6:
                    preset = EqualizerPresets.PRESET_CLASSICAL;
                    break;
                case 7:
                    preset = EqualizerPresets.PRESET_VOCAL;
                    break;
                default:
                    preset = EqualizerPresets.PRESET_LOW_CUT;
                    break;
            }
            // The first five values are copied, so BAND_LEVELS holds its own ints and not a
            // reference to the EqualizerPresets array.
            BAND_LEVELS[BAND1_INDEX] = preset[0];
            BAND_LEVELS[BAND2_INDEX] = preset[1];
            BAND_LEVELS[BAND3_INDEX] = preset[2];
            BAND_LEVELS[BAND4_INDEX] = preset[3];
            BAND_LEVELS[BAND5_INDEX] = preset[4];
        }
        Logger.logDebug(TAG, "読込 : " + "band1=[" + BAND_LEVELS[BAND1_INDEX] + "]" + " / " + "band2=["
                + BAND_LEVELS[BAND2_INDEX] + "]" + " / " + "band3=[" + BAND_LEVELS[BAND3_INDEX] + "]" + " / "
                + "band4=[" + BAND_LEVELS[BAND4_INDEX] + "]" + " / " + "band5=[" + BAND_LEVELS[BAND5_INDEX] + "]");
        // Levels are shifted onto the bars by LEVEL_OFFSET: a level of -8 sits at 0, a level of 0
        // at 8 and a level of 7 at 15.
        seekBand1.setProgress(BAND_LEVELS[BAND1_INDEX] + LEVEL_OFFSET);
        seekBand2.setProgress(BAND_LEVELS[BAND2_INDEX] + LEVEL_OFFSET);
        seekBand3.setProgress(BAND_LEVELS[BAND3_INDEX] + LEVEL_OFFSET);
        seekBand4.setProgress(BAND_LEVELS[BAND4_INDEX] + LEVEL_OFFSET);
        seekBand5.setProgress(BAND_LEVELS[BAND5_INDEX] + LEVEL_OFFSET);
        // Switch states come from preferences for both custom and built-in presets; a missing key
        // means off, which replaces the initial 1 in SWITCH_STATES.
        SWITCH_STATES[EQUALIZER_INDEX] = pref.getInt("key_eq_sw", 0);
        equalizerSwitch.setChecked(SWITCH_STATES[EQUALIZER_INDEX] == 1);
        SWITCH_STATES[BASS_BOOST_INDEX] = pref.getInt("key_bass_sw", 0);
        // bass boost is hidden and forced off on Samsung devices
        if (Build.MANUFACTURER.toUpperCase().equals("SAMSUNG")) {
            bassBoostSwitchLayout.setVisibility(View.GONE);
            // A stored on state is switched off on the controller, in the service and in
            // preferences, so later loads also read it as off.
            if (SWITCH_STATES[BASS_BOOST_INDEX] == 1) {
                SWITCH_STATES[BASS_BOOST_INDEX] = 0;
                bassBoostController.setBassBoostEnabled(false);
                Intent intentAudioEffectOnlyEnableBassBoost = new Intent(appContext, MediaService.class);
                intentAudioEffectOnlyEnableBassBoost
                        .setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BASS_BOOST_ENABLE");
                intentAudioEffectOnlyEnableBassBoost.putExtra("bass_boost_enable", false);
                appContext.startService(intentAudioEffectOnlyEnableBassBoost);
                pref.edit().putInt("key_bass_sw", SWITCH_STATES[BASS_BOOST_INDEX]).commit();
            }
        }
        // The toggle is set after that check, so it shows the forced value.
        bassBoostSwitch.setChecked(SWITCH_STATES[BASS_BOOST_INDEX] == 1);
        Logger.logDebug(TAG, "読込 : " + "EQUALIZER_SWITCH=[" + SWITCH_STATES[EQUALIZER_INDEX] + "]" + " / "
                + "BASSBOOST_SWITCH=[" + SWITCH_STATES[BASS_BOOST_INDEX] + "]");
    }

    private void savePreset() {
        // Band levels and switch states are saved only for the custom preset; for a built-in
        // preset the only thing stored is the preset number, in applyPreset.
        if (isCustomPreset) {
            // Each saved level is the bar position minus LEVEL_OFFSET, so position 11 is saved as
            // 3.
            int band1Level = seekBand1.getProgress() - LEVEL_OFFSET;
            int band2Level = seekBand2.getProgress() - LEVEL_OFFSET;
            int band3Level = seekBand3.getProgress() - LEVEL_OFFSET;
            int band4Level = seekBand4.getProgress() - LEVEL_OFFSET;
            int band5Level = seekBand5.getProgress() - LEVEL_OFFSET;
            Logger.logWarning(TAG, "保存：" + "EQ1 = " + band1Level + " / " + "EQ2 = " + band2Level + " / " + "EQ3 = "
                    + band3Level + " / " + "EQ4 = " + band4Level + " / " + "EQ5 = " + band5Level);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
            pref.edit().putInt("key_custom_band1", band1Level).commit();
            pref.edit().putInt("key_custom_band2", band2Level).commit();
            pref.edit().putInt("key_custom_band3", band3Level).commit();
            pref.edit().putInt("key_custom_band4", band4Level).commit();
            pref.edit().putInt("key_custom_band5", band5Level).commit();
            Logger.logDebug(TAG, "保存 : " + "EQUALIZER_SWITCH=[" + SWITCH_STATES[EQUALIZER_INDEX] + "]" + " / "
                    + "BASSBOOST_SWITCH=[" + SWITCH_STATES[BASS_BOOST_INDEX] + "]");
            pref.edit().putInt("key_eq_sw", SWITCH_STATES[EQUALIZER_INDEX]).commit();
            pref.edit().putInt("key_bass_sw", SWITCH_STATES[BASS_BOOST_INDEX]).commit();
        }
        // Sends an analytics event named after the preset; numbers outside 0..8 send none.
        switch (selectedPresetNo) {
            case 0:
                sendTracking("off");
                break;
            case 1:
                sendTracking("normal");
                break;
            case 2:
                sendTracking("rock");
                break;
            case 3:
                sendTracking("bassboost");
                break;
            case 4:
                sendTracking("pop");
                break;
            case 5:
                sendTracking("jazz");
                break;
            case 6:
                sendTracking("classic");
                break;
            case 7:
                sendTracking("vocal");
                break;
            case 8:
                sendTracking("custom");
                break;
        }
        // Applying the selected number last stores it in key_preset_no, so it stays in effect
        // after the screen closes.
        applyPreset(selectedPresetNo);
    }

    private String getPresetName(int presetNo) {
        String name = "";
        // Preset 0 and numbers outside 1..8 have no case here, so the initial value of name is
        // returned for them.
        switch (presetNo) {
            case 1:
                name = appContext.getResources().getString(R.string.equalizer_preset_default);
                break;
            case 2:
                name = appContext.getResources().getString(R.string.equalizer_preset_rock);
                break;
            case 3:
                name = appContext.getResources().getString(R.string.equalizer_preset_bass_boost);
                break;
            case 4:
                name = appContext.getResources().getString(R.string.equalizer_preset_pop);
                break;
            case 5:
                name = appContext.getResources().getString(R.string.equalizer_preset_jazz);
                break;
            case 6:
                name = appContext.getResources().getString(R.string.equalizer_preset_classical);
                break;
            case 7:
                name = appContext.getResources().getString(R.string.equalizer_preset_vocal);
                break;
            case 8:
                name = appContext.getResources().getString(R.string.equalizer_preset_custom);
                break;
        }
        return name;
    }

    private void sendTracking(String presetName) {
        // Without a tracker no event is sent; otherwise the category is equalizer and the action
        // is the preset name, with an empty label and a value of 0.
        if (null != tracker) {
            tracker.trackEvent("equalizer", presetName, "", 0);
        }
    }

    @Override
    public boolean hasTitle() {
        // Reports no title, although getTitle still returns the fragment's title string.
        return false;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_equalizer_title);
    }
}
