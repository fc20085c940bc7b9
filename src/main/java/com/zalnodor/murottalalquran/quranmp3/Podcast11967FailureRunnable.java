/*
 * Removes dialog 3 from the Podcast11967 activity and shows a long toast with
 * unable_to_get_track_info; both calls belong on the UI thread.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11967FailureRunnable implements Runnable {

	final Podcast11967 podcast;
	
	Podcast11967FailureRunnable(Podcast11967 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG).show();
	}

}
