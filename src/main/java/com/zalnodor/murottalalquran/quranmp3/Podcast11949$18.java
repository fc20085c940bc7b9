/*
 * Closes the activity's dialog 3, then shows a long toast saying that track info could not be
 * obtained.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

// Anonymous class.
final class Podcast11949$18 implements Runnable {
    Podcast11949$18(Podcast11949 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Removes dialog 3 before the toast.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast11949 podcast;
}
