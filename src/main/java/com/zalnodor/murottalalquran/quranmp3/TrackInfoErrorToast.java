/*
 * Runnable that closes dialog 3 on the owner, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorToast implements
		Runnable {
    TrackInfoErrorToast(Podcast12069 aPodcast12068) {
        owner = aPodcast12068;
    }

    final Podcast12069 owner;

    @Override
    public final void run() {
                owner.removeDialog(3);
        Toast
                .makeText(owner,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
