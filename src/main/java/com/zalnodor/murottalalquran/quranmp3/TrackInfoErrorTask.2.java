/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be
 * retrieved.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast11961 owner;

    TrackInfoErrorTask(Podcast11961 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast so the toast is not left behind an open dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
