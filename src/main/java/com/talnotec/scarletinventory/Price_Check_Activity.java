/*
 * An Android screen looks up a typed or scanned barcode and shows the matching product's
 * description. onCreate wires the barcode field's editor listener, chooses a numeric keyboard when
 * Config says barcodes are digits only, and opens the keyboard. Pressing enter or send goes
 * through the listener to txtBarcode_Enter_Clicked, which strips line breaks and calls
 * Search_Barcode, which asks Search for a result and writes the description, error or not-found
 * text into the label. Most methods catch exceptions and hand them to Error_Handler instead of
 * letting them propagate.
 */
package com.talnotec.scarletinventory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Price_Check_Activity extends AppCompatActivity {

    /**
     * This instance is used only for Beep; Hide_Keyboard is called statically on the class.
     */
    Common common = new Common();
    TextView txtBarcode;
    TextView lblProduct_Description;
    DatabaseHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_price_check);

            txtBarcode = (TextView) findViewById(R.id.txtBarcode);
            txtBarcode.setOnEditorActionListener(txtBarcode_enter_key_listener);

            lblProduct_Description = (TextView) findViewById(R.id.lblProduct_Description);

            // Use the numeric keyboard when barcodes only contain numbers.
            if (Config.Barcode_Contains_Only_Numbers(this)) {
                txtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            db = new DatabaseHandler(this);

            // Set the focus on the barcode field.
            txtBarcode.requestFocus();

            Show_Keyboard(txtBarcode);

            // Show the keyboard again after a short delay to allow the app to render.
            txtBarcode.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // This retry passes flag 0, unlike the SHOW_FORCED request in Show_Keyboard.
                    keyboard.showSoftInput(txtBarcode, 0);
                }
            },200);

            // The action bar is set up last, so if it is missing, the exception reaches the catch
            // only after the barcode field and keyboard are ready.
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Price Check");

        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch(item.getItemId()) {
                // The Up arrow closes the screen and hides the keyboard.
                case android.R.id.home:
                    finish();
                    Common.Hide_Keyboard(this);
                    break;
            }
        }
        catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
        // Returns true for every item, so any selection counts as consumed, even one not handled
        // above.
        return true;
    }


    private void Show_Keyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v,InputMethodManager.SHOW_FORCED);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }


    // When the user hits enter on the txtBarcode field, take action.
    TextView.OnEditorActionListener txtBarcode_enter_key_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            boolean handled = false;
            // A hardware enter key arrives as IME_NULL with a KeyEvent for both key down and key
            // up; acting only on ACTION_DOWN makes one press search once, while the soft
            // keyboard's send action needs no such check.
            if (      (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                   || (actionId == EditorInfo.IME_ACTION_SEND) ) {
                handled = true;
                txtBarcode_Enter_Clicked();
            }
            return handled;
        }
    };


    protected void txtBarcode_Enter_Clicked() {
        try {
            // Strip any \r and/or \n from the txtBarcode string.
            String barcode = txtBarcode.getText().toString();
            // For example, a scanner sending "12345\r\n" leaves "12345" for the search.
            barcode = barcode.replace("\r","");
            barcode = barcode.replace("\n","");

            Search_Barcode(barcode);
        }
        catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }


    private void Search_Barcode(String barcode) {
        try {
            Search search = new Search(this);
            Search_Result result = search.Search_Barcode(barcode);
            // If an error occurred, just show it to the user.
            if (result.error_occurred) {
                lblProduct_Description.setText(result.error);
                // Errors and not-found results pass different values to Beep, 300 and 50, so the
                // two cases can be told apart without looking.
                common.Beep(300);
            }
            // Else if this is not a barcode or sku we recognize, tell the user.
            else if (!result.found) {
                lblProduct_Description.setText("Product not found");
                common.Beep(50);
            } else {
                lblProduct_Description.setText(result.Full_Description());
            }
            // Refocusing and selecting all lets the next scan replace the old barcode instead of
            // appending to it; the cast relies on the layout's view being an EditText.
            txtBarcode.requestFocus();
            ((EditText)txtBarcode).selectAll();
        }
        catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }

    }






    /**
     * Public and taking a View, which is the form a layout onClick attribute needs; the result is
     * tagged with Constants.SHOW_LOCATION_USER_SCREEN.
     */
    public void btnLocation_User_Click(View view) {
        try {
            // Create the intent.
            Intent intent_location_user = new Intent(this, Location_User_Activity.class);
            // Start the new activity.
            startActivityForResult(intent_location_user, Constants.SHOW_LOCATION_USER_SCREEN);
        }
        catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }
}
