/*
 * Receives looked-up track metadata for one item: the title and description come from the item,
 * and artist, album and year come from the TrackInfo; then the views refresh and dialog 2 opens.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class PodcastTrackInfoCallback implements TrackInfoCallback {

    final Podcast11969 podcast;
    final AudioItem item;

    PodcastTrackInfoCallback(Podcast11969 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // close the progress dialog
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null info gives empty strings rather than nulls, which matches what
        // PodcastShowTrackInfoTask sets.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast text is blank on this path even when info is present.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfo();
        // open the track info dialog
        podcast.showDialog(2);
    }
}
