/*
 * Checks that settings changed on the printing settings screen take effect when control returns to
 * the label-printing screen. The test opens the printing screen and follows its settings menu item
 * to the started intent. It builds the settings screen from that intent and toggles two
 * preferences by clicking them. It then hands a result back to the printing screen and checks the
 * label view and the print flag.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26: the printing screen's menu opens the printing settings; the settings it re-reads on
 * return (print immediately, show label) are changed there.
 */
@RunWith(RobolectricTestRunner.class)
public class Printing_Settings_Activity_Test {

    @Test
    public void changed_print_settings_are_read_on_return() {
        Printing_NF5502_Activity printing = Robolectric.buildActivity(Printing_NF5502_Activity.class).setup().get();
        // The label preview is visible at start, so the GONE checked later shows that the click
        // turned the show-label setting off.
        assertEquals(View.VISIBLE, printing.findViewById(R.id.imgLabel_To_Print).getVisibility());

        shadowOf(printing).clickMenuItem(R.id.mnuSettings);
        Intent intent = shadowOf(printing).getNextStartedActivity();
        Printing_Settings_Activity settings = Robolectric.buildActivity(Printing_Settings_Activity.class, intent).setup().get();
        // The shared helper finds the preference fragment in the R.id.settings container, so the
        // printing settings screen must host it there.
        PreferenceFragmentCompat fragment = Settings_Activity_Test.Fragment(settings);
        fragment.findPreference(settings.getString(R.string.show_printing_label_key)).performClick();
        fragment.findPreference(settings.getString(R.string.print_immediately_after_qty_update_key)).performClick();
        settings.finish();

        // The result is RESULT_CANCELED with no data, so the printing screen has to re-read its
        // settings on any return, not only on an OK result.
        shadowOf(printing).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, printing.findViewById(R.id.imgLabel_To_Print).getVisibility());
        assertFalse(printing.print_immediately_after_quantity_update);
    }
}
