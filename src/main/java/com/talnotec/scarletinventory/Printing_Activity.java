/*
 * Runs a label-printing screen where the user scans or types a barcode, the product is looked up,
 * a quantity is entered, and Print passes the product's description and five fields to
 * Print_Label. On creation, label templates are read as JSON text from label.cfg on the SD card
 * path, or written there from built-in defaults if the file is missing. Semicolon-prefixed and
 * blank lines are stripped, the text is parsed with Gson, and the first active template is kept in
 * printing_label. last_search_result links the two input steps: the barcode Enter handler fills it
 * and Print reads it, so a search must come before printing. The base Print_Label does nothing, so
 * output only happens through an override, and Replace_Variable_With_Contents is available to fill
 * template placeholders.
 */
package com.talnotec.scarletinventory;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Printing_Activity extends AppCompatActivity
{

    /**
     * Request code passed to startActivityForResult for the settings screen; onActivityResult
     * matches on it to know when to re-read settings.
     */
    private static final int SETTINGS_REQUEST = 1;
    EditText txtBarcode;
    TextView lblProduct_Description;
    EditText txtQty;
    /**
     * Holds the raw label.cfg text, then the same text with comment and blank lines removed; this
     * is the JSON that Process_Label_File parses.
     */
    String label_template = "";

    private Toolbar tool_bar;

    Common common = new Common();
    /**
     * Filled by txtBarcode_Enter_Clicked and read by Print. It stays null until the first barcode
     * search, so printing before any scan throws inside Print and goes to Error_Handler.
     */
    Search_Result last_search_result = null;

    /**
     * Read in onCreate and again after the settings screen returns; when true, pressing Enter in
     * the quantity box prints straight away.
     */
    Boolean print_immediately_after_quantity_update = false;

    String label_filename = "label.cfg";

    List<Printing_Label_Template> lstLabel_Templates = new ArrayList<>();
    /**
     * First template with active set to true, in file order. If no template is active it keeps its
     * earlier value, which is null on first load.
     */
    Printing_Label_Template printing_label = null;

    Boolean show_print_label = false;
    ImageView imgLabel = null;
    /**
     * Read only in onCreate, so a change made on the settings screen takes effect the next time
     * this activity is created.
     */
    Boolean move_cursor_to_qty_after_scanning_barcode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);
            // The theme is set after super.onCreate but before setContentView, so the inflated
            // layout uses it.
            this.setTheme(R.style.Theme_Scanner_NoActionBar);
            setContentView(R.layout.activity_printing);

            txtBarcode = (EditText) findViewById(R.id.txtBarcode);
            txtBarcode.setOnEditorActionListener(txtBarcode_enter_key_listener);
            lblProduct_Description = (TextView) findViewById(R.id.lblProduct_Description);
            txtQty = (EditText) findViewById(R.id.txtQty);
            txtQty.setOnEditorActionListener(txtQty_enter_key_listener);
            imgLabel = (ImageView) findViewById(R.id.imgLabel_To_Print);

            tool_bar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(tool_bar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            tool_bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(); // close this activity and return to the previous activity (if there is any)
                    Common.Hide_Keyboard(v); // hide the keyboard
                }
            });

            // Templates are loaded before any printing can happen, so printing_label is in place
            // by the time the user can reach Print.
            Load_Label_Template();

            Set_Print_Label_Visibility();

            print_immediately_after_quantity_update = Config.Print_Immediately_After_Quantity_Update(this);
            move_cursor_to_qty_after_scanning_barcode = Config.Move_Cursor_To_Qty_After_Scanning_Barcode(this);

            // Only read here, so switching the barcode box to numeric input needs the activity to
            // be recreated.
            if (Config.Barcode_Contains_Only_Numbers(this)) txtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);

            txtBarcode.requestFocus(); // focus the barcode

            // Opens the soft keyboard on the barcode box so the user can type or scan right away.
            Common.Show_Keyboard_On_Create(txtBarcode); // show the keyboard

        } catch(Exception ex)
        {
            Error_Handler.Process_Error(this, ex);
        }
    }

    // Convert the label template file into a single string with all lines concatenated together
    private String Read_Label_Template_From_File(File file) throws IOException {
        // On a read error the lines collected so far are returned, and may be empty.
        String file_contents = "";

        try {

            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                // Every line is re-ended with \r\n whatever terminator the file used, so files
                // with LF-only endings still split correctly in
                // Remove_Unnecessary_Lines_From_Template.
                file_contents += line + "\r\n";
            }

            fr.close();

        } catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }

        return file_contents;

    }

    // Replace any <variables> in the line with their associated values
    public String Replace_Variable_With_Contents(String s, int qty, String barcode, String description, String field1, String field2, String field3, String field4, String field5)
    {
        // Each placeholder is swapped with String.replace, which replaces every occurrence.
        // Example: "<qty> x <barcode>" with qty 3 and barcode "123" gives "3 x 123". Placeholders
        // not listed here stay as literal text.
        String msg_to_send = s;

        try
        {
            msg_to_send = msg_to_send.replace("<qty>", String.valueOf(qty));
            // A null value makes String.replace throw; Error_Handler gets the exception and the
            // string is returned with only the replacements done before that point.
            msg_to_send = msg_to_send.replace("<barcode>", barcode);
            msg_to_send = msg_to_send.replace("<description>", description);
            msg_to_send = msg_to_send.replace("<field1>", field1);
            msg_to_send = msg_to_send.replace("<field2>", field2);
            msg_to_send = msg_to_send.replace("<field3>", field3);
            msg_to_send = msg_to_send.replace("<field4>", field4);
            msg_to_send = msg_to_send.replace("<field5>", field5);

        } catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }

        return msg_to_send;
    }

    public void Process_Label_File(String file_contents_json) {
        try {
            Gson gson = new Gson();
            // The file must hold a JSON array of template objects; a single object or malformed
            // JSON throws, and Error_Handler handles it.
            Printing_Label_Template[] arrLabel_Templates = gson.fromJson(file_contents_json, Printing_Label_Template[].class);
            // The list is rebuilt from scratch, so templates from an earlier load are dropped
            // rather than added to.
            lstLabel_Templates = new ArrayList<Printing_Label_Template>();
            for (Printing_Label_Template template: arrLabel_Templates) {
                if (template.active) {
                    lstLabel_Templates.add(template);
                }
            }
            if (!lstLabel_Templates.isEmpty()) {
                printing_label = lstLabel_Templates.get(0);
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    // take the content of label_template, split it into lines, remove any lines that start with a semicolon or are blank, then put them
    // back together again into a single string (note that each line is terminated with \r\n)
    private void Remove_Unnecessary_Lines_From_Template() {
        try
        {
            String result = "";
            // Splits on the exact \r\n pair that Read_Label_Template_From_File and
            // Get_Default_Label_Template put after each line.
            String[] arrLabel_Template = label_template.split("\r\n");
            for (String line: arrLabel_Template) {
                // Only a semicolon in the first column marks a comment; a line with spaces before
                // the semicolon is kept. Example: "; note\r\n\r\n[\r\n" becomes "[\r\n".
                if (!line.startsWith(";")) {
                    if (!line.isEmpty()) {
                        result += line + "\r\n";
                    }
                }
            }
            label_template = result;
        } catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private void Load_Label_Template()
    {
        try
        {
            // The template file always lives at the SD card path from Common, named by
            // label_filename.
            String filename = Common.Get_SDCard_Path(this) + "/" + label_filename;

            File file = new File(filename);
            if (!file.exists()) {
                Create_Default_Label_File(filename);
            }

            // exists() is checked again because creating the default file may have failed. In that
            // case the built-in template is used from memory and the file stays absent, so the
            // next start tries to create it again.
            if (file.exists()) {
                label_template = Read_Label_Template_From_File(file); // read in each line of the label
                Remove_Unnecessary_Lines_From_Template();
            } else {
                label_template = Get_Default_Label_Template();
            }

            // Both branches arrive here with JSON text. The built-in template has no comment or
            // blank lines, so it does not need stripping.
            Process_Label_File(label_template);

        } catch(Exception ex)
        {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private void Create_Default_Label_File(String full_filename) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(full_filename)) {
            // Also sets label_template, but Load_Label_Template then overwrites it by reading the
            // file back. The file written here is therefore the same text that gets parsed.
            label_template = Get_Default_Label_Template();
            byte[] arrData = label_template.getBytes();
            fos.write(arrData);
            fos.close();

            // do a media scan so that Android sees the new file
            MediaScannerConnection.scanFile(this, new String[] { full_filename }, null, null);

        } catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    protected void txtBarcode_Enter_Clicked()
    {
        try {
            String barcode = txtBarcode.getText().toString();
            // Removes any CR or LF left in the field, for example from an Enter sent by input, so
            // it does not become part of the search key.
            barcode = barcode.replace("\r", "");
            barcode = barcode.replace("\n", "");

            Search search = new Search(this);
            last_search_result = search.Search_Barcode(barcode);

            // The result is checked in this order: an error is shown first, then not-found, then
            // the product description. Error and not-found call Beep with different arguments.
            if (last_search_result.error_occurred) {
                lblProduct_Description.setText(last_search_result.error);
                common.Beep(300);
            } else {
                if (!last_search_result.found) {
                    lblProduct_Description.setText("Product not found");
                    common.Beep(50);
                } else {
                    lblProduct_Description.setText(last_search_result.Full_Description());
                }
            }

            if (move_cursor_to_qty_after_scanning_barcode) {
                // The quantity is reset to 1 and selected, so typing a number replaces it and
                // pressing Enter at once prints a single label.
                txtQty.setText("1");
                txtQty.requestFocus(); // focus the qty
                txtQty.selectAll();
            } else {
                txtBarcode.requestFocus();
                txtBarcode.selectAll();
            }
        } catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    protected void txtQty_Enter_Clicked()
    {
        try {
            // With the setting off, Enter here only moves focus; the print button is then the only
            // way to print.
            if (print_immediately_after_quantity_update) {Print();}

            txtBarcode.requestFocus(); // focus the barcode again

            // Selecting the old barcode lets the next scan overwrite it instead of appending to
            // it.
            txtBarcode.selectAll(); // select any text in the barcode for easy replacement
        } catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }


    public void Print() {
        try {
            String barcode = txtBarcode.getText().toString();
            // Applies the same CR/LF stripping as txtBarcode_Enter_Clicked, so the printed barcode
            // matches the text that was searched.
            barcode = barcode.replace("\r", "");
            barcode = barcode.replace("\n", "");

            // A blank or non-numeric quantity throws NumberFormatException, which Error_Handler
            // handles, and nothing is printed.
            int qty = Integer.parseInt(txtQty.getText().toString());

            // Description and fields come from the last search and are trimmed. If the barcode
            // text was edited after searching, the barcode printed can differ from the product
            // whose description is printed.
            Print_Label(qty, barcode, last_search_result.item_description.trim(), last_search_result.field1.trim(), last_search_result.field2.trim(), last_search_result.field3.trim(), last_search_result.field4.trim(), last_search_result.field5.trim());
        } catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    public Printing_Activity()
    {
        // constructor
    }

    /**
     * The printer_driver argument is not used by this constructor.
     */
    public Printing_Activity(String printer_driver) {
        // constructor
    }

    /**
     * Receives already-trimmed values from Print. Template lookup and output belong to whatever
     * overrides this method.
     */
    public void Print_Label(int qty, String barcode, String description, String field1, String field2, String field3, String field4, String field5) {
        // do nothing (this gets overridden by the particular printer driver)
    }

    public String Get_Default_Label_Template() {
        // Builds a JSON array of three template objects, ending every line with \r\n like the file
        // reader does, so the same text parses whether it comes from disk or from memory. Only the
        // first object has active set to true, so Process_Label_File selects it as printing_label.
        // The "REM" entries label each text or barcode block.
        String template = "";
        template += "[\r\n";
        template += "  {\r\n";
        template += "    \"label\": \"Embedded Printer\",\r\n";
        template += "    \"printer\": \"NF5502\",\r\n";
        template += "    \"darkness\": 30,\r\n";
        template += "    \"width\": 386,\r\n";
        template += "    \"height\": 230,\r\n";
        template += "    \"reverse_before_print\": 3,\r\n";
        template += "    \"forward_after_print\": 100,\r\n";
        template += "    \"active\": true,\r\n";
        template += "    \"texts\": [\r\n";
        template += "      {\r\n";
        template += "        \"REM\": \"DESCRIPTION\",\r\n";
        template += "        \"text\": \"<description>\",\r\n";
        template += "        \"x\": 0,\r\n";
        template += "        \"y\": 30,\r\n";
        template += "        \"font\": \"1\",\r\n";
        template += "        \"font_size\": 20,\r\n";
        template += "        \"max_width\": 400,\r\n";
        template += "        \"max_lines\": 4,\r\n";
        template += "        \"space_between_lines\": 30,\r\n";
        template += "        \"bold\": false\r\n";
        template += "      },\r\n";
        template += "      {\r\n";
        template += "        \"REM\": \"PRICE\",\r\n";
        template += "        \"text\": \"€<field1>\",\r\n";
        template += "        \"x\": 240,\r\n";
        template += "        \"y\": 100,\r\n";
        template += "        \"font\": \"1\",\r\n";
        template += "        \"font_size\": 40,\r\n";
        template += "        \"max_width\": 400,\r\n";
        template += "        \"max_lines\": 1,\r\n";
        template += "        \"space_between_lines\": 3,\r\n";
        template += "        \"bold\": false\r\n";
        template += "      }\r\n";
        template += "    ],\r\n";
        template += "    \"barcodes\": [\r\n";
        template += "      {\r\n";
        template += "        \"REM\": \"BARCODE\",\r\n";
        template += "        \"barcode\": \"<barcode>\",\r\n";
        template += "        \"format\": \"CODE128\",\r\n"; // can be either EAN13 or CODE128
        template += "        \"x\": 10,\r\n";
        template += "        \"y\": 115,\r\n";
        template += "        \"width\": 375,\r\n";
        template += "        \"height\": 120,\r\n";
        template += "        \"show_number_underneath\": true\r\n";
        template += "      }\r\n";
        template += "    ]\r\n";
        template += "  },\r\n";


        // This object and the next one are written with active false, so Process_Label_File skips
        // them until the user edits label.cfg.
        template += "  {\r\n";
        template += "    \"label\": \"ZEBRA ZQ320 BT\",\r\n";
        template += "    \"printer\": \"ZEBRA_ZQ320\",\r\n";
        template += "    \"darkness\": 30,\r\n";
        template += "    \"width\": 386,\r\n";
        template += "    \"height\": 300,\r\n";
        template += "    \"forward_after_print\": 0,\r\n";
        template += "    \"active\": false,\r\n";
        template += "    \"texts\": [\r\n";
        template += "      {\r\n";
        template += "        \"text\": \"<description>\",\r\n";
        template += "        \"x\": 30,\r\n";
        template += "        \"y\": 30,\r\n";
        template += "        \"font\": \"1\",\r\n";
        template += "        \"font_size\": 30,\r\n";
        template += "        \"max_width\": 600,\r\n";
        template += "        \"max_lines\": 3,\r\n";
        template += "        \"bold\": false\r\n";
        template += "      },\r\n";
        template += "      {\r\n";
        template += "        \"text\": \"€<price>\",\r\n";
        template += "        \"x\": 30,\r\n";
        template += "        \"y\": 30,\r\n";
        template += "        \"font\": \"1\",\r\n";
        template += "        \"font_size\": 30,\r\n";
        template += "        \"max_width\": 600,\r\n";
        template += "        \"max_lines\": 3,\r\n";
        template += "        \"bold\": false\r\n";
        template += "      }\r\n";
        template += "    ],\r\n";
        template += "    \"barcodes\": [\r\n";
        template += "      {\r\n";
        template += "        \"barcode\": \"<barcode>\",\r\n";
        template += "        \"format\": \"CODE128\",\r\n";
        template += "        \"x\": 30,\r\n";
        template += "        \"y\": 30,\r\n";
        template += "        \"width\": 600,\r\n";
        template += "        \"height\": 3,\r\n";
        template += "        \"show_number_underneath\": \"1\"\r\n";
        template += "      }\r\n";
        template += "    ]\r\n";
        template += "  },\r\n";

        template += "  {\r\n";
        template += "    \"label\": \"Label Server\",\r\n";
        template += "    \"printer\": \"SERVER\",\r\n";
        template += "    \"darkness\": 30,\r\n";
        template += "    \"width\": 386,\r\n";
        template += "    \"height\": 300,\r\n";
        template += "    \"forward_after_print\": 0,\r\n";
        template += "    \"active\": false,\r\n";
        template += "    \"texts\": [\r\n";
        template += "      {\r\n";
        template += "        \"text\": \"<description>\",\r\n";
        template += "        \"x\": 30,\r\n";
        template += "        \"y\": 30,\r\n";
        template += "        \"font\": \"1\",\r\n";
        template += "        \"font_size\": 30,\r\n";
        template += "        \"max_width\": 600,\r\n";
        template += "        \"max_lines\": 3,\r\n";
        template += "        \"bold\": false\r\n";
        template += "      },\r\n";
        template += "      {\r\n";
        template += "        \"text\": \"€<price>\",\r\n";
        template += "        \"x\": 30,\r\n";
        template += "        \"y\": 30,\r\n";
        template += "        \"font\": \"1\",\r\n";
        template += "        \"font_size\": 30,\r\n";
        template += "        \"max_width\": 600,\r\n";
        template += "        \"max_lines\": 3,\r\n";
        template += "        \"bold\": false\r\n";
        template += "      }\r\n";
        template += "    ],\r\n";
        template += "    \"barcodes\": [\r\n";
        template += "      {\r\n";
        template += "        \"barcode\": \"<barcode>\",\r\n";
        template += "        \"format\": \"CODE128\",\r\n";
        template += "        \"x\": 30,\r\n";
        template += "        \"y\": 30,\r\n";
        template += "        \"width\": 600,\r\n";
        template += "        \"height\": 3,\r\n";
        template += "        \"show_number_underneath\": \"1\"\r\n";
        template += "      }\r\n";
        template += "    ]\r\n";
        template += "  }\r\n";

        template += "]\r\n";

        return template;
    }


    /**
     * Takes a View parameter, the signature an XML android:onClick attribute needs. It prints
     * whether or not print_immediately_after_quantity_update is set.
     */
    public void btnPrint_Click(View view)
    {
        try {
            Print();
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.printing_menu, menu);
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.mnuSettings:

                    // The settings screen is started for a result so that onActivityResult can
                    // re-read settings when it closes.
                    Intent intSettings = new Intent(this, Printing_Settings_Activity.class);
                    startActivityForResult(intSettings, SETTINGS_REQUEST);

                    break;

            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {

                // resultCode is ignored, so settings are re-read even if the user backs out. Only
                // these two settings are refreshed; the other settings and the label template stay
                // as loaded in onCreate.
                case SETTINGS_REQUEST:

                    print_immediately_after_quantity_update = Config.Print_Immediately_After_Quantity_Update(this);
                    Set_Print_Label_Visibility();

                    break;
            }

        } catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    public BarcodeFormat String_To_Barcode_Format(String barcode_format)
    {
        // "CODE128" and "128" map to CODE_128 and "EAN13" maps to EAN_13. Any other text also
        // gives CODE_128, and a null argument throws because a switch on a null String throws
        // NullPointerException.
        BarcodeFormat result = BarcodeFormat.CODE_128;


        switch (barcode_format)
        {
            case "CODE128":
            case "128":
                result = BarcodeFormat.CODE_128;
                break;
            case "EAN13":
                result = BarcodeFormat.EAN_13;
                break;
        }

        return result;
    }

    private void Set_Print_Label_Visibility() {
        try
        {
            show_print_label = Config.Show_Printing_Label(this);
            if (show_print_label) {
                imgLabel.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the image takes no layout space while hidden.
                imgLabel.setVisibility(View.GONE);
            }
        } catch(Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }

    }



    // ----------- event listeners ----------------
    TextView.OnEditorActionListener txtBarcode_enter_key_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            // Enter from a hardware keyboard or scanner arrives as IME_NULL with both a down and
            // an up event. Checking ACTION_DOWN runs the handler once per press.
            if ((actionId == EditorInfo.IME_NULL &&
                    event.getAction() == KeyEvent.ACTION_DOWN) ||
                    (actionId == EditorInfo.IME_ACTION_SEND) ||
                    (actionId == EditorInfo.IME_ACTION_DONE))
            {
                txtBarcode_Enter_Clicked();
            }

            // Returning true for every action ID also swallows actions such as IME_ACTION_NEXT, so
            // the default focus move does not happen.
            return true; // consumes the action
        }
    };

    TextView.OnEditorActionListener txtQty_enter_key_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            // Uses the same Enter detection as the barcode listener; checking ACTION_DOWN makes a
            // hardware Enter trigger txtQty_Enter_Clicked, and possibly a print, only once per key
            // press.
            if ((actionId == EditorInfo.IME_NULL &&
                    event.getAction() == KeyEvent.ACTION_DOWN) ||
                    (actionId == EditorInfo.IME_ACTION_SEND) ||
                    (actionId == EditorInfo.IME_ACTION_DONE))
            {
                txtQty_Enter_Clicked();
            }
            return true; // consumes the action
        }
    };


}
