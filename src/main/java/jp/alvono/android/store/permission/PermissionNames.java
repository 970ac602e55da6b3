package jp.alvono.android.store.permission;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

/**
 * The permission sets that the screens check and request.
 */
public class PermissionNames {

    /**
     * Runtime permissions the app needs to start: the phone state (the device id sent to the
     * server) and reading the music and video files. Reading media takes READ_MEDIA_AUDIO and
     * READ_MEDIA_VIDEO from Android 13, READ_EXTERNAL_STORAGE before; writing downloads takes
     * WRITE_EXTERNAL_STORAGE up to Android 10 only.
     */
    public static final String[] REQUIRED_PERMISSIONS = requiredPermissions(Build.VERSION.SDK_INT);

    /** The runtime permissions that PermissionActivity requests. */
    public static final String[] ITEMS = REQUIRED_PERMISSIONS;

    /** Without these DeviceInfo is not created at start. */
    public static final String[] permissions = REQUIRED_PERMISSIONS;

    /**
     * The special permission to change system settings, which setting a ringtone or the default
     * alarm sound needs; every screen that does so checks this set under its own name.
     */
    public static final String[] WRITE_SETTINGS = { Manifest.permission.WRITE_SETTINGS };

    public static final String[] PERMISSIONS = WRITE_SETTINGS;

    public static final String[] PLAYER_PERMISSIONS = WRITE_SETTINGS;

    public static final String[] LIBRARY_PERMISSIONS = WRITE_SETTINGS;

    public static final String[] libraryPermissions = WRITE_SETTINGS;

    public static final String[] SOUND_PERMISSIONS = WRITE_SETTINGS;

    public static final String[] SOUND_LIBRARY = WRITE_SETTINGS;

    public static final String[] NAMES_RINGTONE_PERMISSION = WRITE_SETTINGS;

    public static final String[] STORAGE = WRITE_SETTINGS;

    public static final String[] storagePermissions = WRITE_SETTINGS;

    static String[] requiredPermissions(int sdk) {
        if (sdk >= 33) {
            return new String[] { Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO };
        } else if (sdk >= 30) {
            return new String[] { Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE };
        }
        return new String[] { Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    }

    /**
     * Once the permissions are granted, PermissionActivity starts the app again from the splash
     * screen, which closes PermissionActivity.
     */
    public static Intent settingsIntent() {
        return new Intent().setClassName("jp.alvono.android.store", "jp.alvono.android.store.SplashActivity");
    }
}
