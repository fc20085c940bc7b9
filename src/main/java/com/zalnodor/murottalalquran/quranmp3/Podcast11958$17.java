/*
 * Shows the track-info dialog for an item without doing any lookup. The item's title and
 * description are used, and the other fields are blanked.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11958$17 implements Runnable {
    final Podcast11958 activity;
    final AudioItem item;

    Podcast11958$17(Podcast11958 podcast, AudioItem audioItem) {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Podcast11958.access$4700(this.activity);
        Podcast11958.access$4900(activity);
        activity.trackInfoTitle = item.title;
        // These fields are cleared so that dialog 2 does not show values left over from a previous
        // track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast11958.access$4500(this.activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
