/*
 * Opens the Podcast11953 list from the launcher and sends the screen a context item for its last
 * row, which holds the bundled track. The info dialog must show that track's title and description
 * and hide the stream line.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Podcast11953 is written new around its own $15-$18 parts; this is their track info path. */
@RunWith(RobolectricTestRunner.class)
public class Podcast11953Test {

    @Test
    public void trackInfoOfTheBundledTrackShowsItsTitleAndDescription() throws Exception {
        AppHarness harness = new AppHarness();
        Activity list = harness.openFromLauncher(harness.app.getString(R.string.Podcast11953_activity_title));
        harness.runServices();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // The bundled track is the last row, after the feed's items.
        int last = rows.getAdapter().getItemCount() - 1;
        AudioItem track = ((PlaylistAdapter) rows.getAdapter()).getItem(last);
        assertTrue(track.isAsset());
        // A row that is off screen has no view holder until it is scrolled to and laid out by
        // idling.
        rows.scrollToPosition(last);
        harness.idle();
        View row = rows.findViewHolderForAdapterPosition(last).itemView;

        // Group 6 is the screen's "view track info" action code for the row's track.
        ContextMenu menu = AppHarness.contextMenu(row);
        // The item id carries the row position, which tells the screen which track to describe.
        list.onContextItemSelected(menu.add(6, last, 0, "info"));
        harness.idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(track.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(track.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // For an asset, the stream line must stay hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
