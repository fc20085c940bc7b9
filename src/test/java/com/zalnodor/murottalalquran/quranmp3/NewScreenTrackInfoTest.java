/*
 * Runs once each for sections 11949 and 11970. Each run opens the section's list screen from the
 * launcher through AppHarness, runs the services that opening started, then shows dialog 3 and
 * checks what it produced. Static playlist and cache state is cleared after each run so the other
 * section starts empty.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast11949 and Podcast11970 were written new around their own $15-$18 parts: a lookup of the
 * bundled track (dialog 3, as resumed after a restart) ends in the info dialog through $16, and a
 * lookup with no track ends in $18's toast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NewScreenTrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static List<Object[]> sections() {
        return Arrays.asList(new Object[][] {{11949}, {11970}});
    }

    private final int section;
    private AppHarness harness;

    public NewScreenTrackInfoTest(int section) {
        this.section = section;
    }

    @After
    public void dropStaticState() throws Exception {
        // The section's PlaylistManager class is found by name, and its static loaded playlist is
        // reset by reflection.
        Class.forName(getClass().getPackage().getName() + ".Podcast" + section + "_PlaylistManager")
                .getDeclaredMethod("setLoadedPlaylist", Playlist.class).invoke(null, (Object) null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast" + section + "_cache.dat", null);
    }

    private Activity openList() throws Exception {
        harness = new AppHarness();
        // The title resource is looked up by name, so both sections share this code;
        // openFromLauncher taps the row with that text.
        int title = harness.app.getResources().getIdentifier("Podcast" + section + "_activity_title", "string", harness.app.getPackageName());
        Activity list = harness.openFromLauncher(harness.app.getString(title));
        // Runs the services started by opening the screen, so the adapter holds the section's
        // tracks before the lookup.
        harness.runServices();
        return list;
    }

    @Test
    public void lookupOfTheBundledTrackShowsItsInfoDialog() throws Exception {
        Activity list = openList();
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // The last row is the bundled track.
        AudioItem asset = rows.getItem(rows.getItemCount() - 1);

        // Stores the item in the activity's gettingTrackInfoItem field, as a restart would have
        // left it before dialog 3 is shown again.
        list.getClass().getDeclaredField("gettingTrackInfoItem").set(list, asset);
        list.showDialog(3);
        harness.idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(asset.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(asset.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void lookupWithoutATrackSaysSo() throws Exception {
        Activity list = openList();

        // With no item stored, the lookup has nothing to find and ends in the toast.
        list.showDialog(3);
        harness.idle();

        assertEquals(harness.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
