/*
 * Writes crash or caught-exception reports to files under the app's files directory, one file per
 * call. Reports are written only when isTargetReport holds, which needs the library build target
 * PLUS and the user preference enabled. Each file name joins a per-install UUID, kept in default
 * shared preferences and created on first use, with a millisecond timestamp. The body holds device
 * and app details, a boundary line, and the stack trace.
 */
package jp.alvono.android.lib.recometalibrary.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class UserReport {

  private static final String KEY_SEND_USER_REPORT = "preference_key_send_user_report";
  private static final String KEY_USER_UUID = "preference_key_user_report_uuid";

  public static final String REPORT_DIRECTORY_NAME = "report";
  public static final String TAG_NAME_CATCH = "catch";

  /**
   * SimpleDateFormat is not thread-safe, so every use of this shared instance locks it.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

  /**
   * Write failures are printed and swallowed, so the caller never sees an IOException.
   */
  public static void logging(Context context, Throwable t, String tag) {
    if (!isTargetReport(context)) {
      return;
    }

    File dir = new File(context.getFilesDir(), REPORT_DIRECTORY_NAME);
    if (!dir.exists()) {
      // mkdir creates one level only; the files directory is its parent.
      dir.mkdir();
    }

    String timestamp;
    synchronized (dateFormat) {
      timestamp = dateFormat.format(new Date());
    }
    // A name like "<uuid>20240102030405006.log"; two calls in the same millisecond would share a
    // name and the later one replaces the file.
    String fileName = getUUID(context) + timestamp + ".log";
    String report = createReport(context, t, tag, timestamp);

    FileOutputStream fos = null;
    BufferedWriter bw = null;
    try {
      fos = new FileOutputStream(new File(dir, fileName));
      bw = new BufferedWriter(new OutputStreamWriter(fos));
      bw.write(report);
      bw.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // The writer is closed first so buffered text reaches the stream; closing fos afterwards
      // covers a failure while the writer was being built.
      if (bw != null) {
        try {
          bw.close();
        } catch (IOException e) {
          // do nothing.
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          // do nothing.
        }
      }
    }
  }

  /**
   * Builds the tag as tag_method_ExceptionSimpleName, for example "Player_play_IOException"; t is
   * dereferenced before the target check, so a null t throws.
   */
  public static void logging(Context context, Throwable t, String tag, String method) {
    StringBuilder sb = new StringBuilder(tag);
    sb.append('_').append(method).append('_').append(t.getClass().getSimpleName());
    logging(context, t, sb.toString());
  }

  private static String createReport(Context context, Throwable t, String tag, String timestamp) {
    StringBuilder sb = new StringBuilder();
    sb.append("tag = ").append(tag).append("\n");
    sb.append("date = ").append(timestamp).append("\n");
    sb.append("deviceName = ").append(Build.MODEL).append("\n");
    sb.append("osVer = ").append(Build.VERSION.RELEASE).append("\n");

    // Kept when the package lookup fails, so the appVer line is always present.
    String versionName = " - ";
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionName = pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    sb.append("appVer = ").append(versionName).append("\n");
    sb.append("boundary ----------------------------------------------------------").append("\n");

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The full stack trace, including causes, is captured as text after the boundary line.
    t.printStackTrace(pw);
    sb.append(sw.toString());

    try {
      if (sw != null) {
        sw.flush();
        sw.close();
      }
    } catch (IOException e) {
      // do nothing.
    }
    if (pw != null) {
      pw.flush();
      pw.close();
    }

    return sb.toString();
  }

  public static boolean getSendUserReport(Context context) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    boolean isSendUserReport = pref.getBoolean(KEY_SEND_USER_REPORT, false);

    return isSendUserReport;
  }

  /**
   * Creates and stores a UUID on first call, so later reports from the same install share the same
   * prefix.
   */
  private static String getUUID(Context context) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    String uuid = pref.getString(KEY_USER_UUID, null);
    if (uuid == null) {
      uuid = saveUUID(context);
    }
    return uuid;
  }

  private static String saveUUID(Context context) {
    UUID uuid = UUID.randomUUID();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = pref.edit();
    String uuidStr = uuid.toString();
    editor.putString(KEY_USER_UUID, uuidStr);
    // commit writes synchronously, so the UUID is stored before the report file is named with it.
    editor.commit();
    return uuidStr;
  }

  public static boolean isTargetReport(Context context) {
    return jp.alvono.android.lib.recometalibrary.Build.getTarget()
        == jp.alvono.android.lib.recometalibrary.Build.Target.PLUS && getSendUserReport(context);
  }
}
