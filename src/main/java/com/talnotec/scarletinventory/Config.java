/*
 * Exposes the app's settings as static members: a few mutable static fields that hold in-memory
 * state such as the current user, location and transfer locations, plus static getters that read
 * the default SharedPreferences. Most getters read one entry under a key taken from a string
 * resource, using a hard-coded or resource default as the fallback. Numeric settings are stored as
 * strings and parsed on each read. Each getter re-reads preferences on every call, so a changed
 * setting applies at the next call. Each getter with a try block sends any exception to
 * Error_Handler.Process_Error and returns its default.
 */
package com.talnotec.scarletinventory;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Has no instance state and no constructor logic, so every member is used statically, and any
 * assignment to a field is seen at once by all readers in the process.
 */
public class Config
{
    /**
     * User and Location are plain mutable statics that this class never saves, so they go back to
     * these literals whenever the process restarts.
     */
    public static String User = "user1";
    public static String Location = "loc1";
    /**
     * Starts false when the class loads; nothing in this class reads or writes it after that.
     */
    public static boolean Export_Time = false;
    /**
     * Both transfer locations start as empty strings rather than null, so a reader that runs
     * before any assignment gets "" and can call string methods on it.
     */
    public static String Location_Transfer_From = "";
	public static String Location_Transfer_To = "";
    /**
     * This GUID and the description below are independent statics; nothing here ties one to the
     * other, so each keeps whatever was last assigned to it.
     */
    public static String Update_Live_Server_Location_GUID = "00000000-0000-0000-0000-000000000000";
    public static String Update_Live_Server_Location_Description = "Unassigned";

    /**
     * Sets the pattern most getters follow: the local starts at the default and is also passed as
     * getBoolean's fallback. A missing key therefore returns false, and so does any exception. An
     * entry stored under the key as a non-boolean makes getBoolean throw ClassCastException, which
     * the catch absorbs.
     */
    public static boolean Capture_Remarks(Context context) {
        boolean capture_remarks = false;
        try
        {
            // Fetched on every call rather than cached, so a value changed in settings takes
            // effect the next time this method runs.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The key text comes from a string resource. Renaming that resource changes which
            // stored entry is read and leaves values saved under the old name unread.
            capture_remarks = preferences.getBoolean(context.getString(R.string.capture_remarks_key), capture_remarks);
        }
        catch (Exception e) {
            // After the handler runs, control falls through to the return, so the caller still
            // gets a value, here the false set above.
            Error_Handler.Process_Error(context, e);
        }
        return capture_remarks;
    }

    /**
     * Returned as the raw stored string and not parsed, so callers get "" when nothing is saved
     * and must handle both empty and non-numeric text themselves.
     */
    public static String Default_Quantity(Context context) {
        String default_qty = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            default_qty = preferences.getString(context.getString(R.string.default_qty_key), default_qty);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return default_qty;
    }

    /**
     * Defaults to false, so when the entry is missing or unreadable the exported data is kept.
     */
    public static boolean Delete_Data_After_Export(Context context) {
        boolean delete_data_after_export = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            delete_data_after_export = preferences.getBoolean(context.getString(R.string.delete_data_after_export_key), delete_data_after_export);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return delete_data_after_export;
    }

    /**
     * Returns the stored text or "" when none is saved; this method does not trim or validate it.
     */
    public static String Save_Prefix_Before_Barcode(Context context) {
        String prefix_to_save = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            prefix_to_save = preferences.getString(context.getString(R.string.save_prefix_before_barcode_key), prefix_to_save);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return prefix_to_save;
    }

    /**
     * The length is stored as a string, so it is read with getString and parsed rather than read
     * with getInt. getInt on a string entry would throw ClassCastException.
     */
    public static int Field1_Length(Context context) {
        int field1_length = 0;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // String.valueOf turns the initial 0 into "0" as the stored default, and 0 is also
            // passed as the second argument to Common.tryParseInt, unlike Barcode_Length, which
            // parses with Integer.parseInt directly.
            field1_length = Common.tryParseInt(preferences.getString(context.getString(R.string.field1_length_key), String.valueOf(field1_length)), 0);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field1_length;
    }

