/*
 * Holds one process-wide snapshot of device and app attributes. It is collected once, when
 * createInstance first runs, and read afterwards through getInstance().getParams(). The
 * constructor always runs collectParams on the main thread: inline if already there, otherwise by
 * posting to the main looper and blocking on a one-count latch until that post finishes.
 * DeviceParams is the mutable holder the collected values go into. Its context-taking getters let
 * non-empty values saved under the switcher preference keys override the collected ones.
 */
package jp.alvono.android.store.conn.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

import jp.alvono.android.store.util.Logger;

/**
 * デバイス情報の保持クラスです.
 */
public class DeviceInfo {

    /**
     * デバイス情報用DTO
     */
    public static class DeviceParams {
        /** アプリケーションバージョン */
        private String appVersion;

        /** デバイス機種 */
        private String deviceId;

        /** パッケージ名 */
        private String packageName;

        /** Imei */
        private String imei;

        /** osバージョン */
        private String osVersion;

        /** 国コード */
        private String simCountryIso;

        /** 購読者ID(IMSI) */
        private String subscriberId;

        /** SIMまたはネットワークのオペレータ名 */
        private String operatorName;

        /** UserAgent */
        private String userAgent;

        /**
         * アプリケーションバージョンの取得
         * 
         * @return String アプリケーションバージョン
         */
        public String getAppVersion() {
            return appVersion;
        }

        /**
         * アプリケーションバージョンの設定
         * 
         * @param appVersion アプリケーションバージョン
         */
        public void setAppVersion(final String appVersion) {
            this.appVersion = appVersion;
        }

        /**
         * imeiの取得
         * 
         * @param context アプリケーションコンテキスト
         * @return String imei
         */
        public String getImei(final Context context) {
            // Order of choice: a non-empty switcher IMEI from preferences, then a fresh query of
            // the telephony service when context is non-null, then the stored imei field.
            String result = PreferenceStore.getSwitcherDeviceImei(context);
            if (TextUtils.isEmpty(result)) {
                if (context != null) {
                    TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    // On API 26 and up the IMEI is used when present. Otherwise the device ID is
                    // used, with Build.SERIAL taken only when the device ID is null and the serial
                    // is at most 30 characters. A null device ID with a longer serial leaves
                    // result null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && telManager.getImei() != null) {
                        result = telManager.getImei();
                    } else if (telManager.getDeviceId() == null && Build.SERIAL.length() <= 30) {
                        result = Build.SERIAL;
                    } else {
                        result = telManager.getDeviceId();
                    }
                } else {
                    // Without a context only the value collectParams stored can be returned.
                    result = imei;
                }
            }
            return result;
        }

        /**
         * imeiの設定
         * 
         * @param imei imei
         */
        public void setImei(final String imei) {
            this.imei = imei;
        }

        /**
         * パッケージ名の設定
         * 
         * @param packageName パッケージ名
         */
        public void setPackageName(final String packageName) {
            this.packageName = packageName;
        }

        /**
         * オペレータ名の取得
         * 
         * @return String operatorName
         */
        public String getOperatorName() {
            return this.operatorName;
        }

        /**
         * デバイスＩＤの取得
         *
         * @param context {@link Context}
         * @return デバイスＩＤ
         */
        public String getDeviceId(final Context context) {
            String result = PreferenceStore.getSwitcherDeviceId(context);
            // A null or empty switcher value falls back to the field, which collectParams fills
            // with Build.MODEL.
            return TextUtils.isEmpty(result) ? deviceId : result;
        }

        /**
         * デバイスＩＤの設定
         * 
         * @param deviceId デバイスＩＤ
         */
        public void setDeviceId(final String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * OSバージョンの取得
         *
         * @param context
         * @return OSバージョン
         */
        public String getOsVersion(final Context context) {
            String result = PreferenceStore.getSwitcherDeviceOsVersion(context);
            // Same override rule as getDeviceId; the fallback is Build.VERSION.RELEASE as set by
            // collectParams.
            return TextUtils.isEmpty(result) ? osVersion : result;
        }

        /**
         * OSバージョンの設定
         * 
         * @param osVersion OSバージョン
         */
        public void setOsVersion(final String osVersion) {
            this.osVersion = osVersion;
        }

        /**
         * SubscriberIdの設定
         * 
         * @param subscriberId SubscriberId
         */
        public void setSubscriberId(final String subscriberId) {
            this.subscriberId = subscriberId;
        }

        /**
         * オペレータ名の設定
         * 
         * @param operatorName オペレータ名
         */
        public void setOperatorName(final String operatorName) {
            this.operatorName = operatorName;
        }

        /**
         * シムカントリーコードの取得
         * 
         * @return String シムカントリーコード
         */
        public String getSimCountryIso() {
            return simCountryIso;
        }

        /**
         * シムカントリーコードの設定
         * 
         * @param simCountryIso シムカントリーコード
         */
        public void setSimCountryIso(final String simCountryIso) {
            this.simCountryIso = simCountryIso;
        }

        /**
         * USERAGENT の設定
         * 
         * @param userAgent USERAGENT 文字列
         */
        public void setUserAgent(final String userAgent) {
            this.userAgent = userAgent;
        }

        /**
         * USERAGENT の取得
         * 
         * @return String USERAGENT 文字列
         */
        public String getUserAgent() {
            return userAgent;
        }
    }

