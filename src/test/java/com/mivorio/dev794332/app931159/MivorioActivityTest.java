/*
 * Tests MivorioActivity's lifecycle hooks and Up navigation through a minimal subclass. Screen
 * records the order in which the base class calls its hooks, and Orphan names a parent class that
 * does not exist, to check that Up is then neither shown nor handled.
 */
package com.mivorio.dev794332.app931159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A screen as the Audio<ID> activities write it. */
    public static class Screen extends MivorioActivity {
        /**
         * Static, so every Screen and Orphan instance shares one checker.
         */
        private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        /**
         * Hook names in the order they ran.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The parent class names come from a string array resource.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected void setContentView() {
            calls.add("setContentView");
            // A framework list row layout spares the screen any layout of its own.
            setContentView(android.R.layout.simple_list_item_1);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title is set after super.onCreate and is expected to show "OK" under the default
            // locale.
            setToolbarTitle(android.R.string.ok);
            calls.add("onCreate");
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            // Records the colours the base class passes; under Robolectric both are expected to be
            // -1.
            calls.add("swatch " + swatchColor + " " + textColor);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            calls.add("ad");
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            // The base class must return this value from onRetainNonConfigurationInstance.
            return "retained";
        }
    }

    public static class Orphan extends Screen {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[] { "com.mivorio.dev794332.app931159.NoSuchActivity" };
        }
    }

    @Test
    public void screenGetsItsHooksInOrderAndUpReturnsToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // setContentView runs inside super.onCreate, before the rest of onCreate, and the swatch
        // and delayed ad hooks follow during setup.
        assertEquals("[setContentView, onCreate, swatch -1 -1, ad]", screen.calls.toString());
        assertEquals("retained", screen.onRetainNonConfigurationInstance());
        ActionBar toolbar = screen.getActionBar();
        assertEquals("OK", toolbar.getTitle());
        assertTrue((toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home is handled by starting the launcher with CLEAR_TOP and finishing the screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(AudioLauncher.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void missingParentClassShowsNoUp() {
        Orphan screen = Robolectric.buildActivity(Orphan.class).setup().get();
        // With no loadable parent class, Up is not enabled and home is not handled.
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
