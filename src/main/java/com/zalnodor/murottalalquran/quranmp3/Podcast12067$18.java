package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

/**
 * Runnable for track info retrieval exception
 */
final class Podcast12067$18 implements Runnable {

    final Podcast12067 podcast;       // Outer class

    /**
     * Constructor
     */
    Podcast12067$18(Podcast12067 podcast) {
        this.podcast = podcast;
    }

    /**
     * Update dialog contents on the UI thread
     */
    @Override
    public final void run() {

        // Dialog 3 is removed and the spinner hidden, as on the other paths. No track info
        // fields are changed.
        podcast.removeDialog(3);
        podcast.hideRefreshSpinner();

        // Show an error message
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
