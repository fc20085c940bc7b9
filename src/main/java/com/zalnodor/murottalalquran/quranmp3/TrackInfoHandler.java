/*
 * Fills Podcast11959's info fields for one track, then closes dialog 3 and shows dialog 2. Title
 * and location come from the stored track; artist, album and year come from the TrackInfo, or are
 * emptied when it is null; comment is always emptied. Here prepareTrackInfo runs after
 * refreshTrackInfo.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class TrackInfoHandler implements TrackInfoCallback {
    final AudioItem track;
    final Podcast11959 owner;

    TrackInfoHandler(Podcast11959 podcast, AudioItem audioitem) {
        owner = podcast;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Podcast11959.resetTrackInfo(owner);
        owner.infoTitle = track.title;
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = track.location;
        Podcast11959.refreshTrackInfo(owner);
        owner.trackInfoShown = true;
        Podcast11959.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
