/*
 * Lets the user pick the location used for live product updates from a spinner filled by Common
 * using the current Config GUID. Save_Location copies the chosen item into the static Config
 * fields, saves both values to the local database, and finishes with RESULT_OK and a "success"
 * extra. The calling screen then reloads the location.
 */
package com.talnotec.scarletinventory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Update_Product_On_Server_Change_Location_Activity extends AppCompatActivity {
    Spinner spnLocations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_update_product_on_server_change_location);
            Common common = new Common();
            String current_location_guid = Config.Update_Live_Server_Location_GUID;
            spnLocations = findViewById(R.id.spnLocation);
            common.Check_For_Locations_DropDown_File(this, spnLocations, null, current_location_guid);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Update Product Live");
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    public void btnOk_Click(View view) {
        try {
            Save_Location();
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    /**
     * Returns false, and leaves the screen open, if anything throws before finish. For example, a
     * null spinner selection fails at the field reads.
     */
    private boolean Save_Location() {
        boolean success = true;
        try {
            DatabaseHandler db_handler = new DatabaseHandler(this);
            Combo_Item selected_item = (Combo_Item) spnLocations.getSelectedItem();
            Config.Update_Live_Server_Location_GUID = selected_item.ID;
            Config.Update_Live_Server_Location_Description = selected_item.Description;
            success = db_handler.Save_Config_Value("Update_Live_Server_Location_GUID", Config.Update_Live_Server_Location_GUID);
            // The second save is evaluated before the && with the first result, so both saves
            // always run. If the first save fails and the second succeeds, the result is false.
            success = db_handler.Save_Config_Value("Update_Live_Server_Location_Description", Config.Update_Live_Server_Location_Description) && success;
            Intent resultIntent = new Intent();
            resultIntent.putExtra("success", success);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } catch (Exception ex) {
            success = false;
            Error_Handler.Process_Error(this, ex);
        }
        return success;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle presses on the action bar items
            switch (item.getItemId()) {
                case android.R.id.home:
                    // The Up arrow saves the current selection too, just like OK.
                    Save_Location();
                    finish();
                    Common.Hide_Keyboard(this);
                    break;
            }
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
        return true;
    }

}
