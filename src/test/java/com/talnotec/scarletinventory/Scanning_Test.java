/*
 * Exercises the scanning screen end to end: barcodes are looked up in a three-record stock file,
 * quantities are entered, and the rows written to the Scans table are counted with SQL. Input goes
 * through editor actions or Enter key events, and the main looper is idled so that posted work
 * finishes before the asserts. Each record carries a one-letter first field, Z, Y or N, which the
 * AM_Mangion variant reads to decide which of batch and expiry it requires.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Jobs 5, 6, 8 and 13: scanning into the Scans table, GS1 pharmaceutical codes, deleting all scans
 * from the menu, and the AM_Mangion batch/expiry rules.
 */
@RunWith(RobolectricTestRunner.class)
public class Scanning_Test {
    /**
     * This is the Robolectric application, used as the context for preferences, the stock file and
     * the database.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void stock_file() throws Exception {
        // Config.Location and Config.User are static, and each saved scan is stamped with them, as
        // the first test's count checks.
        Config.Location = "loc1";
        Config.User = "user1";
        Test_Files.Write_Stock_File(app, new String[][]{
                {"1111", "APPLES", "Z"}, {"2222", "BREAD", "Y"}, {"3333", "CHEESE", "N"}}, 1);
        // This matches the field length of 1 passed to Write_Stock_File, so the single letters are
        // read as field1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("field1_length", "1").commit();
    }

    <T extends Scanning_Activity> T Start(Class<T> cls) {
        // Builds the activity with an explicit intent and runs setup, which brings it to the
        // resumed state.
        return Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
    }

    /** Types the text into the field and sends the IME action, as a keyboard-wedge scanner does. */
    static void Type(Scanning_Activity a, int id, String text, int action) {
        EditText field = a.findViewById(id);
        field.setText(text);
        field.onEditorAction(action);
        // Idling runs whatever the action posted, such as the focus move or the save, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String Text(Scanning_Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String Latest_Dialog_Message() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog is closed after reading, as a user would close it before typing again.
        dialog.dismiss();
        return message;
    }

