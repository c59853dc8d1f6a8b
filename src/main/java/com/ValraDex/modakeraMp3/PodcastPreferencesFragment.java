package com.ValraDex.modakeraMp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * This fragment presents the preferences visible to the user and sets the
 * preference summary.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public final void a() {
        if (this.a == null) {
            // Fails at once when field a has not been set yet.
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a.a(d_3, b());

        android.support.v7.preference.d preferenceManager = this.a;
        boolean changed = false;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            changed = true;
        }
        if (changed && preferenceScreen != null) {
            b = true;
            if (c) {
                // The hasMessages check keeps at most one message 1 queued.
                if (!e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }

        // onResume dereferences playModePreference, so it must be assigned here first.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is removed here and added again in onResume, so changes are handled only
        // while the fragment is resumed.
        final SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        final SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs,
                                          final String key) {
        final Preference preference = a(key);

        // Only list preferences get updated; a null or any other preference fails instanceof and
        // is ignored.
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }

    private ListPreference playModePreference;
}