    /**
     * Works the same way as Field1_Length but reads its own key, so each of the five lengths is
     * set and parsed independently.
     */
    public static int Field2_Length(Context context) {
        int field2_length = 0;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            field2_length = Common.tryParseInt(preferences.getString(context.getString(R.string.field2_length_key), String.valueOf(field2_length)), 0);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field2_length;
    }

    /**
     * Same string-stored, tryParseInt-parsed pattern as the other field lengths, with 0 as the
     * starting value.
     */
    public static int Field3_Length(Context context) {
        int field3_length = 0;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            field3_length = Common.tryParseInt(preferences.getString(context.getString(R.string.field3_length_key), String.valueOf(field3_length)), 0);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field3_length;
    }

    public static int Field4_Length(Context context) {
        int field4_length = 0;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            field4_length = Common.tryParseInt(preferences.getString(context.getString(R.string.field4_length_key), String.valueOf(field4_length)), 0);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field4_length;
    }

    /**
     * Last of the five length getters; a change to the parsing rule must be made in all five,
     * since none calls another.
     */
    public static int Field5_Length(Context context) {
        int field5_length = 0;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            field5_length = Common.tryParseInt(preferences.getString(context.getString(R.string.field5_length_key), String.valueOf(field5_length)), 0);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field5_length;
    }

    /**
     * Labels are free text with an empty default, so an unset label comes back as "" rather than
     * null.
     */
    public static String Field1_Label(Context context) {
        String field1_label = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            field1_label = preferences.getString(context.getString(R.string.field1_label_key), field1_label);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field1_label;
    }

    /**
     * Same as Field1_Label, using the field2 label key.
     */
    public static String Field2_Label(Context context) {
        String field2_label = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            field2_label = preferences.getString(context.getString(R.string.field2_label_key), field2_label);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field2_label;
    }

    public static String Field3_Label(Context context) {
        String field3_label = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            field3_label = preferences.getString(context.getString(R.string.field3_label_key), field3_label);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field3_label;
    }

    public static String Field4_Label(Context context) {
        String field4_label = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            field4_label = preferences.getString(context.getString(R.string.field4_label_key), field4_label);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field4_label;
    }

    /**
     * Last of the five label getters; each label pairs with the length getter of the same number
     * only by naming, and nothing here links them.
     */
    public static String Field5_Label(Context context) {
        String field5_label = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            field5_label = preferences.getString(context.getString(R.string.field5_label_key), field5_label);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return field5_label;
    }

    /**
     * The four main-menu visibility flags all default to false, so each option stays hidden until
     * its setting is switched on.
     */
    public static boolean Show_Bluetooth_Printing_In_Main_Menu(Context context) {
        boolean show_bluetooth_printing_in_main_menu = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            show_bluetooth_printing_in_main_menu = preferences.getBoolean(context.getString(R.string.show_bluetooth_printing_in_main_menu_key), show_bluetooth_printing_in_main_menu);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return show_bluetooth_printing_in_main_menu;
    }

    public static boolean Show_Wifi_Printing_In_Main_Menu(Context context) {
        boolean show_wifi_printing_in_main_menu = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            show_wifi_printing_in_main_menu = preferences.getBoolean(context.getString(R.string.show_wifi_printing_in_main_menu_key), show_wifi_printing_in_main_menu);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return show_wifi_printing_in_main_menu;
    }

    public static boolean Show_Embedded_Printing_In_Main_Menu(Context context) {
        boolean show_embedded_printing_in_main_menu = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            show_embedded_printing_in_main_menu = preferences.getBoolean(context.getString(R.string.show_embedded_printing_in_main_menu_key), show_embedded_printing_in_main_menu);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return show_embedded_printing_in_main_menu;
    }

