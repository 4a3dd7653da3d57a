package com.talnotec.scarletinventory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A white label of the given size in pixels, on which barcodes and texts are drawn in black.
 * A barcode's x, y is its box's top left corner; a text's is the start of its first line's baseline.
 */
public class Label_Bitmap {

    Context context;
    Bitmap bitmap;
    Canvas canvas;

    public Label_Bitmap(Context context, int width, int height) {
        this.context = context;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
    }

    /**
     * Draws the barcode in the box x, y, width, height. With show_number_underneath, the bars
     * leave the box's bottom fifth to the contents, written centred under them.
     */
    public void Add_Barcode(BarcodeFormat format, String contents, int x, int y, int width, int height, boolean show_number_underneath) throws WriterException {
        int bars_height = height;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        if (show_number_underneath) {
            bars_height = height * 4 / 5;
            paint.setTextSize(height - bars_height);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(contents, x + width / 2f, y + height - paint.descent(), paint);
        }
        Paint bar_paint = new Paint();
        bar_paint.setColor(Color.BLACK);
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, bars_height,
                Collections.singletonMap(EncodeHintType.MARGIN, 0));
        // The matrix can come out larger than asked for when the code needs more modules.
        for (int i = 0; i < Math.min(width, matrix.getWidth()); i++) {
            for (int j = 0; j < Math.min(bars_height, matrix.getHeight()); j++) {
                if (matrix.get(i, j)) {
                    canvas.drawRect(x + i, y + j, x + i + 1, y + j + 1, bar_paint);
                }
            }
        }
    }

    /**
     * Writes the text from x, with y as its first line's baseline, wrapped at word boundaries to
     * max_width, on at most max_lines lines; what does not fit is left out.
     */
    public void Add_Text(String text, int x, int y, int font_size, int space_between_lines, int max_width, int max_lines, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(font_size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.trim().split("\\s+")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (line.isEmpty() || paint.measureText(longer) <= max_width) {
                line = longer;
            } else {
                lines.add(line);
                line = word;
            }
        }
        lines.add(line);
        float baseline = y;
        for (int i = 0; i < Math.min(max_lines, lines.size()); i++) {
            // A single word wider than max_width is cut at max_width.
            String shown = lines.get(i);
            shown = shown.substring(0, paint.breakText(shown, true, max_width, null));
            canvas.drawText(shown, x, baseline, paint);
            baseline += font_size + space_between_lines;
        }
    }

    public Bitmap Get_Bitmap() {
        return bitmap;
    }
}
