/*
 * Runnable that removes dialog 3 from the given activity, then shows a long toast saying track
 * info could not be obtained.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11964$18 implements Runnable {
	final Podcast11964 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Podcast11964$18(final Podcast11964 outer) {
		this.outer = outer;
	}
}
