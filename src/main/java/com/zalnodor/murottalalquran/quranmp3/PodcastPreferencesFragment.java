package com.zalnodor.murottalalquran.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate, and throws otherwise. The screen is replaced only when it
     * differs from the current one.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException( "This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        PreferenceManager preferenceManager = this.a;
        boolean flag = false;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            flag = true;
        }
        if (flag && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Cached for onResume, which uses it without a null check, so the inflated screen must
        // contain DEFAULT_PLAY_MODE.
        playModePreference = (ListPreference)b().c( "DEFAULT_PLAY_MODE");
    }

    /**
     * Unregistered here to pair with the registration in onResume, so changes made while paused
     * are not handled.
     */
    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener( this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the current entry as the summary, because changes made while paused were not
        // observed.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener( this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only list preferences get their summary refreshed. Other keys, and keys not on this
        // screen, are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            preference.a(((ListPreference) preference).f());
        }
    }
}
