/*
 * Runnable that closes dialog 3 and resets the owner's track info, then fills it from the track
 * alone (title and description, with artist, album, year and shoutcast blanked) and shows dialog
 * 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(Podcast12069 podcast12069,
            AudioItem track) {
        owner = podcast12069;
        item = track;
    }

    final Podcast12069 owner;
    private final AudioItem item;
    
    @Override
    public final void run() {
                owner.removeDialog(3);
        owner.refreshTrackInfoText();
        owner.resetTrackInfoState();
        // Save the track info to display in the track info dialog
        owner.trackInfoTitle = item.title;

    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Every field is set before this call, so the dialog reads this track's values.
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
