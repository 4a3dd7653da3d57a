/*
 * Opens Location_User_Activity from the scanning screen's button and fills it in. Robolectric does
 * not deliver the result between the two activities, so the test hands the result back to
 * Scanning_Activity itself. The location and user must then show on the scanning screen and be
 * stored as Config table values. The same intent is used a second time, after a locations file
 * exists, to check the spinner path.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 7: location and user captured from the scanning screen, saved to the Config table and shown
 * on return; with locations.dat the location comes from a spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class Location_User_Test {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Config.Location and Config.User are static. Their values at construction are kept so
     * restore_config can put them back, and later tests then do not see SHELF 4 or B2.
     */
    String location = Config.Location, user = Config.User;

    @After
    public void restore_config() {
        Config.Location = location;
        Config.User = user;
    }

    @Test
    public void text_boxes_then_spinner_save_to_config_and_show_on_scanning() throws Exception {
        Scanning_Activity scanning = Robolectric.buildActivity(Scanning_Activity.class, new Intent(app, Scanning_Activity.class)).setup().get();
        scanning.findViewById(R.id.btnLocation_User).performClick();
        // This is the intent the scanning screen started for a result; it launches the screen here
        // and is matched by receiveResult below.
        ShadowActivity.IntentForResult started = shadowOf(scanning).getNextStartedActivityForResult();
        Location_User_Activity screen = Robolectric.buildActivity(Location_User_Activity.class, started.intent).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.spnLocation).getVisibility());
        ((EditText) screen.findViewById(R.id.txtLocation)).setText("SHELF 4");
        ((EditText) screen.findViewById(R.id.txtUser)).setText("O'Brien");
        // The apostrophe in O'Brien must survive the write to the Config table and come back
        // unchanged.
        screen.btnOk_Click(null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(scanning).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The label reads LOC: and the location, then four spaces, then USR: and the user.
        assertEquals("LOC:SHELF 4    USR:O'Brien", ((TextView) scanning.findViewById(R.id.txtLocation_User)).getText().toString());
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals("SHELF 4", db.Read_Config_Value("Location"));
        assertEquals("O'Brien", db.Read_Config_Value("User"));

        // Once a locations file exists, the rebuilt screen hides the text box and shows a spinner.
        // Choosing index 1 stores the code B2, not the name Back room.
        Test_Files.Write_Locations(app, "A1|Aisle one", "B2|Back room");
        screen = Robolectric.buildActivity(Location_User_Activity.class, started.intent).setup().get();
        Spinner spinner = screen.findViewById(R.id.spnLocation);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.txtLocation).getVisibility());
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        screen.btnOk_Click(null);
        assertEquals("B2", db.Read_Config_Value("Location"));
    }
}
