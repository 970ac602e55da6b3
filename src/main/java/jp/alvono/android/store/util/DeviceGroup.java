/*
 * Holds a named group of string pairs; HiresDeviceManager matches the first value to the device ID
 * and the second to the OS version.
 */
package jp.alvono.android.store.util;

import java.util.List;

public class DeviceGroup {

    private String mDeviceName;
    private List<StringPair> mValues;

    public void setDeviceName(final String name) {
        mDeviceName = name;
    }

    public List<StringPair> getStringPairList() {
        return mValues;
    }

    public void setStringPairList(final List<StringPair> value) {
        mValues = value;
    }
}
