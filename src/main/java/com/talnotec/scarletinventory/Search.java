/*
 * Looks up a barcode in a local fixed-width stock file by binary search. The constructor reads the
 * field widths from Config and derives each field's start column. Search_Barcode then reads whole
 * records by offset and slices them at those columns into a Search_Result. The file must be sorted
 * ascending by barcode, compared ignoring case, with every record the same length and ending in
 * CR+LF.
 */
package com.talnotec.scarletinventory;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class Search {
    Common common = new Common();

    // Default Text File Layout
    public int barcode_size = 15;
    public int description_size = 40;
    public int field1_size = 0;
    public int field2_size = 0;
    public int field3_size = 0;
    public int field4_size = 0;
    public int field5_size = 0;
    public int cr_size = 2; // always 2 for CR+LF
    public String filename = ""; // initialized in the constructor
    Activity activity = null;

    // Character Positions of Text File Fields
    int desc_start, field1_start, field2_start, field3_start, field4_start, field5_start, field5_end;

    public Search(Activity activity) {
        try {
            this.activity = activity;
            String user_specified_filename = Config.Stock_File_Name(activity);
            filename = Common.Get_SDCard_Path(activity) + "/" + user_specified_filename;
            barcode_size = Config.Barcode_Length(activity);
            description_size = Config.Description_Length(activity);
            field1_size = Config.Field1_Length(activity);
            field2_size = Config.Field2_Length(activity);
            field3_size = Config.Field3_Length(activity);
            field4_size = Config.Field4_Length(activity);
            field5_size = Config.Field5_Length(activity);
            // init field char positions
            desc_start = barcode_size;
            field1_start = desc_start + description_size;
            field2_start = field1_start + field1_size;
            field3_start = field2_start + field2_size;
            field4_start = field3_start + field3_size;
            field5_start = field4_start + field4_size;
            field5_end = field5_start + field5_size;
        } catch (Exception ex) { Error_Handler.Process_Error(activity, ex); }
    }

    public Search_Result  Search_Barcode(String barcode) throws IOException {
        Search_Result result = new Search_Result(activity);
        try {
            File file = new File(filename);
            if (file.exists()) {
                RandomAccessFile stock_file = new RandomAccessFile(filename, "rw");
                long file_size = stock_file.length();
                // With the default widths this is 15 + 40 + 2 = 57 bytes per record.
                int record_size = barcode_size + description_size + field1_size + field2_size + field3_size + field4_size + field5_size + cr_size;

                // Adding 2 counts a last record that lacks its CR+LF. Three 57-byte records make
                // 171 bytes, or 169 without the final CR+LF, and both give 3.
                int no_of_recs = (int) (2 + file_size) / record_size;
                int start_pos = 0,
                        end_pos = no_of_recs - 1,
                        mid = -1;
                String product_description = "product not found";
                byte[] record_data = new byte[record_size];
                int barcode_comparer = -1;
                // A single-byte charset keeps byte offsets equal to character offsets, so the
                // substring columns line up with the record layout.
                Charset iso_8859_15 = Charset.forName("ISO-8859-15");
                while (end_pos >= start_pos) {
                    mid = (end_pos + start_pos) / 2;
                    stock_file.seek(mid * record_size);
                    stock_file.read(record_data, 0, record_size);
                    String read_record = new String(record_data, iso_8859_15);
                    String read_barcode = read_record.substring(0, barcode_size).trim();
                    // Stored barcodes are trimmed of padding before comparing, so a search string
                    // without spaces matches a space-padded record.
                    barcode_comparer = read_barcode.compareToIgnoreCase(barcode);
                    if (barcode_comparer > 0) {
                        end_pos = mid - 1;
                    } else if (barcode_comparer < 0) {
                        start_pos = mid + 1;
                    } else {
                        product_description = read_record.substring(barcode_size, field1_start);
                        result.field1 = read_record.substring(field1_start, field2_start);
                        result.field2 = read_record.substring(field2_start, field3_start);
                        result.field3 = read_record.substring(field3_start, field4_start);
                        result.field4 = read_record.substring(field4_start, field5_start);
                        result.field5 = read_record.substring(field5_start, field5_end);
                        result.found = true;
                        break;
                    }
                }
                // On a miss whose last probe was below the barcode, the slot is one past that
                // probe. Searching D among A and C ends on C and gives 2.
                if (barcode_comparer < 0) {
                    mid = mid + 1;
                }

                if (result.found) {
                    result.item_description = product_description;
                }
                // The record's position, or where a missing barcode would go. An empty file gives
                // 0, because the compare result is still -1.
                result.position_found = mid;

                stock_file.close();

            } else {
                result.error = filename + " not found";
                result.error_occurred = true;
            }

        } catch (Exception ex) {
            result.error_occurred = true;
            result.error = "Search_Barcode\r\n" + ex.getMessage();
            Error_Handler.Process_Error(activity, ex);
        }
        return result;
    }


}
