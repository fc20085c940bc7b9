/*
 * Puts fetched TrackInfo into the activity's track-info dialog: artist, album and year come from
 * the result, title and description from the AudioItem, and a null result blanks the three fetched
 * fields instead of failing.
 */
package com.zalnodor.murottalalquran.quranmp3;

//
// Callback - receives the fetched track info.
//
final class TrackInfoDialogCallback implements TrackInfoCallback {
	final AudioItem item;
	final Podcast11966 activity;

	TrackInfoDialogCallback(Podcast11966 podcast11966, AudioItem audioitem) {
		activity = podcast11966;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoFields();
		activity.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, prepareTrackInfoView runs after the fields are applied,
		// just before dialog 2 is shown.
		activity.prepareTrackInfoView();
		activity.showDialog(2);
	}
}
