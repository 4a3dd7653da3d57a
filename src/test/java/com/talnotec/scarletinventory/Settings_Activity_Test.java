/*
 * Drives the Settings screen's preference fragment directly. It finds preferences by key, taps
 * switches, types into text preferences through their dialogs and answers the folder pickers'
 * intents with tree URIs. Each value is then read back through Config. Other tests that host the
 * same fragment reuse the helpers here, and a second test checks the About screen's text.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 3 and 4: the Settings screen (opened from the main menu, after the app's start has run
 * Customer_Specific_Settings.Initialise) and the About screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Settings_Activity_Test {

    /**
     * The fragment is looked up in the R.id.settings container of an AppCompat activity; the cast
     * fails for any other kind of activity.
     */
    static PreferenceFragmentCompat Fragment(Activity activity) {
        return (PreferenceFragmentCompat) ((androidx.appcompat.app.AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Types text into an EditTextPreference's dialog through the keyboard, and presses OK. */
    static EditText Edit_Text_Preference(PreferenceFragmentCompat fragment, String key, String text) {
        fragment.findPreference(key).performClick();
        // The click shows the preference dialog as a fragment, which can be found by its androidx
        // dialog tag only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        EditText edit = alert.findViewById(android.R.id.edit);
        // Selecting everything and then committing through an input connection replaces the old
        // value, the way a keyboard would.
        edit.selectAll();
        edit.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the dialog close and the value be stored before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    @Test
    public void settings_show_flavour_categories_and_changes_reach_config() {
        // Called first, as at app start, so the flavour's categories and extra preferences exist.
        Customer_Specific_Settings.Initialise();
        Settings_Activity activity = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        PreferenceFragmentCompat fragment = Fragment(activity);
        for (String key : new String[]{"category_scanner", "category_printing", "category_network",
                "category_email", "category_general", "process_pharmaceutical_barcodes",
                activity.getString(R.string.wifi_printing_server_ip_key),
                activity.getString(R.string.show_update_product_on_server_in_main_menu_key)}) {
            assertNotNull(key, fragment.findPreference(key));
        }

        // A switch: Ask for quantity is on by default; a tap turns it off.
        assertTrue(Config.Ask_For_Qty(activity));
        // A click on a switch preference toggles it and stores the new value at once, with no
        // dialog.
        fragment.findPreference(activity.getString(R.string.ask_for_qty_key)).performClick();
        assertFalse(Config.Ask_For_Qty(activity));

        // A numeric text: the dialog's box takes numbers, and the value reaches the getter.
        EditText edit = Edit_Text_Preference(fragment, activity.getString(R.string.barcode_length_key), "13");
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, edit.getInputType());
        assertEquals(13, Config.Barcode_Length(activity));
        // The WiFi printing server's address takes its dots.
        Edit_Text_Preference(fragment, activity.getString(R.string.wifi_printing_server_ip_key), "127.0.0.1");
        assertEquals("127.0.0.1", Config.Wifi_Printing_Server_IP(activity));

        // The folder pickers' results are stored as tree URIs.
        Uri export_tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3AExports");
        Preference export_folder = fragment.findPreference(activity.getString(R.string.export_folder_key));
        // The click starts an ACTION_OPEN_DOCUMENT_TREE picker, and receiveResult hands back the
        // chosen tree as the picker would.
        export_folder.performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(export_tree));
        assertEquals(export_tree.toString(), Config.Export_Folder(activity));
        assertTrue(Config.is_Export_Folder_URI(activity));
        // The summary shows the volume 1A2B-3C4D as "SD Card", followed by the folder named after
        // the encoded colon.
        assertEquals("SD Card/Exports", export_folder.getSummary().toString());

        Uri stock_tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3AStock");
        fragment.findPreference(activity.getString(R.string.stock_file_folder_key)).performClick();
        picker = shadow.getNextStartedActivity();
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(stock_tree));
        assertEquals(stock_tree.toString(), Config.Stock_File_Folder(activity));
        assertTrue(Config.is_Stock_File_Folder_URI(activity));

        // Reset export folder: back to the app's default folder, no longer a URI.
        fragment.findPreference(activity.getString(R.string.reset_export_folder_key)).performClick();
        // Reset sets the export folder back to Common.Get_SDCard_Path, and no confirmation dialog
        // is shown.
        assertEquals(Common.Get_SDCard_Path(activity), Config.Export_Folder(activity));
        assertFalse(Config.is_Export_Folder_URI(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void about_shows_name_and_version() {
        About_Activity about = Robolectric.buildActivity(About_Activity.class).setup().get();
        // The About text is expected in the first child of the content view.
        String shown = ((TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("Scarlet Inventory"));
        assertTrue(shown, shown.contains(BuildConfig.VERSION_NAME));
    }
}
