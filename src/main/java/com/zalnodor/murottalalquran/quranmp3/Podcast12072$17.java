/*
 * Shows the info dialog for one AudioItem with only its title and description, blanking the other
 * fields. Unlike the TrackInfo callback, it prepares the dialog before the fields are filled.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12072$17
	implements Runnable
{

	Podcast12072$17(Podcast12072 activity, AudioItem audioItem)
	{
		super();
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Podcast12072.clearTrackInfo(owner);
		Podcast12072.prepareTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Podcast12072.refreshInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Podcast12072 owner;
	final AudioItem item;

}
