/*
 * Opens the track-info dialog for one audio item with only its title and description, clearing
 * artist, album, year and shoutcast. Unlike the TrackInfoCallback path, access$4900 runs here
 * before the fields are set.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11974$17 implements Runnable {
    final Podcast11974 activity;
    final AudioItem audioItem;

    Podcast11974$17(Podcast11974 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Podcast11974.access$4700(this.activity);
        Podcast11974.access$4900(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Podcast11974.access$4500(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
