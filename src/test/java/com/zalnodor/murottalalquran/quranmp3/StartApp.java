/*
 * Launches MainActivity under Robolectric against the local PodcastHost and prints the toolbar
 * title and then each row of the section list, so the start screen can be read without a device.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import com.zalnodor.murottalalquran.quranmp3.stubs.PodcastHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** README's start command: the app under Robolectric with the stub podcast host; prints the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PodcastHost.start();
        // Every data source reports a 5000 ms duration and no preparation delay; without a
        // provider, the shadow player has no info for the app's stream URLs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(((Toolbar) launcher.findViewById(R.id.toolbar)).getTitle());
        ListView rows = launcher.findViewById(R.id.section_list);
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  " + rows.getItemAtPosition(i));
        }
    }
}
