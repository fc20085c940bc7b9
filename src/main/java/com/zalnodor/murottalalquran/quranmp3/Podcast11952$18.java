/*
 * Removes dialog 3 and shows the track-info failure message as a long toast.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11952$18 implements Runnable {
    final Podcast11952 owner;

    Podcast11952$18(Podcast11952 podcast) {
        this.owner = podcast;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
