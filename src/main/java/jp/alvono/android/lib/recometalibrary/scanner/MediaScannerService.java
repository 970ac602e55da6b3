/*
 * Runs MediaScanner inside an IntentService and reports its progress to remote callbacks
 * registered through the bound binder. onHandleIntent handles ACTION_SCANSTART on the worker
 * thread: it creates a MediaScanner, makes the service its listener, and blocks in startScan. Stop
 * requests can arrive from onStart, the binder, media eject or unmount broadcasts, and onDestroy.
 * All of them reach the scanner through the mediaScanner field under the OBJECT lock; a non-null
 * field means a scan is running, and onScanFinish clears it. The service enters the foreground
 * when the scan starts and leaves it when the scan finishes.
 */
package jp.alvono.android.lib.recometalibrary.scanner;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import jp.alvono.android.lib.recometalibrary.Build;
import jp.alvono.android.lib.recometalibrary.IMediaScannerCallbackLitener;
import jp.alvono.android.lib.recometalibrary.IMediaScannerService;
import jp.alvono.android.lib.recometalibrary.util.MyLog;

/**
 * {@link MediaScanner} を動かすサービス.<br>
 * リスナを設定し,{@link MediaScanner#startScan()}を呼び出す.<br>
 * <p>
 * インテントで以下の動作をリクエストできる.<br>
 * - スキャン開始 : {@link #ACTION_SCANSTART}<br>
 * - スキャン中止 : {@link #ACTION_SCANFINISH}<br>
 * - スキャン開始(指定されたディレクトリのみ) : {@link #ACTION_SCANSTART}に{@link #EXTRA_FILEPATH}でディレクトリパスを格納<br>
 * <p>
 * スキャンの開始，進捗，終了を登録されたコールバックに通知する.<br>
 * <p>
 */
public class MediaScannerService extends IntentService implements MediaScanner.MediaScannerEventListener {

    private static final String TAG = "MediaScannerService";

    /**
     * These action strings depend on Build.getTargetName(), so callers must build their intents
     * from these constants.
     */
    public static final String ACTION_SCANSTART = Build.getTargetName() + ".action.SCAN_START";
    public static final String ACTION_SCANFINISH = Build.getTargetName() + ".action.SCAN_FINISH";
    public static final String EXTRA_FILEPATH = "jp.alvono.android.lib.media.extra.filepath";
    /**
     * This boolean extra defaults to false when it is absent.
     */
    public static final String EXTRA_CORRECTION_UPDATE = "extraCorrectionUpdate";

    /**
     * OBJECT guards the mediaScanner field across the worker, main and binder threads.
     */
    private static final Object OBJECT = new Object();
    /**
     * LOCK keeps broadcasts from overlapping, since a RemoteCallbackList broadcast must be
     * finished before the next beginBroadcast.
     */
    private static final Object LOCK = new Object();

    private MediaScanner mediaScanner;
    private RemoteCallbackList<IMediaScannerCallbackLitener> callbackLists;

    public MediaScannerService() {
        super("MediaScannerService");
        callbackLists = new RemoteCallbackList<IMediaScannerCallbackLitener>();
    }

    /**
     * These methods run on binder threads, which is why they go through the OBJECT-locked helpers
     * or RemoteCallbackList.
     */
    private final IMediaScannerService.Stub binder = new IMediaScannerService.Stub() {
        public boolean isWorking() throws RemoteException {
            return MediaScannerService.this.isWorking();
        }

        public void stopScan() throws RemoteException {
            MediaScannerService.this.stopScan();
        }

        public void registerCallback(IMediaScannerCallbackLitener listener) throws RemoteException {
            callbackLists.register(listener);
        }

        public void unregeisterCallback(IMediaScannerCallbackLitener listener) throws RemoteException {
            callbackLists.unregister(listener);
        }
    };

    private BroadcastReceiver unmountReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            MyLog.d(TAG, "UnmountReciever onReceive action:" + action);

            // The scan is stopped but mediaScanner is left set. It is cleared by onScanFinish once
            // startScan returns on the worker thread.
            if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                // MediaScannerServiceが動作している場合は，スキャンを停止する
                synchronized (OBJECT) {
                    if (mediaScanner != null) {
                        mediaScanner.stopScan();

                        // このサービスを停止
                        stopSelf();
                    }
                }
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (OBJECT) {
            mediaScanner = null;
        }

