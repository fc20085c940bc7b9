/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying the track info could
 * not be obtained (duration 1 is Toast.LENGTH_LONG).
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast11965 owner;

    TrackInfoErrorTask(Podcast11965 podcast) {
        this.owner = podcast;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
