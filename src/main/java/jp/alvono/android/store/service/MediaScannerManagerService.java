/*
 * Runs a two-phase library scan as an Android service and reports its progress to in-process
 * listeners. A MEDIASCAN_START intent makes it bind to the scanner service, register scanCallback
 * and start that service. When the scanner reports the end, it remaps the quick playlist, unbinds,
 * posts notifications, broadcasts the library update and queues an ArtistScanThread on a
 * one-thread executor. That thread walks the local artist table, asks the store API about each
 * artist that has no store ID yet, and saves matches; on completion or API failure it calls
 * finishScan, which reports the elapsed time and stops the service. Listeners attach through
 * LocalBinder and are called on the Handler's thread, while scanning, progress and scanStartTime
 * are shared by the callback, the worker and the service.
 */
package jp.alvono.android.store.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.alvono.android.lib.recometalibrary.IMediaScannerCallbackLitener;
import jp.alvono.android.lib.recometalibrary.IMediaScannerService;
import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.media.MediaScannerReceiver;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.media.cache.PlaylistRepository;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.IgnoreArtistsManager;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

/**
 * ライブラリ スキャンを行うサービス
 * <p/>
 */
@SuppressWarnings("CheckStyle")
public class MediaScannerManagerService extends Service {

    private static final String TAG = "MediaScannerManagerService";

    /**
     * スキャン処理を行う {@link IMediaScannerService} サービス
     */
    private IMediaScannerService scannerService;

    /**
     * スキャン イベントのリスナー
     */
    private Set<ScanCallback> listeners;

    /**
     * サービス接続オブジェクト
     */
    private ScanServiceConnection serviceConnection;

    /**
     * Returned from onBind; in-process clients cast it to LocalBinder to reach this instance and
     * call addListener.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Built during construction, so it posts to the thread that created the service, which for an
     * Android service is the main thread; every notify method runs listeners through it.
     */
    private Handler handler = new Handler();

    private ThreadPoolExecutor executor;

    /**
     * スキャン中フラグ
     */
    private boolean scanning = false;

    /**
     * MediaStore スキャン中フラグ
     */
    private boolean mediaStoreScanning = false;

    /**
     * スレッドタスク格納キュー
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * 通知設定
     */
    private boolean notificationVisible = false;

    /**
     * 初回起動判定設定
     */
    private boolean firstScan = false;

    /**
     * スキャン開始の時間
     */
    private long scanStartTime = 0;

    /**
     * スキャン進捗状態保持
     */
    private int progress = 0;

