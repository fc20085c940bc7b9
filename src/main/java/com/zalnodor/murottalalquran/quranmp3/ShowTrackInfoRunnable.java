package com.zalnodor.murottalalquran.quranmp3;

//============================================================================

/**
* Runnable that displays track info from an item.
* Its (only) run method removes any current "Getting Info" progress
* dialog, and shows the dialog with the item's information.
*
*/

final class ShowTrackInfoRunnable implements Runnable {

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
	* Creates a runnable that shows the item's track info.
	*
	* @param	owner		owning activity.
	* @param	item		involved AudioItem.
	*/

	ShowTrackInfoRunnable ( Podcast11950 owner, AudioItem item )
	{ this.owner = owner;
	  this.item = item;
	}


	//------------------------------------------------------------------------

	@Override
	public final void run()
	{
	  	// Remove the "get info" progress

		owner.removeDialog(3);

		// Runs before the fields are filled.
		owner.ensureDurationAvailable();
		// Runs before switchTtsEngine and before showingTrackInfo is set, the reverse of the order
		// in TrackInfoDialogCallback.
		owner.ttsSetSpeech ();

		// Populate the track info fields, and then fire off a dialog
		// displaying them.

		owner.trackInfoTitle = item.title;
		// Cleared so values from a previously shown item do not appear; only title and description
		// come from the item.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.switchTtsEngine ();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}	// end run


}	// end class

//============================================================================
