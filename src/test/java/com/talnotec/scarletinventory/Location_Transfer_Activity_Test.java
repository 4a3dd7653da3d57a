/*
 * Drives Location_Transfer_Activity through Robolectric on a fixed device. Device runs before each
 * test and sets up the same stock file, three locations and blank From/To config. Each test then
 * works the screen's text boxes, spinners and menu items and checks the Location_Transfers table
 * through Rows. Add_Transfer inserts rows directly through DatabaseHandler, so export and delete
 * can be checked against known dates and references. Exported files are read back from the folder
 * Test_Files.Folder returns, keeping only names that start with LT_.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 15 to 18: a location transfer saved from the screen, the export (one CSV per From/To
 * pair), the delete of old exported transfers and the screen's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Location_Transfer_Activity_Test {

    /**
     * The application that fixture files and preferences are written against; Device sets it again
     * before each test.
     */
    Application app;

    /**
     * Runs before every test, so each activity is built after these files exist and with blank
     * From/To config.
     */
    @Before
    public void Device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device with its storage mounted and the storage permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Config's fields are static, so they are blanked here and a choice made in an earlier
        // test does not carry into the next. The first test never moves its From spinner, and its
        // saved row holds A1, the first location.
        Config.Location_Transfer_From = "";
        Config.Location_Transfer_To = "";
        // Only 1000 and 5012345678900 are known barcodes, so 9999 in the first test is a barcode
        // the stock lookup cannot find.
        Test_Files.Write_Stock_File(app, new String[][]{{"1000", "FIRST ITEM"}, {"5012345678900", "BLUE MUG 300ML"}});
        // Entries are code|name: the spinners show names (Store is at index 1), while saved and
        // exported rows hold codes (B2).
        Test_Files.Write_Locations(app, "A1|Shop", "B2|Store", "C3|Van");
    }

    /**
     * Puts one row straight into the table without going through the screen, with Qty fixed at 2,
     * and fails the test if the insert reports failure. Event_Date is the value that export stamps
     * into each CSV line and that delete compares against its day limit.
     */
    static void Add_Transfer(Activity activity, String barcode, String from, String to, String reference, LocalDateTime when) {
        Location_Transfer_Detail row = new Location_Transfer_Detail();
        row.Barcode = barcode;
        row.Qty = 2;
        row.Location_From = from;
        row.Location_To = to;
        row.Reference = reference;
        row.Event_Date = when;
        assertTrue(new DatabaseHandler(activity).Add_Location_Transfer(row));
    }

    /** Each row as "barcode,from,to,qty,found,exported", in id order. */
    static List<String> Rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        // Every column is read as a string, so Found and Exported appear as 0 or 1. Ordering by
        // _id keeps insertion order, and the list comparisons depend on that order.
        Cursor cursor = new DatabaseHandler(activity).getReadableDatabase().rawQuery(
                "SELECT Barcode, Location_From, Location_To, Qty, Found, Exported FROM Location_Transfers ORDER BY _id", null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + "," + cursor.getString(1) + "," + cursor.getString(2) + ","
                    + cursor.getString(3) + "," + cursor.getString(4) + "," + cursor.getString(5));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void transfer_is_saved_from_the_spinners_and_empty_barcode_refused() {
        Location_Transfer_Activity activity = Robolectric.buildActivity(Location_Transfer_Activity.class).setup().get();
        Spinner from = activity.findViewById(R.id.spnLocation_From);
        Spinner to = activity.findViewById(R.id.spnLocation_To);
        // Three locations give three spinner entries.
        assertEquals(3, from.getAdapter().getCount());
        assertEquals("Store", to.getAdapter().getItem(1).toString());
        to.setSelection(1);
        // Idling the main looper delivers the spinner's selection callback; until then the screen
        // still holds the first To location.
        shadowOf(Looper.getMainLooper()).idle();

        EditText txtBarcode = activity.findViewById(R.id.txtBarcode);
        EditText txtQty = activity.findViewById(R.id.txtQty);
        txtBarcode.setText("5012345678900");
        // NEXT on the barcode box runs the lookup, and DONE on the quantity box saves the row.
        txtBarcode.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        txtQty.setText("4");
        txtQty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Record Saved", ShadowToast.getTextOfLatestToast());
        // Found is 1 because the barcode is in the stock file, and Exported starts at 0.
        assertEquals(Arrays.asList("5012345678900,A1,B2,4,1,0"), Rows(activity));

        txtBarcode.setText("");
        txtQty.setText("3");
        txtQty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty barcode is refused with a toast only: the table still has one row and no dialog
        // has opened.
        assertEquals("Barcode cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Rows(activity).size());
        assertNull(ShadowDialog.getLatestDialog());

        // After a save, a barcode typed without Enter is searched, not taken for the last one.
        txtBarcode.setText("1000");
        txtBarcode.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        txtQty.setText("1");
        txtQty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // This barcode is saved without pressing NEXT first. Row index 2 must hold 9999 with Found
        // 0, not the 1000 looked up just before it.
        txtBarcode.setText("9999");
        txtQty.setText("1");
        txtQty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("9999,A1,B2,1,0,0", Rows(activity).get(2));
    }

    @Test
    public void export_writes_one_file_per_pair_and_marks_rows_exported() throws Exception {
        Location_Transfer_Activity activity = Robolectric.buildActivity(Location_Transfer_Activity.class).setup().get();
        // The four rows below are one minute apart, so their stamps differ only in the minute
        // field.
        LocalDateTime when = LocalDateTime.of(2024, 3, 5, 14, 30, 15);
        Add_Transfer(activity, "1000", "A1", "B2", "R1", when);
        Add_Transfer(activity, "5012345678900", "A1", "C3", "", when.plusMinutes(1));
        Add_Transfer(activity, "5012345678900", "A1", "B2", "", when.plusMinutes(2));
        Add_Transfer(activity, "1000", "EMB/PRND", "B2", "", when.plusMinutes(3));

        // The export is started from the menu item, as a user would start it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuExport_Location_Transfers));

        // The stamp comes from export time, so names are matched against this pattern: underscore,
        // eight digits, underscore, six digits, then .CSV.
        String stamp = "_\\d{8}_\\d{6}\\.CSV";
        File[] files = Test_Files.Folder(app).listFiles((dir, name) -> name.startsWith("LT_"));
        // listFiles gives no set order. Sorting by name puts A1_B2 before A1_C3 before EMBPRND_B2.
        Arrays.sort(files);
        assertEquals(3, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("LT_A1_B2" + stamp));
        // The first and third rows share the pair A1 to B2 and go into one file, in date order.
        // Each line is From,To,Barcode,Qty,Reference,stamp ending in CRLF, and an empty reference
        // leaves an empty field.
        assertEquals("A1,B2,1000,2,R1,20240305_143015\r\nA1,B2,5012345678900,2,,20240305_143215\r\n",
                new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        assertTrue(files[1].getName().matches("LT_A1_C3" + stamp));
        assertEquals("A1,C3,5012345678900,2,,20240305_143115\r\n",
                new String(Files.readAllBytes(files[1].toPath()), StandardCharsets.UTF_8));
        // A '/' in a location name is dropped from the file name only.
        assertTrue(files[2].getName().matches("LT_EMBPRND_B2" + stamp));
        assertEquals("EMB/PRND,B2,1000,2,,20240305_143315\r\n",
                new String(Files.readAllBytes(files[2].toPath()), StandardCharsets.UTF_8));
        // Each row in each file is now marked exported.
        for (String row : Rows(activity)) {
            assertTrue(row, row.endsWith(",1"));
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failed_export_to_a_chosen_folder_leaves_rows_unexported() {
        // The export folder preference is set to Test_Files.Full_Folder before the screen starts.
        // After the export the row must keep Exported 0, so a later export can still pick it up.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.export_folder_key), Test_Files.Full_Folder(app)).commit();
        Location_Transfer_Activity activity = Robolectric.buildActivity(Location_Transfer_Activity.class).setup().get();
        Add_Transfer(activity, "1000", "A1", "B2", "", LocalDateTime.now());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuExport_Location_Transfers));
        assertEquals(Arrays.asList("1000,A1,B2,2,0,0"), Rows(activity));
    }

    @Test
    public void delete_removes_only_exported_rows_older_than_the_set_days() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.delete_location_transfers_older_than_days_key), "7").commit();
        Location_Transfer_Activity activity = Robolectric.buildActivity(Location_Transfer_Activity.class).setup().get();
        LocalDateTime now = LocalDateTime.now();
        // With a 7-day limit, OLD is five minutes past the cutoff and NEWER five minutes short of
        // it. The export below marks both rows exported.
        Add_Transfer(activity, "OLD", "A1", "B2", "", now.minusDays(7).minusMinutes(5));
        Add_Transfer(activity, "NEWER", "A1", "B2", "", now.minusDays(7).plusMinutes(5));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuExport_Location_Transfers));
        // This row is added after the export, so even at 30 days old it stays unexported and must
        // survive the delete.
        Add_Transfer(activity, "OLD_NOT_EXPORTED", "A1", "B2", "", now.minusDays(30));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete_Location_Transfers));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the delete: all three rows remain.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, Rows(activity).size());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete_Location_Transfers));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message shows the day count read from the preference.
        assertEquals("Do you want to delete exported location transfers older than 7 days",
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Records deleted", ShadowToast.getTextOfLatestToast());
        // Only OLD is gone: NEWER is inside 7 days, and OLD_NOT_EXPORTED was never exported.
        assertEquals(Arrays.asList("NEWER,A1,B2,2,0,1", "OLD_NOT_EXPORTED,A1,B2,2,0,0"), Rows(activity));
    }

    @Test
    public void settings_from_the_menu_are_read_on_return() {
        Location_Transfer_Activity activity = Robolectric.buildActivity(Location_Transfer_Activity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.txtSystem_Ref).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSettings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Location_Transfers_Settings_Activity settings =
                Robolectric.buildActivity(Location_Transfers_Settings_Activity.class, intent).setup().get();
        androidx.preference.PreferenceFragmentCompat fragment = Settings_Activity_Test.Fragment(settings);
        // Clicking the preference turns the system reference on, and the text edit sets the delete
        // limit to 14 days.
        fragment.findPreference(app.getString(R.string.show_system_reference_in_location_transfer_key)).performClick();
        Settings_Activity_Test.Edit_Text_Preference(fragment, app.getString(R.string.delete_location_transfers_older_than_days_key), "14");
        settings.finish();

        // Calling finish without setResult yields RESULT_CANCELED, so the screen must re-read its
        // settings on any return, not only on RESULT_OK.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtSystem_Ref).getVisibility());
        assertEquals(14, Config.Delete_Location_Transfers_After_Days(activity));
    }
}
