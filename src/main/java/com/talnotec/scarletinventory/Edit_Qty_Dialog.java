/*
 * Shows a dialog for changing one scanned row's barcode, quantity, remarks and location, and looks
 * up the product description whenever the barcode text changes. The caller must call show() before
 * Initialise, because the views are only found in onCreate, which showing runs. Pressing Enter on
 * the barcode field and leaving that field both go through txtBarcode_Enter_Clicked. It compares
 * the text with last_barcode, so a barcode that has not changed is not searched again; a changed
 * one goes through Process_Barcode and Search_Barcode into the description label. The dialog saves
 * nothing itself; the caller reads the fields back and stores them.
 */
package com.talnotec.scarletinventory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class Edit_Qty_Dialog extends Dialog {

    EditText txtQty;
    EditText txtRemarks;
    EditText txtLocation;
    EditText txtBarcode;

    TextView lblLocation;
    TextView lblRemarks;
    TextView lblProduct_Description;

    Spinner spnLocations;

    /**
     * Created on the first barcode search and reused afterwards; last_search_result holds the
     * latest outcome, or null after a failed search.
     */
    Search search = null;
    Search_Result last_search_result = null;
    Activity activity = null;

    long id;
    Context context;
    /**
     * Barcode last searched or loaded by Initialise; text equal to it triggers no search.
     */
    String last_barcode = "";

    public Edit_Qty_Dialog(Context context){
        super(context);

        this.context = context;
        Common common = new Common();

        activity = common.Get_Activity_From_Context(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.edit_qty_barcode);

            lblProduct_Description = findViewById(R.id.lblProduct_Description);

            txtBarcode = findViewById(R.id.txtEdit_Barcode);
            txtBarcode.setOnEditorActionListener(txtBarcode_enter_key_listener);
            // Leaving the barcode field counts as confirming it, so a barcode typed and then left
            // is still looked up.
            txtBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Perform an action when the view loses focus
                        if (!hasFocus) {
                            txtBarcode_Enter_Clicked();
                        }
                    }
            });

            txtQty = findViewById(R.id.txtEdit_Qty);
            txtLocation = findViewById(R.id.txtLocation);
            lblLocation = findViewById(R.id.lblLocation);

            lblRemarks = findViewById(R.id.lblRemarks);
            txtRemarks = findViewById(R.id.txtRemarks);

            spnLocations = findViewById(R.id.spnLocation);

            // The remarks views are only hidden, so a caller reading txtRemarks still gets the
            // text Initialise put there.
            boolean capture_remarks = Config.Capture_Remarks(context);
            if(!capture_remarks){
                lblRemarks.setVisibility(View.GONE);
                txtRemarks.setVisibility(View.GONE);
            }

            if(Config.Barcode_Contains_Only_Numbers(context))
                txtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);



            Common.Show_Keyboard_On_Create(txtQty);

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    public void Initialise(
            long id,
            String barcode,
            float qty,
            String location,
            String remarks,
            String product_description){

        try {
            // last_barcode is set first so that moving focus to txtQty below, which can fire the
            // barcode focus listener, sees the loaded barcode as unchanged and runs no search.
            last_barcode = barcode;
            this.id = id;
            txtLocation.setText(location);
            txtBarcode.setText(barcode);
            txtRemarks.setText(remarks);
            lblProduct_Description.setText(product_description);

            // A quantity of 3.0f shows as "3.0" and is fully selected, so typing replaces it.
            txtQty.setText(String.valueOf(qty));
            txtQty.requestFocus();
            txtQty.selectAll();

            boolean capture_location = Config.Capture_Location(context);
            if(capture_location) {

                Common common = new Common();
                common.Check_For_Locations_DropDown_File(context, spnLocations, txtLocation, location);
            }else {
                lblLocation.setVisibility(View.GONE);
                txtLocation.setVisibility(View.GONE);
                spnLocations.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    public String Get_Location(){
        return txtLocation.getText().toString();
    }

    TextView.OnEditorActionListener txtBarcode_enter_key_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            txtBarcode_Enter_Clicked();

            return false;
        }
    };



    /**
     * Returns true in every path; the raw field text is stored in last_barcode even when the
     * search inside fails.
     */
    public boolean txtBarcode_Enter_Clicked() {

        boolean handled_returned_to_enter_key_listener = true;

        try {

            String new_barcode = txtBarcode.getText().toString();

            // Only search again when the barcode has changed
            if(!new_barcode.equals(last_barcode)) {
                handled_returned_to_enter_key_listener = Process_Barcode(new_barcode);
                last_barcode = new_barcode;
            }

        }catch(Exception ex)
        {
            Error_Handler.Process_Error(context, ex);
        }

        return handled_returned_to_enter_key_listener;

    }



    private boolean Process_Barcode(String barcode) {

        boolean handled_returned_to_enter_key_listener = true;

        try {

            // Line ends are dropped before searching, e.g. "123\r\n" is searched as "123", while
            // last_barcode keeps the unstripped text.
            barcode = barcode.replace("\r", "").replace("\n", "");

            Search_Barcode(barcode);
        }catch(Exception ex)
        {
            Error_Handler.Process_Error(context, ex);
        }

        return handled_returned_to_enter_key_listener;
    }


    private void Search_Barcode(String barcode){
        try {

            if(search== null) {
                search = new Search(activity);
            }

            // The caller saves this label's text as the Description, so an error text or "Product
            // not found" is what gets stored in those cases.
            last_search_result = search.Search_Barcode(barcode);

            if(last_search_result.error_occurred){
                lblProduct_Description.setText(last_search_result.error);
            }else if(!last_search_result.found){
                lblProduct_Description.setText("Product not found");
            }else{
                lblProduct_Description.setText(last_search_result.item_description);
            }

        }catch(Exception ex)
        {
            Error_Handler.Process_Error(context, ex);
            // Cleared so that no result from an earlier barcode remains after a failed search.
            last_search_result = null;
        }
    }

}
