/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11951$18 implements Runnable {
	final Podcast11951 outer;

	Podcast11951$18(Podcast11951 podcast) {
		this.outer = podcast;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
