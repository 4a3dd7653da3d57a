/*
 * Drives the browse and list screens from a scanning screen that holds three scans, and checks
 * both the fields shown and, through Rows, what lands in the Scans table. Setup writes a stock
 * file, starts the scanning screen and types three scans. Each test opens its screen from the
 * Intent that Menu captures, then clicks, types or sends keys, using Press so posted work runs
 * after each key.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 11 and 12: browsing the scans one by one, and the list with its edit dialog and long-press
 * delete. The scans are made on the scanning screen and the screens are opened from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Browse_And_List_Test {
    Application app = RuntimeEnvironment.getApplication();
    Scanning_Activity scanning;

    @Before
    public void three_scans() throws Exception {
        // The stock file gives each barcode a description, so the scans are found and the
        // description label can be checked.
        Test_Files.Write_Stock_File(app, new String[][]{{"1111", "APPLES"}, {"2222", "BREAD"}, {"3333", "CHEESE"}});
        scanning = Robolectric.buildActivity(Scanning_Activity.class, new Intent(app, Scanning_Activity.class)).setup().get();
        for (String barcode : new String[]{"1111", "2222", "3333"}) {
            Scanning_Test.Type(scanning, R.id.txtBarcode, barcode, EditorInfo.IME_ACTION_NEXT);
            // The quantity is the barcode's first digit, so the table starts as 1111x1.0 2222x2.0
            // 3333x3.0.
            Scanning_Test.Type(scanning, R.id.txtQty, barcode.substring(0, 1), EditorInfo.IME_ACTION_DONE);
        }
    }

    Intent Menu(int id) {
        // Robolectric only records the start request; the captured Intent is then used to build
        // the target screen.
        scanning.onOptionsItemSelected(new RoboMenuItem(id));
        return shadowOf(scanning).getNextStartedActivity();
    }

    String Rows() {
        StringBuilder rows = new StringBuilder();
        // Reads straight from the database in insertion order, so the assertions see what was
        // saved rather than what the screen shows.
        try (Cursor c = new DatabaseHandler(app).getReadableDatabase().rawQuery("SELECT Barcode, Qty FROM Scans ORDER BY _id", null)) {
            while (c.moveToNext()) rows.append(c.getString(0)).append('x').append(c.getDouble(1)).append(' ');
        }
        // Rows are separated by spaces and the trailing space is trimmed, for example "1111x1.0
        // 2222x2.0".
        return rows.toString().trim();
    }

    @Test
    public void browse_moves_through_scans_and_saves_edits() {
        Browse_Activity browse = Robolectric.buildActivity(Browse_Activity.class, Menu(R.id.mnuBrowse_Scans)).setup().get();
        EditText barcode = browse.findViewById(R.id.txtBarcode), qty = browse.findViewById(R.id.txtQty);
        // Browsing opens on the last scan, so Next starts disabled.
        assertEquals("3333", barcode.getText().toString());
        assertFalse(browse.findViewById(R.id.btnNext).isEnabled());
        browse.findViewById(R.id.btnFirst).performClick();
        assertEquals("1111", barcode.getText().toString());
        assertTrue(((TextView) browse.findViewById(R.id.lblProduct_Description)).getText().toString().startsWith("APPLES"));
        assertFalse(browse.findViewById(R.id.btnPrv).isEnabled());
        // Typing alone does not save; the Next click saves the quantity before moving, which the
        // 7.0 shown on returning proves.
        qty.setText("7");
        browse.findViewById(R.id.btnNext).performClick();
        assertEquals("2222", barcode.getText().toString());
        assertEquals("2.0", qty.getText().toString());
        // A changed barcode is likewise saved on Prv, which gives 2223 in the final rows.
        barcode.setText("2223");
        browse.findViewById(R.id.btnPrv).performClick();
        assertEquals("1111", barcode.getText().toString());
        assertEquals("7.0", qty.getText().toString());
        browse.findViewById(R.id.btnLast).performClick();
        assertEquals("3333", barcode.getText().toString());
        assertEquals("1111x7.0 2223x2.0 3333x3.0", Rows());
    }

    @Test
    public void browse_saves_edits_on_the_back_button() {
        Browse_Activity browse = Robolectric.buildActivity(Browse_Activity.class, Menu(R.id.mnuBrowse_Scans)).setup().get();
        ((EditText) browse.findViewById(R.id.txtQty)).setText("5");
        // Back saves the scan on show, the last one, before the screen finishes.
        Press(browse.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        assertTrue(browse.isFinishing());
        assertEquals("1111x1.0 2222x2.0 3333x5.0", Rows());
    }

    @Test
    public void list_edits_the_row_picked_with_the_keys_after_it_scrolls() {
        // A fourth scan, 1111 with quantity 4, gives the list four rows.
        Scanning_Test.Type(scanning, R.id.txtBarcode, "1111", EditorInfo.IME_ACTION_NEXT);
        Scanning_Test.Type(scanning, R.id.txtQty, "4", EditorInfo.IME_ACTION_DONE);
        List_Scans_Activity list = Robolectric.buildActivity(List_Scans_Activity.class, Menu(R.id.mnuList)).setup().get();
        ListView lv = list.findViewById(R.id.lvScans2);
        // Moving down to the third row scrolls the fourth into view.
        Press(lv, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        // The presses leave position 2, the 3333 row, and Enter opens the dialog for it. The
        // dialog must show that row's barcode and quantity, not another row's.
        assertEquals(2, lv.getSelectedItemPosition());
        Edit_Qty_Dialog dialog = (Edit_Qty_Dialog) ShadowDialog.getLatestDialog();
        assertEquals("3333", ((EditText) dialog.findViewById(R.id.txtEdit_Barcode)).getText().toString());
        assertEquals("3.0", ((EditText) dialog.findViewById(R.id.txtEdit_Qty)).getText().toString());
    }

    static void Press(View view, int... keys) {
        for (int key : keys) {
            // Down then up makes one full key press. Idling the main looper after each press lets
            // the scroll, selection or dialog it causes happen before the next key.
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void list_edits_a_scan_in_the_dialog_and_deletes_on_long_press() {
        List_Scans_Activity list = Robolectric.buildActivity(List_Scans_Activity.class, Menu(R.id.mnuList)).setup().get();
        ListView lv = list.findViewById(R.id.lvScans2);
        // Idling lets the adapter lay out its rows so getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, lv.getCount());
        View row = lv.getChildAt(1);
        assertEquals("2222", ((TextView) row.findViewById(R.id.tvBarcode)).getText().toString());

        // Clicking the middle row opens the edit dialog loaded with 2222's quantity.
        lv.performItemClick(row, 1, lv.getAdapter().getItemId(1));
        Edit_Qty_Dialog dialog = (Edit_Qty_Dialog) ShadowDialog.getLatestDialog();
        assertEquals("2.0", ((EditText) dialog.findViewById(R.id.txtEdit_Qty)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txtEdit_Barcode)).setText("3333");
        ((EditText) dialog.findViewById(R.id.txtEdit_Qty)).setText("9");
        // Update writes both fields to that row and refreshes the list, so the row now shows
        // 3333's description.
        dialog.findViewById(R.id.btnUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("1111x1.0 3333x9.0 3333x3.0", Rows());
        assertTrue(((TextView) lv.getChildAt(1).findViewById(R.id.tvDescription)).getText().toString().startsWith("CHEESE"));

        // The long-click listener is called directly. It opens a popup whose first entry is
        // Delete, and choosing that entry removes the first row from both the table and the list.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("Delete", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3333x9.0 3333x3.0", Rows());
        assertEquals(2, lv.getCount());
    }
}
