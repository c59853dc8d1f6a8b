/*
 * Shows the podcast preferences from an XML resource and keeps each list preference's summary
 * equal to its selected entry. onResume sets the play-mode summary and registers this fragment as
 * a shared-preference listener. onPause unregisters it, so summaries refresh only while the
 * fragment is in the foreground.
 */
package com.ValraDex.modakeraMp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * This fragment presents the preferences visible to the user and sets the
 * preference summary.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is set here because the change listener fires only on later edits, not for
        // the value already stored when the screen opens.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Handles every changed key, not just the play mode. findPreference returns null for keys not
     * on this screen, and preferences that are not lists fail the instanceof test, so both are
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs,
                                          final String key) {
        final Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    private ListPreference playModePreference;
}
