/*
 * Callback that fills the activity's track-info fields from a lookup result, with blanks when the
 * result is null, then shows dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11956$16 implements TrackInfoCallback {
	final Podcast11956 outer;
	final AudioItem item;

	Podcast11956$16(final Podcast11956 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed and the screen receiver, orientation lock and CPU lock are
		// released before the info dialog opens.
		outer.removeDialog(3);
		outer.unregisterScreenReceiver();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always blank here, whatever the result holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.unlockOrientation();
		outer.showingTrackInfo = true;
		outer.releaseCpuLock();
		outer.showDialog(2);
	}
}
