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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 24: the NF5502's built-in printer. Label_Bitmap draws label.cfg's active template; the
 * screen shows it and PrintUtil's stand-in keeps each printed copy as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Printing_NF5502_Test {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nf5502_draws_shows_and_prints_label_qty_times() throws Exception {
        Test_Files.Write_Stock_File(app, new String[][]{{"5012345678900", "ORGANIC GREEN TEA WITH JASMINE 20 BAGS"}});
        // Text box 20..220 x 10..70 (2 lines of 20 + 10), barcode box 20..380 x 90..230.
        Files.write(new File(Test_Files.Folder(app), "label.cfg").toPath(), ("[{\"label\": \"Test\", \"printer\": \"NF5502\","
                + " \"darkness\": 20, \"width\": 400, \"height\": 240, \"active\": true,\r\n"
                + " \"texts\": [{\"text\": \"<description>\", \"x\": 20, \"y\": 10, \"font_size\": 20, \"max_width\": 200,"
                + " \"max_lines\": 2, \"space_between_lines\": 10, \"bold\": false}],\r\n"
                + " \"barcodes\": [{\"barcode\": \"<barcode>\", \"format\": \"CODE128\", \"x\": 20, \"y\": 90, \"width\": 360,"
                + " \"height\": 140, \"show_number_underneath\": true}]}]\r\n").getBytes(StandardCharsets.UTF_8));
        Printing_NF5502_Activity activity = Robolectric.buildActivity(Printing_NF5502_Activity.class,
                new Intent(app, Printing_NF5502_Activity.class)).setup().get();

        Enter(activity, R.id.txtBarcode, "5012345678900");
        Enter(activity, R.id.txtQty, "2");

        ImageView shown = activity.findViewById(R.id.imgLabel_To_Print);
        Bitmap label = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(400, label.getWidth());
        assertEquals(240, label.getHeight());
        int[] text = {0}, bars = {0}, outside = {0};
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 240; y++) {
                if (label.getPixel(x, y) == Color.WHITE) continue;
                if (x >= 20 && x < 220 && y >= 10 && y < 70) text[0]++;
                else if (x >= 20 && x < 380 && y >= 90 && y < 230) bars[0]++;
                else outside[0]++;
            }
        }
        assertTrue(text[0] > 200 && bars[0] > 5000);
        assertEquals(0, outside[0]);
        int[] pixels = new int[400 * 240];
        label.getPixels(pixels, 0, 400, 0, 0, 400, 240);
        assertEquals("5012345678900", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(400, 240, pixels)))).getText());
        File printed = new File(app.getFilesDir(), "printed_labels");
        assertEquals(2, printed.list().length);

        // Printer off: the label is drawn and shown again, and nothing more is printed.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.printer_enabled_key), false).apply();
        shown.setImageDrawable(null);
        activity.findViewById(R.id.btnPrint).performClick();
        assertNotNull(shown.getDrawable());
        assertEquals(2, printed.list().length);
    }

    @Test
    public void placeholders_are_replaced_by_qty_barcode_description_and_fields() {
        Printing_NF5502_Activity activity = Robolectric.buildActivity(Printing_NF5502_Activity.class,
                new Intent(app, Printing_NF5502_Activity.class)).setup().get();
        assertEquals("3x 501 TEA: 2.50/b/c/d/e <price>", activity.Replace_Variable_With_Contents(
                "<qty>x <barcode> <description>: <field1>/<field2>/<field3>/<field4>/<field5> <price>",
                3, "501", "TEA", "2.50", "b", "c", "d", "e"));
    }

    static void Enter(Printing_NF5502_Activity activity, int id, String text) {
        EditText box = activity.findViewById(id);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
