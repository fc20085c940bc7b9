/*
 * Checks Podcast11964's two track info outcomes. A context item on the bundled track's row opens
 * the info dialog, and showing dialog 3 with no track chosen raises the unable-to-get-info toast.
 * Each test opens the list through AppHarness. The static playlist and the cache registrations are
 * cleared after each test so that one test's state cannot reach the next.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast11964 was written new around its own $15-$18 parts: the bundled track's info ends in the
 * info dialog through $16, and a lookup with no track (dialog 3 resumed after a restart) ends in
 * $18's toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast11964TrackInfoTest {

    /**
     * Set by openList, so it is valid only after openList has run.
     */
    private AppHarness harness;

    @After
    public void dropStaticState() {
        // Clears the current playlist, then unregisters both the shared audio_cache.dat and the
        // section's own cache file.
        Podcast11964_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast11964_cache.dat", null);
    }

    private Podcast11964 openList() throws Exception {
        harness = new AppHarness();
        // openFromLauncher returns the screen that the launcher entry started, so the cast holds
        // only if this title's entry opens Podcast11964.
        Podcast11964 list = (Podcast11964) harness.openFromLauncher(harness.app.getString(R.string.Podcast11964_activity_title));
        // Running the services loads the playlist; without this step the list would be empty.
        harness.runServices();
        return list;
    }

    @Test
    public void infoOfTheBundledTrackShowsItsTitleAndDescription() throws Exception {
        Podcast11964 list = openList();
        RecyclerView rows = list.findViewById(R.id.recycler);
        int last = rows.getAdapter().getItemCount() - 1;
        AudioItem track = ((PlaylistAdapter) rows.getAdapter()).getItem(last);
        assertTrue(track.isAsset());
        // Scrolling and idling gives the last row a view holder.
        rows.scrollToPosition(last);
        harness.idle();

        // Group 6 is the screen's "track info" action code for the row's track.
        ContextMenu menu = AppHarness.contextMenu(rows.findViewHolderForAdapterPosition(last).itemView);
        list.onContextItemSelected(menu.add(6, last, 0, "info"));
        harness.idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(track.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(track.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void lookupWithoutATrackSaysSo() throws Exception {
        Podcast11964 list = openList();

        // Nothing has chosen a track to look up, so the lookup ends in a toast instead of an info
        // dialog.
        list.showDialog(3);
        harness.idle();

        assertEquals(harness.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
