/*
 * Lets the user set the current user name and location, each field shown only when Config enables
 * its capture. onCreate fills the visible fields from the static Config values and sets up the
 * location spinner. btnOk_Click writes the entered text back into Config, saves each captured
 * value through DatabaseHandler, and finishes with a result intent. Both methods re-read the
 * capture flags, so the fields saved match those shown.
 */
package com.talnotec.scarletinventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Location_User_Activity extends AppCompatActivity {

    /**
     * Bound in onCreate and read back in btnOk_Click; when a field is captured its view is cast to
     * EditText for selectAll, so the layout must supply an EditText there.
     */
    TextView txtUser;
    TextView txtLocation;
    Spinner spnLocations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_location_user);

            boolean capture_location = Config.Capture_Location(this);
            boolean capture_user = Config.Capture_User(this);

            txtUser = (TextView) findViewById(R.id.txtUser);
            if (capture_user) {
                txtUser.setText(Config.User);
                txtUser.requestFocus();
                ((EditText) txtUser).selectAll();
                Common.Show_Keyboard(txtUser);
            } else {
                TextView lblUser = (TextView) findViewById(R.id.lblUser);
                lblUser.setVisibility(View.GONE);
                txtUser.setVisibility(View.GONE);
            }

            txtLocation = (TextView) findViewById(R.id.txtLocation);
            // When both fields are captured, this requestFocus comes last, so the location field
            // ends up focused with its text selected.
            if (capture_location) {
                txtLocation.setText(Config.Location);
                txtLocation.requestFocus();
                ((EditText) txtLocation).selectAll();
                Common.Show_Keyboard_On_Create(txtLocation);
            } else {
                TextView lblLocation = (TextView) findViewById(R.id.lblLocation);
                lblLocation.setVisibility(View.GONE);
                txtLocation.setVisibility(View.GONE);
            }

            // Common.Check_For_Locations_DropDown_File is given the spinner, the location field
            // and the current location to set up the drop-down.
            spnLocations = (Spinner) findViewById(R.id.spnLocation);
            Common common = new Common();
            common.Check_For_Locations_DropDown_File(Location_User_Activity.this, spnLocations, txtLocation, Config.Location);
        } catch (Exception ex) {
            Error_Handler.Process_Error(Location_User_Activity.this, ex);
        }
    }

    // ---------------------------------------------------------------------------------------------
    public void btnOk_Click(View v) {
        try {
            DatabaseHandler db_handler = new DatabaseHandler(this);

            boolean capture_location = Config.Capture_Location(this);
            boolean capture_user = Config.Capture_User(this);

            boolean success = true;

            if (capture_location) {
                Config.Location = txtLocation.getText().toString();
                // The save is evaluated before '&& success', so it still runs after an earlier
                // failure, and success stays false once any save returns false.
                success = db_handler.Save_Config_Value("Location", Config.Location) && success;
            }

            if (capture_user) {
                Config.User = txtUser.getText().toString();
                success = db_handler.Save_Config_Value("User", Config.User) && success;
            }

            // The caller receives RESULT_OK even when a save failed; the "success" extra carries
            // that outcome.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("success", success);
            setResult(RESULT_OK, resultIntent);

            finish();
        } catch (Exception ex) {
            Error_Handler.Process_Error(Location_User_Activity.this, ex);
        }
    }
}
