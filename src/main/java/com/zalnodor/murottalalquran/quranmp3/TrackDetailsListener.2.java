/*
 * Forwards a details request's outcome for one track to Podcast11959: loaded details go to
 * showTrackDetails with the stored track, while an error can only set detailsMessage.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class TrackDetailsListener implements AudioDetailsRequest.PlaylistListener {
    final AudioItem track;
    final Podcast11959 owner;

    TrackDetailsListener(Podcast11959 podcast, AudioItem audioitem) {
        owner = podcast;
        track = audioitem;
    }

    @Override
    public final void onDetailsLoaded(AudioDetails audiodetails) {
        Podcast11959.showTrackDetails(owner, track, audiodetails);
    }

    @Override
    public final void onError(String s, int i) {
        // only the messages for codes -3 and -1 are kept
        if (i == -3 || i == -1)
            owner.detailsMessage = s;
    }
}
