/*
 * Builds Price_Check_Activity over a three-item stock file and sends barcodes through the editor
 * action, checking the description label each time. It then checks which activity the Location and
 * user button starts.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 14: a scanned barcode shows the product's description from STOCK.DAT, or "Product not
 * found"; the button opens Location and user.
 */
@RunWith(RobolectricTestRunner.class)
public class Price_Check_Activity_Test {

    @Test
    public void barcode_shows_description_or_not_found() throws Exception {
        // The target barcode is the middle of three rows, so the lookup has to find a row that is
        // not the first one.
        Test_Files.Write_Stock_File(RuntimeEnvironment.getApplication(), new String[][]{
                {"1000", "FIRST ITEM"}, {"5012345678900", "BLUE MUG 300ML"}, {"9000", "LAST ITEM"}});
        Price_Check_Activity activity = Robolectric.buildActivity(Price_Check_Activity.class).setup().get();
        EditText txtBarcode = activity.findViewById(R.id.txtBarcode);
        TextView lblProduct_Description = activity.findViewById(R.id.lblProduct_Description);

        // The trailing newline must not stop the match. startsWith allows extra text after the
        // description.
        txtBarcode.setText("5012345678900\n");
        txtBarcode.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(lblProduct_Description.getText().toString(),
                lblProduct_Description.getText().toString().startsWith("BLUE MUG 300ML"));

        // This barcode is one digit away from a stocked one, so it must not match.
        txtBarcode.setText("5012345678901");
        txtBarcode.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("Product not found", lblProduct_Description.getText().toString());
        // A miss only changes the label; no alert dialog opens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.btnLocation_User).performClick();
        assertEquals(Location_User_Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
