/*
 * Fills the owner's track-info fields for one audio item from a TrackInfo result, then shows
 * dialog 2 after removing dialog 3. The title and description always come from the item. Artist,
 * album and year come from the result, or are blank when it is null. The fields are filled and
 * prepared before refreshTrackInfo and showDialog run.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11960TrackInfoCallback implements TrackInfoCallback {
    final Podcast11960 owner;
    final AudioItem item;

    Podcast11960TrackInfoCallback(final Podcast11960 podcast11960, final AudioItem audioItem) {
        owner = podcast11960;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(2);
    }
}
