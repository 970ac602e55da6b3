/*
 * Runs the media library's scanner service inside Robolectric on one folder and blocks until the
 * scan reports its end or the time runs out. The service is created, bound through its AIDL stub
 * so a finish callback can be registered, started with the folder path, and then destroyed. The
 * callback has to be in place before startCommand: a finish reported earlier would never release
 * the wait.
 */
package jp.alvono.android.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.alvono.android.lib.recometalibrary.IMediaScannerCallbackLitener;
import jp.alvono.android.lib.recometalibrary.IMediaScannerService;
import jp.alvono.android.lib.recometalibrary.scanner.MediaScannerService;

/** For the tests: scans a folder into the library through the media library's scanner service. */
public final class LibraryScan {

    private LibraryScan() {
    }

    /** Scans the folder and waits for the scanner's end, at most the given time. */
    public static void folder(File folder, long waitMillis) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(MediaScannerService.ACTION_SCANSTART).setPackage(app.getPackageName());
        ServiceController<MediaScannerService> scanner = Robolectric.buildService(MediaScannerService.class, intent).create();
        // asInterface wraps the binder from onBind. In the same process it yields the local stub,
        // so calls go straight to the service object.
        IMediaScannerService scan = IMediaScannerService.Stub.asInterface(scanner.get().onBind(intent));
        final CountDownLatch done = new CountDownLatch(1);
        scan.registerCallback(new IMediaScannerCallbackLitener.Stub() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onProgressUpdate(int progress, int max) {
            }

            @Override
            public void onScanFinish(int result) {
                done.countDown();
            }
        });
        // The same intent object, now carrying the folder's absolute path, is delivered with flags
        // 0 and start id 1.
        scanner.withIntent(intent.putExtra(MediaScannerService.EXTRA_FILEPATH, folder.getAbsolutePath())).startCommand(0, 1);
        long end = System.currentTimeMillis() + waitMillis;
        // Checks the latch every millisecond and idles the main looper in between, so work the
        // service posts there can run. The loop ends on finish or at the deadline, and a timeout
        // raises no error.
        while (!done.await(1, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs on the timeout path too, so a scan still running is not waited for any longer.
        scanner.destroy();
    }
}
