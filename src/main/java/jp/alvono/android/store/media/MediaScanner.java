/*
 * Runs the app's library scan in a bound service and reports its progress with a status-bar
 * notification. ScanEventReceiver reacts to the system's media-scanner-finished broadcast by
 * calling bindScanService on the shared instance. Once ScanServiceConnection is connected, it
 * registers the callback and starts the service. onScanStart posts an ongoing notification;
 * onScanFinish replaces it with a dismissable one, schedules its removal, unbinds and broadcasts a
 * library update. The scanning flag and scanConnection together stop a second bind while a scan or
 * a binding is under way.
 */
package jp.alvono.android.store.media;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import jp.alvono.android.lib.recometalibrary.IMediaScannerCallbackLitener;
import jp.alvono.android.lib.recometalibrary.IMediaScannerService;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

public class MediaScanner {

	private static final String logTag = MediaScanner.class.getSimpleName();

	public static boolean enabled = false;

	private IMediaScannerService scannerService;
	private ScanServiceConnection scanConnection;
	private Context context;
	/**
	 * Lazily created single instance shared by the receiver and every caller of getInstance.
	 */
	private static MediaScanner instance;
	private int retryCount = 0;
	/**
	 * Written from the callback and read by the clearing thread; volatile makes each write visible
	 * to that other thread.
	 */
	private volatile boolean scanning = false;

	/**
	 * Binder stub handed to the service, whose calls arrive on a binder thread rather than the
	 * main thread.
	 */
	private final IMediaScannerCallbackLitener callback = new IMediaScannerCallbackLitener.Stub() {

		@Override
		public void onScanStart() throws RemoteException {
			Logger.logDebug(logTag, "onScanStart");
			scanning = true;
			Intent backIntent = new Intent(Intent.ACTION_VIEW);
			backIntent.setClass(context, MenuActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, backIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel id and the notification id are both 1, so the finish notification
			// replaces the start one instead of adding a second.
			String id = String.valueOf(1);
            // Notification channels exist only from Android O on, and posting there needs one to
            // be created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AdvertisingHelper.createNotificationChannel(nm, NotificationManager.IMPORTANCE_LOW, context.getString(R.string.notification_mediascan_progress), id);
            }
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
			builder.setTicker(context.getString(R.string.notification_mediascan_start));
			builder.setContentTitle(context.getString(R.string.notification_mediascan_progress));
			builder.setOngoing(true);
			builder.setSmallIcon(R.drawable.alert_reload_anim);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
            }
			builder.setContentIntent(contentIntent);
			nm.notify(1, builder.build());
		}

		@Override
		public void onScanFinish(int result) throws RemoteException {
			Logger.logDebug(logTag, "onScanFinish");
			scanning = false;
			Intent backIntent = new Intent(Intent.ACTION_VIEW);
			backIntent.setClass(context, MenuActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String id = String.valueOf(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AdvertisingHelper.createNotificationChannel(nm, NotificationManager.IMPORTANCE_LOW, context.getString(R.string.notification_mediascan_finish), id);
            }
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
			builder.setTicker(context.getString(R.string.notification_mediascan_finish));
			builder.setContentTitle(context.getString(R.string.notification_mediascan_finish));
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.alert_reload);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
            }
			builder.setContentIntent(contentIntent);
			nm.notify(1, builder.build());

			// Removal is delayed so that the finish message stays visible for a short time before
			// it is cleared.
			clearNotificationLater(nm);

			// Unbinding here lets the next media-scanner broadcast bind again, because
			// bindScanService checks that scanConnection is null.
			disconnect();

			MediaUtils.broadcastLibraryUpdate(context);
		}

		// Progress reports are received but ignored, so the notification never shows a count.
		@Override
		public void onProgressUpdate(int count, int total) throws RemoteException {
		}
	};

	public static MediaScanner getInstance() {
		if (instance == null) {
			instance = new MediaScanner();
		}
		return instance;
	}

	/**
	 * スキャンサービスにバインド
	 */
	public void bindScanService(Context context) {
		// Skips the bind while a scan is running or a connection is already pending, so repeated
		// broadcasts do not stack bindings.
		if (!scanning && scanConnection == null) {
			// Kept for the callbacks, which post notifications and unbind through this context.
			this.context = context;
			Logger.logDebug(logTag, "bindService");
			Intent intent = new Intent(MediaScannerService.ACTION_SCANSTART);
			intent.setPackage(context.getPackageName());
			intent.putExtra("extraCorrectionUpdate", true);
			scanConnection = new ScanServiceConnection();
			this.context.bindService(intent, scanConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * スキャンサービスとの連携解除
	 */
	private void disconnect() {
		Logger.logDebug(logTag, "disconnect");
		if (scanConnection != null) {
			context.unbindService(scanConnection);
			scanConnection = null;
		}
		try {
			if (scannerService != null) {
				scannerService.unregeisterCallback(callback);
			}
		} catch (RemoteException e) {
			Logger.logErrorException(logTag, e);
		}
	}

	/**
	 * 5秒後にNotification表示を消去
	 * 
	 * @param nm
	 *            {@link NotificationManager}
	 */
	private void clearNotificationLater(final NotificationManager nm) {
		// The thread waits five seconds, then cancels notification 1 only if no new scan has
		// begun; a new scan would reuse id 1 for its ongoing notification, so cancelling it would
		// wrongly hide that scan.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				if (!scanning) {
					nm.cancel(1);
				}
			}
		}).start();
	}

	/**
	 * 端末のメディアスキャン終了でスキャン開始をリクエスト
	 */
	public static class ScanEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				MediaScanner.getInstance().bindScanService(context);
			}
		}
	}

	/**
	 * スキャンサービスのコネクション
	 */
	private class ScanServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			Logger.logDebug(logTag, "onServiceConnected PackageName=" + className.getPackageName());
			// Turns the raw binder into the service interface; a null result leads straight to
			// disconnect.
			scannerService = IMediaScannerService.Stub.asInterface(iservice);
			if (scannerService != null) {
				try {
					scannerService.registerCallback(callback);
					Intent intent = new Intent(MediaScannerService.ACTION_SCANSTART);
					intent.setPackage(context.getPackageName());
					// The service is started only after the callback is registered, so onScanStart
					// reaches this object.
					context.startService(intent);
				} catch (RemoteException e) {
					Logger.logWarningException(logTag, e);
					disconnect();
				}
			} else {
				disconnect();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Logger.logDebug(logTag, "onServiceDisconnected PackageName=" + className.getPackageName());
			// Cleared before disconnect so no callback unregistration is attempted on a dead
			// service.
			scannerService = null;
			disconnect();
		}
	}
}
