/*
 * Posted as a Runnable on the activity: removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class ShowUnableToGetInfoRunnable implements Runnable {
	final Podcast11966 activity;

	ShowUnableToGetInfoRunnable(Podcast11966 podcast11966) {
		activity = podcast11966;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
