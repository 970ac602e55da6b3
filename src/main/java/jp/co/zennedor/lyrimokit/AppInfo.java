/*
 * Gathers the app and device details the API client sends, loading them once in the constructor.
 * These are package data and manifest metadata, a per-install UUID kept in private
 * SharedPreferences, and server URLs and API paths from string resources. The access token is not
 * kept in a field: each get or set goes to the same preferences, so a token stored by one request
 * is seen by the next and survives restarts. Setters let callers override the service key, test
 * mode and access type read from the manifest.
 */
package jp.co.zennedor.lyrimokit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class AppInfo {
  private static final String PREFERENCE_KEY = "jp.co.zennedor.lyrimokit.preferences";
  private static final String PREF_UUID_KEY = "uuid";
  private static final String PREF_TOKEN_KEY = "token";
  private Context appContext;

  private boolean testMode = false;
  private String serviceKey;
  /**
   * Default that stays in place if the manifest has no metadata or the package lookup fails.
   */
  private LyrimoAccessType accessType = LyrimoAccessType.LYRIMO;
  /**
   * Filled in loadResources with one server string for every LyrimoAccessType value.
   */
  private Map<LyrimoAccessType,String> accessServer = new HashMap<LyrimoAccessType, String>();
  private String applicationId;
  private String uuid;
  private String accessToken;
  private String packageName;
  private String versionCode;
  private String versionName;
  private String applicationName;
  private String carrierCode;
  private String carrierName;
  /**
   * API path strings cached by resource id. Only the ids listed in loadResources are present, and
   * getString returns null for any other id.
   */
  private Map<Integer,String> resourceStrings = new HashMap<Integer, String>();

  public AppInfo(Context applicationContext) {
    // Keeps the app-wide context rather than whatever context was passed in.
    appContext = applicationContext.getApplicationContext();
    loadManifest();
    loadUUID();
    loadResources();
  }

  String getString(int resId) {
    return resourceStrings.containsKey(resId) ? resourceStrings.get(resId) : null;
  }

  void setTestMode(boolean testMode) {
    this.testMode = testMode;
  }

  void setServiceKey(String serviceKey) {
    this.serviceKey = serviceKey;
  }

  void setAccessType(LyrimoAccessType accessType) {
    this.accessType = accessType;
  }

  String getAccessServer() {
    // Looks up the server for the current accessType at call time, so setAccessType takes effect
    // on the next request.
    return accessServer.get(accessType);
  }

  private void loadManifest() {

    PackageManager packageManager = appContext.getPackageManager();
    PackageInfo packageInfo;
    ApplicationInfo applicationInfo;
    packageName = appContext.getPackageName();
    try {
      packageInfo = packageManager.getPackageInfo( packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      LyrimoLog.d(getClass().getName(), "ERROR: " + e.getMessage());
      return;
    }
    versionCode = String.valueOf(packageInfo.versionCode);
    versionName = packageInfo.versionName;
    try {
      applicationInfo = packageManager.getApplicationInfo(
          packageName, PackageManager.GET_META_DATA );
    } catch (PackageManager.NameNotFoundException e) {
      LyrimoLog.d(getClass().getName(), "ERROR: " + e.getMessage());
      return;
    }
    applicationName = packageManager.getApplicationLabel(applicationInfo).toString();

    // With metadata present, all three values are taken from it. A missing ServiceKey entry
    // therefore sets serviceKey to null.
    if (applicationInfo.metaData != null) {
      serviceKey = applicationInfo.metaData.getString("jp.co.zennedor.lyrimokit.ServiceKey");
      testMode = applicationInfo.metaData.getBoolean("jp.co.zennedor.lyrimokit.TestMode", false);
      accessType = LyrimoAccessType.getInstance(
          applicationInfo.metaData.getString("jp.co.zennedor.lyrimokit.AccessType"));
      LyrimoLog.d(getClass().getName(), "** Manifest Metadata **");
      LyrimoLog.d(getClass().getName(), " ServiceKey:" + serviceKey);
      LyrimoLog.d(getClass().getName(), " TestMode  :" + testMode);
      LyrimoLog.d(getClass().getName(), " AccessType:" + accessType.name());
    }
    TelephonyManager telephonyManager =
        (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
    // Carrier fields stay null without a telephony service; getCarrierName then reports "none".
    if (telephonyManager != null) {
      carrierCode = telephonyManager.getSimOperator();
      carrierName = telephonyManager.getSimOperatorName();
    }
  }
  private void loadUUID() {
    uuid = getPreferenceData(appContext, PREF_UUID_KEY);
    // An empty string is the default from getPreferenceData, so it counts as no UUID. The UUID is
    // generated on first launch and reused afterwards.
    if (TextUtils.isEmpty(uuid)) {
      LyrimoLog.d(getClass().getName(), " UUID not assigned.");
      uuid = UUID.randomUUID().toString();
      setPreferenceData(appContext, PREF_UUID_KEY, uuid);
      LyrimoLog.d(getClass().getName(), " Generated UUID:" + uuid);
    } else {
      LyrimoLog.d(getClass().getName(), " Assigned UUID :" + uuid);
    }
  }

  private String getPreferenceData(Context context, String key){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    return prefs.getString(key, "");
  }

  private void setPreferenceData(Context context, String key, String valueStr){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, valueStr);
    // commit() writes synchronously, so the value is persisted before this method returns.
    editor.commit();
  }

  private void loadResources() {
    for (LyrimoAccessType t : LyrimoAccessType.values()) {
      accessServer.put(t, appContext.getString(t.getResourceId()));
    }
    // The API paths cached for getString. AuthenticationLoader uses the authentication path.
    int[] resources = {
        R.string.API_URI_AUTHENTICATION,
        R.string.API_URI_LYRICS,
        R.string.API_URI_SEARCH_LYRICS,
        R.string.API_URI_REQUEST_LYRICS_TYPE_SEARCH,
        R.string.API_URI_REQUEST_LYRICS_TYPE_DIRECT
    };
    for (int i : resources) {
      resourceStrings.put(i, appContext.getString(i));
    }
  }

  boolean isTestMode() {
    return testMode;
  }

  String getUUID() {
    return uuid;
  }

  String getAccessToken() {
    // Returns an empty string when no token is stored, which AbstractLyrimoClient treats as
    // needing authentication.
    return getPreferenceData(appContext.getApplicationContext(), PREF_TOKEN_KEY);
  }

  void setAccessToken(String token) {
    // Storing an empty string is how AbstractLyrimoClient forces a new authentication.
    setPreferenceData(appContext.getApplicationContext(), PREF_TOKEN_KEY, token);
  }

  String getServiceKey() {
    return serviceKey;
  }

  String getApplicationName() {
    return applicationName;
  }

  String getVersionName() {
    return versionName;
  }

  String getCarrierName() {
    return carrierName != null ? carrierName : "none";
  }
}
