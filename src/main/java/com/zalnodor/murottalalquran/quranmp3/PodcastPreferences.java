/*
 * Hosts the preferences screen. It inflates its layout, puts PodcastPreferencesFragment into the
 * content container, and makes the toolbar the action bar, with an up arrow that closes the
 * screen. getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the fragment edits.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the preference is unset. A stored value that is not a PlayerType
     * name makes valueOf throw.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        // The fragment stores its values in these same default shared preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            playMode = PlayerType.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM .name()));
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The toolbar is optional; it becomes the action bar only if the layout contains it.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Can still be null when there is no toolbar and the theme provides no action bar, so each
        // call is guarded.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled( false);
            actionBar.setDisplayHomeAsUpEnabled( true);
            actionBar.setHomeButtonEnabled(true);
            // Tentukan judul toolbar manual
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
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

        // Tells AdLoader each time this screen stops.
        AdLoader.onActivityStop( this);
    }
}