    /**
     * Same false default as the printing menu flags; an unreadable entry also hides the option.
     */
    public static boolean Show_Location_Transfer_In_Main_Menu(Context context) {
        boolean show_location_transfer_in_main_menu = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            show_location_transfer_in_main_menu = preferences.getBoolean(context.getString(R.string.show_location_transfer_in_main_menu_key), show_location_transfer_in_main_menu);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return show_location_transfer_in_main_menu;
    }

    /**
     * One of the few flags that default to true: with no stored value, barcodes are treated as
     * numbers only.
     */
    public static boolean Barcode_Contains_Only_Numbers(Context context) {
        boolean barcode_contains_only_numbers = true;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            barcode_contains_only_numbers = preferences.getBoolean(context.getString(R.string.barcode_contains_only_numbers_key), barcode_contains_only_numbers);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return barcode_contains_only_numbers;
    }

    /**
     * Defaults to false, so without a saved choice the export file name gets no date.
     */
    public static boolean Append_Date_To_Export_File(Context context) {
        boolean append_date_to_export_file = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            append_date_to_export_file = preferences.getBoolean(context.getString(R.string.append_date_to_export_file_key), append_date_to_export_file);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return append_date_to_export_file;
    }

    /**
     * Defaults to true, unlike the neighbouring export flags, so products not found are exported
     * unless this is turned off.
     */
    public static boolean Export_Products_Not_Found(Context context) {
        boolean export_products_not_found = true;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            export_products_not_found = preferences.getBoolean(context.getString(R.string.export_products_not_found_key), export_products_not_found);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return export_products_not_found;
    }

    /**
     * Defaults to false; only an explicit true stored value turns on description export.
     */
    public static boolean Export_Description(Context context) {
        boolean export_description = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            export_description = preferences.getBoolean(context.getString(R.string.export_description_key), export_description);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return export_description;
    }

    /**
     * Defaults to true, so a fresh install asks for the quantity on each scan.
     */
    public static boolean Ask_For_Qty(Context context) {
        boolean ask_for_qty = true;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            ask_for_qty = preferences.getBoolean(context.getString(R.string.ask_for_qty_key), ask_for_qty);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return ask_for_qty;
    }

    /**
     * Expiry, pharmaceutical-barcode and batch capture all default to false and are read
     * independently, so enabling one does not enable the others.
     */
    public static boolean Capture_Expiry(Context context) {
        boolean capture_expiry = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            capture_expiry = preferences.getBoolean(context.getString(R.string.capture_expiry_key), capture_expiry);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return capture_expiry;
    }

    public static boolean Process_Pharmaceutical_Barcodes(Context context) {
        boolean process_pharmaceutical_barcodes = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            process_pharmaceutical_barcodes = preferences.getBoolean(context.getString(R.string.process_pharmaceutical_barcodes_key), process_pharmaceutical_barcodes);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return process_pharmaceutical_barcodes;
    }

    public static boolean Capture_Batch(Context context) {
        boolean capture_batch = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            capture_batch = preferences.getBoolean(context.getString(R.string.capture_batch_key), capture_batch);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return capture_batch;
    }

    /**
     * Location and user capture both default to true, the reverse of the batch and expiry flags
     * above.
     */
    public static boolean Capture_Location(Context context) {
        boolean capture_location = true;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            capture_location = preferences.getBoolean(context.getString(R.string.capture_location_key), capture_location);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return capture_location;
    }

    public static boolean Capture_User(Context context) {
        boolean capture_user = true;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            capture_user = preferences.getBoolean(context.getString(R.string.capture_user_key), capture_user);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return capture_user;
    }

    /**
     * Worked cases: a stored "20" returns 20; a stored "abc" or "" makes Integer.parseInt throw
     * NumberFormatException, the catch reports it, and 15 is returned because the assignment never
     * happened. A stored "-5" parses to -5, since no range check is made.
     */
    public static int Barcode_Length(Context context) {
        int maximum_barcode_length = 15;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The fallback here is the literal "15", separate from the int 15 above; both have to
            // change together or a missing entry and a failed parse return different values.
            String max_barcode_length_setting = preferences.getString(context.getString(R.string.barcode_length_key), "15");
            maximum_barcode_length = Integer.parseInt(max_barcode_length_setting);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return maximum_barcode_length;
    }

