/*
 * Fills the enclosing Podcast11968's track-info fields for one audio item using only its title and
 * description, blanks artist, album, year and shoutcast, then shows dialog 2. It matches the
 * track-info callback's null-result path, except that access$4900 runs before the fields are set.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11968$17 implements Runnable {

	final Podcast11968 outer;
    final AudioItem item;

    Podcast11968$17(Podcast11968 podcast_this, AudioItem audioItem){
        // Store the referenced instance of the enclosing class.
        super();
        outer = podcast_this;
        this.item = audioItem;
    }

    @Override
    public final void run(){

        outer.removeDialog(3);

        Podcast11968.access$4700(outer);

        Podcast11968.access$4900(outer);
        outer.trackInfoTitle = item.title;

        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast11968.access$4500(outer);
        outer.showingTrackInfo = true;

        // Display the track info.
        outer.showDialog(2);
    }
}
