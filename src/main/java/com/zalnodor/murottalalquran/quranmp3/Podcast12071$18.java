/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast
 * with the podcast as its context.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast12071$18
implements Runnable {
    final Podcast12071 podcast;

    Podcast12071$18(final Podcast12071 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast
            .removeDialog(3);

        Toast
            .makeText(podcast, R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG)
            .show();

        return;
   }
}
