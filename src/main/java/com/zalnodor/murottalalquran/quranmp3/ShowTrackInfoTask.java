/*
 * Runnable that closes dialog 3 and shows dialog 2 for one track using only its title and
 * location, blanking artist, album, year and comment; fields are set after prepareTrackInfo and
 * before refreshTrackInfo.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem track;
    final Podcast11959 owner;

    ShowTrackInfoTask(Podcast11959 podcast, AudioItem audioitem) {
        owner = podcast;
        track = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast11959.resetTrackInfo(owner);
        Podcast11959.prepareTrackInfo(owner);
        owner.infoTitle = track.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = track.location;
        Podcast11959.refreshTrackInfo(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
