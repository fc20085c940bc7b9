/*
 * Takes the track info for one audio item and copies it into the enclosing Podcast11968's
 * track-info fields, then shows dialog 2. The title and description always come from the item.
 * Artist, album and year come from the callback's result, or become empty strings when that result
 * is null.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11968$16 implements TrackInfoCallback {

	final Podcast11968 outer;
    final AudioItem item;

    Podcast11968$16(Podcast11968 podcast_this, AudioItem audioItem){
        // Store the referenced instance of the enclosing class.
        super();
        outer = podcast_this;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){

        outer.removeDialog(3);

        Podcast11968.access$4700(outer);

        outer.trackInfoTitle = item.title;

        // If the track info was specified.
        if(trackInfo != null){

            // Use the retrieved track info.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, and blanking these three fields keeps an
            // earlier track's artist, album and year from showing.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Shoutcast info is cleared on both branches, since this callback carries none.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast11968.access$4500(outer);
        outer.showingTrackInfo = true;

        Podcast11968.access$4900(outer);

        // Display the track info.
        outer.showDialog(2);
    }
}
