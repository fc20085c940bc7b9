/*
 * Checks that the launch intent resolves to MainActivity, which activity_000_classes lists as its
 * only entry. Also checks that the section list shows one row per SECTIONS entry, labelled with
 * the string resource at index 1, and that tapping a row starts the activity named by the package
 * plus index 0.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheSectionsAndATapOpensOne() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertArrayEquals(new String[] {MainActivity.class.getName()},
                app.getResources().getStringArray(R.array.activity_000_classes));

        ListView rows = Robolectric.buildActivity(MainActivity.class, launch).setup().get()
                .findViewById(R.id.section_list);
        assertEquals(MainActivity.SECTIONS.length, rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            assertEquals(app.getString((Integer) MainActivity.SECTIONS[i][1]), rows.getItemAtPosition(i));
            // Each tap starts one activity, read back in the same turn of the loop, so rows are
            // checked one by one.
            shadowOf(rows).performItemClick(i);
            assertEquals(app.getPackageName() + "." + MainActivity.SECTIONS[i][0],
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
