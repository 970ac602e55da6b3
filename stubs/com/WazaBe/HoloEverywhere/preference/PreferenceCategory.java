package com.WazaBe.HoloEverywhere.preference;

/**
 * Stand-in for HoloEverywhere's PreferenceCategory (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): a view onto a plain Android preference category.
 */
public class PreferenceCategory extends PreferenceGroup {

    PreferenceCategory(android.preference.PreferenceCategory category) {
        super(category);
    }
}
