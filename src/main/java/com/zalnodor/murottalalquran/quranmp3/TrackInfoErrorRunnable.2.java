/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast12070 podcast;
	
	TrackInfoErrorRunnable(Podcast12070 podcast) {
		this.podcast = podcast;
	}
	
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
