package com.zalnodor.murottalalquran.quranmp3;

//============================================================================

/**
* Listener that waits for track details to be obtained.
*
*/

final class TrackDetailsListener implements StreamInfoTask.PlaylistListener {

	/**
	* Reference to our host activity.
	*/

	private final Podcast11950 owner;


	/**
	* AudioItem in question.
	*/

	private final AudioItem item;


	//------------------------------------------------------------------------

	/**
	* Creates a listener for track details.
	*
	* @param	owner	owning activity.
	* @param	item	involved AudioItem.
	*/

	TrackDetailsListener ( Podcast11950 owner, AudioItem item )
	{ this.owner = owner;
	  this.item = item;
	}


	//------------------------------------------------------------------------

	/**
	* Hands the obtained details to the owning activity.
	*
	* @param	details	audio details.
	*/

	@Override
	public final void onDetailsLoaded ( AudioDetails details )
	{
		// Hands over the item this listener was built for, not one looked up from the details.
		owner.itemDetailsCompleted ( item, details );
	}


	//------------------------------------------------------------------------

	/**
	* Reports a failure fetching the details.
	*
	* @param	filename	file involved
	* @param	rc		error code indicating cause.
	*/

	@Override
	public final void onError ( String filename, int rc )
	{
		// Remember the file for error codes -3 and -1
		if ( ( rc == -3 ) ||
			 ( rc == -1 ) )
		{
			// Only codes -3 and -1 are recorded, and each overwrites the previous file. Any other
			// code is dropped without notifying the owner.
			owner.lastBad7Html = filename;
		}
	}

}	// end class

//============================================================================
