/*
 * Checks that PlaylistAdapter binds each Playlist item to a row of six text views, and that it
 * passes taps and long presses to its two callbacks. A two-track playlist and an anonymous
 * PlaylistSource feed the adapter inside a real RecyclerView. The main looper is idled so the rows
 * get bound, and each row's texts are read in a fixed order. Removing the source afterwards shows
 * that the cache status and the saved position come only from it.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private static final String REMOTE = "http://localhost:8780/audio/a.wav";

    @Test
    public void rowsShowTrackAndCacheStatusAndPassClicksAndLongPresses() {
        // The four arrays run in parallel, one entry per track, so index 0 is the remote track and
        // index 1 the bundled asset.
        Playlist playlist = new Playlist.PlaylistExpander("Podcast11948/podcast_playlist_0", "Test")
                .addTracks(new String[] {REMOTE, "track.wav"}, new String[] {"First", "Second"},
                        new String[] {"", ""}, new String[] {"remote", "asset"}).build();
        playlist.getItem(0).date = "Tue, 02 Jan 2024 10:00:00 GMT";
        playlist.getItem(0).duration = 125;
        // A date that does not parse is shown unchanged, as the second row's expected text proves.
        playlist.getItem(1).date = "Ramadan 1445";
        playlist.setCurrentIndex(0);
        // Only the current item shows the playback state, so row 1 gets an empty state cell.
        playlist.state = AudioService.PlaybackState.Paused;
        PlaylistSource cache = new PlaylistSource() {
            @Override
            public int getCacheIndex(String key) {
                // The cache index counts milliseconds: 65000 ms is 65 s, which is shown as "Resume
                // at 1:05". An index of -1 leaves the position cell empty.
                return REMOTE.equals(key) ? 65000 : -1;
            }

            @Override
            public CacheItem.CacheStatus getStatus(String key) {
                return REMOTE.equals(key) ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.NONE;
            }
        };
        List<Integer> clicks = new ArrayList<>();
        List<Integer> menus = new ArrayList<>();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks::add, (menu, index) -> menus.add(index),
                playlist, cache, R.layout.podcast_list_row_podcast11948);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Until the looper is idled, layout has not run and findViewHolderForAdapterPosition
        // returns null.
        shadowOf(Looper.getMainLooper()).idle();

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        // Duration 125 s becomes "2:05" (2 minutes, 5 seconds), while row 1 has no duration set
        // and shows an empty cell.
        assertEquals(Arrays.asList("First", "Jan 2, 2024", "2:05", "Downloaded", "Resume at 1:05", "Paused"), texts(first));
        assertEquals(Arrays.asList("Second", "Ramadan 1445", "", "", "", ""), texts(second));

        second.performClick();
        first.performLongClick();
        // The click callback receives the adapter position, and the menu callback receives that
        // same index next to its menu.
        assertEquals(Arrays.asList(1), clicks);
        assertEquals(Arrays.asList(0), menus);

        // Without the cache service the rows no longer show its status or saved position.
        adapter.setCacheSource(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("First", "Jan 2, 2024", "2:05", "", "", "Paused"),
                texts(list.findViewHolderForAdapterPosition(0).itemView));
    }

    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.podcast_row_title, R.id.podcast_row_date, R.id.podcast_row_duration,
                R.id.podcast_row_status, R.id.podcast_row_position, R.id.podcast_row_state}) {
            // The order of these ids fixes the order of every expected list above.
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
