/*
 * Removes dialog 3 from the outer activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11972$18 implements Runnable 
{
	Podcast11972$18(Podcast11972 podcast11972) 
	{
		super();
		this.outer = podcast11972;
	}

	final Podcast11972 outer;
	
	@Override
	public final void run() 
	{
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