    /**
     * ライブラリ スキャンのコールバック
     */
    private final IMediaScannerCallbackLitener scanCallback = new IMediaScannerCallbackLitener.Stub() {
        // Resets timing and progress for a new run; finishScan reads scanStartTime later, so the
        // reported time spans both the library scan and the artist ID pass.
        @Override
        public void onScanStart() throws RemoteException {
            Logger.logInfo(TAG, "onScanStart");
            scanning = true;
            // 開始時刻を保持
            scanStartTime = System.currentTimeMillis();
            // 進捗状態項目をリセット
            progress = 0;
            // 検索終了判定をfalseに
            HomeFragment.setFirstScanFinished(MediaScannerManagerService.this, false);
            // Shown only when the start intent asked for it through key_notification_visible, or a
            // previous start did.
            if (notificationVisible) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(MediaScannerManagerService.this, MenuActivity.class);
                // Request code 0 with an equal intent and FLAG_UPDATE_CURRENT makes the start and
                // finish notifications share one PendingIntent, updated in place.
                PendingIntent pendingIntent = PendingIntent.getActivity(MediaScannerManagerService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The channel ID and the notification ID are both 1, the same as the finish
                // notification. Each posting replaces the previous one.
                String notificationId = String.valueOf(1);
                // Channels exist only from Android O on; on older versions NotificationCompat
                // ignores the channel ID passed to the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW,
                            getString(R.string.notification_mediascan_progress),
                            notificationId);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(MediaScannerManagerService.this, notificationId);
                builder.setTicker(getString(R.string.notification_mediascan_start));
                builder.setContentTitle(getString(R.string.notification_mediascan_progress));
                builder.setOngoing(false);
                builder.setSmallIcon(R.drawable.alert_reload_anim);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setColor(ContextCompat.getColor(MediaScannerManagerService.this, R.color.bg_icon_notification));
                }
                builder.setContentIntent(pendingIntent);
                notificationManager.notify(1, builder.build());
            }
            notifyScanStart();
        }

        // Runs the quick playlist remap and unbinds the scanner before the finish notices;
        // clearing serviceConnection in unbindScanner lets a later MEDIASCAN_START pass the check
        // in onStartCommand.
        @Override
        public void onScanFinish(int result) throws RemoteException {
            Logger.logInfo(TAG, "onScanFinish");
            // ライブラリ検索完了→クイックプレイリスト置き換え
            replaceQuickPlaylist();
            unbindScanner();
            notifyScanFinish(result);
            // commit writes synchronously, so the flag is stored before the artist pass is queued
            // below.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit().putBoolean("key_init_library_scan_enable", false).commit();

            if (notificationVisible) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(MediaScannerManagerService.this, MenuActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(MediaScannerManagerService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                String notificationId = String.valueOf(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW,
                            getString(R.string.notification_mediascan_finish),
                            notificationId);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(MediaScannerManagerService.this, notificationId);
                builder.setTicker(getString(R.string.notification_mediascan_finish));
                builder.setContentTitle(getString(R.string.notification_mediascan_finish));
                // Unlike the start notification this one is dismissed on tap, and
                // cancelNotificationLater removes it after five seconds anyway.
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.alert_reload);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setColor(ContextCompat.getColor(MediaScannerManagerService.this, R.color.bg_icon_notification));
                }
                builder.setContentIntent(pendingIntent);
                notificationManager.notify(1, builder.build());

                cancelNotificationLater(notificationManager);
            }

            MediaUtils.broadcastLibraryUpdate(MediaScannerManagerService.this);

            // The artist ID pass follows every library scan, whatever result code the scanner
            // returned.
            startArtistIdScan();
        }

        @Override
        public void onProgressUpdate(int current, int total) throws RemoteException {
            // notifyProgress sends the raw counts to listeners and also maps them into the 0 to 45
            // band of the combined percentage.
            notifyProgress(current, total);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // One core and one maximum thread with an unbounded queue: artist passes run one at a
        // time, and an extra one waits in taskQueue rather than being rejected.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, taskQueue);
        scanning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A start is ignored while scanning is set or while a bind to the scanner is pending
            // or active, i.e. serviceConnection is non-null.
            if ("jp.alvono.android.store.service.ArtistIdsCollectService.MEDIASCAN_START".equals(intent.getAction())) {
                // スキャン処理が動いていなければ、スキャンを開始する
                if (!scanning && serviceConnection == null) {
                    startScan(intent);
                }
            } else if ("jp.alvono.android.store.service.ArtistIdsCollectService.MEDIA_STORE_SCAN_START".equals(intent.getAction())) {
                mediaStoreScanning = true;
            } else if ("jp.alvono.android.store.service.ArtistIdsCollectService.MEDIA_STORE_SCAN_FINISH".equals(intent.getAction())) {
                mediaStoreScanning = false;
            }

        }
        /* サービスが強制終了されたときはそのまま終了 */
        return START_NOT_STICKY;
    }

    /**
     * スキャンを開始する処理
     * <p>
     * スキャン サービスと接続します。サービスとの接続が完了すると、
     * スキャン サービスを起動し、スキャン処理を開始させます。
     * </p>
     *
     * @param intent ライブラリ スキャン開始用 Intent
     */
    private void startScan(Intent intent) {
        // Each extra falls back to the current field value, so a start intent without extras keeps
        // the settings of the previous run.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            notificationVisible = extras.getBoolean("key_notification_visible", notificationVisible);
        }
        if (extras != null) {
            firstScan = extras.getBoolean("key_first_scan", firstScan);
        }
        Intent target = new Intent(MediaScannerService.ACTION_SCANSTART);
        // Limiting the intent to this package makes it explicit, so only a service inside this app
        // can answer the bind.
        target.setPackage(getPackageName());
        target.putExtra("extraCorrectionUpdate", true);
        serviceConnection = new ScanServiceConnection();
        // Binding only connects; the scan itself begins in
        // ScanServiceConnection.onServiceConnected once the binder arrives.
        bindService(target, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * スキャナーからのバインドを解除します
     */
    private void unbindScanner() {
        // The callback is unregistered before unbinding so the scanner no longer holds a reference
        // to scanCallback.
        try {
            if (scannerService != null) {
                scannerService.unregeisterCallback(scanCallback);
            }
            if (serviceConnection != null) {
                // The field is cleared before unbindService, so even if unbinding throws,
                // onStartCommand can accept a new scan.
                ServiceConnection connection = serviceConnection;
                serviceConnection = null;
                unbindService(connection);
                scannerService = null;
            }
        } catch (RemoteException e) {
            // Failures are logged and swallowed so onScanFinish carries on with its notifications
            // and the artist pass.
            Logger.logWarningException(TAG, e);
        } catch (Exception e) {
            Logger.logWarningException(TAG, e);
        }
    }

    private void startArtistIdScan() {
        // getActiveCount is an estimate; while a pass is running a new one is skipped rather than
        // queued, so a second library scan ending mid-pass starts no second pass.
        if (executor.getActiveCount() == 0) {
            // 通知に登録
            startForegroundNotification();

            // 取得したストアのアーティストIDをDBに登録するスレッドを開始
            executor.execute(new ArtistScanThread(this));
        } else {
            Logger.logDebug(TAG, "already executing");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdown does not interrupt a running ArtistScanThread, and passes already queued still
        // run.
        executor.shutdown();
        stopForeground(true);

        // While the artist pass is still marked as running, the receiver's flag is left set for
        // finishScan to clear.
        if (!scanning) {
            MediaScannerReceiver.setScanning(false);
        }
    }

    /**
     * スキャン イベントのリスナーを追加します
     *
     * @param listener リスナー
     */
    public synchronized void addListener(ScanCallback listener) {
        // The set is created lazily under this object's lock; its own lock guards add and remove,
        // and the notify runnables lock it while iterating, as a synchronized set requires.
        if (listeners == null) {
            listeners = Collections.synchronizedSet(new HashSet<ScanCallback>());
        }
        listeners.add(listener);
    }

    /**
     * スキャン イベントのリスナーを削除します
     *
     * @param listener リスナー
     */
    public synchronized void removeListener(ScanCallback listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * スキャン開始イベントをリスナーに通知します
     */
    private void notifyScanStart() {
        // Posting to handler means listeners run on the main thread even when the event comes from
        // ArtistScanThread or the scanner callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null) {
                    synchronized (listeners) {
                        for (ScanCallback listener : listeners) {
                            listener.onScanStart();
                        }
                    }
                }
            }
        });
    }

    /**
     * スキャン進捗状況更新イベントをリスナーに通知します
     *
     * @param current 現在のスキャン数
     * @param total   全体のスキャン数
     */
    private void notifyProgress(final int current, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null) {
                    synchronized (listeners) {
                        for (ScanCallback listener : listeners) {
                            listener.onProgressUpdate(current, total);
                        }
                    }
                }
            }
        });

        // The library scan fills the 0 to 45 band: for example 30 of 100 files gives (int)(0.3 ×
        // 45) = 13, sent with offset 0.
        updateProgress(current, total, 45, 0);
    }

    /**
     * スキャン終了イベントをリスナーに通知します
     *
     * @param result 処理結果
     */
    private void notifyScanFinish(final int result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null) {
                    synchronized (listeners) {
                        for (ScanCallback listener : listeners) {
                            listener.onScanFinish(result);
                        }
                    }
                }
            }
        });
    }

    /**
     * アーティストID抽出開始したイベントをリスナーに通知します
     */
    private void notifyArtistScanStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null) {
                    synchronized (listeners) {
                        for (ScanCallback listener : listeners) {
                            listener.onArtistScanStart();
                        }
                    }
                }
            }
        });
    }

    /**
     * アーティストID抽出進捗イベントをリスナーに通知します
     *
     * @param current 現在の抽出数
     * @param total   全体の抽出数
     */
    private void notifyArtistProgress(final int current, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null) {
                    synchronized (listeners) {
                        for (ScanCallback listener : listeners) {
                            listener.onArtistProgress(current, total);
                        }
                    }
                }
            }
        });

        // The artist pass fills 45 to 90: 30 of 100 artists gives 13, plus the offset 45, so 58 is
        // sent through notifyArtistFinish.
        updateProgress(current, total, 45, 45);
    }

    /**
     * アーティストID抽出終了イベントをリスナーに通知します
     *
     * @param count アーティストID抽出結果
     */
    private void notifyArtistFinish(final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null) {
                    synchronized (listeners) {
                        for (ScanCallback listener : listeners) {
                            // count here is the combined percentage from updateProgress, not a
                            // number of artists; 90 is the fixed top that the two bands reach
                            // together.
                            listener.onArtistFinish(count, 90);
                        }
                    }
                }
            }
        });
    }

    /**
     * Artist スキャン終了イベント
     */
    private void notifyScanResult(final boolean isFailed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null) {
                    synchronized (listeners) {
                        for (ScanCallback listener : listeners) {
                            // isFailed is true only when the store API returned something other
                            // than a search response; a normal end sends false.
                            listener.onScanResult(isFailed);
                        }
                    }
                }
            }
        });
    }

    /**
     * スキャン中かを取得します
     *
     * @return スキャン中なら true を、そうでなければ false を返します
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * スキャン中かを設定します
     *
     * @param value スキャン中なら true を、そうでなければ false
     */
    private void setScanning(boolean value) {
        // Set by ArtistScanThread at the start of its run; finishScan clears scanning directly.
        scanning = value;
    }

    /**
     * 進捗状態更新処理（進捗値が増えたら更新）
     */
    private void updateProgress(final int current, final int total,
                                final int multiRate, final int dorition) {
        // 進捗値を計算する。

        int percent = (int) (((double) current / (double) total) * multiRate);
        // 現在の進捗状態より大きければリスナーに通知
        if (progress < percent) {
            // Listeners hear only when the whole-number percent rises, so repeated equal values
            // are dropped; with current and total both 0 the division gives NaN, which casts to 0,
            // so nothing is sent.
            notifyArtistFinish(percent + dorition);
            // progress stores the band value without the offset, so after resetProgress the artist
            // band counts up from 0 again.
            progress = percent;
        }

    }

    /**
     * 進捗状態をリセットする。
     */
    private void resetProgress() {
        // Called at the start of each artist pass, after the library scan has left progress at up
        // to 45.
        progress = 0;
    }

    /**
     * {@link ArtistScanThread} が新規に開始された場合に Foregournd Notification を設定します
     */
    public void startForegroundNotification() {
        // Android O and later need a channel, and the notification uses ID 100 so it does not
        // replace the scan notifications. Older versions use ID 100 with an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String notificationId = String.valueOf(1);
            AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW,
                    getString(R.string.notification_start_media_scanner_service),
                    notificationId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationId);
            builder.setContentTitle(getString(R.string.notification_start_media_scanner_service));
            builder.setSmallIcon(R.drawable.alert_reload_anim);
            // Keeps the service in the foreground while the worker thread runs; finishScan removes
            // it through stopForegroundNotification.
            startForeground(100, builder.build());
        } else {
            startForeground(100, new Notification());
        }
    }

    /**
     * {@link MediaScannerManagerService} の Foreground Notification を削除します
     */
    public void stopForegroundNotification() {
        // true removes the foreground notification together with the foreground state.
        stopForeground(true);
    }

    /**
     * スキャン処理が正常に終了した場合にスキャンにかかった時間を保存します
     *
     * @param scanTime スキャン時間（ミリ秒）
     */
    public void saveScanTime(long scanTime) {
        AnalyticsTracker.getInstance().trackTiming("libraryScan", scanTime, "updateTime", null);
    }

    // スキャン処理終了処理（共通）
    private void finishScan() {
        // スキャン時間を保持
        long scanFinishTime = System.currentTimeMillis();
        // Skips the report when scanStartTime was never set (0) or the clock reads earlier than
        // the start; resetting it to 0 below stops a second finishScan from reporting again.
        if ((0 < scanStartTime) && (scanStartTime < scanFinishTime)) {
            Logger.logInfo(TAG, "Scan All Time: " + (scanFinishTime - scanStartTime) + "ms.");
            saveScanTime(scanFinishTime - scanStartTime);
        }
        scanStartTime = 0;

        MediaScannerReceiver.setScanning(false);
        // 検索終了判定
        HomeFragment.setFirstScanFinished(this, true);
        stopForegroundNotification();
        // stopSelf only asks the system to stop the service, and onDestroy later shuts the
        // executor down; scanning is cleared after it on the calling thread.
        stopSelf();


        scanning = false;
    }

    // 通知停止処理（遅延処理：5秒後）
    private void cancelNotificationLater(final NotificationManager manager) {
        // Sleeps five seconds on its own thread and then cancels notification 1; an interrupt only
        // ends the wait early and the cancel still happens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    // nothing
                }
                manager.cancel(1);
            }
        }).start();
    }

    // クイックプレイリスト置き換え
    private void replaceQuickPlaylist() {
        Context context = getApplicationContext();
        // Preferenceに情報が保持されている場合のみ置き換える
        if (!TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("quick_playlist_tracks", ""))) {
            PlaylistRepository playlistRepository = new PlaylistRepository(context);
            List<String> idList = playlistRepository.getQuickPlaylistIds();
            LocalTrackStore store = new LocalTrackStore(context);
            // Track IDs are turned into file paths and the paths back into track IDs, so the
            // playlist points at the IDs the rescanned store now holds for those files.
            ArrayList<String> paths = store.getPathsByTrackIds(idList);
            List<String> newTrackIds = store.getTrackIdsByPaths(paths);
            if (playlistRepository.saveQuickPlaylistTracks(newTrackIds)) {
                Logger.logDebug(TAG, "quickPlaylist replace success ");
                // 成功時はクイックプレイリストのID一覧を削除
                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefEditor.remove("quick_playlist_tracks");
                prefEditor.commit();
            }
        }
    }

    /**
     * アーティストIDの抽出を行うスレッド
     */
    private static class ArtistScanThread extends Thread {

        /**
         * コンテキスト
         */
        private MediaScannerManagerService scanService;

        /**
         * 除外アーティスト
         */
        private static final String[] excludedArtistNames = {"<unknown>", "不明なアーティスト"};

        /**
         * Constructor
         *
         * @param service コンテキスト
         */
        public ArtistScanThread(MediaScannerManagerService service) {
            // Holding the service lets this static class call its private notify and state
            // methods.
            scanService = service;
        }

        @Override
        public void run() {
            // While the pass runs, scanning makes onStartCommand ignore new library scan requests.
            scanService.setScanning(true);
            scanService.resetProgress();
            scanService.notifyArtistScanStart();
            // 処理時間計測開始
            long startTime = System.currentTimeMillis();
            // カーソル取得
            Cursor c = null;
            int count = 0;
            int size = 0;
            try {
                // スキャンで使うカラムのみ抽出
                c = queryArtists();
                // A null or empty cursor skips the loop and goes straight to the normal finish
                // with nothing sent to the API.
                if (c != null && c.getCount() > 0) {
                    size = c.getCount();
                    c.moveToFirst();
                    // 無視するアーティスト名リストを取得
                    List<String> ignoreArtistNames = IgnoreArtistsManager.getInstance(scanService).loadIgnoreArtists();
                    // 取得結果を元にストアのアーティストIDに変換→保持
                    do {
                        // アーティストID, アーティスト名を取得
                        long id = getArtistId(c);
                        String name = getArtistName(c);
                        // IDの取得済み/除外アーティスト/名前なしのチェック
                        String rcId = getStoreArtistId(c);
                        // Artists that already have a store ID are skipped; isExcludedName returns
                        // true for null, so name.isEmpty() is never reached with a null name.
                        if (rcId == null && !isExcludedName(name) && !name.isEmpty()) {
                            // 無視するアーティストかのチェックを実施
                            boolean ignoreTarget = false;
                            if (ignoreArtistNames != null && ignoreArtistNames.size() > 0) {
                                for (String iName : ignoreArtistNames) {
                                    if (iName.equals(name)) {
                                        ignoreTarget = true;
                                        break;
                                    }
                                }
                            }
                            // 無視するアーティストの場合、処理を中止
                            if (ignoreTarget) {
                                // continue in a do-while jumps to the moveToNext condition, so an
                                // ignored artist is passed over with no lookup and no progress
                                // update.
                                continue;
                            }

                            rcId = null;
                            // Sent synchronously on this worker thread, so each artist costs one
                            // full API round trip before the next row.
                            ArtistListRequest request = new ArtistListRequest(scanService, name, 0, 5);
                            // 同期処理でArtist Idを抽出する
                            request.setTarget(scanService.getString(R.string.target_alvono));
                            ApiResult result = AppFrontApiHelper.request(scanService, request);
                            // Any result other than ArtistSearchResponse ends the whole pass
                            // through the else branch below; a valid response with no match just
                            // moves on.
                            if (result instanceof ArtistSearchResponse) {
                                ArtistSearchResponse response = (ArtistSearchResponse) result;
                                List<Artist2> artists = response.getArtists();
                                if (artists != null && response.getCount() > 0) {
                                    for (Artist2 artist : artists) {
                                        if (artist.name == null) {
                                            continue;
                                        }
                                        String japanese = artist.name.get("ja"); // artist名取得
                                        String english = artist.name.get("en");
                                        String kana = artist.name.get("kana");

                                        String normalizeJapanese = MediaUtils.normalizeKey(japanese, false); // 正規化アーティスト名
                                        String normalizeEnglish = MediaUtils.normalizeKey(english, false);
                                        String normalizeJpKana = MediaUtils.normalizeKey(kana, false);

                                        // The local name is normalised two ways (flag false and
                                        // true) and each form is compared with the three
                                        // normalised store names; a local name that equals only
                                        // the store's English name still yields that artist's ID.
                                        String keyName[] = new String[]{MediaUtils.normalizeKey(name, false), MediaUtils.normalizeKey(name, true)};
                                        int len = keyName.length;
                                        for (int i = 0; i < len; i++) {
                                            String key = keyName[i];
                                            if (TextUtils.equals(key, normalizeJapanese) && !TextUtils.isEmpty(artist.id)) {
                                                rcId = artist.id;
                                                // break leaves only the key loop; the check after it
                                                // then leaves the candidate loop, so the first
                                                // candidate with a match and a non-empty ID wins.
                                                break;
                                            }
                                            if (TextUtils.equals(key, normalizeEnglish) && !TextUtils.isEmpty(artist.id)) {
                                                rcId = artist.id;
                                                break;
                                            }
                                            if (TextUtils.equals(key, normalizeJpKana) && !TextUtils.isEmpty(artist.id)) {
                                                rcId = artist.id;
                                                break;
                                            }
                                        }

                                        if (!TextUtils.isEmpty(rcId)) {
                                            break;
                                        }
                                    }
                                }

                                if (!TextUtils.isEmpty(rcId)) {
                                    Logger.logInfo(TAG, name + "=" + rcId);
                                    // コンテンツプロバイダにストアのアーティストID保存
                                    MediaLibraryHelper.updateRcArtistId(scanService, id, rcId);
                                } else {
                                    Logger.logInfo(TAG, name + ":musicstore artist id not found.");
                                }
                                // 進捗状態更新
                                count++;
                                // count grows only for artists looked up here, while size is the
                                // full row count.
                                scanService.notifyArtistProgress(count, size);

                            } else {
                                // On failure finishScan clears timing, the receiver flag and the
                                // foreground state before listeners get onScanResult(true); the
                                // finally block still closes the cursor after return.
                                scanService.finishScan();
                                scanService.notifyScanResult(true);
                                scanService.stopSelf();

                                return;
                            }
                        }

                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // 後処理
            scanService.finishScan();
            scanService.notifyScanResult(false);
            scanService.stopSelf();
            // 処理時間計測終了
            long endTime = System.currentTimeMillis();
            Logger.logInfo(TAG, "time:" + (endTime - startTime) + "ms, " + size + " artists.");
        }

        /**
         * アーティスト情報取得処理
         *
         * @return アーティスト情報カーソル
         */
        private Cursor queryArtists() {
            // Only the three columns read by the getters below are requested.
            return MediaLibraryHelper.getAllArtistCursor(scanService,
                    new String[]{
                            MediaStore.Audio.Artists._ID,
                            MediaStore.Audio.Artists.ARTIST,
                            "alvono_artist_id"
                    });
        }

        /**
         * アーティストID取得処理
         *
         * @param c アーティストカーソル
         * @return アーティストID
         */
        private long getArtistId(Cursor c) {
            return c.getLong(c.getColumnIndex(MediaStore.Audio.Artists._ID));
        }

        /**
         * アーティスト名取得処理
         *
         * @param c アーティストカーソル
         * @return アーティスト名
         */
        private String getArtistName(Cursor c) {
            return c.getString(c.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
        }

        /**
         * ストアのアーティストID取得処理
         *
         * @param c アーティストカーソル
         * @return ストアのアーティストID
         */
        private String getStoreArtistId(Cursor c) {
            // Null means no store ID has been saved for this row yet; run looks up only such
            // artists.
            return c.getString(c.getColumnIndex("alvono_artist_id"));
        }

        /**
         * 除外アーティストかの判定を行う
         *
         * @param target 検索ターゲット文字列
         * @return 除外アーティストまたは {@code null} なら {@code true}
         */
        private boolean isExcludedName(String target) {
            if (target != null) {
                for (String excludedArtist : excludedArtistNames) {
                    // matches tests the whole string as a regular expression; these entries hold
                    // no special characters, so it acts as an exact comparison.
                    if (target.matches(excludedArtist)) {
                        return true;
                    }
                }
                return false;
            }
            // A null name counts as excluded, so run skips the row before any method is called on
            // the name.
            return true;
        }
    }

    /**
     * {@link IMediaScannerService} への接続管理を行う
     */
    private class ScanServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logDebug(TAG, "onServiceConnected PackageName=" + name.getPackageName());
            // asInterface gives the local object or a proxy for the scanner's binder.
            scannerService = IMediaScannerService.Stub.asInterface(service);

            if (scannerService != null) {
                try {
                    // ライブラリ スキャンからのコールバックを登録
                    scannerService.registerCallback(scanCallback);

                    // スキャン開始
                    Intent target = new Intent(MediaScannerService.ACTION_SCANSTART);
                    target.setPackage(getPackageName());
                    // The callback is registered before the scan starts so events from this run
                    // reach scanCallback; this start intent carries no extraCorrectionUpdate
                    // extra, which went only with the bind.
                    MediaScannerManagerService.this.startService(target);
                } catch (RemoteException e) {
                    Logger.logWarningException(TAG, e);
                    // If registration fails, this service stops without starting the scan.
                    MediaScannerManagerService.this.stopSelf();
                }
            } else {
                MediaScannerManagerService.this.stopSelf();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logDebug(TAG, "onServiceDisconnected PackageName=" + name.getPackageName());
            scannerService = null;
            // Losing the scanner mid-scan stops this service; no finish callback arrives, so no
            // artist pass is started.
            MediaScannerManagerService.this.stopSelf();
        }
    }

    public class LocalBinder extends Binder {
        public MediaScannerManagerService getService() {
            // Gives in-process clients this instance so they can add listeners and read
            // isScanning.
            return MediaScannerManagerService.this;
        }
    }

    /**
     * スキャン イベントのコールバック用リスナー
     */
    public interface ScanCallback {
        // ライブラリスキャンの開始イベント
        void onScanStart();

        // ライブラリスキャンの終了イベント
        void onScanFinish(int result);

        // ライブラリスキャンの進捗状況更新イベント
        void onProgressUpdate(int current, int total);

        // アーティストIDスキャンの終了イベント
        void onScanResult(boolean isFailed);

        // アーティストID抽出開始イベント
        void onArtistScanStart();

        // アーティストID抽出進捗イベント
        void onArtistProgress(int current, int total);

        // アーティストID抽出終了イベント
        void onArtistFinish(int result, int percentage);
    }
}
