/*
 * Callback that receives track info for one item. It removes dialog 3, fills the podcast's
 * track-info fields from the item and the info, refreshes the display, flags it as showing and
 * then shows dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12071$16
implements TrackInfoCallback {
    final AudioItem item;

    Podcast12071$16(final Podcast12071 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast12071 podcast;

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        podcast
            .removeDialog(3);

        podcast.hideVolumeControl();
        podcast.trackInfoTitle = item.title;

        // With null info, the artist, album and year are set to blank so the values from an
        // earlier track do not remain.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        // The volume control is hidden at the start and shown again only after the fields have
        // been refreshed.
        podcast.showVolumeControl();

        podcast
            .showDialog(2);

        return;
    }
}
