/*
 * Covers the preferences screen, whose play mode list shows the chosen entry as its summary and
 * feeds PodcastPreferences.getDefaultPlayMode. Also covers ScrimInsetsFrameLayout, which paints
 * its inset colour only after it receives insets and only over the inset strips.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndScrimTest {

    @Test
    public void playModePreferenceShowsAndStoresTheChosenEntry() {
        // With nothing stored, the default play mode is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
        // commit writes at once, so the screen built next sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();

        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary is the entry label for the stored value: "STREAM" gives "Stream".
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void scrimIsDrawnOverTheGivenInsetsOnly() throws Exception {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FF0000").build());
        layout.layout(0, 0, 100, 100);
        // With no insets yet there is nothing to draw, so the view skips drawing.
        assertEquals(true, layout.willNotDraw());

        // fitSystemWindows is protected on View, so it is reached through reflection.
        Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fit.setAccessible(true);
        // Rect(0, 10, 0, 20) gives a 10 px top inset and a 20 px bottom inset, and the call
        // returns true once the layout has taken them.
        assertEquals(true, fit.invoke(layout, new Rect(0, 10, 0, 20)));
        assertEquals(false, layout.willNotDraw());

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // On this 100 px view, y 5 lies in the top 10 px and y 90 lies in the bottom 20 px (80 to
        // 100), so both are red. y 50 lies between the strips and stays transparent.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(0, bitmap.getPixel(50, 50));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
    }
}
