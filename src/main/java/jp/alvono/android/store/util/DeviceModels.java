/*
 * Declares two constant arrays of device model strings; interface fields are implicitly public
 * static final.
 */
package jp.alvono.android.store.util;

public interface DeviceModels {

	String models[] =
	{
		"SC-01D",
		"SC-04E",
		"SO-03H",
		"SC-01F",
		"SC-02F",
		"SCL22"
	};

	String modelListIS11[] =
	{
		"IS11PT"
	};
	
	

}

// EOF
