/*
 * Opens the audio screens from the launcher layout: onCreate makes this activity the click
 * listener of every button, and onClick starts the screen class paired with the clicked view's id.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher: one button per audio screen; About is in the common options menu.
 */
public class MainActivity extends AndromoActivity implements View.OnClickListener {

    /**
     * Parallel to SCREENS: the button at index i opens the class at index i, so both arrays must
     * change together and in the same order.
     */
    private static final int[] BUTTONS = {R.id.audio535551, R.id.audio535666, R.id.audio535396,
            R.id.audio535548, R.id.audio545258};
    private static final Class<?>[] SCREENS = {Audio535551.class, Audio535666.class,
            Audio535396.class, Audio535548.class, Audio545258.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_layout);
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (view.getId() == BUTTONS[i]) {
                startActivity(new Intent(this, SCREENS[i]));
            }
        }
    }
}
