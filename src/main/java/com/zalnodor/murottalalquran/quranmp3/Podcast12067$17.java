package com.zalnodor.murottalalquran.quranmp3;

/**
 * Runnable showing the track info without retrieved data
 */
final class Podcast12067$17 implements Runnable {

    final Podcast12067 podcast;       // Outer class
    final AudioItem item;             // Audio item

    // Constructor
    Podcast12067$17(Podcast12067 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    /**
     * Update dialog contents on the UI thread
     */
    @Override
    public final void run() {

        podcast.removeDialog(3);
        podcast.hideRefreshSpinner();

        // The cleanup runs before the fields are set, as in the retrieval callback.
        podcast.cleanupTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        // Nothing was retrieved, so every retrieved field is blank. Only the title and description
        // come from the item.
        podcast.trackInfoArtist      = "";
        podcast.trackInfoAlbum       = "";
        podcast.trackInfoYear        = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.resolveTrackInfoDisplay();
        podcast.showingTrackInfo = true;

        // Show the dialog
        podcast.showDialog(2);

    }
}
