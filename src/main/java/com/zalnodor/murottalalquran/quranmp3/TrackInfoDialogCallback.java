package com.zalnodor.murottalalquran.quranmp3;

//============================================================================

/**
* Callback that shows fetched track info.
*
*/

final class TrackInfoDialogCallback implements TrackInfoCallback {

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
	* Creates a callback for track info.
	*
	* @param	owner	owning activity.
	* @param	item	involved AudioItem.
	*/

	TrackInfoDialogCallback ( Podcast11950 owner, AudioItem item )
	{ this.owner = owner;
	  this.item = item;
	}


	//------------------------------------------------------------------------

	/**
	* Shows the fetched track info together with the given AudioItem.
	*
	* @param	trackInfo	fetched track information, may be null.
	* 
	*/

	@Override
	public final void onTrackInfo ( TrackInfo trackInfo )
	{

		//------------------------------------------------------------------------

		// Remove the "get info" progress

		owner.removeDialog(3);

		// Runs after the progress dialog is removed and before the fields are filled.
		owner.ensureDurationAvailable();

		//------------------------------------------------------------------------

		// Populate the track info fields, and then fire off a dialog
		// displaying them.

		owner.trackInfoTitle = item.title;

		if ( trackInfo != null )
		{ owner.trackInfoArtist = trackInfo.artist;
		  owner.trackInfoAlbum = trackInfo.album;
		  owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Empty strings rather than null when no info was fetched, so the dialog never shows
			// stale values from an earlier item.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here; fetched info never fills it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Switches engines and sets showingTrackInfo before ttsSetSpeech and showing dialog 2.
		owner.switchTtsEngine ();
		owner.showingTrackInfo = true;
		owner.ttsSetSpeech ();
		owner.showDialog(2);

	}	// end onTrackInfo ( trackInfo )


}	// end class

//============================================================================
