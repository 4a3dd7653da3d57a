/*
 * Fills the transfer table through Location_Transfer_Activity_Test.Add_Transfer, then opens
 * Embroidery_Reverse_Activity by Intent and checks its reference list, the confirmation dialog and
 * the rows a reversal writes. populateItems makes Robolectric lay out the list so References can
 * read the visible rows. Press from Browse_And_List_Test sends the keys for the keyboard test.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

/**
 * Job 19: the screen (started by Intent, its menu item is hidden) lists the transfer references;
 * reversing one adds the mirrored rows and takes the reference off the list.
 */
@RunWith(RobolectricTestRunner.class)
public class Embroidery_Reverse_Activity_Test {

    @Test
    public void reversing_a_reference_adds_mirrored_rows() {
        Location_Transfer_Activity lt = Robolectric.buildActivity(Location_Transfer_Activity.class).setup().get();
        LocalDateTime when = LocalDateTime.now();
        // REF1 appears on two rows and REF2 on one, and the SHOP row has an empty reference.
        Location_Transfer_Activity_Test.Add_Transfer(lt, "1000", "STORE", "EMB/PRND", "REF1", when);
        Location_Transfer_Activity_Test.Add_Transfer(lt, "2000", "STORE", "EMB/PRND", "REF1", when);
        Location_Transfer_Activity_Test.Add_Transfer(lt, "3000", "STORE", "EMB/PRND", "REF2", when);
        Location_Transfer_Activity_Test.Add_Transfer(lt, "4000", "STORE", "SHOP", "", when);

        Embroidery_Reverse_Activity activity = Robolectric.buildActivity(Embroidery_Reverse_Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Embroidery_Reverse_Activity.class)).setup().get();
        ListView list = activity.findViewById(R.id.lvLocation_Transfer_References);
        shadowOf(list).populateItems();
        // Each reference is listed once, and the empty one not at all.
        assertEquals(Arrays.asList("REF1", "REF2"), References(list));

        // The user taps the first reference and confirms.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to reverse 'REF1'",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirmation posted before the list is read again.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("REF2"), References(list));
        // The four rows stay, and each REF1 row gets a mirror with from and to swapped, so 1000
        // and 2000 now also go from EMB/PRND back to STORE. REF2 and the SHOP row are left as they
        // were.
        assertEquals(Arrays.asList(
                "1000,STORE,EMB/PRND,2,0,0", "2000,STORE,EMB/PRND,2,0,0", "3000,STORE,EMB/PRND,2,0,0",
                "4000,STORE,SHOP,2,0,0", "1000,EMB/PRND,STORE,2,0,0", "2000,EMB/PRND,STORE,2,0,0"),
                Location_Transfer_Activity_Test.Rows(activity));
    }

    @Test
    public void the_reference_picked_with_the_keys_is_offered_after_the_list_scrolls() {
        Location_Transfer_Activity lt = Robolectric.buildActivity(Location_Transfer_Activity.class).setup().get();
        // Eight references, REF10 to REF17, so the selection has to scroll the list.
        for (int i = 10; i < 18; i++) {
            Location_Transfer_Activity_Test.Add_Transfer(lt, "1000", "STORE", "EMB/PRND", "REF" + i, LocalDateTime.now());
        }
        Embroidery_Reverse_Activity activity = Robolectric.buildActivity(Embroidery_Reverse_Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Embroidery_Reverse_Activity.class)).setup().get();
        ListView list = activity.findViewById(R.id.lvLocation_Transfer_References);
        // Moving down to the seventh reference scrolls the eighth into view.
        Browse_And_List_Test.Press(list, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        // The selection ends at position 6. The dialog must name the reference at that position,
        // REF16, not whichever row sits at that index among the laid-out children.
        assertEquals(6, list.getSelectedItemPosition());
        assertEquals("Do you want to reverse 'REF16'",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    static List<String> References(ListView list) {
        // Only laid-out children are read, so the result lists the visible references in screen
        // order.
        String[] references = new String[list.getChildCount()];
        for (int i = 0; i < references.length; i++) {
            references[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tvReference)).getText().toString();
        }
        return Arrays.asList(references);
    }
}
