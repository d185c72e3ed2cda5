/*
 * Opens the launcher and checks, for each class name in its screens array, that the row shows the
 * string named after the class's simple name plus "_activity_title", and that tapping the row
 * starts that class.
 */
package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsEachScreenByTitleAndOpensIt() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // An entry ending in .Audio587943 looks up the string Audio587943_activity_title.
            String title = launcher.getString(launcher.getResources().getIdentifier(
                screens[i].substring(screens[i].lastIndexOf('.') + 1) + "_activity_title", "string",
                launcher.getPackageName()));
            assertEquals(title, list.getAdapter().getItem(i).toString());
            list.performItemClick(null, i, i);
            assertEquals(screens[i], shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
