/*
 * Saves crash reports as text files in a report folder under the app's files directory, and later
 * uploads and deletes them through the app-front API. Writing and uploading happen only in develop
 * builds while the key_send_user_report preference is on. report() builds a combined tag and
 * passes it to writeReport; sendPendingReports reads each file's tag back before upload. Each file
 * holds "key = value" header lines, a boundary line and then the stack trace, and readTag and
 * readAppVersion depend on that layout. Static helpers clear the folder, read the switch and
 * detect files written by another app version.
 */
package jp.alvono.android.store.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.endpoint.UserReportRequest;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.util.Logger;

public class UserReportManager {
    private Context context;

    private File reportDir;

    public UserReportManager(Context context) {
        this.context = context;
        // Every instance points at files/report, the same folder the static helpers rebuild by
        // name.
        reportDir = new File(context.getFilesDir(), "report");
        if (!reportDir.exists()) {
            reportDir.mkdir();
        }
    }

    public void writeReport(Throwable th, String tag) {
        if (BuildType.isDevelop()) {

            /**************************************************************
             * ユーザーレポート機能が無効な場合はここで処理終了
             **************************************************************/
            if (!isUserReportEnabled(context)) {
                return;
            }

            String uuid = getReportUuid(context);
            // The file name is the stored report UUID, then a 17-digit yyyyMMddHHmmssSSS stamp,
            // then .log. Names from one install therefore share a prefix, and hasOutdatedReports
            // picks files by the .log ending.
            String now = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            String fileName = uuid + now + ".log";
            String report = buildReportText(th, tag, now);

            FileOutputStream fos = null;
            BufferedWriter writer = null;
            try {
                File file = new File(reportDir, fileName);
                fos = new FileOutputStream(file);
                writer = new BufferedWriter(new OutputStreamWriter(fos));
                writer.write(report);
                writer.flush();
            } catch (IOException e) {
                // Failures are printed and swallowed, so a crash-handler caller never receives an
                // exception from here.
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private String buildReportText(Throwable th, String tag, String now) {
        StringBuilder sb = new StringBuilder();

        // レポート情報
        sb.append("tag = ").append(tag).append("\n");
        sb.append("date = ").append(now).append("\n");
        sb.append("deviceName = ").append(Build.MODEL).append("\n");
        sb.append("osVer = ").append(Build.VERSION.RELEASE).append("\n");
        // Stays " - " if the package lookup fails.
        String versionName = " - ";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        sb.append("appVer = ").append(versionName).append("\n");
        // Header lines must keep the "key = value" form. readTag takes the text after the first
        // '=' of the first line starting with "tag", and readAppVersion looks for the "appVer = "
        // prefix.
        sb.append("boundary ----------------------------------------------------------").append("\n");

        // スタックトレース
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w);
        th.printStackTrace(pw);
        // The trace is written into w, which is appended here before both writers are closed.
        sb.append(w.toString());
        if (w != null) {
            try {
                w.flush();
                w.close();
            } catch (IOException e) {
            }
        }
        if (pw != null) {
            pw.flush();
            pw.close();
        }

        return sb.toString();
    }

    public void sendPendingReports() {
        if (BuildType.isDevelop()) {

            /**
             * シーケンス
             * 
             * 1. レポートファイルのロード
             * 
             * 2. ファイルの存在チェックと1ファイルずつのアップロード
             *    ファイルはアップロードの成否に限らず削除する
             *    デベロッパーオン時のみ処理が進む
             */

            /*************************************
             * 1. レポートファイルのロード *
             *************************************/
            File[] reportFiles = reportDir.listFiles();

            // listFiles returns null when the folder is missing or unreadable; both null and empty
            // only log.
            if (reportFiles != null && reportFiles.length != 0) {

                /*****************************************************
                 * 2. ファイルの存在チェックと1ファイルずつのアップロード *
                 *****************************************************/

                for (File reportFile : reportFiles) {

                    try {

                        /**************************************************************
                         * ユーザーレポート機能が有効な場合のみ
                         **************************************************************/
                        if (isUserReportEnabled(context)) {
                            String tag = readTag(reportFile);
                            // A file with no tag line makes readTag throw; the trace is printed
                            // and the file is still deleted.
                            uploadReport(tag, reportFile);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // 配信が失敗しても必ず削除する
                    reportFile.delete();
                }
            } else {
                Logger.logDebug("UserReport", "report file not found");
            }

        }
    }

    private String readTag(File reportFile) throws IOException {
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            String readStr;
            fis = new FileInputStream(reportFile);
            reader = new BufferedReader(new InputStreamReader(fis));
            do {
                readStr = reader.readLine();
                if (readStr == null) {
                    throw new IOException("Illegal tag name!");
                }
            } while (!readStr.startsWith("tag"));
            // Example: "tag = PlusUncaughtExceptionHandler_uncaughtException_RuntimeException"
            // splits at '=' into "tag " and the rest, which trim turns into the tag. Only the text
            // up to any second '=' would be kept.
            return readStr.split("=")[1].trim();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static String readAppVersion(File reportFile) throws IOException {
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            String readStr;
            fis = new FileInputStream(reportFile);
            reader = new BufferedReader(new InputStreamReader(fis));
            do {
                readStr = reader.readLine();
                if (readStr == null) {
                    throw new IOException("Illegal app version name!");
                }
            } while (!readStr.startsWith("appVer = "));
            // Parses the same way as readTag, but the line must start with the full "appVer = "
            // prefix.
            return readStr.split("=")[1].trim();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void uploadReport(String tag, File file) {
        if (BuildType.isDevelop()) {
            // The front token from PreferenceStore is sent as the request's uuid, not the report
            // UUID used in file names, and the API result is ignored.
            String uuid = PreferenceStore.getFrontToken(context);
            UserReportRequest request = new UserReportRequest(context, uuid, tag, file);
            AppFrontApiHelper.request(context, request);
        }
    }

    public void report(Throwable tr, String tag, String where) {
        if (BuildType.isDevelop()) {
            StringBuilder sb = new StringBuilder(tag);
            // Example: tag "PlusUncaughtExceptionHandler", where "uncaughtException" and a
            // NullPointerException give
            // "PlusUncaughtExceptionHandler_uncaughtException_NullPointerException".
            sb.append('_').append(where).append('_').append(tr.getClass().getSimpleName());
            writeReport(tr, sb.toString());
        }
    }

    private static String getReportUuid(Context ctx) {
        // レポートファイル名の一部に利用するUUID
        String uuid = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
                "preference_key_user_report_uuid", null);
        // Generated on first use and stored, so later calls return the same value.
        if (uuid == null) {
            // UUID未生成の場合は新規生成
            uuid = createReportUuid(ctx);
        }

        return uuid;
    }

    private static String createReportUuid(Context ctx) {
        String uuid;
        UUID uniqueId = UUID.randomUUID();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        uuid = uniqueId.toString();
        editor.putString("preference_key_user_report_uuid", uuid);
        // commit writes synchronously, so the UUID is stored before this method returns.
        editor.commit();
        return uuid;
    }

    public static void clearReports(Context ctx) {
        // レポートファイルをすべて削除する
        File repoDir = new File(ctx.getFilesDir(), "report");
        // Deletes every file in the folder, whatever its extension and in any build type, and
        // keeps the folder itself.
        if (repoDir != null && repoDir.isDirectory()) {
            File[] repoFiles = repoDir.listFiles();
            if (repoFiles != null && repoFiles.length != 0) {
                for (File repoFile : repoFiles) {
                    repoFile.delete();
                }
            }
        }
    }

    public static boolean isReportEnabled(Context ctx) {
        // Defaults to false, so reporting stays off until the preference is set.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
                "key_send_user_report", false);
    }

    private static boolean isUserReportEnabled(Context ctx) {
        return isReportEnabled(ctx);
    }

    /**
     *
     * 現在と異なるバージョンのアプリで作成されたレポートファイルが残っているかチェックする
     *
     * @return true:ファイルあり false:ファイルなし
     */
    public static boolean hasOutdatedReports(Context ctx) {
        boolean result = false;
        Logger.logDebug("UserReport", "checkAppUpdatedFile");

        File repoDir = new File(ctx.getFilesDir(), "report");
        if (!repoDir.exists()) {
            return result;
        }

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only regular files whose path ends in .log are checked.
                return file.isFile() && file.getPath().endsWith(".log");
            }
        };
        File[] repoFiles = repoDir.listFiles(filter);
        try {
            for (File repoFile : repoFiles) {
                Logger.logDebug("UserReport", "repoFile : " + repoFile.getPath());

                String appVersNameInRepo = readAppVersion(repoFile);
                String currentVersionName = ctx.getPackageManager().getPackageInfo(
                        ctx.getPackageName(), 0).versionName;
                // TextUtils.equals treats two nulls as equal. The first file whose version differs
                // returns true without reading the rest.
                if (!TextUtils.equals(appVersNameInRepo, currentVersionName)) {
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            // レポートなしのケースのはず。
        } catch (IOException e) {
            // レポートファイル読み込み時のエラーは無視する
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException おこる理由がわからない
            // 何もせずに処理終了とする。
        }

        // Any read or package-lookup failure ends the scan and falls through to here, so false is
        // returned even if a later file would differ.
        return result;
    }
}
