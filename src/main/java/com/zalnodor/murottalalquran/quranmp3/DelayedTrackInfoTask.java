/*
 * Runnable that fills the owning screen's track-info fields from a single AudioItem alone and
 * opens dialog 2. Artist, album, year and Shoutcast text are blanked, and dialog 3 is removed
 * first.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class DelayedTrackInfoTask implements Runnable {
    final Podcast11961 owner;
    final AudioItem item;

    DelayedTrackInfoTask(Podcast11961 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed and any pending lookup cancelled first, so a late lookup result
        // cannot overwrite the values written below.
        owner.removeDialog(3);

        owner.cancelTrackInfoLookup();
        owner.resetTrackDialog();

        // Only title and description come from the item; the four other fields are set to empty
        // strings so that nothing from an earlier track survives.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Runs after every field is assigned, because the displayed text is built from those
        // fields.
        owner.updateTrackInfoText();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

}
