/*
 * Runs downloads one at a time on a single-thread executor, fed by start intents that carry either
 * one DownloadInfo or the shared PendingDownloads list. Each DownloadTask reports back through the
 * listener methods here, which update DownloadStateCache, show progress, complete, failed or
 * cancel notifications, and relay events to remote clients registered through the bound stub. The
 * executor's hooks record the running task in currentTask, toggle the all-download flag and stop
 * the service once the queue is empty and no client is registered. Cancel intents either ask the
 * running task to cancel or pull matching tasks out of the executor's queue. The completion and
 * failure counters are static, so they persist across service instances until a notification's
 * delete intent resets them.
 */
package jp.alvono.android.store.ksd.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

public class DownloadService extends Service implements DownloadTask.DownloadListener {
	private static final String TAG = DownloadService.class.getSimpleName();

	/**
	 * Cancel notifications take ids counting up from the progress id through notificationId, so
	 * each one gets its own id.
	 */
	private static final int ID_NOTIFICATION_PROGRESS = 10000;
	private static final int ID_NOTIFICATION_COMPLETE = 50000;
	private static final int ID_NOTIFICATION_FAILED = 100000;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Counts completions since the complete notification was last dismissed; the count is shown
	 * once it passes 1.
	 */
	private static int completeCount = 0;
	/**
	 * Stays 0 until a completion picks the general recent list; while it is 0, a completed file of
	 * type 16 opens the video list instead.
	 */
	private static int recentListCount = 0;
	private static int failedCount = 0;
	private static int notificationId = ID_NOTIFICATION_PROGRESS;
	/**
	 * Set in beforeExecute for non-marker tasks and cleared on completion or failure; read from
	 * binder threads and intent handling.
	 */
	private DownloadTask currentTask;
	private Handler handler;

