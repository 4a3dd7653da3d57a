/*
 * Checks Printing_NF5502_Activity with native graphics, so bitmaps hold real pixels. After a
 * barcode and quantity are entered, the shown label is compared pixel by pixel with a barcode-only
 * Label_Bitmap drawn at the same box. It is then decoded with ZXing, and the count of files in
 * printed_labels is checked against the quantity. A second test calls
 * Replace_Variable_With_Contents directly on a template string.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Job 24: the NF5502's built-in printer. Label_Bitmap draws label.cfg's active template; the
 * screen shows it and PrintUtil's stand-in keeps each printed copy as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Printing_NF5502_Test {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nf5502_draws_shows_and_prints_the_default_label_qty_times() throws Exception {
        // A field1 length of 8 matches the one extra column written below, which holds the price.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.field1_length_key), "8").apply();
        Test_Files.Write_Stock_File(app, new String[][]{{"5012345678900", "GREEN TEA 20 BAGS", "12.75"}}, 8);
        // No label.cfg: the screen writes the default one, whose active label is the NF5502's.
        new File(Test_Files.Folder(app), "label.cfg").delete();
        Printing_NF5502_Activity activity = Robolectric.buildActivity(Printing_NF5502_Activity.class,
                new Intent(app, Printing_NF5502_Activity.class)).setup().get();

        Enter(activity, R.id.txtBarcode, "5012345678900");
        Enter(activity, R.id.txtQty, "3");

        ImageView shown = activity.findViewById(R.id.imgLabel_To_Print);
        Bitmap label = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The label must be 386 by 230 pixels; the reference bitmap and the pixel array below use
        // the same size.
        assertEquals(386, label.getWidth());
        assertEquals(230, label.getHeight());
        // The default barcode box starts at 10, 115. Inside it the label holds the barcode alone,
        // with no pixel of the price; above it are the description and the price.
        Label_Bitmap bars = new Label_Bitmap(app, 386, 230);
        // The reference barcode is drawn on a blank label of the same size, at x 10, y 115, sized
        // 375 by 120.
        bars.Add_Barcode(BarcodeFormat.CODE_128, "5012345678900", 10, 115, 375, 120, true);
        // Every pixel is visited. From x 10 and y 115 onward, any difference from the reference
        // counts against the label. Elsewhere, non-white pixels above y 40 count as description,
        // and those at x 240 or more and y 60 or more count as price.
        int in_box_not_bars = 0, description = 0, price = 0;
        for (int x = 0; x < 386; x++) {
            for (int y = 0; y < 230; y++) {
                if (x >= 10 && y >= 115) {
                    if (label.getPixel(x, y) != bars.Get_Bitmap().getPixel(x, y)) in_box_not_bars++;
                } else if (label.getPixel(x, y) != Color.WHITE) {
                    if (y < 40) description++;
                    else if (x >= 240 && y >= 60) price++;
                }
            }
        }
        assertEquals(0, in_box_not_bars);
        // The thresholds prove both text parts were drawn, not merely that some pixel is dark.
        assertTrue(description > 200 && price > 300);
        int[] pixels = new int[386 * 230];
        label.getPixels(pixels, 0, 386, 0, 0, 386, 230);
        // Decoding the whole label must give back the barcode, so nothing drawn nearby stops the
        // barcode from reading.
        assertEquals("5012345678900", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(386, 230, pixels)))).getText());
        File printed = new File(app.getFilesDir(), "printed_labels");
        // Quantity 3 leaves three files in printed_labels.
        assertEquals(3, printed.list().length);

        // Printer off: the label is drawn and shown again, and nothing more is printed.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.printer_enabled_key), false).apply();
        // The drawable is cleared so the check below shows the label was drawn and shown again.
        shown.setImageDrawable(null);
        activity.findViewById(R.id.btnPrint).performClick();
        assertNotNull(shown.getDrawable());
        // With the printer turned off, the count stays at 3.
        assertEquals(3, printed.list().length);
    }

    @Test
    public void placeholders_are_replaced_by_qty_barcode_description_and_fields() {
        Printing_NF5502_Activity activity = Robolectric.buildActivity(Printing_NF5502_Activity.class,
                new Intent(app, Printing_NF5502_Activity.class)).setup().get();
        // Placeholders are replaced in argument order: qty, barcode, description, then field1 to
        // field5. <price> is left as written.
        assertEquals("3x 501 TEA: 2.50/b/c/d/e <price>", activity.Replace_Variable_With_Contents(
                "<qty>x <barcode> <description>: <field1>/<field2>/<field3>/<field4>/<field5> <price>",
                3, "501", "TEA", "2.50", "b", "c", "d", "e"));
    }

    static void Enter(Printing_NF5502_Activity activity, int id, String text) {
        EditText box = activity.findViewById(id);
        box.setText(text);
        // DONE triggers the box's editor action, and the idle lets posted drawing and printing
        // finish before the asserts.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
