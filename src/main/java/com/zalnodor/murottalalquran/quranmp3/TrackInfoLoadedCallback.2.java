/*
 * Callback that, once track info arrives, closes dialog 3, resets the owner's track info and shows
 * dialog 2 with the track's title and description plus artist, album and year from the result.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class TrackInfoLoadedCallback implements
		TrackInfoCallback {
	final Podcast12069 owner;
	private final AudioItem item;

    TrackInfoLoadedCallback(Podcast12069 aPodcast12068,
            AudioItem track) {
        owner = aPodcast12068;
        item = track;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
                // Clean up the current dialog
                owner.removeDialog(3);
                owner.refreshTrackInfoText();
                owner.resetTrackInfoState();

                // Save the track info to display in the track info dialog
                owner.trackInfoTitle = item.title;

                // A null result still shows the dialog, with artist, album and year set to empty
                // strings instead of null.
                if (trackInfo != null) {
                	owner.trackInfoArtist = trackInfo.artist;
                	owner.trackInfoAlbum = trackInfo.album;
                	owner.trackInfoYear = trackInfo.year;
                } else {
                	owner.trackInfoArtist = "";
                	owner.trackInfoAlbum = "";
                	owner.trackInfoYear = "";
                }
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;

                // This runs only after every field above is set, so the dialog reads this track's
                // values.
                owner.prepareTrackInfoDialog();
                owner.showingTrackInfo = true;
                owner.showDialog(2);
    }
}
