/*
 * Decides whether this device counts as hi-res capable and keeps that answer in default shared
 * preferences. refreshIfExpired asks isExpired, which relies on isBeforeNextUpdate, and when a
 * refresh is due requestHiresDevices sends a DeviceGroupRequest with the stored AppFront token. A
 * DeviceGroupResponse carrying groups runs updateHiresSupport, which matches the device ID and OS
 * version against every group's pairs and writes the boolean. The group list is then saved as JSON
 * together with a new timestamp. All state lives in preferences; the instance itself holds only a
 * context.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.DeviceGroupRequest;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceGroupResponse;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;

public class HiresDeviceManager {

    private static final String TAG = HiresDeviceManager.class.getSimpleName();

    private static HiresDeviceManager sInstance = null;

    private Context mContext;

    /**
     * Lazily creates one shared instance without locking; the context of the first call is kept
     * and later contexts are ignored.
     */
    public static HiresDeviceManager getInstance(final Context context) {
        if (null == sInstance) {
            sInstance = new HiresDeviceManager(context);
        }
        return sInstance;
    }

    public HiresDeviceManager(final Context context) {
        this.mContext = context;
    }

    /**
     * A request goes out when no time is stored or isExpired is false; while isExpired reports
     * true nothing is sent.
     */
    public void refreshIfExpired() {
        if (isExpired()) {
            return;
        }
        requestHiresDevices();
    }

    // True once 6:00 on the day after lastUpdateTime has been reached.
    private boolean isBeforeNextUpdate(final long lastUpdateTime) {
        Calendar cal = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(lastUpdateTime);
        tomorrow.set(Calendar.HOUR_OF_DAY, 6);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // Because the time of day is reset before a day is added, an update at 23:30 allows the
        // next one at 6:00, 6.5 hours later, while one at 7:00 waits 23 hours.
        tomorrow.add(Calendar.DATE, 1);
        return tomorrow.before(cal) || tomorrow.equals(cal);
    }

    public boolean isExpired() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long lastUpdateTime = prefs.getLong("key_update_ignore_devices_list_time", -1L);
        // -1 marks a time never saved and gives false, so a refresh follows; otherwise this is
        // true until 6:00 of the day after the saved time.
        return lastUpdateTime >= 0L && !isBeforeNextUpdate(lastUpdateTime);
    }

    public long getCurrentTime() {
        // Milliseconds since the epoch; this is the value stored as the update time.
        return Calendar.getInstance().getTimeInMillis();
    }

    public void requestHiresDevices() {
        Logger.logDebug(TAG, "getHiresSupportDeviceListFromServer");
        AppFrontApiHelper helper = new AppFrontApiHelper(mContext);
        String accessToken = PreferenceStore.getAppFront2Token(mContext);
        // Without a stored token no request is made and no timestamp is written, so the next
        // refreshIfExpired call tries again.
        if (accessToken != null) {
            helper.execute(new DeviceGroupRequest(mContext, accessToken),
                    new RequestListener() {

                        @Override
                        public void onRequestStart(HttpRequest request) {}

                        @Override
                        public void onRequestCancel(HttpRequest request) {}

                        @Override
                        public void onResponse(HttpRequest request, ApiResult result) {
                            // Any other result type, or a null group list, leaves the stored flag,
                            // list and timestamp unchanged.
                            if (result instanceof DeviceGroupResponse) {
                                List<DeviceGroup> deviceGroupList = ((DeviceGroupResponse) result).getGroups();
                                if (deviceGroupList != null) {
                                    // The support flag is committed first, by updateHiresSupport
                                    // itself, and the list and timestamp follow in a second
                                    // commit.
                                    updateHiresSupport(mContext, deviceGroupList);
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(mContext);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    String deviceInfo = new Gson().toJson(deviceGroupList);
                                    editor.putString("support_hires_device_list", deviceInfo);
                                    editor.putLong("key_update_ignore_devices_list_time",
                                            getCurrentTime());
                                    // commit writes synchronously on the thread that runs this
                                    // callback.
                                    editor.commit();
                                }
                            }
                        }
                    });
        }
    }

    public void updateHiresSupport(Context context, List<DeviceGroup> deviceGroupList) {
        // The device ID is compared with each pair's first value and the OS version with its
        // second.
        String deviceName = DeviceInfo.getInstance().getParams().getDeviceId(context);
        String osVersion = DeviceInfo.getInstance().getParams().getOsVersion(context);
        boolean isSupportHires = false;
        // Every group is scanned and the break only ends the current group, so when the device
        // appears in several groups the last one decides the result.
        for (DeviceGroup deviceGroup : deviceGroupList) {
            List<StringPair> list = deviceGroup.getStringPairList();
            for (StringPair stringPair : list) {
                if (deviceName.equals(stringPair.getFirstValue())) {
                    // An empty version in the pair means any OS version on that device is
                    // supported.
                    if (!TextUtils.isEmpty(stringPair.getSecondValue())) {
                        isSupportHires = isVersionSupported(osVersion, stringPair.getSecondValue());
                    } else {
                        isSupportHires = true;
                    }
                    break;
                }
            }
        }
        // The flag is always written, so false replaces an earlier true once the device is no
        // longer listed.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Logger.logDebug(TAG, "HiresSupportStatus, isSupportHires = " + isSupportHires);
        editor.putBoolean("is_support_hires_device", isSupportHires);
        editor.commit();
    }

    // Supported only when the major and minor version numbers both match.
    private static boolean isVersionSupported(String current, String supportedMinVersion) {
        boolean isSupported = false;
        try {
            // Empty input skips parsing and yields false.
            if (TextUtils.isEmpty(current) || TextUtils.isEmpty(supportedMinVersion)) {
                return isSupported;
            }

            // Pattern.quote makes the dot literal, since split takes a regular expression.
            String[] currentVersions = TextUtils.split(current, Pattern.quote("."));
            String[] supportedVersions = TextUtils.split(supportedMinVersion, Pattern.quote("."));
            // Both strings need at least two parts, so a bare "5" never matches. "5.1.1" against
            // "5.1" compares 5 with 5 and 1 with 1 and gives true; "6.0" against "5.1" gives
            // false.
            if (currentVersions.length > 1 && supportedVersions.length > 1) {
                // A non-numeric part such as "1a" throws NumberFormatException, which the catch
                // below absorbs, so the result stays false.
                int a1 = Integer.parseInt(currentVersions[0]);
                int a2 = Integer.parseInt(supportedVersions[0]);
                if (a1 == a2) {
                    a1 = Integer.parseInt(currentVersions[1]);
                    a2 = Integer.parseInt(supportedVersions[1]);
                    if (a1 == a2) {
                        isSupported = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return isSupported;
    }
}
