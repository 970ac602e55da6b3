package jp.alvono.android.store.remote;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of the headset and Bluetooth media buttons with the AudioManager.
 */
public class MediaButtonRegistrar
{
    public static void registerMediaButtonReceiver(AudioManager audioManager, ComponentName receiver)
    {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonReceiver(AudioManager audioManager, ComponentName receiver)
    {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
