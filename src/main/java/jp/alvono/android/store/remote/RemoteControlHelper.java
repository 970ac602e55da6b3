/*
 * Registers and unregisters a remote control client on an AudioManager through methods looked up
 * by reflection once, when the class loads. The parameter class comes from RemoteClientProxy, and
 * each call passes the proxy's wrapped client object. If the class or either method cannot be
 * found, both calls do nothing.
 */
package jp.alvono.android.store.remote;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

public class RemoteControlHelper
{
    private static Method registerMethod;
    private static Method unregisterMethod;
    private static boolean available = false;

    // The AudioManager methods are resolved via reflection; if lookup fails the helper stays unavailable.
    static
    {
        try
        {
            Class audioClass = AudioManager.class;
            Class remoteClass = RemoteClientProxy.loadRemoteClientClass(RemoteControlHelper.class.getClassLoader());
            registerMethod = audioClass.getMethod("registerRemoteControlClient", remoteClass);
            unregisterMethod = audioClass.getMethod("unregisterRemoteControlClient", remoteClass);
            // Set only after both lookups succeed, so a failure in either one leaves every call a
            // no-op.
            available = true;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e ) {
        } catch (SecurityException e) {
        }
    }

    public static void registerClient(AudioManager audioManager, RemoteClientProxy client){
        if(available) {
            try {
                // Errors from the reflective call are logged, not thrown, so the caller carries on
                // normally.
                registerMethod.invoke(audioManager, client.getClientObject());
            } catch (Exception e) {
                Log.e("RemoteControlHelper", e.getMessage(), e);
            }
        }
    }

    public static void unregisterClient(AudioManager audioManager, RemoteClientProxy client) {
        if(available) {
            try {
                unregisterMethod.invoke(audioManager, client.getClientObject());
            } catch (Exception e) {
                Log.e("RemoteControlHelper", e.getMessage(), e);
            }
        }
    }
}