    /**
     * Same scheme as Barcode_Length with 40: a missing key yields "40" and so 40, and an
     * unparseable entry reports the error and returns 40.
     */
    public static int Description_Length(Context context) {
        int maximum_description_length = 40;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String max_description_length_setting = preferences.getString(context.getString(R.string.description_length_key), "40");
            maximum_description_length = Integer.parseInt(max_description_length_setting);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return maximum_description_length;
    }

    /**
     * Has no try block of its own; Export_Folder already catches its own errors and returns "",
     * but any exception from Common.Get_Friendly_Name reaches the caller.
     */
    public static String Export_Folder_Friendly_Name(Context context) {
        String export_folder = Export_Folder(context);
        return Common.Get_Friendly_Name(context, export_folder);
    }

    /**
     * This method returns true if the stock_file_folder setting is in URI format
     */
    public static boolean is_Stock_File_Folder_URI(Context context)
    {
        try
        {
            String stock_file_folder = Config.Stock_File_Folder(context);
            return stock_file_folder.startsWith("content://");
        }
        catch (Exception e)
        {
            Error_Handler.Process_Error(context, e);
        }
        return false;
    }

    /**
     * The fallback is computed by Common.Get_SDCard_Path on every call, even when a folder is
     * stored. If that call throws, preferences are never read and "" is returned.
     */
    public static String Stock_File_Folder(Context context) {
        String folder_name = "";
        try
        {
            String default_val = Common.Get_SDCard_Path(context);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            folder_name = preferences.getString(context.getString(R.string.stock_file_folder_key), default_val);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return folder_name;
    }

    /**
     * this method returns the stock file folder in a 'friendly' format
     */
    public static String Get_Stock_File_Folder_Friendly_Name(Context context)
    {
        // Unlike the other getters this has no catch; only errors inside Stock_File_Folder are
        // handled, and errors from Common.Get_Friendly_Name pass to the caller.
        String folder = Stock_File_Folder(context);
        return Common.Get_Friendly_Name(context, folder);
    }

    /**
     * A stored empty string is returned as is; "STOCK.DAT" is used only when the key is missing or
     * reading fails.
     */
    public static String Stock_File_Name(Context context) {
        String filename = "STOCK.DAT";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            filename = preferences.getString(context.getString(R.string.stock_file_name_key), filename);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return filename;
    }

    /**
     * Mirrors Stock_File_Folder with its own key, so the export and stock folders can differ while
     * sharing the same computed default.
     */
    public static String Export_Folder(Context context) {
        String folder_name = "";
        try
        {
            String default_val = Common.Get_SDCard_Path(context);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            folder_name = preferences.getString(context.getString(R.string.export_folder_key), default_val);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return folder_name;
    }

    /**
     * This method returns true if the export folder is in URI format
     */
    public static boolean is_Export_Folder_URI(Context context)
    {
        try
        {
            // Relies on Export_Folder returning "" rather than null on failure, so startsWith
            // gives false for an empty setting.
            String export_folder = Export_Folder(context);
            return export_folder.startsWith("content://");
        }
        catch (Exception e)
        {
            Error_Handler.Process_Error(context, e);
        }
        return false;
    }

    /**
     * Defaults to false, so scans are accepted whether or not the barcode is in the stock file
     * unless this is enabled.
     */
    public static boolean Scan_Only_Barcodes_In_Stock_File(Context context) {
        boolean scan_only_barcodes_in_stock_file = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            scan_only_barcodes_in_stock_file = preferences.getBoolean(context.getString(R.string.scan_only_barcodes_in_stock_file_key), scan_only_barcodes_in_stock_file);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return scan_only_barcodes_in_stock_file;
    }

    /**
     * Returned exactly as stored; no address format check is made here, and "" means none is set.
     */
    public static String Wifi_Printing_Server_IP(Context context) {
        String result = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.wifi_printing_server_ip_key), result);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return result;
    }

