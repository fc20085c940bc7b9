/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast11959 owner;

    TrackInfoErrorTask(Podcast11959 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
