/*
 * Starts a browser login through MemberWebLinks.MemberPageLauncher and later builds the intent
 * that brings the app back from it. startLogin records the caller code and the calling activity
 * class in static fields guarded by one lock, and also stores the class name in default
 * SharedPreferences. createLoginResultIntent routes to that class, or to MenuActivity, and
 * attaches the result Uri, caller code and temporary key. Static helpers check the result Uri,
 * read its enable_id and read or delete the saved member email.
 */
package jp.alvono.android.store.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;

/**
 * ブラウザを起動したログインを補助するクラス
 */
public class LoginLauncher {

    /*
     * 呼び出し元
     */
    private static int from = -1;
    /**
     * Return target in memory, null until startLogin or setResumeClass runs; after a process
     * restart only the persisted name survives.
     */
    private static Class<?> resumeClass;
    /**
     * Guards from and resumeClass so a starting login and an arriving result never see a
     * half-updated pair.
     */
    private static Object lock = new Object();

    /**
     * ログイン処理を開始する(保存してあるメールアドレスを使用する場合)
     *
     * @param context コンテキスト
     * @param from 呼び出し元
     */
    public static void startLogin(BaseActivity context, int from) {
        // The saved email may be null when none was stored.
        startLogin(context, from, getSavedMemberEmail(context));
    }

    /**
     * ログイン処理を開始する(指定したメールアドレスでログインする場合)
     *
     * @param context コンテキスト
     * @param from 呼び出し元
     * @param userId ユーザーID(メールアドレス)
     */
    public static void startLogin(BaseActivity context, int from, String userId) {
        synchronized (lock) {
            LoginLauncher.from = from;
            resumeClass = context.getClass();
            // Must come after the assignment above, since saveResumeClass reads resumeClass.
            saveResumeClass(context);
            new MemberWebLinks.MemberPageLauncher(context, "/web/auth/login/login/", userId).start();
        }
    }

    /**
     * ブラウザ起動結果のインテントを生成する
     *
     * @param context コンテキスト
     * @param data Uri
     * @param tmpKey 一時キー
     * @return インテント
     */
    public static Intent createLoginResultIntent(Context context, Uri data, String tmpKey) {
        synchronized (lock) {
            // The stored name is removed every time. It is used when the static field is not set,
            // e.g. after the process was restarted.
            String className = consumeResumeClass(context);
            // The in-memory class wins over the stored name; the stored name is consumed either
            // way, so it cannot route a later result.
            Class<?> target = resumeClass;
            if (target == null && className != null) {
                try {
                    // An unloadable name leaves target null, which falls through to MenuActivity.
                    target = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    target = null;
                }
            }
            Intent intent;
            if (target != null) {
                intent = new Intent(context, target);
            } else {
                intent = new Intent(context, MenuActivity.class);
            }
            intent.setData(data);
            // With SINGLE_TOP, CLEAR_TOP reuses an existing instance of the target and drops
            // activities above it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Needed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Stays -1 when startLogin has not run in this process, for example after a restart,
            // because from is never persisted.
            intent.putExtra("from", from);
            intent.putExtra("tmpkey", tmpKey);
            return intent;
        }
    }

    /**
     * メガプラス会員かの判定
     *
     * @param context コンテキスト
     * @param intent インテント
     * @return true:メガプラス会員
     */
    public static boolean isMegaplusMemberIntent(Context context, Intent intent) {
        boolean isMegaplusMember = false;
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                String host = data.getHost();
                // Calling equals on the resource string keeps a null scheme or host from throwing;
                // both must match.
                if (context.getString(R.string.scheme_megaplus).equals(scheme)
                        && context.getString(R.string.host_megaplus_member).equals(host)) {
                    isMegaplusMember = true;
                }
            }
        }
        return isMegaplusMember;
    }

    /**
     * 認証結果(ログイン可とする要素「enable_id」を取得する）
     *
     * @param intent インテント
     * @return enable_id
     */
    public static String getEnableId(Intent intent) {
        String enableId = null;
        // Unlike isMegaplusMemberIntent, a null intent is not checked here.
        Uri data = intent.getData();
        if (data != null) {
            // Null when the Uri has no enable_id parameter.
            enableId = data.getQueryParameter("enable_id");
        }
        return enableId;
    }

    /**
     * @param context コンテキスト
     * @return 保存してあるメールアドレス
     */
    private static String getSavedMemberEmail(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("member_email_address", null);
    }

    /**
     * 保存してあるメールアドレスを削除する
     *
     * @param context コンテキスト
     */
    public static void clearSavedMemberEmail(Context context) {
        // commit writes synchronously, so the email is gone when this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("member_email_address").commit();
    }

    /**
     * Changes only the in-memory target; the persisted name is left as it was.
     */
    static void setResumeClass(Class<? extends BaseActivity> activity) {
        synchronized (lock) {
            resumeClass = activity;
        }
    }

    private static void saveResumeClass(Context context) {
        // Requires resumeClass to be non-null, which startLogin ensures.
        String className = resumeClass.getName();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_browser_login_resume_class", className).commit();
    }

    // 保存してある復帰先クラス名を読み出して削除する
    private static String consumeResumeClass(Context context) {
        String className = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        className = sp.getString("key_browser_login_resume_class", null);
        // Removes the key even when nothing was stored.
        sp.edit().remove("key_browser_login_resume_class").commit();
        return className;
    }
}
