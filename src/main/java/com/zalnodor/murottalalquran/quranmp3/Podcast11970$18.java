/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11970$18 implements Runnable {
	final Podcast11970 outer;
	
	Podcast11970$18(Podcast11970 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
