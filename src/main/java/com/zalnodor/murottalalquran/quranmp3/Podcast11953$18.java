/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11953$18 implements Runnable {
	final Podcast11953 podcast;

	Podcast11953$18(Podcast11953 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
