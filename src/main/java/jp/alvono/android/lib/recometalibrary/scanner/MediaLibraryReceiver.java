/*
 * Forwards scan triggers to MediaScannerService. On the system's media-scanner-finished broadcast
 * or this app's start action, it starts the service with ACTION_SCANSTART, passing a scan
 * directory and the correction-update flag. On media eject it starts the service with
 * ACTION_SCANFINISH addressed to this package. Other actions are ignored.
 */
package jp.alvono.android.lib.recometalibrary.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import jp.alvono.android.lib.recometalibrary.Build;
import jp.alvono.android.lib.recometalibrary.util.MyLog;

public class MediaLibraryReceiver extends BroadcastReceiver {

	private static final String TAG = "MediaScannerReceiver";
	/** インテントに含むスキャンパス */
	public static final String EXTRA_SCAN_PATH = "jp.alvono.android.lib.media.extra.filepath";
	/**
	 * When an incoming intent carries both extras, EXTRA_SCAN_DIR wins, and the chosen value is
	 * always forwarded under EXTRA_SCAN_PATH.
	 */
	public static final String EXTRA_SCAN_DIR = "jp.alvono.android.lib.media.extra.EXTRA_SCAN_DIR";

	/**
	 * スキャン開始アクション
	 */
	public static final String ACTION_MEDIASCANNER_START = Build.getTargetName() + ".action.ACTION_MEDIASCANNER_START";

	/**
	 * Read with a default of false and always put on the service intent, so the service sees an
	 * explicit value.
	 */
	public static final String EXTRA_CORRECTION_UPDATE = "extraCorrectionUpdate";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (!TextUtils.isEmpty(action)) {
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) || action.equals(ACTION_MEDIASCANNER_START)) {
				MyLog.d(TAG, "Receive action:" + action);
				if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					MyLog.d(TAG, "systemScanPath:" + intent.getDataString());
				}

				Intent scanIntent = new Intent(context, MediaScannerService.class);
				final String action1 = MediaScannerService.ACTION_SCANSTART;
				scanIntent.setAction(action1);

				// For example, dir "A" and path "B" forward "A". Path "B" alone forwards "B", and
				// with neither, no scan path extra is set.
				String extraScanDir = intent.getStringExtra(EXTRA_SCAN_DIR);
				if (TextUtils.isEmpty(extraScanDir)) {
					extraScanDir = intent.getStringExtra(EXTRA_SCAN_PATH);
				}

				if (!TextUtils.isEmpty(extraScanDir)) {
					MyLog.d(TAG, "Set ScanPath:" + extraScanDir);
					scanIntent.putExtra(EXTRA_SCAN_PATH, extraScanDir);
				}
				final boolean correctionUpdate = intent.getBooleanExtra(EXTRA_CORRECTION_UPDATE,
						false);
				scanIntent.putExtra(EXTRA_CORRECTION_UPDATE, correctionUpdate);

				context.startService(scanIntent);
			} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				// The eject case targets the service by action and package name rather than by
				// class, as the start case does.
				Intent muCotentsResolverScanFinsih = new Intent(
						MediaScannerService.ACTION_SCANFINISH).setPackage(context.getPackageName());
				context.startService(muCotentsResolverScanFinsih);
			}
		}
	}
}
