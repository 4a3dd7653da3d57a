package com.example.lc_print_sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the print SDK of the NF5502 handheld's built-in printer, which is not served
 * anywhere. It has only the members that Printing_NF5502_Activity calls. There is no printer:
 * each printed label is kept as a PNG file in the app's files folder, printed_labels/, and the
 * settings and paper moves are only remembered.
 */
public class PrintUtil {

    public interface PrinterBinderListener {
        void onPrintCallback(int state);

        void onVersion(String version);
    }

    private static PrintUtil instance;
    private static PrinterBinderListener listener;
    public static boolean enable_mark;
    public static int concentration, unwind_paper_length, next_mark_length;
    private final File folder;

    private PrintUtil(Context context) {
        folder = new File(context.getFilesDir(), "printed_labels");
    }

    /**
     * A new one for each caller's app, so that labels go to the files folder of the app that
     * prints (each test run has its own).
     */
    public static PrintUtil getInstance(Context context) {
        instance = new PrintUtil(context.getApplicationContext());
        return instance;
    }

    public static void setPrintEventListener(PrinterBinderListener printer_listener) {
        listener = printer_listener;
    }

    public static void removePrintListener(PrinterBinderListener printer_listener) {
        if (listener == printer_listener) {
            listener = null;
        }
    }

    public static void printEnableMark(boolean enable) {
        enable_mark = enable;
    }

    public static void printConcentration(int level) {
        concentration = level;
    }

    public static void setUnwindPaperLen(int length) {
        unwind_paper_length = length;
    }

    /**
     * "Prints" the bitmap: it is written as the next label_N.png.
     */
    public static void printBitmap(Bitmap bitmap) throws IOException {
        instance.folder.mkdirs();
        File file = new File(instance.folder, "label_" + instance.folder.list().length + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        if (listener != null) {
            listener.onPrintCallback(0);
        }
    }

    public static void start() {
        if (listener != null) {
            listener.onPrintCallback(0);
        }
    }

    public void printGoToNextMark(int length) {
        next_mark_length = length;
    }
}
