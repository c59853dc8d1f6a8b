/*
 * Opens the preferences screen under Robolectric and checks its toolbar title, then the play-mode
 * list preference inside the fragment hosted in podcast_pref_content. The test checks the default
 * STREAM value both through the preference summary and through the static getDefaultPlayMode
 * reader. It then sets DOWNLOAD_AND_PLAY and checks both again, so the summary and the stored
 * value must update together. Last, it sends the Up item and expects the activity to finish.
 */
package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void settingsScreenShowsAndStoresThePlayModeAndUpCloses() {
        final ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        final PodcastPreferences activity = controller.get();
        assertEquals("Preferences", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // DEFAULT_PLAY_MODE is the key that getDefaultPlayMode must read for the two checks to
        // agree.
        final ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The value is stored as the enum constant's name, so the list entries and
        // getDefaultPlayMode must use those names.
        playMode.setValue(PlayMode.DOWNLOAD_AND_PLAY.name());
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the id of the toolbar's Up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
