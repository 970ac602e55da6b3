/*
 * Opens member account pages in an external browser after exchanging the stored front session, or
 * an email, for a one-time key. Each open method records the calling activity's class with
 * LoginLauncher, then starts a MemberPageLauncher thread with a fixed page path. On that thread,
 * run() posts the auth string to the app-front API and receives a key. It then picks one of three
 * URL builders by path and fires an ACTION_VIEW intent. The hosts come from getMemberServer or
 * getSecureBaseUrl, which choose release, develop or stage resources by build type and stored
 * preference, and any failure shows a toast on the main thread.
 */
package jp.alvono.android.store.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.TmpInfoPostRequest;
import jp.alvono.android.store.conn.appfront.v2.response.KeyResponse;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.Logger;

public class MemberWebLinks {
    /**
     * Release builds always get the production secure URL, whatever the stored preference. Other
     * builds check develop before stage, so develop wins when both are set, and fall back to
     * production when neither is.
     */
    public static String getSecureBaseUrl(Context context) {
        if (BuildType.isRelease()) {
            return context.getString(R.string.external_alvono_jp_secure);
        } else if (PreferenceStore.isDevelopServer(context)) {
            return context.getString(R.string.external_develop_web_store_alvono_com_secure);
        } else if (PreferenceStore.isStageServer(context)) {
            return context.getString(R.string.external_stage_web_store_alvono_com_secure);
        } else {
            return context.getString(R.string.external_alvono_jp_secure);
        }
    }

    /**
     * Uses the same selection order as getSecureBaseUrl, but for the member server that hosts the
     * login, silentCheck and silentReturn paths.
     */
    public static String getMemberServer(Context context) {
        if (BuildType.isRelease()) {
            return context.getString(R.string.server_member);
        } else if (PreferenceStore.isDevelopServer(context)) {
            return context.getString(R.string.server_member_develop);
        } else if (PreferenceStore.isStageServer(context)) {
            return context.getString(R.string.server_member_stage);
        } else {
            return context.getString(R.string.server_member);
        }
    }

    /**
     * Every open method follows this pattern. The caller's class is recorded before the thread
     * starts, and the launcher gets the application context so the background thread does not hold
     * the activity.
     */
    public static void openPasswordChange(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        new MemberPageLauncher(activity.getApplicationContext(), "/web/myaccount/pwdchange/").start();
    }

    public static void openProfile(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        new MemberPageLauncher(activity.getApplicationContext(), "/web/myaccount/profile/").start();
    }

    public static void openMailChange(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        new MemberPageLauncher(activity.getApplicationContext(), "/web/myaccount/mailchange/").start();
    }

    public static void openMailSettings(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        new MemberPageLauncher(activity.getApplicationContext(), "/web/myaccount/mailmg/").start();
    }

    public static void openFavorites(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        new MemberPageLauncher(activity.getApplicationContext(), "/web/myaccount/favorite/").start();
    }

    public static void openCreditSettlement(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        // This path has no leading slash and carries a query string. run() compares it with equals
        // against the same literal to route to buildCreditUri, so both strings must change
        // together.
        new MemberPageLauncher(activity.getApplicationContext(), "lapap/settlement/credit/?type=1").start();
    }

    public static void openEasyPayment(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        new MemberPageLauncher(activity.getApplicationContext(), "/web/settlement/easypayment/").start();
    }

    public static void openCloud(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        new MemberPageLauncher(activity.getApplicationContext(), "/web/myaccount/cloud/").start();
    }

    public static void openWithdraw(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        new MemberPageLauncher(activity.getApplicationContext(), "/web/myaccount/withdraw/").start();
    }

    public static void openExternalRelease(BaseActivity activity) {
        LoginLauncher.setResumeClass(activity.getClass());
        new MemberPageLauncher(activity.getApplicationContext(), "/web/myaccount/externalRelease/").start();
    }

    /**
     * 認証を伴うページを開く
     *
     * @param activity アクティビティ
     * @param path     開くページのURL
     */
    public static void openAuthenticatedPage(BaseActivity activity, String path) {
        LoginLauncher.setResumeClass(activity.getClass());
        // Unlike the open methods above, the launcher gets a null path and the activity itself.
        // The given path is stored as baseUrl with useOazukari set, so run() sends it through
        // buildSilentCheckUri, and a successful check returns to the oazukari host.
        MemberPageLauncher launcher = new MemberPageLauncher(activity, null);
        launcher.setTarget(path, true);
        launcher.start();
    }

    /**
     * A fresh instance is needed for every page, because a Thread can be started only once. The
     * network request and the browser launch both happen on this thread.
     */
    static class MemberPageLauncher extends Thread {
        private Context context;

        private CompletionListener callback;

        /**
         * path selects the URL builder in run(); baseUrl and useOazukari matter only to
         * buildSilentCheckUri, and email is a fallback credential used when no session is stored.
         */
        private String path;
        private String email;
        private String baseUrl;
        private boolean useOazukari;

        public MemberPageLauncher(Context context, String path) {
            super("RTI");
            this.context = context;
            this.path = path;
        }

