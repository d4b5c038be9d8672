/*
 * Exercises the MivorioActivity base through a small subclass, Screen, that logs each hook the
 * base calls and takes its up-navigation parents from a static array. The first test checks the
 * order of the layout hook, onCreate, the toolbar swatch callback and the delayed ad hook after a
 * full Robolectric setup. The second checks that the up arrow is shown and that Home starts the
 * first declared parent that resolves, with clearing flags, and then finishes.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** A screen on the base's hooks, with its own parents; it records the base's calls in order. */
    public static class Screen extends MivorioActivity {
        /**
         * Static, so each test sets it before building the activity; it keeps its value across
         * tests, which is why the first test resets it.
         */
        static String[] parents = new String[0];
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(android.R.string.ok);
            // Logged after super.onCreate and setToolbarTitle, so the log shows that the layout
            // hook ran inside super.onCreate and that the title came from the string resource.
            calls.add("onCreate returned, action bar title " + getSupportActionBar().getTitle());
        }

        @Override
        protected void setContentView() {
            calls.add("setContentView");
            setContentView(new FrameLayout(this));
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
            // The foreground colour is logged in decimal, so -1 means every bit is set.
            calls.add("swatch " + Integer.toHexString(backgroundColor) + " " + foregroundColor);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            calls.add("ads");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    /**
     * A separate class to stand as the parent; it resolves only once the package manager knows it,
     * which upLeadsToTheFirstDeclaredParent arranges.
     */
    public static class ParentScreen extends Screen {
    }

    private static boolean upArrowShown(Screen screen) {
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void onCreateSetsTheLayoutAndTitleAndThePostedHooksFollow() {
        Screen.parents = new String[0];
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        // swatch and ads come after the onCreate entry, so the base posts these hooks instead of
        // calling them inside onCreate, and setup's later steps let them run.
        assertEquals(Arrays.asList("setContentView", "onCreate returned, action bar title OK",
                "swatch ff3f51b5 -1", "ads"), screen.calls);
        assertFalse(upArrowShown(screen));
    }

    @Test
    public void upLeadsToTheFirstDeclaredParent() {
        ComponentName parent = new ComponentName(RuntimeEnvironment.getApplication(), ParentScreen.class);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(parent);
        // The first name resolves to no activity, so the up target must fall through to
        // ParentScreen.
        Screen.parents = new String[] {"NoSuchScreen", ParentScreen.class.getName()};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(upArrowShown(screen));

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(parent, up.getComponent());
        // Exactly these two flags: the existing parent instance is reused and the screens above it
        // are cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        assertTrue(screen.isFinishing());
    }
}
