/*
 * Coordinates media library rescans through two static flags and one stored preference.
 * startMediaStoreScan marks a scan as running and pending, can post a progress notification, and
 * broadcasts ACTION_MEDIA_MOUNTED for the external storage root. When the system's
 * scanner-finished broadcast arrives, onReceive starts MediaScannerManagerService if scanning is
 * feasible and the terms were agreed, then clears the pending flag. The pending flag becomes the
 * service's notification flag, so scans requested here show progress and automatic ones do not.
 * The flags are static, so they hold only within this process and start as false after it
 * restarts.
 */
package jp.alvono.android.store.media;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.service.MediaScannerManagerService;

/**
 * MEDIA_SCANNER_FINISHEDブロードキャストメッセージを受信するBroadcastReceiverです。
 */
public class MediaScannerReceiver extends BroadcastReceiver {
    /**
     * 当ブロードキャストレシーバークラスのタグ名。
     */
    private static final String TAG = MediaScannerReceiver.class.getSimpleName();

    /**
     * Set to true by both start methods. While it is true, startMediaStoreScan returns early, so
     * only setScanning(false) permits another request.
     */
    private static boolean scanRunning = false;
    /**
     * True from startMediaStoreScan until the next scanner-finished broadcast handled while
     * scanning is feasible.
     */
    private static boolean scanPending = false;

    /**
     * 当ブロードキャストレシーバークラスにブロードキャストメッセージが通知された場合に、
     * 内部状態に基づき状態の変更を行う。
     * @param context コンテキストオブジェクト
     * @param intent インテントオブジェクト
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // Every other action is ignored.
        if (TextUtils.equals(action, Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            // When scanning is not feasible, the broadcast is ignored completely and the pending
            // flag stays set for a later broadcast.
            if (isScanFeasible(context)) {
                boolean isTosAgreed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_tos_agreed", false);
                if (isTosAgreed) {
                    // Auto update defaults to on. With it off, the service starts only for scans
                    // this class requested, and always with the notification.
                    boolean autoUpdate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_eco_library_auto_update", true);
                    if (autoUpdate) {
                        startScanService(context, isScanPending(), false);
                    } else {
                        if (isScanPending()) {
                            startScanService(context, true, false);
                        }
                    }
                }
                // Cleared even when the terms are not agreed, so that request is dropped rather
                // than carried to the next broadcast.
                setScanPending(false);
            }
        }
    }

    /**
     * Unlike startMediaStoreScan, this method does not return early when a scan is already
     * running. It starts the service again with the two extras.
     */
    public static void startScanService(Context context, boolean showNotification, boolean firstScan) {
        if (context != null) {
            if (!isScanning()) {
                setScanning(true);
            }

            Intent intent = new Intent(context, MediaScannerManagerService.class);
            intent.setAction("jp.alvono.android.store.service.ArtistIdsCollectService.MEDIASCAN_START");
            intent.putExtra("key_notification_visible", showNotification);
            intent.putExtra("key_first_scan", firstScan);
            context.startService(intent);
        }
    }

    public static void startMediaStoreScan(Context context, boolean showNotification) {
        if (context == null) {
            return;
        }
        // A repeated request while scanning shows no notification and sends no broadcast.
        if (isScanning()) {
            return;
        }

        Logger.logDebug(TAG, "startMediaStoreScan");

        MediaScannerReceiver.setScanning(true);

        if (showNotification) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, MenuActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id and the notification id are both 1, so a later notify replaces the
            // earlier progress notification. The channel is created only on Android O and later,
            // where notification channels exist.
            String channelId = String.valueOf(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AdvertisingHelper
                        .createNotificationChannel(nm, NotificationManager.IMPORTANCE_LOW, context.getString(R.string.notification_mediascan_progress), channelId);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

            builder.setTicker(context.getString(R.string.notification_mediascan_start));
            builder.setContentTitle(context.getString(R.string.notification_mediascan_progress));
            // A non-ongoing notification can be dismissed by the user.
            builder.setOngoing(false);
            builder.setSmallIcon(R.drawable.alert_reload_anim);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
            }

            builder.setContentIntent(pendingIntent);
            nm.notify(1, builder.build());
        }

        // Marked pending before the broadcast is sent, so the scanner-finished broadcast that
        // follows is treated as requested by this class.
        MediaScannerReceiver.setScanPending(true);

        Uri root = Uri.parse("file://" + Environment.getExternalStorageDirectory());
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, root));
    }

    public static void setScanning(boolean run) {
        scanRunning = run;
    }

    public static boolean isScanning() {
        return scanRunning;
    }

    public static void setScanPending(boolean pending) {
        scanPending = pending;
    }

    public static boolean isScanPending() {
        return scanPending;
    }

    public static boolean isScanFeasible(Context context) {
        // Defaults to true when nothing is stored. clearScanFeasible returns it to that default by
        // removing the key.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "key_scan_feasible_start_state", true);
    }

    public static void setScanFeasible(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_scan_feasible_start_state", flag);
        // commit writes synchronously, so a following isScanFeasible already sees the new value.
        editor.commit();
    }

    public static void clearScanFeasible(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("key_scan_feasible_start_state");
        editor.commit();
    }
}
