/*
 * Handles uncaught exceptions by writing a user report, passing the crash to the analytics
 * exception reporter, and then to the default handler that was in place at construction. A crash
 * whose direct cause has a class name containing SQLiteException gets special handling. The first
 * such crash in a process only sets a flag and is reported as usual. A second one restarts the app
 * at the splash screen and exits the process without reporting.
 */
package jp.alvono.android.store.report;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import com.google.android.gms.analytics.ExceptionReporter;

import jp.alvono.android.store.SplashActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.util.Logger;

public class SqliteCrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Static, so the flag lasts for the life of the process and is reset only when a new process
     * starts.
     */
    private static boolean crashing = false;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private ExceptionReporter reporter = null;

    public SqliteCrashHandler(Context context) {
        // Captures the default handler current at construction time; every crash that does not
        // exit early is forwarded to it last.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
        reporter = AnalyticsTracker.getInstance().createExceptionReporter(null, context);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Throwable cause = ex.getCause();
        if (cause != null) {
            // Matching uses a substring of the simple class name, not instanceof, and checks only
            // the direct cause. A subclass with a different name, or a deeper cause, does not
            // count.
            if (cause.getClass().getSimpleName().contains(SQLiteException.class.getSimpleName())) {
                Logger.logDebug("PlusUncaughtExceptionHandler", "mCrashing: " + crashing);
                if (crashing) {
                    // クラッシュ中にクラッシュ回復処理が連続して失敗した場合でもトライする
                    Thread startApplicationThread = new Thread(new Runnable() {
                        public void run() {
                            restartApp();
                        }
                    });

                    // join keeps the process alive until startActivity has been called.
                    // System.exit then ends the process, so neither the report nor the default
                    // handler runs on this path.
                    startApplicationThread.start();
                    try {
                        startApplicationThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                    System.exit(0);
                } else {
                    crashing = true;
                }
            }
        }

        // ユーザーレポート機能実装
        UserReportManager mgr = new UserReportManager(context);
        String tag = "PlusUncaughtExceptionHandler";
        // UserReportManager writes this only in develop builds, and only while reporting is
        // switched on.
        mgr.report(ex, tag, "uncaughtException");
        if (reporter != null) {
            reporter.uncaughtException(thread, ex);
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    protected void restartApp() {
        Intent intent = new Intent();
        // The activity is named by a package string and class name. NEW_TASK is needed because the
        // context may not be an activity, and CLEAR_TOP is set with it.
        intent.setClassName("jp.alvono.android.store", SplashActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