        /**
         * The email is used only when no front session is stored, and it also switches
         * buildLoginUri to the mid parameter.
         */
        public MemberPageLauncher(Context context, String path, String email) {
            this(context, path);
            this.email = email;
        }

        /**
         * An empty or null baseUrl makes buildSilentCheckUri fall back to the member server with
         * this launcher's path.
         */
        public void setTarget(String baseUrl, boolean useOazukari) {
            this.baseUrl = baseUrl;
            this.useOazukari = useOazukari;
        }

        @Override
        public void run() {
            // Holds the key returned by the server, or null when neither a session nor an email
            // was available.
            final String enableId;

            // セッションIDの存在チェック、取得
            String authResult = null;
            String session = PreferenceStore.getFrontSession(context);
            if (!TextUtils.isEmpty(session)) {
                // For example, session "abc" gives "auth_result=S,session=abc", which Uri.encode
                // turns into "auth_result%3DS%2Csession%3Dabc" before posting. Clearing email
                // makes buildLoginUri send enable_id rather than mid.
                authResult = "auth_result=S," + "session=" + session;
                email = null; // メアドが与えられても無視する
            } else if (!TextUtils.isEmpty(email)) {
                authResult = "email=" + email;
            }

            // 一時情報の取得
            if (!TextUtils.isEmpty(authResult)) {
                String encodedAuthResult = Uri.encode(authResult);
                TmpInfoPostRequest request = new TmpInfoPostRequest(context, encodedAuthResult);
                ApiResult result = AppFrontApiHelper.request(context, request);
                // Any result that is not a KeyResponse counts as a connection failure.
                // showConnectionError toasts and calls back, and the return keeps the browser from
                // opening.
                if (result instanceof KeyResponse) {
                    enableId = ((KeyResponse) result).getKey();
                } else {
                    showConnectionError();
                    return;
                }
            } else {
                enableId = null;
            }

            // ログインページ
            Uri uri;
            // Only the login page can open without a key, and there a null enableId is simply left
            // out of the query. Every other page is refused below when the key is missing.
            if ("/web/auth/login/login/".equals(path)) {
                uri = buildLoginUri(enableId);
            } else {
                if (TextUtils.isEmpty(enableId)) {
                    // セッションIDから一時情報を取得できていない場合はエラー
                    showConnectionError();
                    return;
                }
                if ("lapap/settlement/credit/?type=1".equals(path)) {
                    uri = buildCreditUri();
                } else {
                    uri = buildSilentCheckUri(enableId);
                }
            }

            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK is required here, because the context is usually the application
                // context, and starting an activity from a non-activity context without this flag
                // throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    // start browser
                    Logger.logDebug("MemberUtil", "Uri = " + uri);
                    Logger.logDebug("MemberUtil", "Intent = " + intent);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // A missing browser is only logged: no toast is shown, and the callback below
                    // still runs.
                    Logger.logWarningException("MemberUtil", e);
                }
            }
            // Runs after both a browser launch and a missing browser; error exits reach the
            // callback through showConnectionError instead.
            if (callback != null) {
                callback.onFinished();
            }
        }

        /**
         * 「MEGA+ ID」にログインするページのURLを構築する
         */
        private Uri buildLoginUri(String enableId) {

            // Uri.Builder.path replaces any path in the member server URL. Both ok_url and ng_url
            // point to the same silentReturn URL, which itself carries separate ok and ng
            // app-scheme targets.
            final Uri.Builder builder = Uri.parse(getMemberServer(context)).buildUpon();
            builder.path(path);
            builder.appendQueryParameter("service", "megaplus");
            builder.appendQueryParameter("ok_url", buildSilentReturnUrl());
            builder.appendQueryParameter("ng_url", buildSilentReturnUrl());
            builder.appendQueryParameter("devices_type", "SMP");
            if (!TextUtils.isEmpty(enableId)) {
                // When the key came from an email it is sent as mid. When it came from a session,
                // run() cleared email, so it is sent as enable_id.
                if (!TextUtils.isEmpty(email)) {
                    builder.appendQueryParameter("mid", enableId);
                } else {
                    builder.appendQueryParameter("enable_id", enableId);
                }
            }
            return builder.build();
        }

        /**
         * クレジットカード情報更新ページを開くためのURLを構築する
         */
        private Uri buildCreditUri() {
            Uri.Builder builder = Uri.parse(getSecureBaseUrl(context)).buildUpon();
            // The key fetched in run() is not added here; the URL is built only from the secure
            // base and this fixed string.
            builder.appendEncodedPath("lapap/settlement/credit/?type=1");
            return builder.build();
        }

        /**
         * サイレント認証のためのURLを構築する
         */
        private Uri buildSilentCheckUri(String enableId) {
            /*************************************************
             * 1. Urlの組み立て
             *************************************************/
            String memberServer = getMemberServer(context);
            // 基底部分
            // URL：auth/silentCheck/
            Uri.Builder builder = Uri.parse(memberServer).buildUpon();
            // The result nests three URLs. silentCheck's ok_url is the target page, whose own
            // ok_url is the silentReturn URL, whose ok_url and ng_url are app-scheme links. Each
            // appendQueryParameter percent-encodes its value, so the innermost links are encoded
            // again at every level.
            builder.path("/web/auth/silentCheck/");

            // ok_urlの組み立て
            Uri.Builder builderForOktUrl;
            // With a baseUrl, as set by openAuthenticatedPage, the target is that URL as given.
            // Otherwise the target is the member server with this launcher's path.
            if (!TextUtils.isEmpty(baseUrl)) {

                builderForOktUrl = Uri.parse(baseUrl).buildUpon();

                // useOazukari changes only the success return host; the failure return stays on
                // the member host.
                if (useOazukari) {
                    builderForOktUrl.appendQueryParameter(
                            "ok_url", buildSilentReturnOazukariUrl());
                } else {
                    builderForOktUrl.appendQueryParameter(
                            "ok_url", buildSilentReturnUrl());
                }

            } else {
                builderForOktUrl = Uri.parse(memberServer).buildUpon();
                builderForOktUrl.path(path);
                builderForOktUrl.appendQueryParameter("ok_url", buildSilentReturnUrl());
            }

            // 上記からbuild
            builderForOktUrl.appendQueryParameter("service", "megaplus");
            builderForOktUrl.appendQueryParameter("devices_type", "SMP");

            // URLにセット
            builder.appendQueryParameter("ok_url", builderForOktUrl.toString());
            builder.appendQueryParameter("service", "megaplus");
            builder.appendQueryParameter("devices_type", "SMP");

            // 一時情報キーをセット
            builder.appendQueryParameter("enable_id", enableId);

            return builder.build();
        }

        /**
         * サイレント認証結果受け取りのためのURLを構築する
         */
        private String buildSilentReturnUrl() {
            // 基底部分
            // URL：auth/silentReturn/
            Uri.Builder builder = Uri.parse(getMemberServer(context)).buildUpon();
            // Success returns to path / and failure to /ng/, both on the app scheme and the member
            // host taken from resources.
            builder.path("/web/auth/silentReturn/");

            // 戻り先（アプリの認証完了受け取りページ）
            Uri.Builder builderForOkUrl = new Uri.Builder();
            builderForOkUrl.scheme(context.getString(R.string.scheme_megaplus))
                    .authority(context.getString(R.string.host_megaplus_member))
                    .path("/");
            // 戻り先（アプリの認証失敗受け取りページ）
            Uri.Builder builderForNgUrl = new Uri.Builder();
            builderForNgUrl.scheme(context.getString(R.string.scheme_megaplus))
                    .authority(context.getString(R.string.host_megaplus_member))
                    .path("/ng/");

            // build
            builder.appendQueryParameter("service", "megaplus");
            builder.appendQueryParameter("ok_url", builderForOkUrl.toString());
            builder.appendQueryParameter("ng_url", builderForNgUrl.toString());
            builder.appendQueryParameter("devices_type", "SMP");

            return builder.toString();
        }

        /**
         * サイレント認証結果受け取りのためのURLを構築する(おあずかりバージョン)
         */
        private String buildSilentReturnOazukariUrl() {
            // 基底部分
            // URL：auth/silentReturn/
            Uri.Builder builder = Uri.parse(getMemberServer(context)).buildUpon();
            builder.path("/web/auth/silentReturn/");

            // 戻り先（おあずかり認証完了受け取りページ）
            Uri.Builder builderForOkUrl = new Uri.Builder();
            // Differs from buildSilentReturnUrl only in the success host, which here is the
            // oazukari host; the failure URL is the same.
            builderForOkUrl.scheme(context.getString(R.string.scheme_megaplus))
                    .authority(context.getString(R.string.host_recoplus_oazukari))
                    .path("/");
            // 戻り先（アプリの認証失敗受け取りページ）
            Uri.Builder builderForNgUrl = new Uri.Builder();
            builderForNgUrl.scheme(context.getString(R.string.scheme_megaplus))
                    .authority(context.getString(R.string.host_megaplus_member))
                    .path("/ng/");

            // build
            builder.appendQueryParameter("service", "megaplus");
            builder.appendQueryParameter("ok_url", builderForOkUrl.toString());
            builder.appendQueryParameter("ng_url", builderForNgUrl.toString());
            builder.appendQueryParameter("devices_type", "SMP");

            return builder.toString();
        }

        private void showConnectionError() {
            // Toast needs a looper thread, and this runs on the launcher thread, so the toast is
            // posted to the main looper. The callback fires at once on the launcher thread,
            // possibly before the toast appears.
            final Handler h = new Handler(context.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.message_connection_error,
                            Toast.LENGTH_SHORT).show();
                }
            });
            if (callback != null) {
                callback.onFinished();
            }
        }

    }

    /**
     * Invoked on the launcher thread when a run ends, both after the browser launch and after an
     * error.
     */
    public interface CompletionListener {
        void onFinished();
    }

}
