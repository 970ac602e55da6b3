/*
 * Runs a KsdLoader inside an Android service, starting loads from intents sent to onStartCommand
 * or from calls on the AIDL binder, and reports each load's outcome through notifications and a
 * list of remote callbacks. Each start method takes the service's monitor, recreates the loader if
 * cancellation has set it to null, and most of them start only when the loader is not already
 * running. The loader reports back through the LoadListener methods. onLoadStarted shows an
 * ongoing foreground notification and arms a ten-minute alarm that sends CANCEL_TIMEOUT back to
 * this service. onProgress, onError and onCancelled drop the foreground state, disarm the alarm,
 * post a result notification, broadcast to clients and stop the service once no client remains
 * registered.
 */
package jp.alvono.android.store.ksd;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.adapter.KsdAccessor;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

public class KsdLoaderService extends Service implements KsdLoader.LoadListener {

    /**
     * Set to null by both cancel paths, so every user first checks for null and recreates it under
     * the service's monitor.
     */
    private KsdLoader loader;

    /**
     * Static, so it keeps counting across service instances in the same process; each finished or
     * cancelled notification takes the next value, giving it a fresh id and channel.
     */
    private static int notificationId = 1000000;

    /**
     * Consecutive failures since the user last dismissed the failure notification; the
     * notification's delete intent resets it through RESET_NOTIFICATION_COUNT.
     */
    private static int notificationErrorCount = 0;

    private NotificationCompat.Builder loadingBuilder;

    private NotificationManager notificationManager;

    /**
     * Remote clients that get lifecycle events; every broadcast over it is guarded by
     * broadcastLock.
     */
    private RemoteCallbackList<KsdLoaderServiceCallback> callbacks = new RemoteCallbackList<>();

    /**
     * Number of register calls minus unregister calls, guarded by the callbacks monitor;
     * stopIfIdle stops the service when it reaches zero or below.
     */
    private int callbackCount = 0;

    /**
     * Serialises broadcasts, because RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pair at a time and the listener methods can run on different
     * threads.
     */
    private static Object broadcastLock = new Object();

    /**
     * Created when the service is constructed, so it posts to the main thread; used to remove
     * short-lived result notifications after a delay.
     */
    private Handler handler = new Handler();

    /**
     * Built once in onCreate; scheduleTimeout and cancelTimeout must use this same PendingIntent
     * so that AlarmManager.cancel matches the alarm that was set.
     */
    private PendingIntent timeoutIntent;