    /**
     * Stored as text, so "9100" returns 9100, while "abc" hits the catch and returns 6480. Any
     * value Integer.parseInt accepts is returned unchecked, for example "70000".
     */
    public static int Wifi_Printing_Server_Port(Context context) {
        int wifi_printing_server_port = 6480;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String wifi_printing_server_port_setting = preferences.getString(context.getString(R.string.wifi_printing_server_port_key), "6480");
            wifi_printing_server_port = Integer.parseInt(wifi_printing_server_port_setting);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return wifi_printing_server_port;
    }

    /**
     * The default 60 is written both as an int and as "60". An unparseable entry reports an error
     * and returns 60.
     */
    public static int Delete_Location_Transfers_After_Days(Context context) {
        int delete_location_transfers_after_days = 60;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference key is the delete_location_transfers_older_than_days resource, whose
            // name differs from this method's; the two names must not be mixed up when editing
            // settings.
            String delete_location_transfers_after_days_setting = preferences.getString(context.getString(R.string.delete_location_transfers_older_than_days_key), "60");
            delete_location_transfers_after_days = Integer.parseInt(delete_location_transfers_after_days_setting);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return delete_location_transfers_after_days;
    }

    /**
     * Defaults to false, so scans keep whatever order their caller uses unless this is switched
     * on.
     */
    public static boolean Sort_Scans_By_Location(Context context) {
        boolean sort_scans_by_location = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            sort_scans_by_location = preferences.getBoolean(context.getString(R.string.sort_scans_by_location_key), sort_scans_by_location);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return sort_scans_by_location;
    }

    /**
     * Defaults to true.
     */
    public static boolean Print_Immediately_After_Quantity_Update(Context context) {
        boolean print_immediately_after_qty_update = true;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            print_immediately_after_qty_update = preferences.getBoolean(context.getString(R.string.print_immediately_after_qty_update_key), print_immediately_after_qty_update);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return print_immediately_after_qty_update;
    }

    /**
     * Defaults to true: printing is treated as enabled unless a false value is stored.
     */
    public static boolean Printer_Enabled(Context context) {
        boolean printer_enabled = true;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            printer_enabled = preferences.getBoolean(context.getString(R.string.printer_enabled_key), printer_enabled);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return printer_enabled;
    }

    /**
     * Defaults to true, the same as Printer_Enabled, but it is read under its own key, so either
     * can be switched off alone.
     */
    public static boolean Show_Printing_Label(Context context) {
        boolean show_printing_label = true;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            show_printing_label = preferences.getBoolean(context.getString(R.string.show_printing_label_key), show_printing_label);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return show_printing_label;
    }

    /**
     * Defaults to true; only a stored false keeps focus where it is after a barcode scan.
     */
    public static boolean Move_Cursor_To_Qty_After_Scanning_Barcode(Context context) {
        boolean move_cursor_to_qty_after_scanning_barcode = true;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            move_cursor_to_qty_after_scanning_barcode = preferences.getBoolean(context.getString(R.string.move_cursor_to_qty_after_scanning_barcode_key), move_cursor_to_qty_after_scanning_barcode);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return move_cursor_to_qty_after_scanning_barcode;
    }

