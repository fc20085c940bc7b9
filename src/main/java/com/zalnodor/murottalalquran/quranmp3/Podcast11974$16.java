/*
 * Fills the activity's track-info fields from a TrackInfo result for one audio item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11974$16 implements TrackInfoCallback {
    final Podcast11974 activity;
    final AudioItem audioItem;

    Podcast11974$16(Podcast11974 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Podcast11974.access$4700(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with empty artist, album and year replacing values
        // left from an earlier item.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Always empty on this path, since no stream info is involved.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Podcast11974.access$4500(this.activity);
        this.activity.showingTrackInfo = true;
        Podcast11974.access$4900(this.activity);
        this.activity.showDialog(2);
    }
}
