package com.zalnodor.murottalalquran.quranmp3;

/**
 * Callback for track info retrieval
 */
final class Podcast12067$16 implements TrackInfoCallback {

    final Podcast12067 podcast;       // Outer class
    final AudioItem item;             // Audio item

    /**
     * Constructor
     */
    Podcast12067$16(Podcast12067 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Show the info dialog after updating the track info fields
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        podcast.removeDialog(3);
        podcast.hideRefreshSpinner();
        podcast.cleanupTrackInfoDialog();

        // Title is always populated
        podcast.trackInfoTitle = item.title;

        if (trackInfo != null) {
            // Only the artist, album and year come from the retrieved info. The title and
            // description always come from the item.
            podcast.trackInfoArtist      = trackInfo.artist;
            podcast.trackInfoAlbum       = trackInfo.album;
            podcast.trackInfoYear        = trackInfo.year;
        } else {
            // With no info, the fields are blanked so the dialog does not show values left over
            // from an earlier track.
            podcast.trackInfoArtist      = "";
            podcast.trackInfoAlbum       = "";
            podcast.trackInfoYear        = "";
        }

        // The Shoutcast field is cleared because this callback never has Shoutcast data.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resolveTrackInfoDisplay();
        podcast.showingTrackInfo = true;

        // Show the dialog
        podcast.showDialog(2);
    }
}
