package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast11970 was written new around its own $15-$18 parts: a lookup of the bundled track (dialog
 * 3, as resumed after a restart) ends in the info dialog through $16, and a lookup with no track
 * ends in $18's toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast11970TrackInfoTest {

    private AppHarness harness;

    @After
    public void dropStaticState() {
        Podcast11970_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast11970_cache.dat", null);
    }

    private Podcast11970 openList() throws Exception {
        harness = new AppHarness();
        Podcast11970 list = (Podcast11970) harness.openFromLauncher(harness.app.getString(R.string.Podcast11970_activity_title));
        harness.runServices();
        return list;
    }

    @Test
    public void lookupOfTheBundledTrackShowsItsInfoDialog() throws Exception {
        Podcast11970 list = openList();
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        AudioItem asset = rows.getItem(rows.getItemCount() - 1);

        list.gettingTrackInfoItem = asset;
        list.showDialog(3);
        harness.idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(asset.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(asset.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void lookupWithoutATrackSaysSo() throws Exception {
        Podcast11970 list = openList();

        list.showDialog(3);
        harness.idle();

        assertEquals(harness.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
