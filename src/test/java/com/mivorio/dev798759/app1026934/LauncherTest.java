package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsEachScreenByTitleAndOpensIt() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            String title = launcher.getString(launcher.getResources().getIdentifier(
                screens[i].substring(screens[i].lastIndexOf('.') + 1) + "_activity_title", "string",
                launcher.getPackageName()));
            assertEquals(title, list.getAdapter().getItem(i).toString());
            list.performItemClick(null, i, i);
            assertEquals(screens[i], shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** A screen whose parent is the launcher, as the playlist screens declare it. */
    public static class ChildScreen extends MivorioActivity {
        @Override
        protected void setContentView() {
            setContentView(R.layout.activity_000);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        ActivityController<ChildScreen> controller = Robolectric.buildActivity(ChildScreen.class).setup();
        ChildScreen screen = controller.get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
