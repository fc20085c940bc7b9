/*
 * Checks the Up button of a detail screen under Robolectric. When the parent can be reached, the
 * toolbar shows Up, and pressing it starts that parent with CLEAR_TOP and finishes the screen.
 * When the screen names itself as parent, Up is hidden and pressing home does nothing.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen whose parent list the test sets. */
    public static class Screen extends AndromoActivity {
        /**
         * Static because Robolectric constructs the activity; each test sets it before building
         * the screen.
         */
        static String parent;

        @Override
        protected void setContentView() {
            // The test finds R.id.toolbar, so this layout must contain one.
            setContentView(R.layout.podcast_preferences_layout);
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The first test expects this string to read "Preferences".
            setToolbarTitle(R.string.options_menu_preferences);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Test";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Test";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {parent};
        }

        @Override
        protected boolean isDetailActivity() {
            return true;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }
    }

    @Test
    public void upGoesToTheParentScreen() {
        Screen.parent = PodcastPreferences.class.getName();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals("Preferences", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // DISPLAY_HOME_AS_UP being set means the toolbar shows the Up arrow.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the item id the Up arrow sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings back an existing parent instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreenThatIsItsOwnParentHasNoUp() {
        // A parent that names the screen itself must count as unreachable, so no Up is shown.
        Screen.parent = Screen.class.getName();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Nothing was started and the screen is not finishing, so the home item was ignored.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
