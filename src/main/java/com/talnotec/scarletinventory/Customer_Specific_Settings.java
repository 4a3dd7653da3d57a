/*
 * Turns on per-build feature switches, kept as static Boolean flags that start out false,
 * according to the build flavor. Other code reads the flags as shared static state, so they only
 * reflect a flavor after Initialise has run. A flavor with no matching case keeps every flag
 * false. Because FLAVOR is fixed for a build, calling Initialise again takes the same branch and
 * leaves the flags as they were.
 */
package com.talnotec.scarletinventory;

public class Customer_Specific_Settings {

    /**
     * Taken from the Client_Name build value, which is separate from the FLAVOR string the switch
     * matches, so the two values need not agree.
     */
    public static String Customer = BuildConfig.Client_Name;

    /**
     * Each flag is a boxed Boolean initialised to false, so reading one before Initialise runs
     * gives false rather than null.
     */
    public static Boolean show_option_process_pharmaceutical_barcodes = false;
    public static Boolean show_option_show_location_transfer_in_settings_main_menu = false;
    public static Boolean show_option_show_update_product_on_server_in_settings_main_menu = false;

    public static Boolean show_category_printing = false;
    public static Boolean show_category_network = false;
    public static Boolean show_category_email = false;
    public static Boolean show_category_general = false;

    public static Boolean show_main_menu_button_price_check = false;
    public static Boolean show_main_menu_button_printing_wifi = false;
    public static Boolean show_main_menu_button_printing_bluetooth = false;
    public static Boolean show_main_menu_button_printing_embedded = false;

    public static Boolean show_scanning_menu_email = false;


    /**
     * Matches the exact, case-sensitive flavor string. Each case sets only the flags it names and
     * leaves the rest at their false default. The switch has no default branch, so an unknown
     * flavor changes nothing.
     */
    public static void Initialise() {

        switch (BuildConfig.FLAVOR) {

            case "Pharma_Client":

                show_option_process_pharmaceutical_barcodes = true;

                break;

            case "JB_Stores":

                show_category_printing = true;
                show_category_network = true;
                show_category_email = true;
                show_category_general = true;

                // Setting one to true shows that menu item for this flavor only.
                show_main_menu_button_printing_bluetooth = false;
                show_main_menu_button_printing_embedded = true;

                show_scanning_menu_email = true;

                show_main_menu_button_price_check = true;

                break;

            // Some flags here are assigned false explicitly; those lines keep the default value
            // and spell out which options stay hidden for this flavor.
            case "Orient_Market":
                show_option_process_pharmaceutical_barcodes = true;
                show_option_show_location_transfer_in_settings_main_menu = false;
                show_option_show_update_product_on_server_in_settings_main_menu = false;
                show_category_printing = true;
                show_category_network = true;
                show_category_email = true;
                show_category_general = true;

                show_main_menu_button_price_check = true;
                show_main_menu_button_printing_wifi = false;
                show_main_menu_button_printing_bluetooth = true;
                show_main_menu_button_printing_embedded = true;

                show_scanning_menu_email = true;
                break;

            // This case and the next set the same two flags, so those flavors get identical
            // options.
            case "Unpaused":
                show_option_process_pharmaceutical_barcodes = true;

                show_main_menu_button_price_check = true;
                break;

            case "Cherubino":
                show_option_process_pharmaceutical_barcodes = true;

                show_main_menu_button_price_check = true;
                break;

            case "Dolphin_Pools":
                show_option_show_location_transfer_in_settings_main_menu = true;
                break;

            case "VF_Group":
                show_option_show_location_transfer_in_settings_main_menu = true;

                show_category_printing = true;
                show_category_general = true;
                show_main_menu_button_printing_wifi = true;
                break;

            // This case sets every flag to true, so it shows every option and menu item.
            case "Scarlet":
                show_option_process_pharmaceutical_barcodes = true;
                show_option_show_location_transfer_in_settings_main_menu = true;
                show_option_show_update_product_on_server_in_settings_main_menu = true;

                show_category_printing = true;
                show_category_network = true;
                show_category_email = true;
                show_category_general = true;

                show_main_menu_button_price_check = true;
                show_main_menu_button_printing_wifi = true;
                show_main_menu_button_printing_bluetooth = true;
                show_main_menu_button_printing_embedded = true;

                show_scanning_menu_email = true;
                break;
        }

    }
}
