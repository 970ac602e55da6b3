/*
 * Receives noisy-audio, headset-plug and media-button broadcasts and turns them into actions on
 * the media service and on audio focus. A noisy-audio broadcast sends a pause to MediaService
 * while SessionState reports playback. A headset being plugged in requests audio focus. Media
 * button releases are counted and handled 500 ms later by delayedDispatch, which maps the key to a
 * service action string. The static fields hold the audio manager, the component name and
 * reflected methods, shared by every instance. registerMediaControl must run before
 * unregisterMediaControl, requestFocusIfIdle or abandonAudioFocus can do anything, because only it
 * and the headset branch set audioManager.
 */
package jp.alvono.android.store.mediaservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;

/**
 * Receives headset, noisy-audio and media button broadcasts and forwards them to the media service.
 */
public class MediaStateControlEventReceiver extends BroadcastReceiver {

    private static final String logTag = MediaStateControlEventReceiver.class.getSimpleName();

    /**
     * Used only for the runtime registration of receiverInstance in registerMediaControl, so that
     * instance receives headset plug broadcasts.
     */
    private static IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

    private static ComponentName receiverComponent;

    /**
     * Both reflected methods stay null if the lookup in resolveMediaButtonMethods fails;
     * unregisterMediaControl then returns without doing anything.
     */
    private static Method registerMethod;

    private static Method unregisterMethod;

    private static AudioManager audioManager;

    /**
     * Static, so presses counted by any instance share one counter. Only delayedDispatch resets it
     * to 0.
     */
    private static int pendingTapCount = 0;

    static {
        // Runs once when the class loads, so the reflected methods exist before any register or
        // unregister call.
        resolveMediaButtonMethods();
    }

    private static MediaStateControlEventReceiver receiverInstance;

    // Key code of the pending button press (default 0)
    private int pendingKeyCode = 0;

