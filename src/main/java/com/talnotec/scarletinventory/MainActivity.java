/*
 * Entry screen: on creation it checks the licence and builds the main menu only if the licence is
 * valid. Otherwise it launches Licence_Activity, then builds the menu when that activity returns
 * RESULT_OK, or finishes on any other result. Building the menu hides buttons by
 * Customer_Specific_Settings flags and Config settings, loads config from the database, and copies
 * a stock file from a configured document-tree folder to the path Search reads, deleting the
 * source. Click handlers each start one activity, and a return from settings re-evaluates button
 * visibility. Most errors are reported through Error_Handler.
 */
package com.talnotec.scarletinventory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a
     * returning settings screen from the licence form.
     */
    private static final int SETTINGS_REQUEST = 1;
    private static final int LICENCE_FORM = 2;
    /**
     * Created in onCreate before the licence check, since Licence_Validator receives it.
     */
    DatabaseHandler db_handler;
    /**
     * Kept as fields so onActivityResult can toggle them after settings change; they stay null
     * until Load_Main_App has run.
     */
    Button btnPrinting_Bluetooth = null;
    Button btnPrinting_Wifi = null;
    Button btnPrinting_Embedded = null;
    Button btnLocation_Transfer = null;
    Button btnUpdate_Product_Live = null;
    /**
     * Shared Common instance: it makes the storage permission check and receives the permission
     * outcome in storage_card_ok.
     */
    Common common = new Common();
    /**
     * Full path of BUFFER.CSV inside the folder returned by Common.Get_SDCard_Path, set in
     * Load_Main_App; a folder of /sd gives /sd/BUFFER.CSV.
     */
    String buffer_filename = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            db_handler = new DatabaseHandler(this);

            // When false, Check_Licence_OK has already launched Licence_Activity, and the menu is
            // built later from Process_Licence_Form_Result.
            boolean licence_ok = Check_Licence_OK();

            if (licence_ok) {
                Load_Main_App();
            }

        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    /**
     * Builds the main screen; it is reached only after a valid licence, either from onCreate or
     * after the licence form returns RESULT_OK.
     */
    private void Load_Main_App() {
        try {
            // The layout is set here rather than in onCreate, so nothing is shown until the
            // licence passes, and every findViewById below depends on it.
            setContentView(R.layout.activity_main);

            // Runs before any Customer_Specific_Settings flag is read in this method.
            Customer_Specific_Settings.Initialise();

            btnPrinting_Bluetooth = (Button) findViewById(R.id.btnBluetooth_Printing);
            // Every check in this method can only hide a button and none makes one visible, so a
            // button shows only if all checks that concern it pass.
            if (!Config.Show_Bluetooth_Printing_In_Main_Menu(this)) {
                btnPrinting_Bluetooth.setVisibility(View.GONE);
            }

            btnPrinting_Wifi = (Button) findViewById(R.id.btnWifi_Printing);
            if (!Config.Show_Wifi_Printing_In_Main_Menu(this)) {
                btnPrinting_Wifi.setVisibility(View.GONE);
            }

            btnPrinting_Embedded = (Button) findViewById(R.id.btnPrint_Embedded_Printing);
            if (!Config.Show_Embedded_Printing_In_Main_Menu(this)) {
                btnPrinting_Embedded.setVisibility(View.GONE);
            }

            btnLocation_Transfer = (Button) findViewById(R.id.btnLocation_Transfer);
            if (!Config.Show_Location_Transfer_In_Main_Menu(this)) {
                btnLocation_Transfer.setVisibility(View.GONE);
            }

            btnUpdate_Product_Live = (Button) findViewById(R.id.btnUpdate_Product_Live);
            // Hidden if either the customer build does not offer this option or the user's Config
            // setting is off.
            if (!Customer_Specific_Settings.show_option_show_update_product_on_server_in_settings_main_menu  || !Config.Show_Update_Product_Live_In_Main_Menu(this)) {
                btnUpdate_Product_Live.setVisibility(View.GONE);
            }

            if (!Customer_Specific_Settings.show_main_menu_button_price_check) {
                Button btnPrice_Check = (Button) findViewById(R.id.btnPrice_Check);
                btnPrice_Check.setVisibility(View.GONE);
            }

            // Second check on the location transfer button: it stays visible only when both the
            // customer flag and the Config setting allow it.
            if (!Customer_Specific_Settings.show_option_show_location_transfer_in_settings_main_menu || !Config.Show_Location_Transfer_In_Main_Menu(this)) {
                btnLocation_Transfer.setVisibility(View.GONE);
            }

            // Customer flags can hide the printing buttons even when the Config settings above
            // left them visible.
            if (!Customer_Specific_Settings.show_main_menu_button_printing_wifi) {
                findViewById(R.id.btnWifi_Printing).setVisibility(View.GONE);
            }
            if (!Customer_Specific_Settings.show_main_menu_button_printing_bluetooth) {
                findViewById(R.id.btnBluetooth_Printing).setVisibility(View.GONE);
            }
            if (!Customer_Specific_Settings.show_main_menu_button_printing_embedded) {
                findViewById(R.id.btnPrint_Embedded_Printing).setVisibility(View.GONE);
            }

            // The answer to any permission request made here arrives in onRequestPermissionsResult
            // under Common.SD_CARD_ACCESS_PERMISSION_REQUEST_CODE.
            common.Check_SDCard_Permissions(MainActivity.this);

            // Loads config values from the database before the stock file copy below consults
            // Config.
            db_handler.Load_Config();

            // If the stock_file_folder_uri has been set, then the file has to be COPIED to a new location.

            try {
                Move_Stock_File_To_Where_It_Is_Read();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String directory_to_store_file = Common.Get_SDCard_Path(this);
            buffer_filename = directory_to_store_file + "/BUFFER.CSV";

            // This means that the keyboard does NOT open automatically
            this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled; results for any other code are ignored.
        switch (requestCode) {
            case Common.SD_CARD_ACCESS_PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as when the request is cancelled, counts as denied;
                // only the first permission's result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    common.storage_card_ok = true;
                } else {
                    common.storage_card_ok = false;
                    Common.Show_Toast(this, "You will not be able to export files if you do not give the application rights to access the storage folders", Toast.LENGTH_LONG);
                }
                break;
        }
    }

    /**
     * Returns whether the licence is valid; when it is not, it also starts Licence_Activity for
     * result under LICENCE_FORM with the device ID and a code generated from it. An exception
     * leaves the result false.
     */
    private boolean Check_Licence_OK()
    {
        boolean licence_ok = false;
        try {
            // If the licence is not valid, a code is generated for this device
            //   and passed to the licence form.
            Licence_Validator licence = new Licence_Validator(this, db_handler);
            licence_ok = licence.Licence_OK();

            if (!licence_ok) {
                // The licence_key_form has to be started with the Android ID
                String android_id = licence.Get_Device_ID();
                Intent intent = new Intent(MainActivity.this, Licence_Activity.class);
                intent.putExtra("Android_ID", android_id);
                intent.putExtra("Licence_Code", licence.Generate_Code(android_id));
                startActivityForResult(intent, LICENCE_FORM);
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
        return licence_ok;
    }

    public void btnScanning_Click(View v) {
        try {

            Intent intent;
            // BuildConfig.Customer is fixed when the app is built; AM_Mangion gets its own
            // scanning screen, and every other value uses Scanning_Activity.
            switch (BuildConfig.Customer) {
                case "AM_Mangion":
                    intent = new Intent(MainActivity.this, Scanning_Activity_AMMangion.class);
                    break;
                default:
                    intent = new Intent(MainActivity.this, Scanning_Activity.class);
                    break;
            }
            startActivity(intent);

        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }

    public void btnPrice_Check_Click(View v) {
        try {

            Intent intent = new Intent(MainActivity.this, Price_Check_Activity.class);
            startActivity(intent);

        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }


    @Override public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main_menu, menu);

            // The read stock file item appears only when the customer build enables the network
            // category.
            if(!Customer_Specific_Settings.show_category_network) {
                menu.findItem(R.id.mnuRead_Stock_File).setVisible(false);
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
        // Returns true so the menu is shown, even if setting it up threw.
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.mnuSettings:
                    Intent intSettings = new Intent(this, Settings_Activity.class);
                    // Started for result so onActivityResult can refresh button visibility on
                    // return.
                    startActivityForResult(intSettings, SETTINGS_REQUEST);
                    break;
                case R.id.mnuRead_Stock_File:
                    Intent intRead_Stock_File = new Intent(this, Read_File_Activity.class);
                    startActivity(intRead_Stock_File);
                    break;
                case R.id.mnuAbout:
                    Intent intAbout = new Intent(this, About_Activity.class);
                    startActivity(intAbout);
                    break;
            }
        } catch (Exception ex)
        {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
        // Every item, recognised or not, reports as handled; the superclass is never consulted.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        try {
            super.onActivityResult(requestCode, resultCode, resultData);
            // A return from settings re-evaluates the buttons whatever its resultCode, and unlike
            // Load_Main_App this path can make them visible again. Each printing button needs its
            // Config setting, show_category_printing and its own customer flag; location transfer
            // and product update need their Config setting and customer option.
            switch (requestCode) {
                case SETTINGS_REQUEST:
                    if (Config.Show_Bluetooth_Printing_In_Main_Menu(this) && Customer_Specific_Settings.show_category_printing && Customer_Specific_Settings.show_main_menu_button_printing_bluetooth) {
                        btnPrinting_Bluetooth.setVisibility(View.VISIBLE);
                    } else {
                        btnPrinting_Bluetooth.setVisibility(View.GONE);
                    }

                    if (Config.Show_Wifi_Printing_In_Main_Menu(this) && Customer_Specific_Settings.show_category_printing && Customer_Specific_Settings.show_main_menu_button_printing_wifi) {
                        btnPrinting_Wifi.setVisibility(View.VISIBLE);
                    } else {
                        btnPrinting_Wifi.setVisibility(View.GONE);
                    }

                    if (Config.Show_Embedded_Printing_In_Main_Menu(this) && Customer_Specific_Settings.show_category_printing && Customer_Specific_Settings.show_main_menu_button_printing_embedded) {
                        btnPrinting_Embedded.setVisibility(View.VISIBLE);
                    } else {
                        btnPrinting_Embedded.setVisibility(View.GONE);
                    }

                    if (Config.Show_Location_Transfer_In_Main_Menu(this) && Customer_Specific_Settings.show_option_show_location_transfer_in_settings_main_menu) {
                        btnLocation_Transfer.setVisibility(View.VISIBLE);
                    } else {
                        btnLocation_Transfer.setVisibility(View.GONE);
                    }

                    if (Config.Show_Update_Product_Live_In_Main_Menu(this) && Customer_Specific_Settings.show_option_show_update_product_on_server_in_settings_main_menu) {
                        btnUpdate_Product_Live.setVisibility(View.VISIBLE);
                    } else {
                        btnUpdate_Product_Live.setVisibility(View.GONE);
                    }

                    break;
                case LICENCE_FORM:
                    // Decides whether the main menu is built or the activity closes.
                    Process_Licence_Form_Result(resultCode, resultData);
                    break;
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }

    }

    // ---------------------------------------------------------------------------------------------
    private void Move_Stock_File_To_Where_It_Is_Read() throws IOException {
        // Copies the stock file named by Config from the configured document-tree folder to the
        // path a Search reads, then deletes the source; nothing happens unless the folder setting
        // is a URI.
        try {
            if (Config.is_Stock_File_Folder_URI(this)) {
                // Get the folder, and find the file
                Uri source_folder_uri = Uri.parse(Config.Stock_File_Folder(this));
                DocumentFile folder = DocumentFile.fromTreeUri(this, source_folder_uri);
                DocumentFile[] files_in_folder = folder.listFiles();
                String stock_file_name = "";
                // Names match case-insensitively; the first match wins, and its exact on-device
                // spelling is kept for findFile.
                for (DocumentFile file_in_folder : files_in_folder) {
                    String filename = file_in_folder.getName();
                    if (filename.equalsIgnoreCase(Config.Stock_File_Name(this))) {
                        stock_file_name = filename;
                        break;
                    }
                }

                // The file in the URI directory must be OPENED and COPIED to the file that is read by the search
                // and then DELETED
                if (!stock_file_name.equalsIgnoreCase("")) {
                    // An empty name means no file matched, so nothing is copied or deleted;
                    // otherwise the file is looked up again by the name exactly as listed.
                    DocumentFile stock_file = folder.findFile(stock_file_name);

                    boolean stock_file_exists = stock_file.exists();
                    if (stock_file_exists) {

                        Search search = new Search(this);
                        File ouput_file = new File(search.filename);
                        // Opening the FileOutputStream replaces any existing file at
                        // search.filename. Both streams are closed on every path.
                        try (InputStream source_stream = getContentResolver().openInputStream(stock_file.getUri());
                             OutputStream output_stream = new FileOutputStream(ouput_file)) {

                            // Copies in 4096-byte chunks and writes only the bytes each read
                            // returned: a 10000-byte file goes out as 4096, 4096 and 1808.
                            byte[] buffer = new byte[4 * 1024]; // or other buffer size
                            int read;

                            while ((read = source_stream.read(buffer)) != -1) {
                                output_stream.write(buffer, 0, read);
                            }
                        }
                    }
                    // Runs only after both streams have closed; if the copy throws, control jumps
                    // to the catch below and the source file is kept.
                    stock_file.delete();
                }
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void Delete_Export_File_If_Exists(String filename) {
        // Removes filename from the export folder, through DocumentFile when the folder setting is
        // a tree URI and through java.io.File otherwise; a missing file is skipped without error.
        try {

            String folder_name = Config.Export_Folder(this);

            if (Config.is_Export_Folder_URI(this)) {
                // Folder is URI, so search using that way
                Uri source_folder_uri = Uri.parse(folder_name);
                DocumentFile folder = DocumentFile.fromTreeUri(this, source_folder_uri);
                DocumentFile stock_file = folder.findFile(filename);
                // findFile returns null when no child has that name, hence both checks.
                if (stock_file != null && stock_file.exists()) {
                    stock_file.delete();
                }
            } else {
                // For example, folder /exports and name a.csv give /exports/a.csv.
                String fileName = folder_name + "/" + filename;

                File myFile = new File(fileName);

                if (myFile.exists()) {
                    myFile.delete();
                }
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }




    public void btnTest_Click(View v) throws IOException {
    }

    /**
     * RESULT_OK builds the menu that onCreate skipped; any other result, such as backing out of
     * the licence screen with RESULT_CANCELED, finishes this activity.
     */
    private void Process_Licence_Form_Result(int resultCode, Intent resultData)
    {
        try {
            if (resultCode == RESULT_OK) {
                // At this point, the app can be loaded, as the licence was processed OK
                Load_Main_App();
            } else {
                finish();
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }

    public void btnWifi_Printing_Click(View v) {
        try {

            Intent intent = new Intent(MainActivity.this, Printing_Wifi_Activity.class);
            startActivity(intent);

        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }

    public void btnPrinting_Bluetooth_Click(View v) throws IOException {
        try {

            Intent intent = new Intent(MainActivity.this, Printing_Bluetooth_Activity.class);
            startActivity(intent);
        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }

    public void btnEmbedded_Printing_Click(View v) {
        try {

            // NF5502
            // Zebra ZQ320

            String printer_driver = Config.Printer_Driver(this);
            Class printer_class = null;

            // Only these two driver values map to an activity; any other leaves printer_class
            // null.
            switch (printer_driver) {
                case "nf5502":
                    printer_class = Printing_NF5502_Activity.class;
                    break;
                case "zebra_zq320":
                    printer_class = Printing_Zebra_ZQ320_Bluetooth.class;
                    break;
            }

            Intent intent = new Intent(MainActivity.this, printer_class);
            startActivity(intent);
        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }

    public void btnLocation_Transfer_Click(View v) {
        try {

            Intent intent = new Intent(MainActivity.this, Location_Transfer_Activity.class);
            startActivity(intent);

        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }


    public void btnUpdate_Product_On_Server_Click(View v) {
        try {

            Intent intent = new Intent(MainActivity.this, Update_Product_On_Server_Activity.class);
            startActivity(intent);

        } catch (Exception ex) {
            Error_Handler.Process_Error(MainActivity.this, ex);
        }
    }


}
