/*
 * Puts the installed package's versionName into the about screen's version label. It looks the
 * package up by the app's own package name once the layout is set.
 */
package com.dorraren.qpair.dropair.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dorraren.qpair.dropair.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // This lookup has to come after setContentView, because findViewById returns null before
        // the layout is inflated. If the name is not found, the label keeps its layout text.
        try {
            ((TextView) findViewById(R.id.about_version)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
    }
}
