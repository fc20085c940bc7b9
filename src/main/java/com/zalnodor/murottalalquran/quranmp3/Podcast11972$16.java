/*
 * Fills the outer activity's track info fields for one audio item. The title and description come
 * from the item, and artist, album and year come from the TrackInfo, or are empty strings when it
 * is null. The views are then updated, showingTrackInfo is set, the info is refreshed, and dialog
 * 2 replaces dialog 3.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11972$16 implements TrackInfoCallback 
{
	Podcast11972$16(Podcast11972 podcast11972, AudioItem audioItem) 
	{
		super();
		this.outer = podcast11972;
		this.audioItem = audioItem;
	}

	final Podcast11972 outer; final AudioItem audioItem;
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) 
    {
    	outer.removeDialog(3);
    	Podcast11972.clearTrackInfo(outer);
		
		outer.trackInfoTitle = this.audioItem.title;

		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Podcast11972.updateTrackInfoViews(outer);

		outer.showingTrackInfo = true;
		Podcast11972.refreshTrackInfo(outer);

		outer.showDialog(2);
    }
}
