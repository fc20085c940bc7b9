/*
 * Closes dialog 3 and unbinds the audio service, fills the podcast's track-info fields from a
 * lookup result plus the item's own title and description, shows that data, stops the lookup and
 * opens dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11957_TrackInfoCallback implements TrackInfoCallback {

    final Podcast11957 podcast;

    final AudioItem item;

    Podcast11957_TrackInfoCallback(Podcast11957 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.unbindAudioService();
        this.podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty; the shoutcast field is cleared either
        // way.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";

        this.podcast.trackInfoDescription = item.description;

        this.podcast.showTrackInfoData();
        this.podcast.showingTrackInfo = true;
        this.podcast.stopTrackInfoLookup();
        this.podcast.showDialog(2);
    }
}
