package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11960ShowTrackInfoTask implements Runnable {
    final Podcast11960 owner;
    final AudioItem item;

    Podcast11960ShowTrackInfoTask(final Podcast11960 podcast11960, final AudioItem audioItem) {
        owner = podcast11960;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. Every other field is blank, and
        // refreshTrackInfo runs after the fields are set, as in Podcast11960TrackInfoCallback.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(2);
    }
}
