/*
 * Callback that fills the owner's track fields from the audio item plus a looked-up TrackInfo,
 * then removes dialog 3 and shows dialog 2. It follows the same steps as ShowTrackInfoTask, except
 * that it calls access$4900 after the fields are filled rather than before.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast11965 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Podcast11965 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Podcast11965.access$4700(this.owner);
        this.owner.trackTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year blank instead of values
        // left from an earlier track.
        if(info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }

        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Podcast11965.access$4500(this.owner);
        this.owner.showingTrackInfo = true;
        Podcast11965.access$4900(this.owner);
        this.owner.showDialog(2);
    }
}
