package com.WazaBe.HoloEverywhere.preference;

/**
 * Stand-in for HoloEverywhere's ListPreference (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): a view onto a plain Android list preference.
 */
public class ListPreference extends Preference {

    private final android.preference.ListPreference list;

    ListPreference(android.preference.ListPreference list) {
        super(list);
        this.list = list;
    }

    public CharSequence getEntry() {
        return list.getEntry();
    }
}
