/*
 * Shows the track-info dialog using only the AudioItem's own title and description, blanking
 * artist, album, year and shoutcast fields, after removing dialog 3.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast11966 activity;

	ShowTrackInfoRunnable(Podcast11966 podcast11966, AudioItem audioitem) {
		activity = podcast11966;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.prepareTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoFields();
		// Set before showDialog(2), so the activity already marks track info as showing when the
		// dialog is created.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