    /**
     * デバイス情報を保持するDTO
     */
    private DeviceParams params;

    /**
     * シングルトンのインスタンス
     */
    private static DeviceInfo instance;

    /**
     * アプリケーションコンテキスト
     */
    private Context context;

    /**
     * 初期化のラッチ
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * シングルトンの為privateにする
     */
    private DeviceInfo(final Context context) {
        this.context = context;
        // Comparing loopers detects the main thread. There the work runs inline, because posting
        // and then waiting on the latch from the main thread would block the very thread that must
        // run the post.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            collectParams();
        } else {
            // メインスレッドで収集し、完了まで待つ
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    collectParams();
                    // Counted down only after collectParams returns, so the waiting constructor
                    // resumes with params already set.
                    initLatch.countDown();
                }
            });

            try {
                // Blocks the calling thread until the main thread has run the post. If
                // interrupted, the wait ends and the constructor returns, so params may still be
                // null at that moment.
                initLatch.await();
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * インスタンス作成
     * 
     * @param context アプリケーションコンテキスト
     */
    public static synchronized void createInstance(final Context context) {
        // The null check comes before the singleton check, so a null context throws even when an
        // instance already exists.
        if (context == null) {
            throw new IllegalArgumentException("Invalid context argument.");
        }

        // Later calls keep the first instance and ignore their context. Because the method is
        // synchronized on the class, only one instance is ever constructed.
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
    }

    /**
     * シングルトンのインスタンスを取得
     * 
     * @return DeviceInfo
     */
    public static synchronized DeviceInfo getInstance() {
        // This throws until createInstance() has run, and isCreated() is the non-throwing check.
        if (instance == null) {
            throw new IllegalStateException("need to call createInstance() before getInstance().");
        }
        return instance;
    }

    /**
     * 初期化済みか評価
     * 
     * @return true 初期化済み false まだ
     */
    public static synchronized boolean isCreated() {
        return instance != null;
    }

    /**
     * DTOを返す
     * 
     * @return デバイス情報DTO
     */
    public DeviceParams getParams() {
        // Null only while collectParams has not finished, for example after an interrupted
        // constructor wait.
        return params;
    }

    /**
     * パラメータの収集
     */
    private void collectParams() {
        // deviceId is filled with the model name, not a telephony identifier.
        params = new DeviceParams();
        params.setDeviceId(android.os.Build.MODEL);
        String packageName = context.getPackageName();
        params.setPackageName(packageName);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // If the package lookup fails, appVersion stays null and the user agent then contains
            // "AlvonoApp/null".
            params.setAppVersion(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Same IMEI choice as DeviceParams.getImei. The result lands in the field that getImei
        // returns only when the switcher value is empty and no context is given.
        TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && telManager.getImei() != null) {
            params.setImei(telManager.getImei());
        } else if (telManager.getDeviceId() == null && Build.SERIAL.length() <= 30) {
            params.setImei(Build.SERIAL);
        } else {
            params.setImei(telManager.getDeviceId());
        }
        params.setSubscriberId(telManager.getSubscriberId());
        // Prefers the SIM operator name and falls back to the network operator name when the SIM
        // name is null or empty. Whichever is chosen is trimmed.
        String operatorName =TextUtils.isEmpty(telManager.getSimOperatorName()) ? telManager.getNetworkOperatorName().trim() : telManager.getSimOperatorName().trim();
        params.setOperatorName(operatorName);
        params.setOsVersion(android.os.Build.VERSION.RELEASE);
        params.setSimCountryIso(telManager.getSimCountryIso());
        // Example: "AlvonoApp/1.2.0 (Linux; U; Android 9; jp; MODEL Build/XYZ; wv)". Because
        // getDeviceId(context) is called here, a switcher device ID set beforehand ends up in the
        // agent string.
        String userAgent = "AlvonoApp/" + params.getAppVersion() + " (Linux; U; Android " + android.os.Build.VERSION.RELEASE + "; " + params.getSimCountryIso() + "; " + params.getDeviceId(context) + " " + getBuildInfo(context) + ")";
        params.setUserAgent(userAgent);
    }

    /**
     * BuildIdの取得.WebViewのユーザーエージェント文字列から取得しています.
     * 
     * @return String 取得できたBuildId
     */
    private String getBuildInfo(Context context) {
        // Stays empty when the WebView agent lacks "Build/" or ")".
        String buildInfo = "";
        // WebSettingsで取得する
        WebView webView = new WebView(context);
        // Constructing a WebView here is why collectParams must run on the main thread.
        String userAgent = webView.getSettings().getUserAgentString();

        // userAgentの中からBuildId部分の文字列を取得
        int start = userAgent.indexOf("Build/"); // "Build/"を開始地点とする
        // end is the first ")" anywhere in the agent string, not the first one after start. For
        // "Mozilla/5.0 (Linux; Android 9; X Build/PQ3A; wv) ...", start points at "Build/" and end
        // at the ")" after "wv", giving "Build/PQ3A; wv".
        int end = userAgent.indexOf(")"); // 最初の")"を終着点とする

        if (start >= 0 && end >= 0) {
            try {
                // If the first ")" comes before "Build/", substring throws, the error is logged,
                // and buildInfo stays empty.
                buildInfo = userAgent.substring(start, end);
            } catch (IndexOutOfBoundsException e) {
                Logger.logErrorException("DeviceData", e);
            }

        }
        return buildInfo;
    }
}
