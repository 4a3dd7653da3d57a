/*
 * Checks the binary search over the fixed-width stock file and the GS1 parse of pharmaceutical
 * codes. The search test writes nine sorted records with set field widths and looks up records at
 * the ends and in the middle. It checks the insert position given for missing barcodes, then
 * deletes the file to get the error result. The parse test feeds element strings with the
 * identifiers in different orders and with group separators.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/**
 * The rules under jobs 5 and 6: the binary search over STOCK.DAT and the GS1 parse.
 */
@RunWith(RobolectricTestRunner.class)
public class Search_And_GS1_Test {
    /**
     * The activity is built but not set up; it only serves as the context for preferences, the
     * stock file, Search and Pharmaceutical.
     */
    Activity activity = Robolectric.buildActivity(Scanning_Activity.class).get();

    @Test
    public void search_finds_first_last_and_middle_records() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("field1_length", "3").putString("field2_length", "6").commit();
        String[][] rows = new String[9][];
        for (int i = 0; i < rows.length; i++)
            rows[i] = new String[]{"50" + (i + 1) + "0", "ITEM " + (i + 1), "F" + i, "PRICE" + i};
        Test_Files.Write_Stock_File(activity, rows, 3, 6);
        Search search = new Search(activity);
        // Indexes 0 and 8 are the two ends, and 3, 4 and 5 are the middle record and its
        // neighbours.
        for (int i : new int[]{0, 8, 4, 3, 5}) {
            Search_Result result = search.Search_Barcode(rows[i][0]);
            assertTrue(rows[i][0], result.found);
            // Fields come back padded to their widths: the description to 40 characters, and
            // field1 "F0" to the 3 set above.
            assertEquals(String.format("%-40s", rows[i][1]), result.item_description);
            assertEquals("F" + i + " ", result.field1);
            assertEquals("PRICE" + i, result.field2);
        }
        // As text, 100 sorts before 5010, 5015 between 5010 and 5020, and 999 after 5090.
        for (String missing : new String[]{"100", "5015", "999"}) {
            Search_Result result = search.Search_Barcode(missing);
            assertFalse(missing, result.found);
            assertFalse(result.error_occurred);
        }
        // A missing barcode's position is where it would be inserted.
        assertEquals(1, search.Search_Barcode("5015").position_found);
        assertEquals(9, search.Search_Barcode("999").position_found);
        Test_Files.Folder(activity).toPath().resolve("STOCK.DAT").toFile().delete();
        // The same Search object now reports an error, so the file is looked up again on each
        // search.
        Search_Result result = search.Search_Barcode("5010");
        assertFalse(result.found);
        assertTrue(result.error_occurred);
        assertTrue(result.error.endsWith("/STOCK.DAT not found"));
    }

    @Test
    public void gs1_parse_reads_each_ai_in_any_order() {
        char gs = (char) 29;
        Pharmaceutical p = new Pharmaceutical(activity);
        assertTrue(p.Process_QRCode("0105012345678900" + "17250631" + "10AB12" + gs + "21XYZ9"));
        assertEquals("05012345678900", p.GTIN);
        // June has no 31st, and the expected date falls back to June 30; day 00 in the next case
        // is expected as the 1st.
        assertEquals(LocalDate.of(2025, 6, 30), p.expiry_date);
        assertEquals("AB12", p.batch_no);
        assertEquals("XYZ9", p.serial_no);

        p = new Pharmaceutical(activity);
        assertTrue(p.Process_QRCode(gs + "0105012345678900" + "21S1" + gs + "17261200" + "10LOT" + gs));
        assertEquals(LocalDate.of(2026, 12, 1), p.expiry_date);
        assertEquals("S1", p.serial_no);
        assertEquals("LOT", p.batch_no);

        p = new Pharmaceutical(activity);
        // An unknown identifier 99 makes the parse fail, and so does a GTIN cut short after 8
        // digits; expiry_date stays null because no 17 was read.
        assertFalse(p.Process_QRCode("0105012345678900" + gs + "99JUNK"));
        assertFalse(new Pharmaceutical(activity).Process_QRCode("01050123"));
        assertNull(p.expiry_date);
    }
}
