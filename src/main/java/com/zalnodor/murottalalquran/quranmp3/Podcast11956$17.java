/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing the other
 * track-info fields.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11956$17 implements Runnable {
	final Podcast11956 outer;
	final AudioItem item;

	Podcast11956$17(final Podcast11956 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This is the same cleanup as the track-info callback, but here the CPU lock is released
		// before the fields are filled.
		outer.removeDialog(3);
		outer.unregisterScreenReceiver();
		outer.releaseCpuLock();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.unlockOrientation();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
