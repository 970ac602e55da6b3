package com.WazaBe.HoloEverywhere.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Stand-in for HoloEverywhere's PreferenceFragment (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): a support-library fragment that shows a plain Android preference screen, inflated from
 * XML, in a list view. findPreference and getPreferenceScreen hand out this package's views onto
 * the Android preferences.
 */
public abstract class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private android.preference.PreferenceManager preferenceManager;
    private android.preference.PreferenceScreen screen;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new android.preference.PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ListView) view.findViewById(android.R.id.list);
        if (screen != null) {
            screen.bind(list);
        }
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    /** Adds the preferences of the XML resource to the screen (the first call makes the screen). */
    public void addPreferencesFromResource(int preferencesResId) {
        screen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, screen);
        if (list != null) {
            screen.bind(list);
        }
    }

    public ListView getListView() {
        return list;
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) Preference.wrap(screen);
    }

    public Preference findPreference(CharSequence key) {
        return screen == null ? null : Preference.wrap(screen.findPreference(key));
    }
}
