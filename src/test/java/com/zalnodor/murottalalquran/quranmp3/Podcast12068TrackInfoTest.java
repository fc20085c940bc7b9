/*
 * Drives Podcast12068's dialog 3 directly with four kinds of track: the bundled asset, an asset
 * name the package does not hold, a live stream on localhost, and no track at all. Each test opens
 * the list fresh beforehand and clears the manager's static playlist and cache registrations
 * afterwards. lookUp sets the screen's gettingTrackInfoItem and then shows the dialog. The outcome
 * is read from the latest dialog, from the screen's lastBadHtml, or from the latest toast.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast12068 was written new around its own $15-$18 parts, the track info lookups of dialog 3
 * (as resumed after a restart): the bundled track's tags through $16, a bundled track that cannot
 * be opened through $17, a stream without server figures through $15, no track through $18.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12068TrackInfoTest {

    private AppHarness harness;
    private Podcast12068 list;

    @Before
    public void openList() throws Exception {
        harness = new AppHarness();
        list = (Podcast12068) harness.openFromLauncher(harness.app.getString(R.string.Podcast12068_activity_title));
        harness.runServices();
    }

    @After
    public void dropStaticState() {
        Podcast12068_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast12068_cache.dat", null);
    }

    /**
     * The item must be set before showDialog, because the dialog looks up whatever
     * gettingTrackInfoItem holds. When no dialog appears, the returned value is just the last
     * dialog shown, so the no-track test ignores it.
     */
    private Dialog lookUp(AudioItem item) {
        list.gettingTrackInfoItem = item;
        list.showDialog(3);
        harness.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theBundledTracksLookupShowsItsInfo() {
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // The last row holds the bundled track.
        AudioItem asset = rows.getItem(rows.getItemCount() - 1);

        Dialog info = lookUp(asset);

        assertEquals(asset.title, text(info, R.id.title_text));
        assertEquals(asset.description, text(info, R.id.description_text));
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsTitleAndDescriptionAlone() {
        Dialog info = lookUp(new AudioItem("missing.wav", "Lost track", "Not in the package", AudioItem.TrackType.ASSET));

        assertEquals("Lost track", text(info, R.id.title_text));
        assertEquals("Not in the package", text(info, R.id.description_text));
        // Because nothing could be read from the file, the artist line is hidden and only the
        // given title and description remain.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamWithoutServerFiguresIsNotAskedAgain() {
        String stream = "http://localhost:8780/live";

        Dialog info = lookUp(new AudioItem(stream, "Live", "A live stream", AudioItem.TrackType.LIVE));

        assertEquals("Live", text(info, R.id.title_text));
        // The stream's URL is stored in lastBadHtml, the record that keeps the screen from asking
        // that server again.
        assertEquals(stream, list.lastBadHtml);
    }

    @Test
    public void aLookupWithoutATrackSaysSo() {
        lookUp(null);

        assertEquals(harness.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
