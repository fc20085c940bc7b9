package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

//============================================================================

/**
* Runnable for reporting a failure fetching track info.
*
*/

final class TrackInfoErrorRunnable implements Runnable {

	/**
	* Reference to our host activity.
	*/

	private final Podcast11950 owner;

	//------------------------------------------------------------------------

	/**
	* Creates an error handler for reporting failures.
	*
	* @param	owner	owning activity.
	*/

	TrackInfoErrorRunnable ( Podcast11950 owner )
	{ this.owner = owner;
	}


	//------------------------------------------------------------------------

	@Override
	public final void run()
	{

	  	// Remove the "get info" progress

		owner.removeDialog(3);

		// Report failure
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}	// end run


}	// end class

//============================================================================
