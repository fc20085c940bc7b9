/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class PodcastTrackInfoErrorTask implements Runnable {

    final Podcast11969 podcast;

    PodcastTrackInfoErrorTask(Podcast11969 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        // close the progress dialog
        podcast.removeDialog(3);
        // The podcast activity serves as the toast's Context.
        Toast.makeText(
                podcast,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
