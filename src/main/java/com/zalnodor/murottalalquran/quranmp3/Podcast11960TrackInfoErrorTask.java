/*
 * Handles a failed track info lookup: dismisses the owner's dialog 3 and shows a long toast with
 * the unable-to-get-track-info message.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11960TrackInfoErrorTask implements Runnable {
    final Podcast11960 owner;

    Podcast11960TrackInfoErrorTask(final Podcast11960 podcast11960) {
        owner = podcast11960;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
