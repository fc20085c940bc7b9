/*
 * Builds the preference list from XML and keeps each list preference's summary showing its chosen
 * entry text. The summary for DEFAULT_PLAY_MODE is set on resume, and later changes update it
 * through the listener, which is registered only between onResume and onPause.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate, and throws otherwise.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException( "This should be called after super.onCreate.");
        }
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast throws if the key is bound to a non-list preference.
        playModePreference = (ListPreference)findPreference( "DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Paired with the registration in onResume, so no change events reach this fragment
            // while it is paused.
            preferences.unregisterOnSharedPreferenceChangeListener( this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener fires only on changes, so the current choice is shown here. getEntry
        // returns null when the stored value matches no entry, and toString would then throw.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener( this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // findPreference returns null for a key that is not on this screen; instanceof is false
        // for null, so such keys are skipped.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
