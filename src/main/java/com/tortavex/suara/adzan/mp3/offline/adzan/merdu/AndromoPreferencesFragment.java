package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Andromo-specific preferences fragment.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /*****************************
     * PreferenceFragmentCompat Methods
     *****************************/

    @Override
    public final void a() {
        // Intentionally left blank.
    }

}
