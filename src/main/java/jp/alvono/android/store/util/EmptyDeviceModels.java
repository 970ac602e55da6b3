/*
 * Offers the same models field as DeviceModels, but with no entries.
 */
package jp.alvono.android.store.util;

public interface EmptyDeviceModels {
	String models[] = {};
}

// EOF
