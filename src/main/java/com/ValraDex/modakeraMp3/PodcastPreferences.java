/*
 * Opens the preferences screen and reads the default play mode that screen edits. onCreate places
 * a PodcastPreferencesFragment in the layout's content container and uses the toolbar as the
 * action bar with an up arrow. getDefaultPlayMode reads the value stored under the key the
 * fragment's list preference uses.
 */
package com.ValraDex.modakeraMp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // Using replace rather than add means a fragment already in the container is swapped out,
        // not stacked beneath the new one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        AdManager.onActivityStop(this);
    }

    /**
     * The up arrow arrives as android.R.id.home, and closing the activity takes the user back to
     * whatever screen started it.
     */
    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish ();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads "DEFAULT_PLAY_MODE" from the default shared preferences, the same key
     * PodcastPreferencesFragment edits, and falls back to STREAM when nothing is stored. The
     * stored string must exactly match a PlayMode constant name, because valueOf throws
     * IllegalArgumentException for any other text.
     */
    public static PlayMode getDefaultPlayMode (final Context context) {
        PlayMode ret = PlayMode.STREAM;

        final SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
            ret = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));

        return ret;
    }

    protected Toolbar toolbar;
}