    /**
     * The default comes from a string resource resolved before the try, so a failure to resolve it
     * reaches the caller instead of Error_Handler; once it is resolved, a missing key returns it.
     */
    public static String Domain_Name(Context context) {
        String result = context.getString(R.string.default_domain_name);
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.domain_name_key), result);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return result;
    }

    /**
     * Same resource-default pattern as Domain_Name, with the resource lookup outside the try.
     */
    public static String Domain_User(Context context) {
        String result = context.getString(R.string.default_domain_user);
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.domain_user_key), result);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return result;
    }

    /**
     * Returns the stored text as plain text or the resource default; this method does not encode
     * or decode it.
     */
    public static String Domain_Password(Context context) {
        String result = context.getString(R.string.default_domain_password);
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.domain_password_key), result);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return result;
    }

    /**
     * The SMB address, share and folder getters each take their default from their own string
     * resource and are read independently of each other.
     */
    public static String SMB_IP_Address(Context context) {
        String ip_address = context.getString(R.string.default_smb_ip_address);
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            ip_address = preferences.getString(context.getString(R.string.smb_ip_address_key), ip_address);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return ip_address;
    }

    public static String SMB_Share_Name(Context context) {
        String share_name = context.getString(R.string.default_smb_share_name);
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            share_name = preferences.getString(context.getString(R.string.smb_share_name_key), share_name);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return share_name;
    }

    /**
     * Same pattern as SMB_Share_Name; the folder text is returned as stored, with no check on
     * separators.
     */
    public static String SMB_Folder(Context context) {
        String smb_folder = context.getString(R.string.default_smb_folder);
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            smb_folder = preferences.getString(context.getString(R.string.smb_folder_key), smb_folder);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return smb_folder;
    }

    /**
     * When the key is missing or reading fails, the hard-coded literal above is returned verbatim;
     * no address format check is made.
     */
    public static String Send_Email_To(Context context) {
        String result = "your-receiving-address@gmail.com";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.send_emails_to_key), result);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return result;
    }

    /**
     * Same fallback behaviour as Send_Email_To, with its own literal and key.
     */
    public static String Send_Email_From(Context context) {
        String result = "your-sending-address@gmail.com";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.send_emails_from_key), result);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return result;
    }

    /**
     * Returned as stored plain text, or as the literal above when no value is saved.
     */
    public static String Send_Email_Password(Context context) {
        String result = "your-password";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.send_emails_password_key), result);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return result;
    }

    /**
     * An empty string means no driver is stored; callers must treat "" as unset.
     */
    public static String Printer_Driver(Context context) {
        String result = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.printer_driver_key), result);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return result;
    }

    /**
     * Defaults to false, so each scan is kept as its own entry unless grouping is enabled.
     */
    public static boolean Group_Products_By_Barcode(Context context) {
        boolean group_products_by_barcode = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            group_products_by_barcode = preferences.getBoolean(context.getString(R.string.group_products_by_barcode_key), group_products_by_barcode);
        }
        catch (Exception e) {
            Error_Handler.Process_Error(context, e);
        }
        return group_products_by_barcode;
    }

    /**
     * Reads the show_update_product_on_server key even though the method name says Live; the
     * stored value defaults to false, so the option stays hidden.
     */
    public static boolean Show_Update_Product_Live_In_Main_Menu(Context context) {
        boolean result = false;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getBoolean(context.getString(R.string.show_update_product_on_server_in_main_menu_key), result);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
        return result;
    }

    /**
     * Default from a string resource resolved outside the try, like the domain and SMB getters.
     */
    public static String Socket_Listener_Dbase(Context context) {
        String result = context.getString(R.string.default_socket_listener_dbase);
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.socket_listener_dbase_key), result);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
        return result;
    }

    /**
     * Username and password below both default to "", so an unset credential is an empty string,
     * never null.
     */
    public static String Socket_Listener_Username(Context context) {
        String result = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.socket_listener_username_key), result);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
        return result;
    }

    public static String Socket_Listener_Password(Context context) {
        String result = "";
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(context.getString(R.string.socket_listener_password_key), result);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
        return result;
    }

    /**
     * The default comes from a boolean resource read through getResources() before the try, so a
     * missing resource reaches the caller; after that, the stored flag overrides it.
     */
    public static boolean Show_System_Reference_In_Location_Transfer(Context context) {
        boolean result = context.getResources().getBoolean(R.bool.default_show_system_reference_in_location_transfer);
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getBoolean(context.getString(R.string.show_system_reference_in_location_transfer_key), result);
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
        return result;
    }

}
