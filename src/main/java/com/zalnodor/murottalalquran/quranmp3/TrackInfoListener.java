/*
 * Callback that, once a track-info lookup finishes, copies the result into the owning screen's
 * fields and opens dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class TrackInfoListener implements TrackInfoCallback {
    
	final Podcast11961 owner;
	final AudioItem item;

	TrackInfoListener(Podcast11961 podcast, AudioItem audioItem) {
	      owner = podcast;
	      item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackdata) {
	    
        owner.removeDialog(3);

        // Cancelling the lookup after it has answered ensures no second result can overwrite these
        // fields.
        owner.cancelTrackInfoLookup();

        owner.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year empty, while title and
        // description still come from the item.
        if (trackdata != null) {
            owner.trackInfoArtist = trackdata.artist;
            owner.trackInfoAlbum = trackdata.album;
            owner.trackInfoYear = trackdata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoText();

        owner.showingTrackInfo = true;

        // Unlike DelayedTrackInfoTask, the dialog is reset after the text has been built, right
        // before it is shown again.
        owner.resetTrackDialog();
            
        owner.showDialog(2);
	}
	
}
