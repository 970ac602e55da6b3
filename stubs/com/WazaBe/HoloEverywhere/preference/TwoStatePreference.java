package com.WazaBe.HoloEverywhere.preference;

/**
 * Stand-in for HoloEverywhere's TwoStatePreference (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): a view onto a plain Android check box or switch preference.
 */
public class TwoStatePreference extends Preference {

    private final android.preference.TwoStatePreference twoState;

    TwoStatePreference(android.preference.TwoStatePreference twoState) {
        super(twoState);
        this.twoState = twoState;
    }

    public void setChecked(boolean checked) {
        twoState.setChecked(checked);
    }
}
