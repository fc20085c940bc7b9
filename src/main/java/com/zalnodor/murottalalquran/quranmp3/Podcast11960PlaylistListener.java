/*
 * Forwards a track lookup result for one audio item to its owning Podcast11960. Success shows the
 * details for that item; failure only records the returned HTML, and only for two status codes.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11960PlaylistListener implements TrackInfoRetriever.PlaylistListener {
    final Podcast11960 owner;
    final AudioItem item;

    Podcast11960PlaylistListener(final Podcast11960 podcast11960, final AudioItem audioItem) {
        owner = podcast11960;
        item = audioItem;
    }

    @Override
    public final void onSuccess(final AudioDetails trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailure(final String html, final int status) {
        // Remember the response only for these two status codes
        switch (status) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
        }
    }
}