        // The receiver registered here is unregistered in onDestroy, so these calls must stay
        // paired.
        registerUnmountReciever();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals(ACTION_SCANFINISH)) {
                        synchronized (OBJECT) {
                            if (mediaScanner != null) {
                                mediaScanner.stopScan();
                                // Clearing the field here makes isWorking return false
                                // immediately, before the worker's startScan returns.
                                mediaScanner = null;

                                // このサービスを停止
                                stopSelf();
                            }
                        }
                    }
                }
            }

            // super.onStart queues the intent for onHandleIntent, so ACTION_SCANFINISH is seen
            // there a second time.
            super.onStart(intent, startId);
        } catch (NullPointerException e) {
            // NullPointerExceptionは無視する
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {

                    // スキャン開始
                    if (action.equals(ACTION_SCANSTART)) {
                        String scanfilePath = intent.getStringExtra(EXTRA_FILEPATH);
                        boolean isCorrectionUpdate = intent.getBooleanExtra(EXTRA_CORRECTION_UPDATE, false);

                        // A new scanner is created for each start intent, and startScan below
                        // blocks the worker thread until the scan completes.
                        mediaScanner = new MediaScanner(this);
                        mediaScanner.setMediaScannerEventListener(this);

                        // スキャン開始(指定されたディレクトリのみ)
                        if (!TextUtils.isEmpty(scanfilePath)) {

                            mediaScanner.setScanDirectory(scanfilePath);
                        }
                        if (isCorrectionUpdate) {
                            mediaScanner.setCorrectionUpdate(true);
                        }
                        mediaScanner.startScan();
                    }

                    /* スキャン終了 */
                    else if (action.equals(ACTION_SCANFINISH)) {
                        synchronized (OBJECT) {
                            if (mediaScanner != null) {
                                mediaScanner.stopScan();
                            }
                        }
                    }
                }
            }

        } catch (NullPointerException e) {
            // NullPointerExceptionは無視する
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (OBJECT) {
            if (mediaScanner != null) {
                mediaScanner.stopScan();
            }
        }

        // The notification is also removed here, in case the service is destroyed before
        // onScanFinish runs.
        stopForeground();

        if (callbackLists != null) {
            // kill unregisters every callback, and later register calls are ignored.
            callbackLists.kill();
        }

        unregisterReceiver(unmountReciever);
    }

    private void registerUnmountReciever() {

        IntentFilter filters = new IntentFilter();

        filters.addAction(android.content.Intent.ACTION_MEDIA_EJECT);
        filters.addAction(android.content.Intent.ACTION_MEDIA_UNMOUNTED);
        // Media eject and unmount broadcasts carry file: data URIs, and a filter without this
        // scheme would not match them.
        filters.addDataScheme("file");

        registerReceiver(unmountReciever, filters);

    }

    @Override
    public void onScanStart() {
        // The service enters the foreground on the scanning thread before any callback is
        // notified.
        startForeground();

        synchronized (LOCK) {
            int count = callbackLists.beginBroadcast();
            // The registered callbacks are visited from the last index down to 0. A
            // RemoteException from one is logged and the loop continues.
            while (count > 0) {
                count--;
                try {
                    callbackLists.getBroadcastItem(count).onScanStart();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbackLists.finishBroadcast();
        }
    }

    @Override
    public void onScanFinish(int status, long elapsedTime) {
        MyLog.d(TAG, "MediaScanner finish.");

        synchronized (OBJECT) {
            // The field is cleared before the callbacks run, so a callback that queries isWorking
            // already sees false.
            mediaScanner = null;
        }

        // スキャン終了通知
        synchronized (LOCK) {
            int count = callbackLists.beginBroadcast();
            while (count > 0) {
                count--;
                try {
                    // Only the status is forwarded; elapsedTime does not reach the remote
                    // callbacks.
                    callbackLists.getBroadcastItem(count).onScanFinish(status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
            callbackLists.finishBroadcast();
        }

        stopForeground();
    }

    @Override
    public void onProgressUpdate(int max, int progress) {
        synchronized (LOCK) {
            int count = callbackLists.beginBroadcast();
            while (count > 0) {
                count--;
                try {
                    // The values are passed to the remote callback in the order (progress, max),
                    // the reverse of this method's parameters.
                    callbackLists.getBroadcastItem(count).onProgressUpdate(progress, max);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
            callbackLists.finishBroadcast();
        }
    }

    private boolean isWorking() {
        boolean ret = false;
        synchronized (OBJECT) {
            if (mediaScanner != null) {
                ret = true;
            }
        }

        return ret;
    }

    private void stopScan() {
        synchronized (OBJECT) {
            if (mediaScanner != null) {
                mediaScanner.stopScan();
            }
        }
    }

    private void startForeground() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The same id 100 is used in both branches and also serves as the channel id.
            int notificationId = 100;
            String notificationChannelId = String.valueOf(notificationId);
            String notificationChannelName = "ライブラリを更新中です。";
            NotificationChannel notificationChannel;
            // 通知チャネルの設定
            notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.enableVibration(true);

            // 通知チャネルを登録
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
            builder.setContentTitle(notificationChannelName);
            startForeground(notificationId, builder.build());
        } else {
            // Before Android O no channel is needed, so an empty Notification is used.
            startForeground(100, new Notification());
        }
    }

    /**
     * stopForeground(true) also removes the notification that startForeground posted.
     */
    private void stopForeground() {

        // バックグラウンド実行解除
        stopForeground(true);

    }
}
