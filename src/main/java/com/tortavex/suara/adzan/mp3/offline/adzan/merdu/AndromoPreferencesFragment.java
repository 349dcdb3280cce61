package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Andromo-specific preferences fragment.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /*****************************
     * PreferenceFragmentCompat Methods
     *****************************/

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Intentionally left blank.
    }

}
