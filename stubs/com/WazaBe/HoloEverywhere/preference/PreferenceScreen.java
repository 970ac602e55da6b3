package com.WazaBe.HoloEverywhere.preference;

/**
 * Stand-in for HoloEverywhere's PreferenceScreen (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): a view onto a plain Android preference screen.
 */
public class PreferenceScreen extends PreferenceGroup {

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
    }
}
