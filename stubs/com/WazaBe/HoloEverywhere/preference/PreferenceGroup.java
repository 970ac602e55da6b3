package com.WazaBe.HoloEverywhere.preference;

/**
 * Stand-in for HoloEverywhere's PreferenceGroup (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): a view onto a plain Android preference group.
 */
public class PreferenceGroup extends Preference {

    private final android.preference.PreferenceGroup group;

    PreferenceGroup(android.preference.PreferenceGroup group) {
        super(group);
        this.group = group;
    }

    public int getPreferenceCount() {
        return group.getPreferenceCount();
    }

    public Preference getPreference(int index) {
        return wrap(group.getPreference(index));
    }

    public boolean removePreference(Preference preference) {
        return preference != null && group.removePreference(preference.preference);
    }
}
