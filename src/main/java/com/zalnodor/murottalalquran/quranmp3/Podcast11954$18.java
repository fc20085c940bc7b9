/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11954$18 implements Runnable {
	final Podcast11954 this$0;
	
	Podcast11954$18(Podcast11954 my) {
		super();
		this$0 = my;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
