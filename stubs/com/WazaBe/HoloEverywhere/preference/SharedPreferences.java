package com.WazaBe.HoloEverywhere.preference;

/**
 * Stand-in for HoloEverywhere's preference storage (com.WazaBe.HoloEverywhere, not served on Maven
 * Central), as Preference.getSharedPreferences() returns it: getPreferences() is the plain Android
 * SharedPreferences the preferences are stored in.
 */
public class SharedPreferences {

    private final android.content.SharedPreferences preferences;

    SharedPreferences(android.content.SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public android.content.SharedPreferences getPreferences() {
        return preferences;
    }
}