    /**
     * Static and final so the same listener object is passed to both requestAudioFocus and
     * abandonAudioFocus, which lets the abandon calls match the earlier request.
     */
    private static final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Logger.logDebug(logTag, "onAudioFocusChanged()" + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN: {
                    break;
                }
                // On any kind of focus loss the listener gives the focus up itself and does not
                // pause playback here.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (audioManager != null) {
                        audioManager.abandonAudioFocus(audioFocusListener);
                    }
                    break;
                default:
                    Logger.logError(logTag, "not handling audiofocus change :" + focusChange);
            }
        }
    };

    /**
     * Stored by onReceive for delayedDispatch, which runs later and has no Context parameter of
     * its own.
     */
    private Context context;

    // A single press sends the pressed key, a double press skips to the next track
    private Runnable delayedDispatch = new Runnable() {
        @Override
        public void run() {
            // Example: two releases 200 ms apart set the count to 2, so the first posted run sends
            // NEXT and resets the count, and the second run then sees 0 and does nothing. Three or
            // more presses within the window dispatch nothing.
            if (pendingTapCount == 1) {
                dispatchMediaCommand(context, pendingKeyCode);
            } else if (pendingTapCount == 2) {
                pendingKeyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                dispatchMediaCommand(context, pendingKeyCode);

            }
            pendingTapCount = 0;
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) {
            return;
        }

        Logger.logDebug(logTag, "Intent Action" + action);

        // All handling stops when the application's isAgreed() returns true.
        if (((RecoApplication) context.getApplicationContext()).isAgreed()) {
            return;
        }

        // The pause is only sent while SessionState says it is playing. From Android O on, the extra
        // marks a background start and the service is started as a foreground service.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            if (SessionState.isPlaying()) {
                Intent pause = new Intent(context, MediaService.class);
                pause.setAction("jp.alvono.android.store.mediaservice.PAUSE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pause.putExtra("key_service_start_background", true);
                    ContextCompat.startForegroundService(context, pause);
                } else {
                    context.startService(pause);
                }
            }
            return;
        }
        else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // The "state" extra is read as plugged when above 0. A missing extra gives 0 and
            // counts as unplugged.
            boolean isPlugged = intent.getIntExtra("state", 0) > 0;
            Logger.logDebug(logTag, "isPlugged : " + isPlugged);
            
            // Request focus only when the headset is plugged in
            if (!isPlugged) {
                return;
            }
            
            if (audioManager == null) {
                // Fetched lazily and kept in the static field, so later calls reuse it even if
                // registerMediaControl never ran.
                audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
            }

            if (!audioManager.isMusicActive()) {
                audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }

        // Media button handling is gated by the "key_head_set" preference, which counts as true
        // when unset. A headset-plug broadcast also reaches this point but matches no later
        // branch.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "key_head_set", true)) {
            Logger.logDebug(logTag, "mediaCtrlEnable : true");
        } else {
            return;
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // A media button intent without a KeyEvent extra is ignored.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            int keyCode = event.getKeyCode();
            int keyAction = event.getAction();

            Logger.logDebug(logTag, "KeyCode : " + keyCode);
            Logger.logDebug(logTag, "keyAction : " + keyAction);

            // Media buttons are ignored during a call
            if (keyAction == KeyEvent.ACTION_UP) {
                // The call check runs only on key release, and a press made during a call is
                // dropped before it is counted.
                if (isCallActive(context)) {
                    Logger.logDebug(logTag, "isCallState(): true");
                    clearAbortBroadcast();
                    return;
                }
            }

            // Only ACTION_UP is counted, so one physical press adds exactly 1 and the down event
            // is ignored.
            if (keyAction == KeyEvent.ACTION_UP) {
                pendingTapCount++;
                pendingKeyCode = keyCode;
                this.context = context;
                // Every release posts its own run of delayedDispatch on the handler of the
                // receiving thread. The 500 ms wait is the window in which a second press turns a
                // single press into a skip to the next track.
                new Handler().postDelayed(delayedDispatch, 500);
            }
        }
    }

    private void dispatchMediaCommand(Context context, int keyCode) {
        // An empty or null command arises for unknown keys, and for next or previous when
        // MediaService is disabled, and then the service is stopped.
        String command = mapKeyCodeToCommand(context, keyCode);
        if (!TextUtils.isEmpty(command)) {
            Intent cmd = new Intent(context, MediaService.class);
            cmd.setAction(command);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cmd.putExtra("key_service_start_background", true);
                ContextCompat.startForegroundService(context, cmd);
            } else {
                context.startService(cmd);
            }
        } else {
            // No command for this key: stop the service
            context.stopService(new Intent(context, MediaService.class));
        }
    }

    private static void resolveMediaButtonMethods() {
        final Class<AudioManager> audioManagerClass = AudioManager.class;
        try {
            if (registerMethod == null) {
                // Both methods are looked up as public AudioManager methods taking a
                // ComponentName, and are later invoked with receiverComponent.
                registerMethod = audioManagerClass.getMethod("registerMediaButtonEventReceiver",
                        ComponentName.class);
            }
            if (unregisterMethod == null) {
                unregisterMethod = audioManagerClass.getMethod("unregisterMediaButtonEventReceiver",
                        ComponentName.class);
            }
        } catch (final NoSuchMethodException ex) {
            if (ex != null) {
                Logger.logError(logTag, ex.toString());
            }
        }
    }

    /**
     * receiverInstance is created once and reused, so unregisterMediaControl removes every
     * registration of it.
     */
    private static void initAudioControl(Context context) {
        // Sets audioManager and receiverComponent, which unregisterMediaControl requires to be
        // non-null before it does anything.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        receiverComponent = new ComponentName(context.getPackageName(),
                MediaStateControlEventReceiver.class.getName());
        if (receiverInstance == null) {
            receiverInstance = new MediaStateControlEventReceiver();
        }
    }

    /**
     * Registers this receiver for media button events and requests audio focus.
     */
    public static void registerMediaControl(Context context) {
        try {
            // Returns early only if the reflected method, the manager and the component are all
            // null. Otherwise initAudioControl fills in the manager and the component.
            if (registerMethod == null && audioManager == null
                    && receiverComponent == null) {
                return;
            }

            initAudioControl(context);
            if (!audioManager.isMusicActive()) {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            // Routes system media button events to this class by component name. The runtime
            // registration on the next line covers only headset plug broadcasts.
            registerMethod.invoke(audioManager, receiverComponent);
            context.registerReceiver(receiverInstance, headsetFilter);
        } catch (final InvocationTargetException ex) {
            // Failures raised inside the invoked AudioManager method arrive wrapped in
            // InvocationTargetException and are logged, not rethrown.
            Logger.logErrorException(logTag, ex);
        } catch (final IllegalAccessException ex) {
            Logger.logError(logTag, "unexpected " + ex);
        } catch (Exception e) {
            Logger.logError(logTag, "Exception : " + e);
        }
    }

    /**
     * Remove the MediaControl That is compatible with the Device
     * (MediaButton Broadcast Registration deleted)
     */
    public static void unregisterMediaControl(Context context) {
        try {
            if (unregisterMethod == null || audioManager == null
                    || receiverComponent == null) {
                return;
            }

            // Focus is abandoned first, then the component is unregistered, then the headset
            // receiver. If that receiver is not registered, unregisterReceiver throws
            // IllegalArgumentException, and the generic catch logs it.
            audioManager.abandonAudioFocus(audioFocusListener);
            unregisterMethod.invoke(audioManager, receiverComponent);
            context.unregisterReceiver(receiverInstance);

        } catch (final InvocationTargetException ex) {
            Logger.logErrorException(logTag, ex);
        } catch (final IllegalAccessException ex) {
            Logger.logError(logTag, "unregisterRemoteControl :" + ex);
        } catch (Exception e) {
            Logger.logError(logTag, "Exception : " + e);
        }
    }

    private String mapKeyCodeToCommand(Context context, int keyCode) {
        String command = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // When MediaService is disabled in the package manager, a play or pause key asks
                // for a service start instead of a toggle.
                if (!isMediaServiceEnabled(context)) {
                    command = "jp.alvono.android.store.mediaservice.START_SERVICE_FROM_BLUETOOTH";
                } else {
                    command = "jp.alvono.android.store.mediaservice.PLAY_PAUSE";
                }

                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // Next and previous return null while the service is disabled, so
                // dispatchMediaCommand stops the service instead.
                if (isMediaServiceEnabled(context)) {
                    command = "jp.alvono.android.store.mediaservice.NEXT_PLAY";
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (isMediaServiceEnabled(context)) {
                    command = "jp.alvono.android.store.mediaservice.PREV_PLAY";
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Stop is mapped whatever the service's enabled state.
                command = "jp.alvono.android.store.mediaservice.STOP";
                break;
            default:
                Logger.logDebug(logTag, "not found mediaCommand keyCode");
        }
        return command;
    }

    private boolean isCallActive(Context context) {
        // Starts as true, so a device without a TelephonyManager treats every press as made during
        // a call. Only offhook and ringing keep it true when the manager exists.
        boolean isCallActive = true;
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            switch (manager.getCallState()) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                default:
                    isCallActive = false;
                    break;
            }
        }
        return isCallActive;
    }

    private boolean isMediaServiceEnabled(Context context) {
        try {
            final String pkgName = context.getPackageName();
            final PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
                    pkgName, PackageManager.GET_SERVICES);
            ServiceInfo[] svcInfos = pkgInfo.services;
            // Scans the services declared in this package for the MediaService class name and
            // returns true only if that entry's enabled flag is set. A failed package lookup is
            // logged and gives false.
            for (ServiceInfo execInfo : svcInfos) {
                if (execInfo.name.equals(MediaService.class.getName())
                        && execInfo.enabled) {
                    return true;
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.logErrorException(logTag, e);
        }
        return false;
    }

    /**
     * Registers (state 0) or unregisters the media control when headset control is enabled.
     */
    public static void setMediaControlEnabled(Context context, int state) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "key_head_set", true)) {

            // Only state 0 registers, and any other value unregisters.
            boolean enabled = (state == 0);
            if (enabled) {
                registerMediaControl(context);
            } else {
                unregisterMediaControl(context);
            }
        }
    }

    /**
     * if Music is paused request AudioFocus
     */
    public static void requestFocusIfIdle() {
        // Does nothing until audioManager has been set by registerMediaControl or by a
        // headset-plug broadcast.
        if (audioManager != null && !audioManager.isMusicActive()) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * abandon AudioFocus
     */
    public static void abandonAudioFocus() {
        // Uses the same shared listener as the focus requests, so it releases focus held by any of
        // them.
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }
}
