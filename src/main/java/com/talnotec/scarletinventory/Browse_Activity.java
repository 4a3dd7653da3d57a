package com.talnotec.scarletinventory;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Steps through saved scans one at a time. Edits to the shown scan are saved before moving to
 * another scan or leaving.
 */
public class Browse_Activity extends AppCompatActivity {

    EditText txtBarcode;
    EditText txtQty;
    TextView lblProduct_Description;
    Button btnFirst_Rec;
    Button btnPrv_Rec;
    Button btnNext_Rec;
    Button btnLast_Rec;
    DatabaseHandler db_handler;
    ActionBar actionBar;

    Scan current_scan = null;
    int first_rec_dbase_id;
    int last_rec_dbase_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_browse);
            db_handler = new DatabaseHandler(this);

            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.browse_title);

            // Get form controls references...
            txtBarcode = findViewById(R.id.txtBarcode);
            txtQty = findViewById(R.id.txtQty);
            lblProduct_Description = findViewById(R.id.lblProduct_Description);
            btnFirst_Rec = findViewById(R.id.btnFirst);
            btnPrv_Rec = findViewById(R.id.btnPrv);
            btnNext_Rec = findViewById(R.id.btnNext);
            btnLast_Rec = findViewById(R.id.btnLast);

            // Get the ids of the first and the last records...
            int[] arrFirst_And_Last = db_handler.Get_First_And_Last_Record_IDs();
            // Index 0 holds the first database id and index 1 the last.
            first_rec_dbase_id = arrFirst_And_Last[0];
            last_rec_dbase_id = arrFirst_And_Last[1];

            // Show the last record...
            Scan last_scan = db_handler.Get_Prv_Scan(last_rec_dbase_id + 1);
            Show_Scan(last_scan);

            // If no last scan was found, this means that no data was found. So in this case...
            if (last_scan == null) {
                // Disable the left/right buttons
                btnPrv_Rec.setEnabled(false);
                btnNext_Rec.setEnabled(false);
                btnFirst_Rec.setEnabled(false);
                btnLast_Rec.setEnabled(false);
            }

            // Show keyboard (in this case) the qty field
            Common.Show_Keyboard_On_Create(txtQty);
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private void Show_Scan(Scan scan) {
        try {
            if (scan != null) {
                // A null scan changes nothing, so the previous scan and button states remain.
                current_scan = scan;

                // Show the scan details in the form
                txtBarcode.setText(scan.Barcode);
                txtQty.setText(Double.toString(scan.Qty));
                lblProduct_Description.setText(scan.Description);

                // Work out whether the first/last buttons should be enabled/disabled. If
                // the scan being viewed is the first scan, then there is no scan before
                // this one so disable them
                boolean is_first_rec = false;
                // With a single record, both checks match and all four navigation buttons end up
                // disabled.
                if (scan.DBase_Id == first_rec_dbase_id) {
                    is_first_rec = true;
                }
                btnFirst_Rec.setEnabled(!is_first_rec);
                btnPrv_Rec.setEnabled(!is_first_rec);

                // Work out whether the last/next buttons should be enabled/disabled. If
                // the scan being viewed is the last scan, then there is no scan after
                // this one so disable them
                boolean is_last_rec = false;
                if (scan.DBase_Id == last_rec_dbase_id) {
                    is_last_rec = true;
                }
                btnLast_Rec.setEnabled(!is_last_rec);
                btnNext_Rec.setEnabled(!is_last_rec);

                // Set focus on the qty field...
                txtQty.requestFocus();
                txtQty.selectAll();

                // Update the titlebar with the id of the scan being viewed...
                actionBar.setTitle(getString(R.string.browse_title) + " - " + String.valueOf(scan.DBase_Id));
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private void Save_Current_Scan() {
        try {
            // If there is a current scan being viewed...
            if (current_scan != null) {
                // Get the barcode and qty the user has entered...
                String user_barcode = txtBarcode.getText().toString();
                // An empty or non-numeric qty throws here, and the error handler takes it. Nothing
                // is saved and the navigation that called this stops.
                Double user_qty = Double.parseDouble(txtQty.getText().toString());

                // Work out whether they have updated the barcode and/or qty...
                boolean different_barcode = false;
                // Case is ignored, so a change only in letter case is not saved unless the qty
                // also changed.
                if (!current_scan.Barcode.equalsIgnoreCase(user_barcode)) {
                    different_barcode = true;
                }
                boolean different_qty = false;
                if (current_scan.Qty != user_qty) {
                    different_qty = true;
                }

                // If they have updated one or the other then save the record back to the database...
                if (different_barcode || different_qty) {
                    db_handler.Update_Scan_Barcode_And_Quantity(current_scan.DBase_Id, user_barcode, user_qty);
                }
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            switch (item.getItemId()) {
                // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    // Saved before finish so edits to the visible scan are kept.
                    Save_Current_Scan();
                    finish();
                    return true;
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The system back button saves the visible scan too, as the Up button does.
        Save_Current_Scan();
        super.onBackPressed();
    }

    public void btnFirst_Click(View view) {
        try {
            Save_Current_Scan();
            // Asks for the scan after id 0, which is the first record.
            Scan scan = db_handler.Get_Next_Scan(0);
            Show_Scan(scan);
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    public void btnPrv_Click(View view) {
        try {
            Save_Current_Scan();
            // current_scan is null only when no records exist, and then these buttons are
            // disabled.
            Scan scan = db_handler.Get_Prv_Scan(current_scan.DBase_Id);
            Show_Scan(scan);
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    public void btnNext_Click(View view) {
        try {
            Save_Current_Scan();
            Scan scan = db_handler.Get_Next_Scan(current_scan.DBase_Id);
            Show_Scan(scan);
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    public void btnLast_Click(View view) {
        try {
            Save_Current_Scan();
            Scan scan = db_handler.Get_Prv_Scan(last_rec_dbase_id + 1);
            Show_Scan(scan);
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }
}
