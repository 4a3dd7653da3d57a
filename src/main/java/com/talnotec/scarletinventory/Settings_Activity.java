/*
 * The activity hosts a preference fragment built from the root preferences XML and closes itself
 * when the action bar's up arrow is pressed. The fragment finds its preferences by resource-string
 * keys and shows friendly names of the export and stock-file folders as their summaries. It lets
 * the user pick either folder through the system document-tree picker. The picker's answer comes
 * back in onActivityResult, which takes a persistable permission on the chosen tree and stores its
 * URI string, along with a flag saying the stored value is a URI rather than a plain path. Numeric
 * text preferences get a signed-number keyboard with their text preselected, and Set_Main_Menu
 * removes the items and whole categories that the Customer_Specific_Settings switches turn off.
 */
package com.talnotec.scarletinventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

public class Settings_Activity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult by the fragment. onActivityResult switches on
     * them to tell which folder picker answered, so the two values must stay distinct.
     */
    private static final int
            CHANGE_EXPORT_FOLDER_REQUEST = 1,
            CHANGE_STOCK_FILE_FOLDER_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);

            setContentView(R.layout.settings_activity);
            // A non-null bundle means the activity is being recreated and the fragment manager
            // restores the existing fragment itself. Adding another one here would stack a second
            // settings fragment in the container.
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.settings, new SettingsFragment())
                        .commit();
            }
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme provides no action bar, so the up
            // arrow is only enabled when one exists.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        catch (Exception ex){
            // Any failure during setup goes to the app's error handler instead of crashing the
            // activity.
            Error_Handler.Process_Error(this, ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The up arrow arrives as android.R.id.home, and finishing returns to whichever
                // activity opened the settings.
                case android.R.id.home:
                    finish();
                    break;
                default:
                    // do nothing
                    break;
            }
        }
        catch (Exception ex){
            Error_Handler.Process_Error(this, ex);
        }
        // True is returned for every item, unknown ones included, so every selection is reported
        // as handled.
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Kept as fields so the click listeners and onActivityResult can refresh the folder
         * summaries after the user picks or resets a folder.
         */
        Preference
                btnExport_Folder
                , btnReset_Export_Folder
                , btnStock_File_Folder
        ;
        /**
         * Assigned in onCreatePreferences. The result handlers, Set_Main_Menu and every catch
         * block rely on it having been set there first.
         */
        Context context;

        /**
         * Text preferences whose edit dialogs are set up in onCreatePreferences. Only the IP
         * address field keeps its default keyboard.
         */
        EditTextPreference
                txtWifi_Printing_Server_Port
                , txtWifi_Printing_Server_IP_Address
                , txtBarcode_Length
                , txtDescription_Length
                , txtField1_Length
                , txtField2_Length
                , txtField3_Length
                , txtField4_Length
                , txtField5_Length
                , txtDefault_Qty
        ;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            try{

                // Set first because the catch block below passes it to Error_Handler, even when a
                // later step fails.
                context = getContext();
                // The XML must be inflated before the findPreference calls, which would find
                // nothing without it.
                setPreferencesFromResource(R.xml.root_preferences, rootKey);

                // Each lookup uses the same string resource that the XML uses as the key. A key
                // missing from the XML yields null, so the setSummary or listener call below
                // throws; the catch then reports the error and the remaining setup is skipped.
                btnExport_Folder = findPreference(getString(R.string.export_folder_key));
                btnReset_Export_Folder = findPreference(getString(R.string.reset_export_folder_key));
                btnStock_File_Folder = findPreference(getString(R.string.stock_file_folder_key));

                txtWifi_Printing_Server_Port = findPreference(getString(R.string.wifi_printing_server_port_key));
                txtWifi_Printing_Server_IP_Address = findPreference(getString(R.string.wifi_printing_server_ip_key));
                txtBarcode_Length = findPreference(getString(R.string.barcode_length_key));
                txtDescription_Length = findPreference(getString(R.string.description_length_key));
                txtField1_Length = findPreference(getString(R.string.field1_length_key));
                txtField2_Length = findPreference(getString(R.string.field2_length_key));
                txtField3_Length = findPreference(getString(R.string.field3_length_key));
                txtField4_Length = findPreference(getString(R.string.field4_length_key));
                txtField5_Length = findPreference(getString(R.string.field5_length_key));
                txtDefault_Qty = findPreference(getString(R.string.default_qty_key));

                // Summaries show the folder name that Config gives, not the raw stored value,
                // which may be a content URI string.
                btnExport_Folder.setSummary(Config.Export_Folder_Friendly_Name(context));
                btnStock_File_Folder.setSummary(Config.Get_Stock_File_Folder_Friendly_Name(context));

                btnExport_Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // The chosen folder is delivered to this fragment's onActivityResult under
                        // CHANGE_EXPORT_FOLDER_REQUEST.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        startActivityForResult(intent, CHANGE_EXPORT_FOLDER_REQUEST);
                        return true;
                    }
                });
                btnReset_Export_Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Reset needs no picker: it writes the flag as false so readers treat the
                        // stored value as a plain path, then stores the SD card path from Common.
                        Context context = getContext();
                        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
                        // Since we provide an intent-based picker, we need to indicate whether we are
                        // returning a URI or a normal folder path (to the SD card).
                        //
                        prefs.edit().putBoolean(context.getString(R.string.is_export_folder_uri_key), false).apply();
                        prefs.edit().putString(context.getString(R.string.export_folder_key), Common.Get_SDCard_Path(context)).apply();
                        // Refreshed here immediately, because a reset produces no activity result
                        // that would update it later.
                        btnExport_Folder.setSummary(Config.Export_Folder_Friendly_Name(context));
                        return true;
                    }
                });
                btnStock_File_Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        // Same picker as the export folder, but tagged with the stock-file request
                        // code so the result is saved under the stock-file keys.
                        startActivityForResult(intent, CHANGE_STOCK_FILE_FOLDER_REQUEST);
                        return true;
                    }
                });
                // The bind listener runs each time the edit dialog is shown, so the keyboard type
                // and the selection are applied again on every open.
                txtWifi_Printing_Server_Port.setOnBindEditTextListener(editText -> Set_Decimal_And_Select_All(editText));
                // The IP address keeps its default input type, where a number-only keyboard would
                // not allow its dots; only the existing text is selected.
                txtWifi_Printing_Server_IP_Address.setOnBindEditTextListener(editText -> editText.selectAll());
                txtBarcode_Length.setOnBindEditTextListener(editText -> Set_Decimal_And_Select_All(editText));
                txtDescription_Length.setOnBindEditTextListener(editText -> Set_Decimal_And_Select_All(editText));
                txtField1_Length.setOnBindEditTextListener(editText -> Set_Decimal_And_Select_All(editText));
                txtField2_Length.setOnBindEditTextListener(editText -> Set_Decimal_And_Select_All(editText));
                txtField3_Length.setOnBindEditTextListener(editText -> Set_Decimal_And_Select_All(editText));
                txtField4_Length.setOnBindEditTextListener(editText -> Set_Decimal_And_Select_All(editText));
                txtField5_Length.setOnBindEditTextListener(editText -> Set_Decimal_And_Select_All(editText));
                txtDefault_Qty.setOnBindEditTextListener(editText -> Set_Decimal_And_Select_All(editText));

                // Runs last, after listeners have been attached to preferences it may remove.
                Set_Main_Menu();
            }
            catch (Exception ex){
                Error_Handler.Process_Error(context, ex);
            }
        }

        /**
         * The flags allow a leading minus sign but no decimal point: "-3" can be typed, while
         * "12.5" cannot. Selecting all lets a new value replace the old one without deleting it
         * first.
         */
        private void Set_Decimal_And_Select_All(EditText editText){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
            editText.selectAll();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode,
                                     Intent resultData) {
            try {
                super.onActivityResult(requestCode, resultCode, resultData);
                switch (requestCode) {
                    // The export summary is recomputed from Config even when the picker was
                    // cancelled. In that case it simply shows the unchanged stored folder again.
                    case CHANGE_EXPORT_FOLDER_REQUEST:
                        Process_Export_Folder_Result(resultCode, resultData);
                        btnExport_Folder.setSummary(Config.Export_Folder_Friendly_Name(getContext()));
                        break;
                    case CHANGE_STOCK_FILE_FOLDER_REQUEST:
                        // The stock-file summary is only updated inside the processor, which means
                        // only on RESULT_OK.
                        Process_Stock_File_Folder_Result(resultCode, resultData);
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
            catch (Exception ex){
                Error_Handler.Process_Error(context, ex);
            }
        }

        /**
         * Does nothing unless the result is RESULT_OK, so a cancelled picker leaves the stored
         * folder untouched.
         */
        private void Process_Stock_File_Folder_Result(int resultCode, Intent resultData) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri treeUri = resultData.getData();
                    String persistent_permission_uri = treeUri.toString();
                    DocumentFile.fromTreeUri(context, treeUri);
                    // Only the read and write grant bits are kept from the result flags, because
                    // takePersistableUriPermission accepts just those. Persisting the grant lets
                    // the app reach the tree again after a restart.
                    int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    // Persists the URI Permission.
                    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
                    // Since we provide an intent-based picker, we need to indicate whether we are
                    // returning a URI or a normal folder path (to the SD card).
                    //
                    prefs.edit().putBoolean(context.getString(R.string.is_stock_file_folder_uri_key), true).apply();
                    prefs.edit().putString(context.getString(R.string.stock_file_folder_key), persistent_permission_uri).apply();
                    // Update the summary:
                    String folder_name = Config.Stock_File_Folder(context);
                    // The value is read back through Config instead of using
                    // persistent_permission_uri directly, so the summary matches what Config
                    // returns for the saved value.
                    String friendly_folder_name = Common.Get_Friendly_Name(context, folder_name);
                    // Set the summary text.
                    btnStock_File_Folder.setSummary(friendly_folder_name);
                } catch (Exception ex) {
                    Error_Handler.Process_Error(context, ex);
                }
            }
        }

        /**
         * Mirrors the stock-file handler but uses the export keys. On RESULT_OK it takes the
         * permission, saves the URI flag and value, then sets the summary to the friendly name.
         */
        private void Process_Export_Folder_Result(int resultCode, Intent resultData) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri treeUri = resultData.getData();
                    String persistent_permission_uri = treeUri.toString();
                    DocumentFile.fromTreeUri(context, treeUri);
                    int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    // Persists the URI Permission.
                    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
                    // Since we provide an intent-based picker, we need to indicate whether we are
                    // returning a URI or a normal folder path (to the SD card).
                    //
                    prefs.edit().putBoolean(context.getString(R.string.is_export_folder_uri_key), true).apply();
                    prefs.edit().putString(context.getString(R.string.export_folder_key), persistent_permission_uri).apply();
                    // Update the summary:
                    String folder_name = Config.Export_Folder(context);
                    String friendly_folder_name = Common.Get_Friendly_Name(context, folder_name);
                    // Set the summary text.
                    btnExport_Folder.setSummary(friendly_folder_name);
                } catch (Exception ex) {
                    Error_Handler.Process_Error(context, ex);
                }
            }
        }

        /**
         * Each child is removed from the category expected to hold it. The wifi printing items
         * must sit in category_printing and the three switches in category_scanner, or they stay
         * visible.
         */
        private void Set_Main_Menu(){
            try {
                // These keys are literal strings, not resources, so they must match the keys
                // written in root_preferences. A missing one leaves its local null, the first
                // removal on it throws, and the catch stops every later removal.
                PreferenceScreen root_screen = findPreference("root_preferences_screen");
                PreferenceCategory  SCAN = findPreference("category_scanner");
                PreferenceCategory  PRINTING = findPreference("category_printing");
                PreferenceCategory  NETWORK = findPreference("category_network");
                PreferenceCategory  EMAIL = findPreference("category_email");
                PreferenceCategory  GENERAL = findPreference("category_general");

                // Hiding wifi printing also removes the server IP and port fields, not just the
                // main-menu switch.
                if (!Customer_Specific_Settings.show_main_menu_button_printing_wifi) {
                    SwitchPreferenceCompat btn = findPreference(getString(R.string.show_wifi_printing_in_main_menu_key));
                    PRINTING.removePreference(btn);
                    EditTextPreference txt = findPreference(getString(R.string.wifi_printing_server_ip_key));
                    PRINTING.removePreference(txt);
                    txt = findPreference(getString(R.string.wifi_printing_server_port_key));
                    PRINTING.removePreference(txt);
                }
                if (!Customer_Specific_Settings.show_option_process_pharmaceutical_barcodes) {
                    SwitchPreferenceCompat btn = findPreference(getString(R.string.process_pharmaceutical_barcodes_key));
                    SCAN.removePreference(btn);
                }
                if (!Customer_Specific_Settings.show_option_show_location_transfer_in_settings_main_menu) {
                    SwitchPreferenceCompat btn = findPreference(getString(R.string.show_location_transfer_in_main_menu_key));
                    SCAN.removePreference(btn);
                }
                if (!Customer_Specific_Settings.show_option_show_update_product_on_server_in_settings_main_menu) {
                    SwitchPreferenceCompat btn = findPreference(getString(R.string.show_update_product_on_server_in_main_menu_key));
                    SCAN.removePreference(btn);
                }
                // Removing a category hides it together with every child still inside it.
                if (!Customer_Specific_Settings.show_category_printing) {
                    root_screen.removePreference(PRINTING);
                }
                if (!Customer_Specific_Settings.show_category_network) {
                    root_screen.removePreference(NETWORK);
                }
                if (!Customer_Specific_Settings.show_category_email) {
                    root_screen.removePreference(EMAIL);
                }
                if (!Customer_Specific_Settings.show_category_general) {
                    root_screen.removePreference(GENERAL);
                }
            }
            catch (Exception ex){
                Error_Handler.Process_Error(context, ex);
            }
        }
    }
}
