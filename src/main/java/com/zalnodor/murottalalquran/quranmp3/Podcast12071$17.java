/*
 * Runnable that shows dialog 2 with only the item's title and description, the same way the
 * track-info callback does when it gets no info: artist, album, year and shoutcast are all blank.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12071$17
implements Runnable {
    final AudioItem item;

    Podcast12071$17(final Podcast12071 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast12071 podcast;

    @Override
    public final void run() {
        podcast
            .removeDialog(3);

        podcast.hideVolumeControl();
        // Unlike the track-info callback, this shows the volume control again immediately, before
        // the fields are filled in.
        podcast.showVolumeControl();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;

        podcast
            .showDialog(2);

        return;
    }
}
