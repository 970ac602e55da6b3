package com.WazaBe.HoloEverywhere.preference;

/**
 * Stand-in for HoloEverywhere's Preference (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): a view onto the plain Android preference of a PreferenceFragment's screen. Its
 * listeners are handed the same kind of view.
 */
public class Preference {

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /** The view of the given Android preference, of the class that matches its kind; null for null. */
    static Preference wrap(android.preference.Preference preference) {
        if (preference == null) {
            return null;
        } else if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        } else if (preference instanceof android.preference.TwoStatePreference) {
            return new TwoStatePreference((android.preference.TwoStatePreference) preference);
        } else if (preference instanceof android.preference.PreferenceScreen) {
            return new PreferenceScreen((android.preference.PreferenceScreen) preference);
        } else if (preference instanceof android.preference.PreferenceCategory) {
            return new PreferenceCategory((android.preference.PreferenceCategory) preference);
        }
        return new Preference(preference);
    }

    public String getKey() {
        return preference.getKey();
    }

    public void setEnabled(boolean enabled) {
        preference.setEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        preference.setTitle(title);
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }

    public SharedPreferences getSharedPreferences() {
        return new SharedPreferences(preference.getSharedPreferences());
    }

    public void setOnPreferenceChangeListener(final OnPreferenceChangeListener listener) {
        preference.setOnPreferenceChangeListener(listener == null ? null
                : new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.preference.Preference preference,
                            Object newValue) {
                        // Each call wraps the preference anew, so the listener gets a fresh view
                        // object rather than the one it was set on, unlike HoloEverywhere, whose
                        // Preference is itself the preference and is handed to its own listeners.
                        return listener.onPreferenceChange(wrap(preference), newValue);
                    }
                });
    }

    public void setOnPreferenceClickListener(final OnPreferenceClickListener listener) {
        preference.setOnPreferenceClickListener(listener == null ? null
                : new android.preference.Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(android.preference.Preference preference) {
                        return listener.onPreferenceClick(wrap(preference));
                    }
                });
    }
}
