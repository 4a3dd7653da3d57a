/*
 * Prints labels on a built-in printer through the lc_print_sdk PrintUtil API, drawing each label
 * from the Printing_Label_Template held in the inherited printing_label. onCreate gets the
 * PrintUtil instance, registers this activity as its listener and passes use_mark to
 * printEnableMark; onDestroy removes the listener. Print_Label fills every barcode and text of the
 * template with the scanned values and draws them onto a Label_Bitmap. It can show that bitmap on
 * screen and, when Config enables the printer, sends it qty times.
 */
package com.talnotec.scarletinventory;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.example.lc_print_sdk.PrintUtil;
import com.google.zxing.BarcodeFormat;

public class Printing_NF5502_Activity extends Printing_Activity implements PrintUtil.PrinterBinderListener {

    public Printing_NF5502_Activity() {
        super("NF5502");
    }
    PrintUtil printUtil;
    /**
     * Passed to printEnableMark in onCreate; in Print_Label it chooses between bitmap printing
     * with paper moves and a bare start() call.
     */
    Boolean use_mark = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            printUtil = PrintUtil.getInstance(this);
            PrintUtil.setPrintEventListener(this);
            PrintUtil.printEnableMark(use_mark);
        } catch (Exception ex) {
            // Any failure here is reported with an added hint asking whether the device is the
            // right one.
            Error_Handler.Process_Error(this, ex, "Are you sure you have an NF5502 device?");
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            PrintUtil.removePrintListener(this);
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    /**
     * Printer state and version reports arrive here and are ignored.
     */
    @Override
    public void onPrintCallback(int state) {

    }

    @Override
    public void onVersion(String version) {

    }

    @Override
    public void Print_Label(int qty, String barcode, String description, String field1, String field2, String field3, String field4, String field5) {
        try {
            // With no printing_label loaded, nothing happens and no message is shown.
            if (printing_label != null) {
                Label_Bitmap label = new Label_Bitmap(getApplicationContext(), printing_label.width, printing_label.height);
                // Each template barcode and text gets its placeholders filled by
                // Replace_Variable_With_Contents before being drawn at its own position and size.
                for (Printing_Label_Template.Barcode barcode_item : printing_label.barcodes) {
                    String barcode_to_print = Replace_Variable_With_Contents(barcode_item.barcode, qty, barcode, description, field1, field2, field3, field4, field5);
                    BarcodeFormat barcode_format = String_To_Barcode_Format(barcode_item.format);
                    label.Add_Barcode(barcode_format, barcode_to_print, barcode_item.x, barcode_item.y, barcode_item.width, barcode_item.height, barcode_item.show_number_underneath);
                }
                for (Printing_Label_Template.Text text_item : printing_label.texts) {
                    String text_to_print = Replace_Variable_With_Contents(text_item.text, qty, barcode, description, field1, field2, field3, field4, field5);
                    label.Add_Text(text_to_print, text_item.x, text_item.y, text_item.font_size, text_item.space_between_lines, text_item.max_width, text_item.max_lines, text_item.bold);
                }

                Bitmap bitmap = label.Get_Bitmap();
                if (Config.Show_Printing_Label(this)) {
                    ImageView myImageView = (ImageView) findViewById(R.id.imgLabel_To_Print);
                    myImageView.setImageBitmap(bitmap);
                }

                if (Config.Printer_Enabled(this)) {
                    // The template's darkness goes to printConcentration before every print run.
                    int darkness = printing_label.darkness;
                    PrintUtil.printConcentration(darkness);
                    if (use_mark) {
                        if (printing_label.reverse_before_print  > 0) {
                            PrintUtil.setUnwindPaperLen(printing_label.reverse_before_print);
                        }
                        // For example, qty 3 sends the same bitmap three times, then one
                        // printGoToNextMark moves forward_after_print; qty 0 prints nothing but
                        // still moves the paper. reverse_before_print is applied only when it is
                        // above zero.
                        for (int i=0; i < qty; i++) {
                            PrintUtil.printBitmap(bitmap);
                        }
                        printUtil.printGoToNextMark(printing_label.forward_after_print);
                    } else {
                        PrintUtil.start();
                    }
                }
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }



}
