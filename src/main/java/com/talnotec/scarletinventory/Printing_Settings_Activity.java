/*
 * Hosts one preference screen in a fragment. A subclass picks the XML by overriding
 * Preferences_Resource, and the resource id reaches the fragment through its arguments.
 */
package com.talnotec.scarletinventory;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The printing settings that the printing screens re-read when this screen closes.
 */
public class Printing_Settings_Activity extends AppCompatActivity {

    /**
     * The preferences shown; Location_Transfers_Settings_Activity shows its own.
     */
    protected int Preferences_Resource() {
        return R.xml.printing_preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.settings_activity);
            // Only on a first start: after recreation the fragment manager restores the fragment
            // itself, and adding another would stack a second copy.
            if (savedInstanceState == null) {
                Bundle arguments = new Bundle();
                // Passed as an argument rather than a field, because the framework recreates the
                // fragment through its no-argument constructor and restores only its arguments.
                arguments.putInt("preferences_resource", Preferences_Resource());
                PreferenceFragmentCompat fragment = new Preferences_Fragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.settings, fragment).commit();
            }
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
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so none falls through to the base class.
        return true;
    }

    /**
     * Static so the framework can recreate it without an enclosing activity instance.
     */
    public static class Preferences_Fragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(getArguments().getInt("preferences_resource"), rootKey);
        }
    }
}
