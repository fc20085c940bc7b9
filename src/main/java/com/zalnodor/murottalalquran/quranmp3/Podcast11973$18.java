/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11973$18 implements Runnable {

	final Podcast11973 podcast;

	Podcast11973$18(Podcast11973 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast,R.string.unable_to_get_track_info,
		 Toast.LENGTH_LONG).show();
	}

}
