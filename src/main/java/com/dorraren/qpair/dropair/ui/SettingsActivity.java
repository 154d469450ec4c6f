/*
 * Hosts the settings screen as a single fragment that fills the activity's content view.
 */
package com.dorraren.qpair.dropair.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows SettingsFragment.
 */
public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