	private RemoteCallbackList<DownloadServiceCallback> callbacks = new RemoteCallbackList<DownloadServiceCallback>();
	/**
	 * Kept beside the RemoteCallbackList so stopIfIdle can tell whether any client is still
	 * registered; changed only while holding the callbacks monitor.
	 */
	private int callbackCount = 0;

	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * One core and one maximum thread over an unbounded queue, so tasks run strictly one after
	 * another in the order they were queued.
	 */
	private DownloadExecutor executor = new DownloadExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);

	/**
	 * Serialises broadcasts, because RemoteCallbackList allows only one
	 * beginBroadcast/finishBroadcast pass at a time.
	 */
	private final Object callbackLock = new Object();
	/**
	 * True from the start of a task flagged isAllDownloadFirst until a task flagged
	 * isAllDownloadLast finishes; isPaused reports it.
	 */
	private boolean allDownloadActive = false;
	/**
	 * Time of the last progress update that was passed on; onProgress uses it to throttle.
	 */
	private long lastProgressTime = 0;

	private IDownloadService.DownloadServiceStub binder = new IDownloadService.DownloadServiceStub() {

		@Override
		public void registerCallback(DownloadServiceCallback callback) throws android.os.RemoteException {
			synchronized (callbacks) {
				callbacks.register(callback);
				callbackCount++;
			}
		}

		@Override
		public void unregisterCallback(DownloadServiceCallback callback) throws android.os.RemoteException {
			synchronized (callbacks) {
				callbacks.unregister(callback);
				callbackCount--;
			}
		}

		@Override
		public DownloadInfo getCurrentDownload() throws RemoteException {
            if (currentTask != null) {
                return currentTask.getCurrentInfo();
            }
			return null;
		}

		@Override
		public List<DownloadInfo> getDownloadList() throws RemoteException {
			List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
			// Lists only queued tasks, not the running one, and skips marker entries; returns null
			// rather than an empty list when nothing qualifies.
			for(Runnable runnable : executor.getQueue()) {
				if (runnable instanceof DownloadTask) {
					DownloadInfo task = ((DownloadTask)runnable).getCurrentInfo();
					if (!task.isMarker) {
						infos.add(task);
					}
				}
			}
			if (infos.size() > 0) {
				return infos;
			}

			return null;
		}

		@Override
		public boolean isPaused() throws RemoteException {
			return allDownloadActive;
		};

		@Override
		public boolean isDownloading() throws RemoteException {
			// Downloading means the worker thread is busy and either the current task has not been
			// cancelled or more tasks are waiting.
			return (executor != null) && (executor.getActiveCount() > 0)
                && ((currentTask != null && !currentTask.isCancelled()) || hasQueuedItems());
		}

		@Override
		public boolean hasQueuedItems() throws RemoteException {
			return (executor != null) && (executor.getQueue().size() > 0);
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Clears any foreground notification left over, so progress shows only after a task
		// starts.
		stopForeground(true);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Created on the main thread, where onCreate runs, so executor-thread callbacks can post
		// notification work to it.
		handler = new Handler();
	}

	@Override
	public void onDestroy() {
		// shutdown rejects new tasks but lets tasks already queued run.
		executor.shutdown();
		super.onDestroy();
		Logger.logDebug(TAG, "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.logDebug(TAG, "service: " + this);
		// Binding succeeds only with this exact action; any other intent gets no binder.
		if (intent != null && "jp.alvono.android.store.ksd.download.DownloadService.BIND".equals(intent.getAction())) {
			return binder;
		}

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if ("jp.alvono.android.store.ksd.download.DOWNLOAD_CANCEL".equals(action)) {
				Logger.logDebug(TAG, "download cancel");

				// Each pending item is first offered to the running task; if that task does not
				// take the cancel, the item is removed from the queue and reported cancelled.
				// Markers are left alone, and nothing happens when no task is running.
				if (intent.hasExtra("multiple_download_info")
					&& (PendingDownloads.getInstance().getItems().size() > 0)) {
					if (currentTask != null) {
						for(Parcelable p : PendingDownloads.getInstance().getItems()) {
							if (p instanceof DownloadInfo) {
								DownloadInfo ki = (DownloadInfo)p;
								if (currentTask != null && currentTask.cancelDownload(ki.productId, ki.detailProductId)) {
									continue;
								}

								if (!ki.isMarker) {
									if (removeFromQueue(ki)) {
										Logger.logDebug(TAG, "removed " + ki);
									}
									onCancelled(ki, false);
								}
							}
						}
					}
				} else if (intent.hasExtra("download_info")) {
					DownloadInfo ki = intent.getParcelableExtra("download_info");
					// Returns at once when no task is running or when the running task accepted
					// the cancel; otherwise the matching queued task is removed and reported.
					if (currentTask == null || currentTask.cancelDownload(ki.productId, ki.detailProductId)) {
						return Service.START_STICKY;
					}

					if (removeFromQueue(ki)) {
						Logger.logDebug(TAG, "removed- " + ki);
					}
					onCancelled(ki, false);
				}
			} else if ("jp.alvono.android.store.ksd.download.DOWNLOAD_CANCEL_ALL".equals(action)) {
				Logger.logDebug(TAG, "all remove");
				// Removes and reports every queued non-marker task, leaving markers queued, then
				// cancels the running task.
				for(Runnable runnable : executor.getQueue()) {
					if (runnable instanceof DownloadTask) {
						DownloadInfo task = ((DownloadTask)runnable).getCurrentInfo();
						if (!task.isMarker) {
							if (executor.remove(runnable)) {
								Logger.logDebug(TAG, "removed " + task);
							}
							onCancelled(task, false);
						}
					}
				}

				if (currentTask != null) {
					currentTask.cancel();
				}
			} else if ("jp.alvono.android.store.ksd.download.RESET_DOWNLOAD_COMPLETE_COUNT".equals(action)) {
				// Sent by the complete notification's delete intent, so the next completion counts
				// from 1 again.
				completeCount = 0;
				recentListCount = 0;
			} else if ("jp.alvono.android.store.ksd.download.RESET_DOWNLOAD_FAILED_COUNT".equals(action)) {
				failedCount = 0;
			} else if ("jp.alvono.android.store.ksd.download.START_UP".equals(action)) {
				// Only brings the service up; nothing is queued.
				return Service.START_STICKY;
			} else {
				handleStartIntent(intent);
			}
		}
		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above ignores.
		return Service.START_STICKY;
	}

	protected void handleStartIntent(Intent intent) {
        if (intent != null && "jp.alvono.android.store.ksd.download.DOWNLOAD_START".equals(intent.getAction())) {
			Logger.logDebug(TAG, "download start");
			// Every DownloadInfo in the shared list becomes its own task, queued in list order;
			// the list itself is left unchanged here.
			if (intent.hasExtra("multiple_download_info")
				&& (PendingDownloads.getInstance().getItems().size() > 0)) {
				for(Parcelable p : PendingDownloads.getInstance().getItems()) {
					if (p instanceof DownloadInfo) {
						DownloadTask downloadTask = new DownloadTask(getApplicationContext(), (DownloadInfo)p);
						downloadTask.setListener(this);
						executor.execute(downloadTask);
					}
				}
			} else if (intent.hasExtra("download_info")) {
				DownloadInfo ki = intent.getParcelableExtra("download_info");
				DownloadTask downloadTask = new DownloadTask(getApplicationContext(), ki);
				downloadTask.setListener(this);
				executor.execute(downloadTask);
			}
		}
	}

	// event: 0 = start, 1 = complete, 2 = failure, 3 = cancel
	private void broadcastToCallbacks(int event, String k, String dk, int errorCode, Bundle info) {
		// Event codes map to client methods: 0 to onDownloadStart, 1 to onDownloadComplete, 2 to
		// onDownloadProgress with the error code and bundle, and 3 to onDownloadError. A
		// RemoteException from one client is logged, and the loop goes on to the rest.
		synchronized (callbackLock) {
			int N = callbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					switch (event) {
					case 0:
						callbacks.getBroadcastItem(i).onDownloadStart(k, dk);
						break;
					case 1:
						callbacks.getBroadcastItem(i).onDownloadComplete(k, dk);
						break;
					case 2:
						callbacks.getBroadcastItem(i).onDownloadProgress(k, dk, errorCode, info);
						break;
					case 3:
						callbacks.getBroadcastItem(i).onDownloadError(k, dk);
						break;
					}
				} catch (RemoteException e) {
					Logger.logWarningException(TAG, e);
				}
			}
			callbacks.finishBroadcast();
		}
	}

    /**
     * Tells clients the service stopped; called after a task flagged isAllDownloadLast finishes.
     */
    private void broadcastQueueEmpty() {
        synchronized (callbackLock) {
            int N = callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    callbacks.getBroadcastItem(i).onServiceStopped();
                } catch (RemoteException e) {
                    Logger.logWarningException(TAG, e);
                }
            }
            callbacks.finishBroadcast();
        }
    }

	private void broadcastProgress(DownloadInfo info, int percentage) {
		synchronized (callbackLock) {
			int N = callbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callbacks.getBroadcastItem(i).onDownloadUpdate(info, percentage);
				} catch (RemoteException e) {
					Logger.logWarningException(TAG, e);
				}
			}
			callbacks.finishBroadcast();
		}
	}

	/**
	 * Sends onQueueChanged to every client; called after resolved tracks have been queued.
	 */
	private void broadcastAllFinished() {
		synchronized (callbackLock) {
			int N = callbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callbacks.getBroadcastItem(i).onQueueChanged();
				} catch (RemoteException e) {
					Logger.logWarningException(TAG, e);
				}
			}
			callbacks.finishBroadcast();
		}
	}

	/**
	 * Removes only the first queued task whose info equals ki by DownloadInfo.equals, and returns
	 * whether the executor actually removed it.
	 */
	private boolean removeFromQueue(DownloadInfo ki) {
		for(Runnable runnable : executor.getQueue()) {
			if (runnable instanceof DownloadTask) {
				if (((DownloadTask)runnable).getCurrentInfo().equals(ki)) {
					return executor.remove(runnable);
				}
			}
		}

		return false;
	}

	// ################# callback ################//
	@Override
	public void onStart(DownloadInfo info) {
		Logger.logDebug(TAG, "onDownloadStart");
		// Runs on the worker thread; the start notification also puts the service in the
		// foreground.
		showStartNotification(info);
		// Every status update in this class keys the cache by firstNonEmpty of productId and
		// detailProductId.
		DownloadStateCache.getInstance().setStatus(DownloadStateCache.firstNonEmpty(info.productId, info.detailProductId), DownloadStateCache.DownloadStatus.DOWNLOADING);
		// Non-failure events pass -1 and a null bundle.
		broadcastToCallbacks(0, info.productId, info.detailProductId, -1, null);
	}

	@Override
	public void onComplete(DownloadInfo info, String path) {
		Logger.logDebug(TAG, "onDownloadFinish");
		DownloadStateCache.getInstance().setStatusAndFile(
				DownloadStateCache.firstNonEmpty(info.productId, info.detailProductId), DownloadStateCache.DownloadStatus.DOWNLOADED,
				new File(path));
		// Removes the foreground progress notification before the complete notification is shown.
		stopForeground(true);
		DownloadStateCache.getInstance().broadcastNotDownloadCount(DownloadService.this);
		showCompleteNotification(info,
				MediaFileRemover.toMediaParcelable(getApplicationContext(), path));
		currentTask = null;
		broadcastToCallbacks(1, info.productId, info.detailProductId, -1, null);
	}

	@Override
	public void onFailure(DownloadInfo info, int errorCode, Bundle data) {
		Logger.logDebug(TAG, "onDownloadFailed");
		DownloadStateCache.getInstance().setStatus(
				DownloadStateCache.firstNonEmpty(info.productId, info.detailProductId), DownloadStateCache.DownloadStatus.FAIL_DOWNLOAD);
		Bundle failureInfo = data;
		// A missing bundle becomes an empty one, so the notification extras and client callbacks
		// receive a bundle.
		if (data == null) {
			failureInfo = new Bundle();
		}

		// A failure stops the rest of the queue: each waiting non-marker task is removed and
		// marked NOT_DOWNLOAD. The failed item is then put first and the list stored in
		// PendingDownloads; for example, if A fails with B and C queued, the pending list becomes
		// [A, B, C].
		ArrayList<DownloadInfo> items = cancelQueuedDownloads();
		if (items != null) {
			for(DownloadInfo ki : items) {
				DownloadStateCache.getInstance().setStatus(
						DownloadStateCache.firstNonEmpty(ki.productId, ki.detailProductId), DownloadStateCache.DownloadStatus.NOT_DOWNLOAD);
			}

			items.add(0, info);
			PendingDownloads.getInstance().setItems(items);
		}

		stopForeground(true);
		showFailedNotification(info, errorCode, failureInfo);
		currentTask = null;
		broadcastToCallbacks(2, info.productId, info.detailProductId, errorCode, failureInfo);
	}

	@Override
	public void onCancelled(final DownloadInfo info, boolean kill) {
		Logger.logDebug(TAG, "onDownloadCanceled");
		DownloadStateCache.getInstance().setStatus(DownloadStateCache.firstNonEmpty(info.productId, info.detailProductId), DownloadStateCache.DownloadStatus.NOT_CHECKED);
		// Only a kill shows the cancel notification, posted to the main-thread handler;
		// cancellations of queued items pass false and update only state and clients.
		if (kill) {
			stopForeground(true);
			handler.post(new Runnable() {
				@Override
				public void run() {
					showCanceledNotification(info);
				};
			});
		}
		broadcastToCallbacks(3, info.productId, info.detailProductId, -1, null);
	}

	@Override
	public void onProgress(DownloadInfo info, int percentage, boolean hlsDownload) {
		final long now = System.currentTimeMillis();
		// Updates pass at most about once per second, plus always at 100%; for example, updates at
		// 0 ms, 600 ms and 1200 ms send the first and third.
		if ((percentage == 100) || (now - lastProgressTime > 1000)) {
			lastProgressTime = now;
			// The maximum is fixed at 100, and hlsDownload becomes the indeterminate flag of the
			// progress bar.
			updateProgress(100, percentage, hlsDownload);
			broadcastProgress(info, percentage);
		}
	}

	@Override
	public void onTracksResolved(DownloadInfo resolvedInfo, List<DownloadInfo> resolvedInfos) {
		// Each resolved track is marked waiting and then queued behind the tasks already waiting;
		// clients are notified once, after all of them are queued.
		for (DownloadInfo info : resolvedInfos) {
			markWaiting(info);
			DownloadTask downloadTask = new DownloadTask(getApplicationContext(), info);
			downloadTask.setListener(DownloadService.this);
			executor.execute(downloadTask);
		}

		broadcastAllFinished();
	}

	private void markWaiting(DownloadInfo info) {
		// Album and hi-res album entries keep their status, and only entries already in the cache
		// are changed; none are created.
		if ("ALBUM".equals(info.productType) || "HIRES_ALBUM".equals(info.productType)) {
			return;
		}
		String key = DownloadStateCache.firstNonEmpty(info.productId, info.detailProductId);
		DownloadStateCache.Entry entry = DownloadStateCache.getInstance().getEntry(key);
		if (entry != null) {
			entry.status = DownloadStateCache.DownloadStatus.WAIT_DOWNLOAD;
		}
	}

	// ##########################################//

	private void updateProgress(int mx, int pos, boolean hlsDownload) {
		// Relies on showStartNotification having run first, since it creates notificationBuilder
		// on newer API levels or notification on older ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			notificationBuilder.setProgress(mx, pos, hlsDownload);
			notificationManager.notify(ID_NOTIFICATION_PROGRESS, notificationBuilder.build());
		} else {
			notification.contentView.setProgressBar(R.id.progress, mx, pos, hlsDownload);
			notificationManager.notify(ID_NOTIFICATION_PROGRESS, notification);
		}
	}


	@SuppressWarnings("deprecation")
	private void showStartNotification(DownloadInfo info) {
		// On O and above, the channel id is the notification id as a string, so all progress
		// notifications share one channel.
		String channelId = String.valueOf(ID_NOTIFICATION_PROGRESS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.ksd_download_content_title);
			AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW, channelName, channelId);
		}
		notificationBuilder = new NotificationCompat.Builder(this, channelId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			notificationBuilder.setContentTitle(getString(R.string.ksd_download_content_title));
			notificationBuilder.setContentText(getString(R.string.ksd_download_content_text, info.trackName));
			notificationBuilder.setSmallIcon(R.drawable.alert_dl);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				notificationBuilder.setColor(ContextCompat.getColor(this, R.color.bg_icon_notification));
			}
			notificationBuilder.setProgress(100, 0, true);
			notificationBuilder.setTicker(getString(R.string.ksd_download_start));
			notificationBuilder.setOngoing(true);
			// Uses the progress id so that updateProgress replaces this notification and
			// stopForeground(true) removes it.
			startForeground(ID_NOTIFICATION_PROGRESS, notificationBuilder.build());
		} else {
			RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_download);

			customView.setTextViewText(R.id.content_title, getString(R.string.ksd_download_content_title));
			customView.setTextViewText(R.id.content_text, getString(R.string.ksd_download_content_text, info.trackName));
			customView.setProgressBar(R.id.progress, 100, 0, true);
			customView.setImageViewResource(R.id.large_icon, R.drawable.alert_dl);
			notification = new Notification();
			notification.contentView = customView;
			notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			notification.icon = R.drawable.alert_dl;
			notification.tickerText = getString(R.string.ksd_download_start);

			startForeground(ID_NOTIFICATION_PROGRESS, notification);
		}
	}

	@SuppressWarnings("deprecation")
	private void showCompleteNotification(DownloadInfo info, MediaParcelable item) {
		// Cancels the previous complete notification so the new one, with its updated count,
		// replaces it.
		notificationManager.cancel(ID_NOTIFICATION_COMPLETE);

		String channelId = String.valueOf(ID_NOTIFICATION_COMPLETE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.ksd_download_complete);
			AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW, channelName, channelId);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setContentTitle(getString(R.string.ksd_download_complete));
		builder.setSmallIcon(R.drawable.alert_dl);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			builder.setColor(ContextCompat.getColor(this, R.color.bg_icon_notification));
		}
		builder.setTicker(getString(R.string.ksd_download_complete_ticker));
		// The counter rises before the test, so the first completion shows no count and the second
		// shows 2.
		if (++completeCount > 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				builder.setContentInfo(getString(R.string.ksd_download_content_info, completeCount));
			} else {
				builder.setContentText(getString(R.string.ksd_download_content_info, completeCount));
			}
		}
		Intent clickIntent;
		// The video list is chosen only while recentListCount is 0; any other completion raises
		// the counter, so later completions keep opening the general list until the count is
		// reset.
		if (16L == item.getFileType().longValue() && recentListCount == 0) {
			clickIntent = new Intent("jp.alvono.android.store.ksd.download.START_RECENT_DOWNLOAD_VIDEO_LIST");
		} else {
			++recentListCount;
			clickIntent = new Intent("jp.alvono.android.store.ksd.download.START_RECENT_DOWNLOAD_LIST");
		}
		// A time-based data URI makes each intent distinct, so a new PendingIntent is created
		// instead of an earlier one being overwritten through FLAG_UPDATE_CURRENT.
		clickIntent.setData(Uri.parse(String.valueOf(System.currentTimeMillis())));
		clickIntent.setClass(getApplicationContext(), MenuActivity.class);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent intentResetCount = new Intent("jp.alvono.android.store.ksd.download.RESET_DOWNLOAD_COMPLETE_COUNT");
		// Dismissing the notification starts this service with the reset action, which
		// onStartCommand handles.
		intentResetCount.setClass(getApplicationContext(), DownloadService.class);
		builder.setDeleteIntent(PendingIntent.getService(getApplicationContext(), 0, intentResetCount,
				PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setAutoCancel(true);
		notificationManager.notify(ID_NOTIFICATION_COMPLETE, builder.build());
	}

	@SuppressWarnings("deprecation")
	private void showFailedNotification(DownloadInfo ki, int errorCode, Bundle info) {
		notificationManager.cancel(ID_NOTIFICATION_FAILED);

		String text = getString(R.string.ksd_download_failed, ki.trackName);

		String channelId = String.valueOf(ID_NOTIFICATION_FAILED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is named with the failure text, which includes the track name.
			AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW, text, channelId);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setSmallIcon(R.drawable.alert_fail);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			builder.setColor(ContextCompat.getColor(this, R.color.bg_icon_notification));
		}
		builder.setContentTitle(text);
		builder.setTicker(text);
		// Counts the same way as completions: from the second failure on, the running total is
		// shown.
		if (++failedCount > 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				builder.setContentInfo(getString(R.string.ksd_download_content_info, failedCount));
			} else {
				builder.setContentText(getString(R.string.ksd_download_content_info, failedCount));
			}
		}
		// The tap opens MenuActivity with the error code, the failed info and the failure bundle,
		// so that screen can show or retry the failure.
		Intent clickIntent = new Intent("jp.alvono.android.store.fragment.KsdFragment.DOWNLOAD_ERROR");
		clickIntent.setData(Uri.parse(String.valueOf(System.currentTimeMillis())));
		clickIntent.setClass(this, MenuActivity.class);
		clickIntent.putExtra("extra_error_code", errorCode);
		clickIntent.putExtra("extra_download_info", ki);
		clickIntent.putExtra("jp.alvono.android.store.extra_error_download_parameters", info);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent intentResetCount = new Intent("jp.alvono.android.store.ksd.download.RESET_DOWNLOAD_FAILED_COUNT");
		intentResetCount.setClass(this, DownloadService.class);
		builder.setDeleteIntent(PendingIntent.getService(this, 0, intentResetCount, PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setAutoCancel(true);
		notificationManager.notify(ID_NOTIFICATION_FAILED, builder.build());
	}

	@SuppressWarnings("deprecation")
	private void showCanceledNotification(DownloadInfo info) {
		// A fresh id and channel for each cancellation lets several of them show at once; each is
		// removed one second later through the handler.
		final int id = ++notificationId;

		String channelId = String.valueOf(id);
		String channelName = getString(R.string.ksd_download_canceled, info.trackName);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AdvertisingHelper.createNotificationChannel(notificationManager, NotificationManager.IMPORTANCE_LOW, channelName, channelId);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setContentTitle(channelName);
		builder.setSmallIcon(R.drawable.alert_dl);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			builder.setColor(ContextCompat.getColor(this, R.color.bg_icon_notification));
		}
		builder.setTicker(channelName);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setAutoCancel(true);
		notificationManager.notify(id, builder.build());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				notificationManager.cancel(id);
			};
		}, 1000);
	}

	/**
	 * Collects the infos of the non-marker tasks actually removed, in queue order; markers stay
	 * queued, and the result is empty but never null.
	 */
	private ArrayList<DownloadInfo> cancelQueuedDownloads() {
		ArrayList<DownloadInfo> requeue = new ArrayList<DownloadInfo>();
		for (Runnable runnable : executor.getQueue()) {
			if (runnable instanceof DownloadTask) {
				if (!((DownloadTask)runnable).getCurrentInfo().isMarker) {
					if (executor.remove(runnable)) {
						requeue.add(((DownloadTask)runnable).getCurrentInfo());
					}
				}
			}
		}

		return requeue;
	}

	private void stopIfIdle() {
		// Locks the same monitor as register and unregister, so the count cannot change during the
		// check; the service stops only when no client is registered.
		synchronized (callbacks) {
			if (callbackCount <= 0) {
				Logger.logDebug(TAG, "stopself");
				stopSelf();
			}
		}
	}

	/**
	 * Hooks into the worker thread around each task to track the running task, the all-download
	 * flag and idle shutdown.
	 */
	private class DownloadExecutor extends ThreadPoolExecutor {

		public DownloadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
				BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			Logger.logDebug(TAG, "before execute");
			if (r instanceof DownloadTask) {
				DownloadTask task = (DownloadTask)r;
				if (!task.getCurrentInfo().isMarker) {
					currentTask = task;
				}

				if (task.getCurrentInfo().isAllDownloadFirst) {
					allDownloadActive = true;
				}
			}
			super.beforeExecute(t, r);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			Logger.logDebug(TAG, "after execute");
			if (r instanceof DownloadTask) {
				// Leaves the foreground after every task, whatever its outcome, so the progress
				// notification never outlives its task.
				stopForeground(true);
				if (((DownloadTask)r).getCurrentInfo().isAllDownloadLast) {
					allDownloadActive = false;
                    broadcastQueueEmpty();
				}
			}

			// Checked after each task: tasks queued during the run, such as resolved tracks, keep
			// the queue non-empty and the service alive.
			if ((executor.getQueue() != null) && executor.getQueue().isEmpty()) {
				stopIfIdle();
			}
			super.afterExecute(r, t);
		}

	}

	/**
	 * A process-wide list, created lazily, that carries multi-item requests into start and cancel
	 * intents and holds the re-queue list after a failure. getItems returns the live list, not a
	 * copy, and setItems turns null into an empty list.
	 */
	public static class PendingDownloads {
		private static PendingDownloads instance;
		private ArrayList<DownloadInfo> items = new ArrayList<DownloadInfo>();

		private PendingDownloads() {
			super();
		}

		public static PendingDownloads getInstance() {
			if (instance == null) {
				instance = new PendingDownloads();
			}

			return instance;
		}

		public ArrayList<DownloadInfo> getItems() {
			return items;
		}

		public void setItems(ArrayList<DownloadInfo> items) {
			if (items == null) {
				this.items = new ArrayList<DownloadInfo>();
			} else {
				this.items = items;
			}
		}

		public void clear() {
			items = new ArrayList<DownloadInfo>();
		}

	}

}
