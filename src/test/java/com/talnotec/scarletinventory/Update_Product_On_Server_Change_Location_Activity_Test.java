/*
 * Checks that the location screen reads locations.dat and preselects the location already held in
 * the static Config fields. It then checks that picking another location and pressing OK writes
 * the new GUID and description both to Config and to the database, and ends the screen with
 * RESULT_OK. Config is static, so its values carry over between tests in the same run.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 21: the server location is picked from locations.dat; OK keeps its GUID and description in
 * Config and the database and returns RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class Update_Product_On_Server_Change_Location_Activity_Test {

    @Test
    public void picked_location_is_saved_and_returned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Test_Files.Write_Locations(app, "11111111-AAAA-0000-0000-000000000001|Main Store",
                "22222222-BBBB-0000-0000-000000000002|Warehouse", "33333333-CCCC-0000-0000-000000000003|Van");
        // The GUID is in lower case while locations.dat has it in upper case, so the Warehouse
        // assertion below shows that the preselection ignores case.
        Config.Update_Live_Server_Location_GUID = "22222222-bbbb-0000-0000-000000000002";
        Update_Product_On_Server_Change_Location_Activity activity =
                Robolectric.buildActivity(Update_Product_On_Server_Change_Location_Activity.class).setup().get();
        // Runs work posted to the main looper, such as the spinner's selection callbacks, before
        // the selection is read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = activity.findViewById(R.id.spnLocation);
        assertEquals("Warehouse", spinner.getSelectedItem().toString());

        // Index 2 is the third line written to locations.dat, so Van is expected below.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnOk).performClick();

        assertEquals("33333333-CCCC-0000-0000-000000000003", Config.Update_Live_Server_Location_GUID);
        assertEquals("Van", Config.Update_Live_Server_Location_Description);
        // A new handler reads back what the activity stored, so these checks cover the saved rows
        // and not only the static Config fields.
        DatabaseHandler db = new DatabaseHandler(activity);
        assertEquals("33333333-CCCC-0000-0000-000000000003", db.Read_Config_Value("Update_Live_Server_Location_GUID"));
        assertEquals("Van", db.Read_Config_Value("Update_Live_Server_Location_Description"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The latest dialog is null, so no dialog was shown while OK was handled.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
