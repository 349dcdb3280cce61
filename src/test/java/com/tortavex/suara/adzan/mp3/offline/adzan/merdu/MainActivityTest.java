/*
 * Checks that each of the five launcher buttons on MainActivity starts the matching screen, and
 * that each started intent can bring that screen up.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts and opens each of the five audio screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensEachAudioScreen() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.start(MainActivity.class, new Intent(host.app, MainActivity.class)).get();
        // Buttons and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] buttons = {R.id.audio535551, R.id.audio535666, R.id.audio535396, R.id.audio535548,
                R.id.audio545258};
        Class<?>[] screens = {Audio535551.class, Audio535666.class, Audio535396.class,
                Audio535548.class, Audio545258.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked on
            // its own.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Activity screen = host.start(screens[i].asSubclass(Activity.class), started).get();
            assertEquals(screens[i], screen.getClass());
            System.out.println("MainActivity opens " + screens[i].getSimpleName());
        }
        // Null here means no click started a second activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