    private AlarmManager alarmManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Clears any foreground state and notification before a new load puts the service back in
        // the foreground.
        stopForeground(true);
        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        timeoutIntent = this.createTimeoutIntent();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        loader = new KsdLoader(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind intent carrying the BIND action gets the binder; any other intent, or a null
        // one, gets null and the bind yields no interface.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("jp.alvono.android.store.ksd.KsdLoaderService.BIND")) {
                return binder;
            }
        }
        return null;
    }

    /**
     * Runs on binder threads and forwards each call: startLoading to load, clearCache to
     * startGuest, refresh to startFull, removeEntry to startFullWithLogin, stopLoading to reload,
     * pause to refresh, updateEntry to loadWithLogin, resetState to reloadGuest and resume to
     * cancel, all through the service methods below.
     */
    private KsdLoaderService2.Stub binder = new KsdLoaderService2.Stub() {

        @Override
        public void startLoading() throws RemoteException {
            startRefresh();
        }

        @Override
        public void clearCache() throws RemoteException {
            startLoad();
        }

        @Override
        public void refresh() throws RemoteException {
            startHistoryLoad();
        }

        @Override
        public void removeEntry(String id, String pwd, boolean auto) throws RemoteException {
            loadWithAccount(id, pwd, auto);
        }

        @Override
        public void stopLoading() throws RemoteException {
            reload();
        }

        @Override
        public void pause() throws RemoteException {
            startLoadIfIdle();
        }

        @Override
        public void updateEntry(String id, String pwd, boolean auto) throws RemoteException {
            reloadWithAccount(id, pwd, auto);
        }

        @Override
        public void resetState() throws RemoteException {
            startRefetch();
        }

        @Override
        public void resume() throws RemoteException {
            cancelLoad();
        }

        @Override
        public boolean isLoading() throws RemoteException {
            // Reads the field without the service's monitor, so it can briefly report false while
            // a start or cancel is changing the loader.
            return loader != null && loader.isStarted();
        }

        @Override
        public void registerCallback(KsdLoaderServiceCallback cb) throws RemoteException {
            // Holds the same monitor that stopIfIdle reads, so the count and the stop decision
            // cannot interleave.
            synchronized (callbacks) {
                callbacks.register(cb);
                callbackCount++;
            }
        }

        @Override
        public void unregisterCallback(KsdLoaderServiceCallback cb) throws RemoteException {
            synchronized (callbacks) {
                callbacks.unregister(cb);
                callbackCount--;
            }
        }
    };

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A restart with a null intent, or an intent without an action, does nothing, and
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return Service.START_NOT_STICKY;
        }

        final String action = intent.getAction();
        // The history type defaults to 100, so a LOAD intent without the extra runs startLoad;
        // types other than 100 and 300 fall through both switches and do nothing.
        final int historyType = intent.getIntExtra("extra_history_type", 100);

        if (action.equals("jp.alvono.android.store.ksd.KsdLoaderService.LOAD")) {
            switch (historyType) {
            case 300:
                startHistoryLoad();
                break;
            case 100:
                startLoad();
                break;
            }
        } else if (action.equals("jp.alvono.android.store.ksd.KsdLoaderService.RELOAD")) {
            // Only type 300 reloads; type 100 is accepted but has no effect.
            switch (historyType) {
            case 300:
                reload();
                break;
            case 100:
                break;
            }
        } else if (action.equals("jp.alvono.android.store.ksd.KsdLoaderService.RELOAD_WITH_ACCOUNT")) {
            // Same split as RELOAD: only type 300 passes the id, password and extend flag on, and
            // a missing boolean extra counts as false.
            switch (historyType) {
            case 300:
                reloadWithAccount(
                    intent.getStringExtra("extra_id"),
                    intent.getStringExtra("extra_password"),
                    intent.getBooleanExtra("extra_login_extend", false));
                break;
            case 100:
                break;
            }
        } else if (action.equals("jp.alvono.android.store.ksd.KsdLoaderService.CANCEL")) {
            // Synchronous cancel; the loader's own onCancelled callback, if it sends one, produces
            // the cancelled notification and broadcast.
            cancelLoad();
        } else if (action.equals("jp.alvono.android.store.ksd.KsdLoaderService.CANCEL_TIMEOUT")) {
            // Sent by the ten-minute alarm. The connection is released on a background thread
            // while the timeout error is reported straight away, so clients see SOCKET_TIME_OUT
            // with null code, message, detail and url.
            cancelLoadAsync();
            onError(KsdLoader.LoadError.SOCKET_TIME_OUT, null, null, null, null);
        } else if (action.equals("jp.alvono.android.store.ksd.KsdLoaderService.RESET_NOTIFICATION_COUNT")) {
            notificationErrorCount = 0;
        } else if (action.equals("jp.alvono.android.store.ksd.KsdLoaderService.START_UP")) {
            // do nothing
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each start method follows this pattern: lock the service, recreate a null loader, and start
     * only if the loader is idle, so a second request while running is ignored.
     */
    public void startRefresh() {
        synchronized (this) {
            if (loader == null) {
                recreateLoader();
            }
            if ( !loader.isStarted()) {
                loader.load();
            }
        }
    }

    public void startLoad() {
        synchronized (this) {
            if (loader == null) {
                recreateLoader();
            }

            if ( !loader.isStarted()) {
                loader.startGuest();
            }
        }
    }

    public void startRefetch() {
        synchronized (this) {
            if (loader == null) {
                recreateLoader();
            }
            if ( !loader.isStarted()) {
                loader.reloadGuest();
            }
        }
    }

    public void startHistoryLoad() {
        synchronized (this) {
            if (loader == null) {
                recreateLoader();
            }
            if ( !loader.isStarted()) {
                loader.startFull();
            }
        }

    }

    public void loadWithAccount(String id, String pwd, boolean autoCharge) {
        synchronized (this) {
            if (loader == null) {
                recreateLoader();
            }
            if ( !loader.isStarted()) {
                loader.startFullWithLogin(id, pwd, autoCharge);
            }
        }
    }

    public void startLoadIfIdle() {
        synchronized (this) {
            if (loader == null) {
                recreateLoader();
            }

            if ( !loader.isStarted()) {
                loader.refresh();
            }
        }
    }

    /**
     * Unlike the start methods, this one and reload skip the isStarted check and call the loader
     * even when it is already running.
     */
    public void reloadWithAccount(String id, String pwd, boolean autoCharge) {
        synchronized (this) {
            if (loader == null) {
                recreateLoader();
            }
            loader.loadWithLogin(id, pwd, autoCharge);
        }
    }

    public void reload() {
        synchronized (this) {
            if (loader == null) {
                recreateLoader();
            }
            loader.reload();
        }
    }

    /**
     * Nulling the loader after cancel makes the next start method build a fresh KsdLoader rather
     * than reuse the cancelled one.
     */
    public void cancelLoad() {
        synchronized (this) {
            if (loader != null) {
                loader.cancel();
                loader = null;
            }
        }
    }

    public void cancelLoadAsync() {
        // Runs on a new thread, so the caller does not wait for releaseConnection; the thread
        // takes the same monitor as the start methods, so it cannot clear a loader while one of
        // them is using it.
        new Thread(){
            @Override
            public void run() {
                synchronized (KsdLoaderService.this) {
                    if (loader != null) {
                        loader.releaseConnection();
                        loader = null;
                    }
                }
            }
        }.start();
    }

    private PendingIntent createTimeoutIntent() {
        Intent intent = new Intent(this, KsdLoaderService.class);
        intent.setAction("jp.alvono.android.store.ksd.KsdLoaderService.CANCEL_TIMEOUT");
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call for
        // this action, which is what lets cancel find the alarm.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleTimeout() {
        // Fires 600000 ms, that is 10 minutes, after now on the elapsed-realtime clock, waking the
        // device if needed; setting it again replaces the earlier alarm for the same
        // PendingIntent.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 600000L, timeoutIntent);
    }

    private void cancelTimeout() {
        alarmManager.cancel(timeoutIntent);
    }

    private void recreateLoader() {
        loader = new KsdLoader(this, this);
    }

    // KsdLoader.LoadListener implementation
    @Override
    public void onLoadStarted() {
        // Puts the service in the foreground before arming the timeout, so the load keeps running
        // while no activity is bound.
        showLoadingNotification();
        scheduleTimeout();
        // Notify
        synchronized (broadcastLock) {
            // beginBroadcast returns a snapshot count; each client is called in turn, a
            // RemoteException from a dead client is only logged, and finishBroadcast must always
            // follow to release the snapshot.
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    callbacks.getBroadcastItem(i).onStart();
                } catch (RemoteException e) {
                    Logger.logWarningException("KsdLoaderService", e);
                }
            }
            callbacks.finishBroadcast();
        }
    }

    @Override
    public void onLoadFinished() {
        // Cancel then schedule moves the deadline to 10 minutes from now; the foreground
        // notification stays, and clients receive onError.
        cancelTimeout();
        scheduleTimeout();

        synchronized (broadcastLock) {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    callbacks.getBroadcastItem(i).onError();
                } catch (RemoteException e) {
                    Logger.logWarningException("KsdLoaderService", e);
                }
            }
            callbacks.finishBroadcast();
        }
    }

    @Override
    public void onProgress(int progress, boolean secondStage, int categoryId) {
        // Ends the foreground state and removes the ongoing notification before posting the short
        // finished notification.
        stopForeground(true);
        cancelTimeout();
        showFinishedNotification();

        synchronized (broadcastLock) {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    callbacks.getBroadcastItem(i).onProgress(progress, secondStage, categoryId);
                } catch (RemoteException e) {
                    Logger.logWarningException("KsdLoaderService", e);
                }
            }
            callbacks.finishBroadcast();
        }
        // The update time is recorded after clients have been notified, and only on this path, not
        // on error or cancel.
        KsdAccessor.recordUpdateTime(getApplicationContext());
        // The service stops only if no client is registered; a bound client keeps it alive for the
        // next request.
        stopIfIdle();
    }

    @Override
    public void onError(KsdLoader.LoadError error, String code, String message, String detail, String url) {
        stopForeground(true);
        cancelTimeout();
        // Posts the failure notification before the broadcast; clients receive the error enum as
        // its name string through onTrackInfo.
        showFailedNotification(error, code, message, detail, url);

        synchronized (broadcastLock) {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    callbacks.getBroadcastItem(i).onTrackInfo(error.name(), code, message, detail, url);
                } catch (RemoteException e) {
                    Logger.logWarningException("KsdLoaderService", e);
                }
            }
            callbacks.finishBroadcast();
        }
        stopIfIdle();
    }

    @Override
    public void onCancelled() {
        // Same teardown as the error path, but clients receive onComplete.
        stopForeground(true);
        cancelTimeout();
        showCanceledNotification();

        synchronized (broadcastLock) {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    callbacks.getBroadcastItem(i).onComplete();
                } catch (RemoteException e) {
                    Logger.logWarningException("KsdLoaderService", e);
                }
            }
            callbacks.finishBroadcast();
        }
        stopIfIdle();
    }

    private void showLoadingNotification() {
        // The loading notification always uses id and channel 1000000, so each new load replaces
        // the previous one.
        String channelId = String.valueOf(1000000);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.ksd_notify_loading);
            AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW, name, channelId);
        }
        // Stored in a field, so the builder of the most recent loading notification stays
        // reachable after this method returns.
        loadingBuilder = new NotificationCompat.Builder(this, channelId);
        loadingBuilder.setSmallIcon(R.drawable.alert_reload_anim);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            loadingBuilder.setColor(ContextCompat.getColor(this, R.color.bg_icon_notification));
        }
        loadingBuilder.setContentTitle(getString(R.string.ksd_notify_loading));
        loadingBuilder.setTicker(getString(R.string.ksd_notify_load_start));

        // Bring MenuActivity to foreground
        Intent notificationIntent = new Intent("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI");
        notificationIntent.setClass(this.getApplicationContext(), MenuActivity.class);
        // This intent carries no data, so with request code 0 and FLAG_UPDATE_CURRENT it updates
        // one shared PendingIntent rather than creating a new one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        loadingBuilder.setContentIntent(pendingIntent);

        // Uses the same id 1000000 as the channel, so the ongoing notification is the one
        // stopForeground(true) removes later.
        startForeground(1000000, loadingBuilder.build());
    }

    /**
     * Reads callbackCount under the callbacks monitor; a count of zero or less calls stopSelf.
     */
    private void stopIfIdle() {
        synchronized (callbacks) {
            if (callbackCount <= 0) {
                stopSelf();
            }
        }
    }

    private void showFinishedNotification() {
        // With the counter starting at 1000000, the first finished notification gets id and
        // channel 1000001, the next one 1000002, and so on.
        notificationId++;
        final int id = notificationId;

        String channelId = String.valueOf(id);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.ksd_notify_load_finished_title);
            AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW, name, channelId);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.alert_reload);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            builder.setColor(ContextCompat.getColor(this, R.color.bg_icon_notification));
        }
        builder.setContentTitle(getString(R.string.ksd_notify_load_finished_title));
        builder.setContentText(getString(R.string.ksd_notify_load_finished));
        builder.setTicker(getString(R.string.ksd_notify_load_finished));
        builder.setAutoCancel(true);

        // Bring MenuActivity to foreground
        Intent notificationIntent = new Intent("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI");
        // A unique data Uri from the current time makes this intent differ from earlier ones, so
        // FLAG_UPDATE_CURRENT creates a new PendingIntent instead of overwriting an older
        // notification's intent.
        notificationIntent.setData(Uri.parse(String.valueOf(System.currentTimeMillis())));
        notificationIntent.setClass(this.getApplicationContext(), MenuActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Notify
        notificationManager.notify(id, builder.build());
        // Removes this notification from the tray after one second; the id is captured as a final
        // local, so later increments of the static counter do not affect which notification is
        // cancelled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(id);
            }
        }, 1000L);
    }

    private void showCanceledNotification() {
        // Id and channel come from the same shared counter as the finished notification, so the
        // two kinds never reuse each other's ids.
        notificationId++;
        final int id = notificationId;

        String channelId = String.valueOf(id);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.ksd_notify_load_canceled);
            AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW, name, channelId);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.alert_reload);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            builder.setColor(ContextCompat.getColor(this, R.color.bg_icon_notification));
        }
        builder.setContentTitle(getString(R.string.ksd_notify_load_canceled));
        builder.setTicker(getString(R.string.ksd_notify_load_canceled));
        builder.setAutoCancel(true);

        // Bring MenuActivity to foreground
        Intent notificationIntent = new Intent("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI");
        notificationIntent.setData(Uri.parse(String.valueOf(System.currentTimeMillis())));
        notificationIntent.setClass(this.getApplicationContext(), MenuActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Notify
        notificationManager.notify(id, builder.build());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(id);
            }
        }, 1000L);
    }

    private void showFailedNotification(KsdLoader.LoadError error, String code, String message, String detail, String url) {
        // Failures use the fixed id and channel 5000000, so each new failure replaces the earlier
        // failure notification instead of adding another.
        String channelId = String.valueOf(5000000);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.ksd_notify_load_failed);
            AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW, name, channelId);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.alert_fail);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            builder.setColor(ContextCompat.getColor(this, R.color.bg_icon_notification));
        }
        builder.setContentTitle(getString(R.string.ksd_notify_load_failed_title));
        builder.setContentText(getString(R.string.ksd_notify_load_failed));
        builder.setTicker(getString(R.string.ksd_notify_load_failed));

        // The count shows in the content info only from the second failure on: the first failure
        // gives 1 and no info, the second shows "2".
        notificationErrorCount++;
        if (notificationErrorCount > 1) {
            builder.setContentInfo(String.valueOf(notificationErrorCount));
        }
        builder.setAutoCancel(true);

        // to MenuActivity
        Intent notificationIntent = new Intent("jp.alvono.android.store.fragment.KsdFragment.OAZUKARI_ERROR");
        notificationIntent.setData(Uri.parse(String.valueOf(System.currentTimeMillis())));
        // Needed because the activity is started from a notification, outside any existing task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setClass(this.getApplicationContext(), MenuActivity.class);

        // The error details travel to MenuActivity as extras; the enum goes as its name string,
        // and null code, message, detail or url are passed through as null extras.
        notificationIntent.putExtra("extra_error_enum", error.name());
        notificationIntent.putExtra("extra_error_code", code);
        notificationIntent.putExtra("extra_error_message", message);
        notificationIntent.putExtra("extra_error_description", detail);
        notificationIntent.putExtra("extra_error_url", url);

        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // reset count
        Intent resetIntent = new Intent("jp.alvono.android.store.ksd.KsdLoaderService.RESET_NOTIFICATION_COUNT");
        resetIntent.setData(Uri.parse(String.valueOf(System.currentTimeMillis())));
        resetIntent.setClass(this.getApplicationContext(), KsdLoaderService.class);
        // Dismissing the failure notification sends RESET_NOTIFICATION_COUNT to this service,
        // which zeroes the counter in onStartCommand; the time-based data Uri keeps each delete
        // intent separate.
        PendingIntent deleteIntent = PendingIntent.getService(this.getApplicationContext(), 0, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(deleteIntent);

        // notify
        notificationManager.notify(5000000, builder.build());
    }
}
