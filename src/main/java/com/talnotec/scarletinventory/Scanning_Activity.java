/*
 * Runs the scanning screen: a barcode typed or scanned into the barcode field is looked up through
 * Search, focus moves to the batch, expiry, remarks or quantity field depending on Config flags,
 * and Enter in the quantity field validates the input and saves a Scan through DatabaseHandler
 * while the total and found counters on screen are updated. The options menu can delete all scans,
 * open the browse and list screens, export every saved scan to a CSV file, or export and then
 * email that file. Two pieces of shared state tie the steps together. last_search_result carries
 * the lookup from barcode entry to the save and is reset after each save. The export fields are
 * filled by the file writers and read afterwards by the email sender.
 */
package com.talnotec.scarletinventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class Scanning_Activity extends AppCompatActivity {
    private final String LOGTAG = this.getClass().getName();

    DatabaseHandler db;
    EditText txtBarcode, txtQty, txtBatch, txtExpiry, txtRemarks;
    TextView lblLocation_User, lblProduct_Description, lblQty, lblBatch, lblExpiry, lblRemarks, lblTotal_No_Of_Scans, lblNo_Of_Scans_Found;
    Common common = new Common();
    /**
     * Null means no lookup has happened since the last save, or the lookup threw.
     * txtQty_Enter_Clicked searches again when it finds null, and Validation_OK treats null as
     * "Product not found" when only stock-file barcodes are allowed.
     */
    Search_Result last_search_result = null;
    /**
     * These counters are kept in step with their labels by the Update_ methods. After each save
     * they are incremented in memory rather than re-read from the database.
     */
    int Total_No_Of_Scans = 0;
    int No_Of_Scans_Found = 0;
    /**
     * Created on the first Search_Barcode call and reused for every later lookup.
     */
    Search search = null;
    /**
     * Read once in onCreate. It prefills the quantity field when a quantity is asked for or when a
     * search reports an error.
     */
    String default_qty = "";
    /**
     * Read once in onCreate. These flags decide which inputs are visible and which field
     * Process_Barcode moves to next. Write_Output_To_Stream reads Config again instead of using
     * them.
     */
    boolean Ask_For_Qty, Capture_Batch, Capture_Expiry, Capture_Remarks;
    /**
     * Set by the export writers and read by Send_Export_File_By_Email. That method empties it
     * before exporting, so an empty value after the export means no file was recorded.
     */
    String last_Filename_exported = "";
    /**
     * The bare export file name, used as the attachment name and in the mail subject. The
     * document-tree writer leaves it empty.
     */
    String last_filename_only_wo_directories_exported = "";
    /**
     * HTML table rows appended by Get_Bytes_To_Write_From_Cursor, only in the Client_B layout. The
     * rows keep piling up until Send_Export_File_By_Email clears the field.
     */
    String html_file_contents = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_scanning);
            // Every view reference must be assigned before the listeners, the Update_ helpers and
            // the visibility code below touch it.
            txtBarcode = findViewById(R.id.txtBarcode);
            txtBarcode.setOnEditorActionListener(txtBarcode_enter_key_listener);
            txtQty = findViewById(R.id.txtQty);
            txtQty.setOnEditorActionListener(txtQty_enter_key_listener);
            lblLocation_User = findViewById(R.id.txtLocation_User);
            lblQty = findViewById(R.id.lblQty);
            lblProduct_Description = findViewById(R.id.lblProduct_Description);
            txtBatch = findViewById(R.id.txtBatch);
            lblBatch = findViewById(R.id.lblBatch);
            txtExpiry = findViewById(R.id.txtExpiry);
            lblExpiry = findViewById(R.id.lblExpiry);
            lblRemarks = findViewById(R.id.lblRemarks);
            txtRemarks = findViewById(R.id.txtRemarks);
            lblTotal_No_Of_Scans = findViewById(R.id.txtTotal_No_Of_Scans);
            lblNo_Of_Scans_Found = findViewById(R.id.txtNo_Of_Scans_Found);

            // Switches the barcode field to a numeric keyboard when the option says barcodes are
            // digits only.
            if (Config.Barcode_Contains_Only_Numbers(this)) {
                txtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            db = new DatabaseHandler(this);
            txtBarcode.requestFocus();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Scanning");
            Update_Location_User_Button();
            Update_Location_User_Text();
            default_qty = Config.Default_Quantity(this);
            Ask_For_Qty = Config.Ask_For_Qty(this);
            // Hidden inputs are still read when a scan is saved. They stay empty because
            // Clear_All_Fields resets them after every save, and the quantity is set by code when
            // it is not asked for.
            if (!Ask_For_Qty) {
                lblQty.setVisibility(View.GONE);
                txtQty.setVisibility(View.GONE);
            }
            Capture_Batch = Config.Capture_Batch(this);
            if (!Capture_Batch) {
                lblBatch.setVisibility(View.GONE);
                txtBatch.setVisibility(View.GONE);
            }
            Capture_Expiry = Config.Capture_Expiry(this);
            if (!Capture_Expiry) {
                lblExpiry.setVisibility(View.GONE);
                txtExpiry.setVisibility(View.GONE);
            }
            Capture_Remarks = Config.Capture_Remarks(this);
            if (!Capture_Remarks) {
                lblRemarks.setVisibility(View.GONE);
                txtRemarks.setVisibility(View.GONE);
            }
            // Loads the counters from the database so the labels show scans saved in earlier
            // sessions.
            Load_No_Of_Recs_From_Dbase();
            Common.Show_Keyboard_On_Create(txtBarcode);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }

    }

    /**
     * Keeps the field and its label equal. Callers that pass ++Total_No_Of_Scans rely on this
     * method storing the same value again.
     */
    private void Update_Total_No_Of_Scans(int no_of_scans) {
        try {
            Total_No_Of_Scans = no_of_scans;
            lblTotal_No_Of_Scans.setText(String.valueOf(no_of_scans));
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private void Update_No_Of_Scans_Found(int no_of_scans) {
        try {
            No_Of_Scans_Found = no_of_scans;
            lblNo_Of_Scans_Found.setText(String.valueOf(no_of_scans));
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private void Load_No_Of_Recs_From_Dbase() {
        try {
            // Expects the total number of scans at index 0 and the number of found scans at index
            // 1.
            int[] arrNo_Of_Scans = db.Load_No_Of_Scans();
            Update_Total_No_Of_Scans(arrNo_Of_Scans[0]);
            Update_No_Of_Scans_Found(arrNo_Of_Scans[1]);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private void Update_Location_User_Button() {
        try {
            Button btnLocation_User = findViewById(R.id.btnLocation_User);
            boolean capture_location = Config.Capture_Location(this);
            boolean capture_user = Config.Capture_User(this);
            // With neither option on, the button is hidden. With location only, "LOCATION    "
            // trims to "LOCATION". With both, the text is "LOCATION    USER".
            if (!capture_location && !capture_user) {
                btnLocation_User.setVisibility(View.GONE);
            } else {
                String locn_user = "";
                if (capture_location) {
                    locn_user = locn_user + "LOCATION    ";
                }
                if (capture_user) {
                    locn_user = locn_user + "USER";
                }
                btnLocation_User.setText(locn_user.trim());
            }
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.scanning_menu, menu);
            // Whether the email item is shown depends only on the customer-specific setting.
            if (!Customer_Specific_Settings.show_scanning_menu_email)
                menu.findItem(R.id.mnuEmail).setVisible(false);
            MenuCompat.setGroupDividerEnabled(menu, true);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle item selection
            switch (item.getItemId()) {
                // Deleting goes through a confirmation dialog first. The actual delete happens in
                // AskOption's positive button.
                case R.id.mnuDelete_All_Scans:
                    AlertDialog diaBox = AskOption();
                    diaBox.show();
                    break;
                case R.id.mnuExport_Scans:
                    // "auto" lets Export_file pick the user-chosen export folder when one is
                    // configured.
                    Export_file("auto");
                    break;
                case R.id.mnuBrowse_Scans:
                    mnuBrowse_Scans_Clicked();
                    break;
                case R.id.mnuList:
                    startActivity(new Intent(this, List_Scans_Activity.class));
                    break;
                case R.id.mnuEmail:
                    Send_Export_File_By_Email();
                    break;
                // Closes the screen and hides the soft keyboard so it does not stay open over the
                // previous screen.
                case android.R.id.home:
                    this.finish();
                    Common.Hide_Keyboard(this);
                    break;
                }
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
        return true;
    }

    private void mnuBrowse_Scans_Clicked() {
        try {
            Intent i = new Intent(this, Browse_Activity.class);
            startActivity(i);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private AlertDialog AskOption() {
        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this)
                .setTitle("Delete")
                .setMessage("Do you want to delete all Scans")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The counters are set to 0 directly rather than reloaded from the
                        // database. If the delete fails, the dialog simply closes and nothing else
                        // changes.
                        boolean success = db.Delete_All_Scans();
                        dialog.dismiss();
                        if (success) {
                            txtBarcode.setText("");
                            Clear_All_Fields();
                            Update_Total_No_Of_Scans(0);
                            Update_No_Of_Scans_Found(0);
                            common.Show_Toast(getApplicationContext(), "Records deleted", Toast.LENGTH_LONG);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        return myQuittingDialogBox;
    }

    private void Update_Location_User_Text() {
        try {
            boolean capture_location = Config.Capture_Location(this);
            boolean capture_user = Config.Capture_User(this);
            String locn_user = "";
            if (!capture_location && !capture_user) {
                lblLocation_User.setText("");
            } else {
                if (capture_location) {
                    // With both options on, the label reads "LOC:" + location + "    USR:" + user.
                    // With user only, it reads "USR:" + user. The values come from Config's static
                    // fields at the time of the call.
                    locn_user = "LOC:" + Config.Location + "    ";
                }
                if (capture_user) {
                    locn_user = locn_user + "USR:" + Config.User;
                }
                lblLocation_User.setText(locn_user.trim());
            }
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    /**
     * Gathers every problem into one string, each prefixed with "\r\n", and shows them together in
     * a single dialog. Returns true only when the string is still empty.
     */
    public boolean Validation_OK() {
        String error = "";
        try {
            String barcode = txtBarcode.getText().toString();
            if (barcode.isEmpty()) {
                error += "\r\nBarcode cannot be empty.";
            }
        }
        catch (Exception e) {
            error += "\r\nBarcode invalid.";
        }
        try {
            String qty = txtQty.getText().toString();
            if (qty.isEmpty()) {
                error += "\r\nQty cannot be empty.";
            }
            else {
                // A quantity that does not parse throws here and is reported as "Qty invalid.". A
                // quantity above 9999 only shows a warning and does not block the save.
                Double q = Double.parseDouble(qty);
                if (q > 9999) {
                    Common.Show_Dialog(this,"Warning", "Qty>9999");
                }
            }
        }
        catch (Exception e) {
            error += "\r\nQty invalid.";
        }
        // When only stock-file barcodes may be scanned, a null, failed or not-found lookup blocks
        // the save. Each case beeps and sends the user back to the barcode field.
        if (Config.Scan_Only_Barcodes_In_Stock_File(this)) {
            if (last_search_result == null) {
                error += "\r\nProduct not found.";
                Error_Beep_And_Move_To_Barocde();
            } else if (last_search_result.error_occurred) {
                error += "\r\nError reading barcode.\r\n" + last_search_result.error;
                Error_Beep_And_Move_To_Barocde();
            } else if (!last_search_result.found) {
                error += "\r\nProduct not found.";
                Error_Beep_And_Move_To_Barocde();
            }
        }
        if (!error.isEmpty()) {
            common.Beep(300);
            // substring(2) removes the leading "\r\n" of the first message. For example, an empty
            // barcode plus an empty quantity shows "Barcode cannot be empty.\r\nQty cannot be
            // empty.".
            Common.Show_Dialog(this,"Validation Error", error.substring(2));
        }
        return error.isEmpty();
    }

    private void Error_Beep_And_Move_To_Barocde() {
        try {
            common.Beep(700);
            txtBarcode.requestFocus();
            // Selecting the whole barcode means the next scan or keystroke replaces it instead of
            // appending to it.
            txtBarcode.selectAll();
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    protected void txtQty_Enter_Clicked() {
        try {
            // A barcode typed without Enter (as after a save) has not been searched yet.
            if (last_search_result == null)
                Search_Barcode(txtBarcode.getText().toString().replace("\r", "").replace("\n", ""));
            if (Validation_OK()) {
                String qty = txtQty.getText().toString();
                Scan scan = new Scan();
                // Line breaks are stripped from every typed value because the export writes one
                // line per scan, and a stray CR or LF would split a record.
                scan.Barcode = txtBarcode.getText().toString().replace("\r", "").replace("\n", "");
                scan.Qty = Double.parseDouble(qty);
                scan.Location = Config.Location;
                scan.User = Config.User;
                scan.Event_Date = LocalDateTime.now();
                if (last_search_result == null) {
                    // Without a lookup result, the description is whatever the label currently
                    // shows, which may be a not-found or error message. Field1 to Field5 are then
                    // left unset.
                    scan.Description = lblProduct_Description.getText().toString().replace("\r", " ").replace("\n", " ");
                } else {
                    // Description and the extra fields have line breaks turned into spaces rather
                    // than removed, so words on either side stay apart.
                    scan.Description = last_search_result.item_description.replace("\r", " ").replace("\n", " ");
                    scan.Field1 = last_search_result.field1.replace("\r", " ").replace("\n", " ");
                    scan.Field2 = last_search_result.field2.replace("\r", " ").replace("\n", " ");
                    scan.Field3 = last_search_result.field3.replace("\r", " ").replace("\n", " ");
                    scan.Field4 = last_search_result.field4.replace("\r", " ").replace("\n", " ");
                    scan.Field5 = last_search_result.field5.replace("\r", " ").replace("\n", " ");
                }
                scan.Remarks = txtRemarks.getText().toString().replace("\r", "").replace("\n", "");
                scan.Batch = txtBatch.getText().toString().replace("\r", "").replace("\n", "");
                String expiry_date = txtExpiry.getText().toString().replace("\r", "").replace("\n", "");
                try {
                    // Expects yyyyMM or yyyyMMdd digits. "202503" becomes March 1 2025 and
                    // "20250315" becomes March 15 2025. Text shorter than 6 characters, or text
                    // that fails to parse or names an invalid date such as month 13, leaves Expiry
                    // unset because the empty catch swallows the error.
                    if (expiry_date.length() >= 6) {
                        Integer year = Integer.parseInt(expiry_date.substring(0, 4));
                        Integer month = Integer.parseInt(expiry_date.substring(4, 6));
                        Integer day = 1;
                        if (expiry_date.length() >= 8)
                            day = Integer.parseInt(expiry_date.substring(6, 8));
                        scan.Expiry = LocalDateTime.of(year, month, day, 0, 0);
                    }
                }
                catch (Exception ex) {};
                if (last_search_result == null) {
                    // With no lookup result the scan always counts as not found, so it is excluded
                    // from exports unless not-found products are exported.
                    scan.Found = false;
                } else {
                    scan.Found = last_search_result.found;
                }
                boolean success = db.Add_Scan(scan);
                if (success) {
                    // Clearing the result forces a fresh search before the next save. The found
                    // counter goes up only for found scans, which matches how Load_No_Of_Scans
                    // splits the two totals.
                    last_search_result = null;
                    common.Show_Toast(getApplicationContext(), "Barcode Saved", Toast.LENGTH_SHORT);
                    Update_Total_No_Of_Scans(++Total_No_Of_Scans);
                    if (scan.Found)
                        Update_No_Of_Scans_Found(++No_Of_Scans_Found);
                    Common.Show_Keyboard(txtBarcode);
                    Clear_All_Fields();
                } else {
                    // On failure the fields are kept, so the user can retry without typing
                    // everything again.
                    Common.Show_Dialog(this,"Error in DatabaseHandler.Add_Scan", "Failed to add scan");
                }
            }
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private void Clear_All_Fields() {
        try {
            txtQty.setText("");
            txtBatch.setText("");
            txtExpiry.setText("");
            txtRemarks.setText("");
            // The barcode field is cleared last and takes focus, ready for the next scan. The
            // product description label is not cleared.
            txtBarcode.setText("");
            txtBarcode.requestFocus();
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    TextView.OnEditorActionListener txtBarcode_enter_key_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            boolean handled_returned_to_enter_key_listener = true;
            // && binds tighter than ||, so a hardware Enter (IME_NULL) counts only on key-up,
            // while the send, done and next soft-keyboard actions count on any event. The value
            // returned comes from Process_Barcode.
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                handled_returned_to_enter_key_listener = txtBarcode_Enter_Clicked();
            }
            return handled_returned_to_enter_key_listener;
        }
    };

    protected boolean txtBarcode_Enter_Clicked() {
        boolean handled_returned_to_enter_key_listener = true;
        try {
            String barcode = txtBarcode.getText().toString();
            handled_returned_to_enter_key_listener = Process_Barcode(barcode);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
        return handled_returned_to_enter_key_listener;
    }

    private boolean Process_Barcode(String barcode) {
        boolean handled_returned_to_enter_key_listener = true;
        try {
            // Codes longer than 15 characters go to the pharmaceutical parser, but only when that
            // option is on. Every other code is searched as it stands, with line breaks removed.
            if (barcode.length() > 15 && Config.Process_Pharmaceutical_Barcodes(this))
                Process_Pharmaceutical(barcode);
            else {
                Search_Barcode(barcode.replace("\r","").replace("\n",""));
                // Focus moves to the first enabled capture field, in the order batch, expiry,
                // remarks, quantity. For the batch field, false is returned so the editor action
                // is left to the platform's default handling instead of focusing the field here.
                if (Capture_Batch) {
                    txtBatch.setText("");
                    handled_returned_to_enter_key_listener = false;
                }
                else if (Capture_Expiry) {
                    txtExpiry.setText("");
                    txtExpiry.requestFocus();
                }
                else if (Capture_Remarks) {
                    txtRemarks.setText("");
                    txtRemarks.requestFocus();
                }
                else if (Ask_For_Qty) {
                    txtQty.setText(default_qty);
                    txtQty.requestFocus();
                }
                else {
                    // When no extra field is captured at all, every scan is saved at once with
                    // quantity 1, without waiting for a second Enter.
                    txtQty.setText("1");
                    txtQty_Enter_Clicked();
                }
            }
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
        return handled_returned_to_enter_key_listener;
    }

    private void Process_Pharmaceutical(String barcode) {
        // Pharmaceutical splits the code into GTIN, batch number and expiry date. The GTIN is what
        // gets searched, and it also replaces the raw code in the barcode field.
        Pharmaceutical pharma = new Pharmaceutical(this);
        boolean success = pharma.Process_QRCode(barcode);
        Search_Barcode(pharma.GTIN);
        txtBatch.setText(pharma.batch_no);
        // Formats the expiry as "uuuuMM", for example July 2026 becomes "202607". That is the
        // six-digit form txtQty_Enter_Clicked parses back into a date.
        DateTimeFormatter formatters = DateTimeFormatter.ofPattern("uuuuMM");
        txtExpiry.setText(pharma.expiry_date.format(formatters));
        txtBarcode.setText(pharma.GTIN);
        // After a successful parse the user only has to enter a quantity. After a failed parse the
        // batch field is selected so the user can correct it.
        if (success) {
            txtQty.setText("");
            txtQty.requestFocus();
        } else {
            txtBatch.selectAll();
            txtBatch.requestFocus();
        }
    }

    private void Search_Barcode(String barcode) {
        try {
            if (search == null)
                search = new Search(this);
            last_search_result = search.Search_Barcode(barcode);
            // There are three outcomes. An error shows the error text, beeps and prefills the
            // default quantity. A not-found code shows, for example, "'123' not found", then beeps
            // and vibrates. A found code shows the full description.
            if (last_search_result.error_occurred) {
                lblProduct_Description.setText(last_search_result.error);
                common.Beep(600);
                txtQty.setText(default_qty);
            }
            else if (!last_search_result.found) {
                lblProduct_Description.setText("'"+barcode+"' not found");
                common.Beep(300);
                Common.Vibrate(this, 300);
            }
            else {
                lblProduct_Description.setText(last_search_result.Full_Description());
            }
        }
        catch (Exception ex){
            Error_Handler.Process_Error(this, ex);
            // Resetting the result after an exception makes the next save search again, instead of
            // reusing the result of an earlier barcode.
            last_search_result = null;
        }
    }

    TextView.OnEditorActionListener txtQty_enter_key_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            boolean handled = true;
            // Unlike the barcode listener, a hardware Enter counts here on key-down and the "next"
            // action is ignored. True is always returned, so the event is always consumed.
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                txtQty_Enter_Clicked();
            }
            return handled;
        }
    };

    public void btnLocation_User_Click(View view) {
        try {
            Intent intent_location_user = new Intent(this, Location_User_Activity.class);
            // The request code is matched in onActivityResult. Only RESULT_OK refreshes the label,
            // so a cancelled edit keeps the old text.
            startActivityForResult(intent_location_user, Constants.SHOW_LOCATION_USER_SCREEN);
        }
        catch (Exception ex){
            Error_Handler.Process_Error(this, ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the location/user request is handled here. Every result is still passed on to the
        // superclass.
        switch (requestCode) {
            case Constants.SHOW_LOCATION_USER_SCREEN: {
                if (resultCode == RESULT_OK) {
                    Update_Location_User_Text();
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void Send_Export_File_By_Email() {
        try {
            // Cleared first so values from an earlier export can never be mailed. If the export
            // writes nothing, last_Filename_exported stays empty and no email is sent.
            last_Filename_exported = "";
            last_filename_only_wo_directories_exported = "";
            html_file_contents = "";
            Boolean success = Export_file("default_folder");
            if (success && !last_Filename_exported.isEmpty()) {
                List<String> lstAttachments = new ArrayList<String>();
                // Each attachment is encoded as "name|path". After a document-tree export the name
                // part is empty, because that writer does not set it.
                lstAttachments.add(last_filename_only_wo_directories_exported + "|" + last_Filename_exported);
                String subject = "Scans from handheld - " + last_filename_only_wo_directories_exported;
                //add html table
                //start of html table
                String message = "File attached<br><br><br>";
                // The HTML table is built only when export rows were collected, which happens only
                // in the Client_B layout. Otherwise the body stays "File attached". The Client_B
                // header has six columns and the default header has five.
                if (!html_file_contents.isEmpty()) {
                    switch (Customer_Specific_Settings.Customer) {
                        case "Client_B":
                            message = "<table border=1 style='border-spacing:0; border-collapse: collapse;'>" +
                                    "<TR><TH style='min-width:100px;'>BARCODE</TH><TH style='min-width:300px;'>DESCRIPTION</TH><TH style='min-width:100px;'>LOCATION</TH><TH style='min-width:80px;'>REMARKS</TH><TH style='min-width:100px;'>GIVEN</TH><TH>User</TH></TD>";
                            message += html_file_contents;
                            message += "</table>";
                            break;
                        default:
                            message = "<table border=1 style='border-spacing:0; border-collapse: collapse;'>" +
                                    "<TR><TH style='min-width:100px;'>BARCODE</TH><TH style='min-width:300px;'>DESCRIPTION</TH><TH style='min-width:100px;'>LOCATION</TH><TH style='min-width:80px;'>REMARKS</TH><TH style='min-width:100px;'></TH></TD>";
                            message += html_file_contents;
                            message += "</table>";
                            break;
                    }
                }
                //end of html table string
                Email_Sender email_sender = new Email_Sender(this);
                email_sender.Send_Email(subject, message, lstAttachments);
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private Boolean Export_file(String saving_location) {
        //saving_location can be "auto" or "default_folder"
        //"auto" location controlled by option "Export_Folder_URI"
        String selectQuery = "SELECT  Barcode, Qty, User, Location, Event_Date, Remarks, Description, Batch, Expiry, Field1, Field2, Field3, Field4, Field5 FROM " + "Scans";
        boolean success = true;
        try {
            common.Check_SDCard_Permissions(this);
            if (common.storage_card_ok) {
                boolean export_products_not_found = Config.Export_Products_Not_Found(this);
                boolean group_products = Config.Group_Products_By_Barcode(this);
                // the filter has to come before any group by clause
                String filter = export_products_not_found ? "" : " where found=1";
                if (group_products)
                    selectQuery = "SELECT  Barcode, sum(Qty) as Qty, max(User) as User, Location, max(Event_Date) as Event_Date, Remarks, Description, Batch, Expiry, Field1, Field2, Field3, Field4, Field5 FROM " + "Scans" + filter + " group by Barcode, Location, Remarks, Description, Batch, Expiry, Field1, Field2, Field3, Field4, Field5";
                else
                    selectQuery += filter;
                switch (Customer_Specific_Settings.Customer) {
                    case "Client_B":
                        // Client_B exports are sorted by Field3. The ORDER BY is appended after
                        // any filter and grouping clause.
                        selectQuery += " order by Field3 ";
                        break;
                }
                // A separate DatabaseHandler is opened for the export and closed at the end of
                // this method. The activity's db field is not touched here.
                DatabaseHandler db_handler = new DatabaseHandler(this);
                SQLiteDatabase file_database = db_handler.getReadableDatabase();
                Cursor cursor = file_database.rawQuery(selectQuery, null);
                String barcode_prefix = Config.Save_Prefix_Before_Barcode(this);
                // "auto" writes to the chosen document tree when Export_Folder_URI is set, and to
                // the default folder otherwise. "default_folder" and any other value always use
                // the default folder.
                switch (saving_location) {
                    case "auto":
                        if (Config.is_Export_Folder_URI(this))
                            success = Export_File_To_User_Selected_Folder_On_Storage_Card_v2(barcode_prefix, cursor);
                        else success = Export_File_To_Default_Folder_v2(saving_location, barcode_prefix, cursor);
                        break;
                    case "default_folder":
                    default:
                        success = Export_File_To_Default_Folder_v2(saving_location, barcode_prefix, cursor);
                        break;
                }
                cursor.close();
                // Scans are deleted only after a successful export. The counters are then reloaded
                // so the labels show the empty table.
                if (success && Config.Delete_Data_After_Export(this)) {
                    success = db_handler.Delete_All_Scans();
                    Load_No_Of_Recs_From_Dbase();
                }
                db_handler.close();
            } else {
                // When storage is not available, permission is requested and no file is written.
                // success stays true, and the email path relies on last_Filename_exported staying
                // empty to skip sending.
                common.Request_Permission_To_Acceess_StorageCard(this);
            }
        }
        catch (Exception ex) {
            success = false;
            Error_Handler.Process_Error(this, ex);
        }
        return success;
    }

    private boolean Export_File_To_User_Selected_Folder_On_Storage_Card_v2(String barcode_prefix, Cursor cursor) {
        try {
            String directory_to_store_file = Config.Export_Folder(this);
            String export_file_name = Get_Export_Filename();
            Uri uri = Uri.parse(directory_to_store_file);
            DocumentFile dfFolder = DocumentFile.fromTreeUri(this, uri);
            // Any existing SCANS.CSV is deleted first so that the rename to the fixed name, used
            // when no date is appended, does not clash with an old export.
            common.Delete_Export_File_If_Exists(this, "SCANS.CSV");
            // The data is written to BUFFER.CSV first and renamed only afterwards, so the export
            // name appears only once the writing is done.
            String filename = "BUFFER.CSV";
            DocumentFile newFile = dfFolder.createFile("text/CSV", filename);
            OutputStream out = getContentResolver().openOutputStream(newFile.getUri());
            if (!Write_Output_To_Stream(barcode_prefix, out, cursor))
                return false;
            newFile.renameTo(export_file_name);
            String actual_uri_filename = newFile.getUri().toString();
            // Decodes only %3A, %2F and %20, then keeps the text after the last colon. A URI
            // ending in "primary%3AExports%2FSCANS.CSV" yields "Exports/SCANS.CSV" for the media
            // rescan and the toast.
            String actual_full_uri_filename_decoded = actual_uri_filename.replace("%3A", ":").replace("%2F", "/").replace("%20", " ");
            String[] arrFile_Name = actual_full_uri_filename_decoded.split(":");
            String actual_filename = arrFile_Name[arrFile_Name.length - 1];
            common.Rescan_From_URI(this, actual_filename);
            // The full URI string is stored as the attachment path, and the bare name is left
            // empty.
            last_Filename_exported = actual_uri_filename;
            last_filename_only_wo_directories_exported = "";
            common.Show_Toast(getApplicationContext(), actual_filename, Toast.LENGTH_LONG);
            return true;
        }
        catch (Exception ex){
            Error_Handler.Process_Error(this, ex);
            return false;
        }
    }

    private boolean Export_File_To_Default_Folder_v2(String saving_location, String barcode_prefix, Cursor cursor) {
        try {
            String directory_to_store_file = common.Get_SDCard_Path(this);
            String filename = "BUFFER.CSV";
            String buffer_filename = directory_to_store_file + "/" + filename;
            String export_file_name = Get_Export_Filename();
            String full_filename = directory_to_store_file + "/" + export_file_name;
            final File folder = new File(directory_to_store_file);
            boolean success = true;
            if (!folder.exists()) {
                // The default folder is created when it is missing. If that fails, the method
                // skips writing and returns false.
                success = folder.mkdirs();
            }
            if (success) {
                // Both SCANS.CSV and BUFFER.CSV are removed first, so the new buffer starts empty
                // and a fixed-name move does not hit an existing target, which would raise
                // FileAlreadyExistsException.
                common.Delete_Export_File_If_Exists_v2(saving_location, this, "SCANS.CSV");
                common.Delete_Export_File_If_Exists_v2(saving_location, this, "BUFFER.CSV");
                FileOutputStream fos = new FileOutputStream(buffer_filename);
                success = Write_Output_To_Stream(barcode_prefix, fos, cursor);
                Path source = Paths.get(buffer_filename);
                // resolveSibling keeps the file in the same directory and only changes its name
                // from BUFFER.CSV to the export name.
                Files.move(source, source.resolveSibling(export_file_name));
                // Asks the media scanner to index the new file so other apps and a connected
                // computer can see it.
                MediaScannerConnection.scanFile(this, new String[]{full_filename}, null, null);
                // Both file names are recorded even when writing failed. Only the toast and the
                // return value depend on success.
                last_Filename_exported = full_filename;
                last_filename_only_wo_directories_exported = export_file_name;
                if (success)
                    common.Show_Toast(getApplicationContext(), "File exported to\r\n" + full_filename, Toast.LENGTH_LONG);
                return success;
            }
        }
        catch (NoSuchFileException nsfe){
            Error_Handler.Process_Error(this, nsfe, "File not found");
        }
        catch (FileAlreadyExistsException faee){
            Error_Handler.Process_Error(this, faee, "File already exists");
        }
        catch (Exception ex){
            Error_Handler.Process_Error(this, ex);
        }
        return false;
    }

    private String Get_Export_Filename() {
        String export_file_name = "SCANS";
        // Without the date option the name is always "SCANS.CSV". With it, "SCANS_" is followed by
        // the local time as yyyyMMdd_HHmmss.
        if (Config.Append_Date_To_Export_File(this)) {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
            export_file_name += "_" +LocalDateTime.now().format(dateTimeFormatter);
        }
        return export_file_name+".CSV";
    }

    /**
     * Writes one record per cursor row to the stream and returns true only when every row is
     * written and the stream is flushed. An empty cursor still succeeds and produces an empty
     * file.
     */
    private boolean Write_Output_To_Stream(String barcode_prefix, OutputStream out_stream, Cursor cursor){
        boolean success=false;
        try {
            boolean capture_location = Config.Capture_Location(this);
            boolean capture_user = Config.Capture_User(this);
            boolean capture_batch = Config.Capture_Batch(this);
            boolean capture_expiry = Config.Capture_Expiry(this);
            boolean capture_remarks = Config.Capture_Remarks(this);
            boolean export_description = Config.Export_Description(this);

            // The cursor must be moved to its first row before the loop. moveToFirst returns false
            // for an empty result, and then nothing is written.
            if (cursor.moveToFirst()) {
                do {
                    byte[] arrData = Get_Bytes_To_Write_From_Cursor(cursor, barcode_prefix, capture_location, capture_user, capture_batch, capture_expiry, capture_remarks, export_description);
                    out_stream.write(arrData);
                } while (cursor.moveToNext());
            }
            out_stream.flush();
            success = true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            common.Beep(300);
            common.Show_Toast(getApplicationContext(), "Unable to create file", Toast.LENGTH_LONG);
        }  catch (IOException e) {
            e.printStackTrace();
            common.Beep(300);
            common.Show_Toast(getApplicationContext(), "Unable to create folder", Toast.LENGTH_LONG);
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
            common.Show_Toast(this, "Unable to save file", 4000);
        }
        finally {
            // The stream is closed here on every path, so callers must not write to it afterwards.
            try {
                out_stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    private byte[] Get_Bytes_To_Write_From_Cursor(Cursor cursor, String barcode_prefix, boolean capture_location, boolean capture_user, boolean capture_batch, boolean capture_expiry, boolean capture_remarks, boolean export_description) {
        String location;
        String barcode;
        String qty;
        String user;
        String description;
        String field1;
        String field2;
        String field3;
        String field4;
        String field5;
        String remarks;
        long event_date_epoch_seconds;
        String batch;
        String expiry_date_str;
        LocalDateTime expiry_date=null;
        String scan_details;
        try {
            // The barcode prefix option is put in front of every exported barcode. The column
            // indices follow the SELECT built in Export_file.
            barcode = barcode_prefix + Get_String(cursor, 0);
            qty = Get_String(cursor, 1);
            user = Get_String(cursor, 2);
            location = Get_String(cursor, 3);
            // Event_Date is stored as epoch seconds and converted with a UTC offset, so no local
            // time-zone shift is applied.
            event_date_epoch_seconds = cursor.getLong( 4);
            remarks = Get_String(cursor, 5);
            description = Get_String(cursor, 6);
            batch = Get_String(cursor, 7);
            expiry_date_str = Get_String(cursor, 8);
            field1 = Get_String(cursor, 9);
            field2 = Get_String(cursor, 10);        //not used currently
            field3 = Get_String(cursor, 11);
            field4 = Get_String(cursor, 12);        //not used currently
            field5 = Get_String(cursor, 13);        //not used currently
            // A NULL expiry leaves expiry_date null, so every layout writes nothing for it. A
            // non-null expiry is read as epoch seconds in UTC.
            if (!cursor.isNull(8)){
                Long expiry_epoch_seconds = cursor.getLong(8);
                expiry_date = LocalDateTime.ofEpochSecond(expiry_epoch_seconds,0, ZoneOffset.UTC);
            }
            LocalDateTime event_date = LocalDateTime.ofEpochSecond(event_date_epoch_seconds,0, ZoneOffset.UTC);
            scan_details = "";

            DateTimeFormatter expiry_date_formatter;
            // Exported expiry dates look like "2026/07", month precision only.
            expiry_date_formatter = DateTimeFormatter.ofPattern("yyyy/MM");
            // Each customer setting picks its own field order. The default layout for barcode
            // "123", quantity "2" and location "A1", with only location capture on, gives
            // "123,2,A1".
            switch (Customer_Specific_Settings.Customer){
                case "Client_C":
                    scan_details = scan_details + barcode;
                    scan_details = scan_details + "," + batch;
                    scan_details = scan_details + "," + (expiry_date==null?"":expiry_date.format(expiry_date_formatter));
                    scan_details = scan_details + "," + qty;
                    scan_details = scan_details + "," + location;
                    scan_details = scan_details + "," + user;
                    break;
                case "Client_E":
                    scan_details = barcode;
                    if (capture_location) scan_details = scan_details + "," + location;
                    scan_details = scan_details + "," + qty;
                    if (capture_user) scan_details = scan_details + "," + user;
                    if (capture_batch) scan_details = scan_details + "," + batch;
                    // The expiry is attached with "|" rather than ",", and nothing at all is
                    // written when it is missing. The number of comma-separated columns therefore
                    // stays the same either way.
                    if (capture_expiry) scan_details = scan_details + (expiry_date==null?"":"|" + expiry_date.format(expiry_date_formatter));
                    if (export_description) scan_details = scan_details + "," + description;
                    if (capture_remarks) scan_details = scan_details + "," + remarks;
                    break;
                case "Client_A":
                    // Client_A writes two lines per scan: "0" + location + "|" + user, then "1" +
                    // barcode + "|" + qty + "|".
                    scan_details = scan_details + "0" + location + "|" + user + "\r\n";
                    scan_details = scan_details + "1" + barcode + "|" + qty + "|";
                    break;
                case "Client_D":
                    scan_details = scan_details + location;
                    scan_details = scan_details + "," + barcode;
                    scan_details = scan_details + "," + qty;
                    break;
                case "Client_B":
                    scan_details = scan_details + barcode;
                    scan_details = scan_details + "," + description;
                    scan_details = scan_details + "," + location;
                    scan_details = scan_details + "," + field3;
                    scan_details = scan_details + "," + qty;
                    scan_details = scan_details + "," + remarks;
                    scan_details = scan_details + "," + user;
                    // Besides the CSV line, Client_B appends an HTML table row for the email body.
                    // The values are HTML-encoded, and the fifth cell is left empty under the
                    // GIVEN header.
                    html_file_contents = html_file_contents + "<TR><TD style='padding-left:4px;padding-right:4px;'>" + TextUtils.htmlEncode(barcode) + "</TD>";
                    html_file_contents = html_file_contents + "<TD style='padding-left:4px;padding-right:4px;'>" + TextUtils.htmlEncode(description) + "</TD>";
                    html_file_contents = html_file_contents + "<TD style='padding-left:4px;padding-right:4px;'>" + TextUtils.htmlEncode(field3) + "</TD>";
                    html_file_contents = html_file_contents + "<TD style='padding-left:4px;padding-right:4px;'>" + TextUtils.htmlEncode(remarks) + "</TD>";
                    html_file_contents = html_file_contents + "<TD style='padding-left:4px;padding-right:4px;width:30px'></TD>";
                    html_file_contents = html_file_contents + "<TD style='padding-left:4px;padding-right:4px;'>" + TextUtils.htmlEncode(user) + "</TD>";
                    html_file_contents = html_file_contents +"</TR>\r\n";
                    break;
                case "Client_G":
                    scan_details = scan_details + field3;
                    scan_details = scan_details + "," + description;
                    scan_details = scan_details + "," + qty;
                    scan_details = scan_details + "," + barcode;
                    scan_details = scan_details + "," + remarks;
                    scan_details = scan_details + "," + location;
                    scan_details = scan_details + "," + user;
                    break;
                case "Client_F":
                    scan_details = barcode;
                    scan_details = scan_details + "," + qty;
                    scan_details = scan_details + "," + field1;
                    scan_details = scan_details + "," + description;
                    if (capture_location) scan_details = scan_details + "," + location;
                    if (capture_user) scan_details = scan_details + "," + user;
                    if (capture_batch) scan_details = scan_details + "," + batch;
                    if (capture_expiry) scan_details = scan_details + ( expiry_date==null?"":"|" + expiry_date.format(expiry_date_formatter));
                    if (export_description) scan_details = scan_details + "," + description;
                    if (capture_remarks) scan_details = scan_details + "," + remarks;
                    break;
                default:
                    scan_details = barcode + "," + qty;
                    if (capture_location) scan_details = scan_details + "," + location;
                    if (capture_user) scan_details = scan_details + "," + user;
                    if (capture_batch) scan_details = scan_details + "," + batch;
                    if (capture_expiry) scan_details = scan_details + (expiry_date==null?"":"|" + expiry_date.format(expiry_date_formatter));
                    if (export_description) scan_details = scan_details + "," + description;
                    if (capture_remarks) scan_details = scan_details + "," + remarks;
                    break;
            }
            // Every record, including the two-line Client_A record, ends with CRLF.
            scan_details = scan_details + "\r\n";
            // getBytes() uses the platform's default charset.
            return scan_details.getBytes();
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
            return null;
        }
    }

    /**
     * Returns "" for NULL columns, so the exported text never contains "null". It also removes CR
     * and LF so a stored value cannot split a CSV line.
     */
    private String Get_String(Cursor cursor, int position) {
        String output = cursor.getString(position);
        if (output == null) {
            output = "";
        } else {
            try {
                output = output.replace("\r", "").replace("\n", "");
            }
            catch (Exception ex) {
                Error_Handler.Process_Error(this, ex);
            }
        }
        return output;
    }
}
