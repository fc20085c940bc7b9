package com.zalnodor.murottalalquran.quranmp3;

/**
 * Shows only the item's title and description, with the other fields empty. As in
 * Podcast11972$16, refreshTrackInfo runs after the fields are filled.
 */
final class Podcast11972$17 implements Runnable 
{
	Podcast11972$17(Podcast11972 podcast11972, AudioItem audioItem) 
	{
		super();
		this.outer = podcast11972;
		this.audioItem = audioItem;
	}

	final Podcast11972 outer; final AudioItem audioItem;
	
    @Override
    public final void run() 
    {
    	outer.removeDialog(3);
    	Podcast11972.clearTrackInfo(outer);
		
		outer.trackInfoTitle = this.audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Podcast11972.updateTrackInfoViews(outer);

		outer.showingTrackInfo = true;
		Podcast11972.refreshTrackInfo(outer);
    	
    	outer.showDialog(2);
    }
}