    int Count(String where) {
        // The where clause is pasted into the SQL as given, and "1=1" counts every row;
        // try-with-resources closes the cursor.
        try (Cursor c = new DatabaseHandler(app).getReadableDatabase().rawQuery("SELECT count(*) FROM Scans WHERE " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void scan_saves_found_and_not_found_barcodes_and_refuses_bad_input() {
        Scanning_Activity a = Start(Scanning_Activity.class);
        EditText barcode = a.findViewById(R.id.txtBarcode);
        barcode.setText("2222");
        // A hardware Enter from the scanner: the key-up does the lookup.
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(Text(a, R.id.lblProduct_Description).startsWith("BREAD"));
        // A found barcode saved with qty 3 gives one row with Found=1, sets both counters to 1 and
        // clears the barcode box for the next scan.
        Type(a, R.id.txtQty, "3", EditorInfo.IME_ACTION_DONE);
        assertEquals("Barcode Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Count("Barcode='2222' AND Qty=3 AND Found=1 AND Location='loc1' AND User='user1'"));
        assertEquals("1", Text(a, R.id.txtTotal_No_Of_Scans));
        assertEquals("1", Text(a, R.id.txtNo_Of_Scans_Found));
        assertEquals("", Text(a, R.id.txtBarcode));

        // The reset makes the tone check below see only the tone played for the unknown barcode.
        ShadowToneGenerator.reset();
        Type(a, R.id.txtBarcode, "9999", EditorInfo.IME_ACTION_NEXT);
        assertEquals("'9999' not found", Text(a, R.id.lblProduct_Description));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        // The unknown barcode is still saved, with Found=0, so the total rises to 2 while the
        // found count stays at 1.
        Type(a, R.id.txtQty, "2", EditorInfo.IME_ACTION_DONE);
        assertEquals(1, Count("Barcode='9999' AND Found=0"));
        assertEquals("2", Text(a, R.id.txtTotal_No_Of_Scans));
        assertEquals("1", Text(a, R.id.txtNo_Of_Scans_Found));

        // The save cleared the barcode box, so a second quantity entry has no barcode and is
        // refused.
        Type(a, R.id.txtQty, "2", EditorInfo.IME_ACTION_DONE);
        assertEquals("Barcode cannot be empty.", Latest_Dialog_Message());
        Type(a, R.id.txtBarcode, "1111", EditorInfo.IME_ACTION_NEXT);
        Type(a, R.id.txtQty, "two", EditorInfo.IME_ACTION_DONE);
        assertEquals("Qty invalid.", Latest_Dialog_Message());
        // With stock-file-only scanning an unknown barcode is refused.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scan_only_barcodes_in_stock_file", true).commit();
        Type(a, R.id.txtBarcode, "9998", EditorInfo.IME_ACTION_NEXT);
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        assertEquals("Product not found.", Latest_Dialog_Message());
        // Neither refused entry nor the unknown 9998 added a row, so the table still holds only
        // the first two scans.
        assertEquals(2, Count("1=1"));
        // After a save, a barcode typed without Enter is searched, not taken for the last one.
        Type(a, R.id.txtBarcode, "2222", EditorInfo.IME_ACTION_NEXT);
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        ((EditText) a.findViewById(R.id.txtBarcode)).setText("9997");
        // No editor action follows the new text, so the quantity entry must search 9997 itself;
        // the barcode is not found and no row is saved for it.
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        assertEquals(0, Count("Barcode='9997'"));
        assertEquals("'9997' not found", Text(a, R.id.lblProduct_Description));
    }

    @Test
    public void gs1_code_fills_barcode_batch_and_expiry() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("process_pharmaceutical_barcodes", true)
                .putBoolean("capture_batch", true).putBoolean("capture_expiry", true).commit();
        Scanning_Activity a = Start(Scanning_Activity.class);
        // Character 29 is the ASCII group separator, which ends the variable-length batch field so
        // that the serial (21) after it is not read into the batch.
        char gs = (char) 29;
        // AI 01 carries the 14-digit GTIN 00000000002222, AI 17 the expiry 271100 as YYMMDD with
        // day 00, and AI 10 the batch LOT-7.
        Type(a, R.id.txtBarcode, "0100000000002222" + "17271100" + "10LOT-7" + gs + "21SN0042", EditorInfo.IME_ACTION_NEXT);
        assertEquals("00000000002222", Text(a, R.id.txtBarcode));
        assertEquals("LOT-7", Text(a, R.id.txtBatch));
        assertEquals("202711", Text(a, R.id.txtExpiry));
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        // The Expiry column holds epoch seconds for midnight UTC on the first day of the expiry
        // month, 2027-11-01.
        assertEquals(1, Count("Barcode='00000000002222' AND Batch='LOT-7' AND Expiry=" + java.time.LocalDateTime.of(2027, 11, 1, 0, 0).toEpochSecond(java.time.ZoneOffset.UTC)));
    }

    @Test
    public void delete_all_scans_from_the_menu_after_confirming() {
        // Without a qty to ask for, the barcode alone saves a scan of 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ask_for_qty", false).commit();
        Scanning_Activity a = Start(Scanning_Activity.class);
        Type(a, R.id.txtBarcode, "1111", EditorInfo.IME_ACTION_NEXT);
        assertEquals(1, Count("Barcode='1111' AND Qty=1"));
        // The menu item goes straight to onOptionsItemSelected; a confirmation dialog comes first,
        // and its negative button leaves the row in place.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete_All_Scans));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, Count("1=1"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete_All_Scans));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion and its toast finish before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Count("1=1"));
        assertEquals("Records deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("0", Text(a, R.id.txtTotal_No_Of_Scans));
        assertEquals("0", Text(a, R.id.txtNo_Of_Scans_Found));
    }

    @Test
    public void am_mangion_needs_batch_and_expiry_by_field1() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("capture_batch", true).putBoolean("capture_expiry", true).commit();
        Scanning_Activity a = Start(Scanning_Activity_AMMangion.class);
        // Z needs batch and expiry. The barcode's Enter moves on to batch, then expiry, then qty.
        Type(a, R.id.txtBarcode, "1111", EditorInfo.IME_ACTION_NEXT);
        // Focus is read from the window's decor view after each Next, to check the order batch,
        // then expiry, then qty.
        assertEquals(R.id.txtBatch, a.getWindow().getDecorView().findFocus().getId());
        Type(a, R.id.txtBatch, "", EditorInfo.IME_ACTION_NEXT);
        assertEquals(R.id.txtExpiry, a.getWindow().getDecorView().findFocus().getId());
        Type(a, R.id.txtExpiry, "", EditorInfo.IME_ACTION_NEXT);
        assertEquals(R.id.txtQty, a.getWindow().getDecorView().findFocus().getId());
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        // Both missing fields are listed in one message, joined by CRLF, and nothing is saved.
        assertEquals("Missing Batch\r\nMissing Expiry", Latest_Dialog_Message());
        Type(a, R.id.txtBatch, "B1", EditorInfo.IME_ACTION_NEXT);
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        assertEquals("Missing Expiry", Latest_Dialog_Message());
        assertEquals(0, Count("1=1"));
        // Expiry is typed as year and month, the same form that the GS1 test shows in the expiry
        // box.
        Type(a, R.id.txtExpiry, "202801", EditorInfo.IME_ACTION_NEXT);
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        assertEquals(1, Count("Barcode='1111' AND Batch='B1'"));
        // Y needs a batch only; N needs nothing.
        Type(a, R.id.txtBarcode, "2222", EditorInfo.IME_ACTION_NEXT);
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        // 2222 is refused for a missing batch although B1 was typed earlier, which shows that the
        // save of 1111 cleared the batch box.
        assertEquals("Missing Batch", Latest_Dialog_Message());
        Type(a, R.id.txtBatch, "B2", EditorInfo.IME_ACTION_NEXT);
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        Type(a, R.id.txtBarcode, "3333", EditorInfo.IME_ACTION_NEXT);
        Type(a, R.id.txtQty, "1", EditorInfo.IME_ACTION_DONE);
        assertEquals(3, Count("1=1"));
        // All three barcodes are in the stock file, so each saved row counts as found.
        assertEquals("3", Text(a, R.id.txtNo_Of_Scans_Found));
    }
}
