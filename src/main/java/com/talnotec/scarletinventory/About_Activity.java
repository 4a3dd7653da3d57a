/*
 * Shows the app name and the build's version name on a screen built in code, a single padded
 * TextView with no layout file, with an Up arrow that closes it.
 */
package com.talnotec.scarletinventory;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class About_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            TextView txtAbout = new TextView(this);
            txtAbout.setPadding(32, 32, 32, 32);
            // The version comes from BuildConfig, so it matches the build the app was compiled as.
            txtAbout.setText(getString(R.string.app_name) + "\nVersion " + BuildConfig.VERSION_NAME);
            setContentView(txtAbout);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and true is returned for every item, so no item falls through to
        // the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
