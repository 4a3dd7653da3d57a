/*
 * Plain data for one label layout: size, darkness, an active flag, paper moves before and after
 * printing, and lists of positioned Text and Barcode items, which the printing activity's
 * Print_Label reads.
 */
package com.talnotec.scarletinventory;

import java.util.List;

public class Printing_Label_Template {
    public class Text {
        public String text;
        public int x, y, font_size, space_between_lines, max_width, max_lines;
        public String font;
        boolean bold;
    }

    public class Barcode {
        public int x, y, width, height;
        public String format, barcode;
        public boolean show_number_underneath;
    }

    public String printer, label;
    public int width, height, darkness;
    boolean active;
    int reverse_before_print;
    int forward_after_print;
    List<Text> texts;
    List<Barcode> barcodes;
}
