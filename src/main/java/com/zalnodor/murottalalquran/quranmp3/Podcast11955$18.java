/*
 * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG, saying that track
 * info could not be fetched.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11955$18 implements Runnable {
    final Podcast11955 podcast;

    Podcast11955$18(Podcast11955 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
