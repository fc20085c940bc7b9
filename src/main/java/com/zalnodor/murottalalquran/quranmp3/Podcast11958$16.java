/*
 * Fills the activity's track-info fields from a TrackInfo lookup for one item, then shows the
 * track-info dialog. Dialog 3 is removed first, and showingTrackInfo is set before dialog 2 is
 * shown.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11958$16 implements TrackInfoCallback {
    final Podcast11958 activity;
    final AudioItem item;

    Podcast11958$16(Podcast11958 podcast, AudioItem audioItem) {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Podcast11958.access$4700(this.activity);
        activity.trackInfoTitle = item.title;

        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast11958.access$4500(this.activity);
        activity.showingTrackInfo = true;
        Podcast11958.access$4900(activity);
        activity.showDialog(2);
    }
}
