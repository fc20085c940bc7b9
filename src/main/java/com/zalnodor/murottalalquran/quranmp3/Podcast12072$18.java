/*
 * Removes dialog 3 from the owning activity and shows a toast with the unable_to_get_track_info
 * message.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast12072$18 implements Runnable {

	Podcast12072$18(Podcast12072 activity) {
		super();
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Podcast12072 owner;
}
