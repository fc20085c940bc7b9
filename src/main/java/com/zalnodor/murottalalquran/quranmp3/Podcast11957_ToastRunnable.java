/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * podcast as the Context.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11957_ToastRunnable implements Runnable {

    final Podcast11957 podcast;

    Podcast11957_ToastRunnable(Podcast11957 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
