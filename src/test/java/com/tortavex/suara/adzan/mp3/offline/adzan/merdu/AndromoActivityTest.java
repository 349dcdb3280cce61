/*
 * Starts screens through AppHost under Robolectric and checks where the toolbar's Up button leads,
 * using up() to find and tap it. The About test reaches its screen from the main menu and runs it
 * once with each analytics setting. The audio test expects both audio screens to return to
 * MainActivity. UnknownParentScreen names a parent that does not exist, so no Up button may
 * appear. tearDown resets analytics because the About test changes that global setting.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Common menu's About screen and Up navigation of the screens. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    @After
    public void tearDown() {
        // Analytics state outlives a single test, and the About test switches it, so it is
        // disabled again after each test.
        AnalyticsUtils.disable();
    }

    @Test
    public void aboutShowsNameVersionAndAnalyticsNoticeAndUpClosesIt() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.start(MainActivity.class, new Intent(host.app, MainActivity.class)).get();
        toolbar(main).getMenu().performIdentifierAction(R.id.about, 0);
        // The shadow records the started Intent instead of launching it, so the test starts About
        // itself from that Intent inside the loop.
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), about.getComponent().getClassName());
        String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
        for (boolean analytics : new boolean[] {true, false}) {
            // The loop's flag is passed inverted. When analytics is true, updateAnalytics(false)
            // runs and the notice must be VISIBLE; when it is false, updateAnalytics(true) runs
            // and the notice must be GONE.
            AndromoApplication.updateAnalytics(!analytics);
            AndromoAboutActivity screen = host.start(AndromoAboutActivity.class, about).get();
            assertEquals("About " + screen.getString(R.string.app_name), toolbar(screen).getTitle().toString());
            assertEquals("Version " + version,
                    ((TextView) screen.findViewById(R.id.app_version)).getText().toString());
            assertEquals(analytics ? View.VISIBLE : View.GONE,
                    screen.findViewById(R.id.analytics_notice).getVisibility());
            // Up on About must only finish it; no parent activity is started.
            up(screen);
            assertTrue(screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void audioScreenUpReturnsToLauncher() throws Exception {
        AppHost host = new AppHost();
        for (Class<? extends AndromoActivity> type : Arrays.asList(Audio535551.class, Audio535666.class)) {
            AndromoActivity screen = host.start(type, new Intent(host.app, type)).get();
            up(screen);
            Intent parent = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), parent.getComponent().getClassName());
            // CLEAR_TOP is tested as a bit in the flags, because other flags may also be set.
            assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }

    /** A screen whose parent is no activity of the app. */
    public static class UnknownParentScreen extends AndromoActivity {
        @Override
        protected void setContentView() {
            setContentView(R.layout.main_layout);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {getPackageName() + ".NoSuchActivity"};
        }

        @Override
        protected boolean isParentReachable() {
            return new ActivityHelper().isParentReachable(this, "material");
        }
    }

    @Test
    public void unreachableParentGivesNoUp() {
        UnknownParentScreen screen = Robolectric.buildActivity(UnknownParentScreen.class).setup().get();
        // A zero result under the DISPLAY_HOME_AS_UP mask means the action bar shows no Up arrow.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Even a direct home click must neither navigate nor finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /** Taps the toolbar's navigation (Up) button. */
    static void up(Activity activity) {
        Toolbar toolbar = toolbar(activity);
        // The first ImageButton child of the toolbar is taken as the navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                // Idling runs the posted main-looper work, so finishing or starting an activity is
                // visible to the caller's asserts.
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no Up button");
    }
}
