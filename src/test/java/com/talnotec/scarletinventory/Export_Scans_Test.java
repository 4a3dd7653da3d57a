/*
 * Checks the CSV that the scanning screen's Export Scans item writes, by listing the SCANS files
 * in Test_Files.Folder and reading them back. Setup mounts external storage, sets location and
 * user in Config, and writes a stock file. Each test then sets permissions and preferences around
 * Start, scans, and calls Export, which selects the item and drains the main looper so the write
 * has finished.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;

/**
 * Job 9: Export Scans from the scanning menu writes SCANS.CSV in the external files folder, after
 * the storage permission; then the settings that change the file.
 */
@RunWith(RobolectricTestRunner.class)
public class Export_Scans_Test {
    Application app = RuntimeEnvironment.getApplication();
    Scanning_Activity scanning;

    @Before
    public void scanning_screen() throws Exception {
        // The device's storage card is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These two values fill the last two CSV columns in the first test.
        Config.Location = "loc1";
        Config.User = "user1";
        Test_Files.Write_Stock_File(app, new String[][]{{"1111", "APPLES"}, {"2222", "BREAD"}});
    }

    void Start() {
        scanning = Robolectric.buildActivity(Scanning_Activity.class, new Intent(app, Scanning_Activity.class)).setup().get();
    }

    void Scan(String barcode, String qty) {
        Scanning_Test.Type(scanning, R.id.txtBarcode, barcode, EditorInfo.IME_ACTION_NEXT);
        Scanning_Test.Type(scanning, R.id.txtQty, qty, EditorInfo.IME_ACTION_DONE);
    }

    String[] Export() {
        scanning.onOptionsItemSelected(new RoboMenuItem(R.id.mnuExport_Scans));
        shadowOf(Looper.getMainLooper()).idle();
        // Only names starting with SCANS are returned, so a dated file name matches too.
        return Test_Files.Folder(app).list((dir, name) -> name.startsWith("SCANS"));
    }

    String Read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Test_Files.Folder(app), name).toPath()));
    }

    @Test
    public void export_asks_for_storage_then_writes_scans_csv() throws Exception {
        Start();
        Scan("2222", "3");
        Scan("9999", "1.5");
        // Without the storage permission, the first export writes nothing and asks for it.
        assertArrayEquals(new String[0], Export());
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(scanning).getLastRequestedPermission().requestedPermissions);

        // The user allows it and exports again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertArrayEquals(new String[]{"SCANS.CSV"}, Export());
        // Each line is barcode, quantity, location and user, ended with CRLF. The whole quantity 3
        // loses its .0 while 1.5 keeps its fraction, and 9999, absent from the stock file, is
        // still exported.
        assertEquals("2222,3,loc1,user1\r\n9999,1.5,loc1,user1\r\n", Read("SCANS.CSV"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/SCANS.CSV"));
        // No BUFFER.CSV is left in the folder after a successful export.
        assertFalse(new File(Test_Files.Folder(app), "BUFFER.CSV").exists());
        // The scans stay, and a second export replaces the file.
        Scan("1111", "1");
        Export();
        // Three lines rather than five, so the new export replaced the file instead of appending
        // to it.
        assertEquals(3, Read("SCANS.CSV").split("\r\n").length);
    }

    @Test
    public void export_settings_change_the_file() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("capture_location", false).putBoolean("capture_user", false)
                .putBoolean("capture_batch", true).putBoolean("capture_expiry", true)
                .putBoolean("export_description", true).commit();
        DatabaseHandler db = new DatabaseHandler(app);
        // The scans go straight into the database, so batch, expiry and the found flag are set
        // without using the screen. Each entry is barcode, quantity, batch.
        for (String[] s : new String[][]{{"2222", "2", "L1"}, {"2222", "3", "L1"}, {"2222", "4", "L2"}, {"9999", "1", ""}}) {
            Scan scan = new Scan();
            scan.Barcode = s[0];
            scan.Qty = Double.parseDouble(s[1]);
            scan.Batch = s[2];
            scan.Description = s[0].equals("2222") ? "BREAD" : "";
            scan.Expiry = s[2].equals("L1") ? LocalDateTime.of(2027, 3, 1, 0, 0) : null;
            scan.Found = s[0].equals("2222");
            assertTrue(db.Add_Scan(scan));
        }
        Start();
        Export();
        // The location and user columns are gone. The expiry follows its batch after '|' as
        // year/month, L2 with no expiry shows only its batch, and the unfound 9999 keeps empty
        // batch and description columns.
        assertEquals("2222,2,L1|2027/03,BREAD\r\n2222,3,L1|2027/03,BREAD\r\n2222,4,L2,BREAD\r\n9999,1,,\r\n", Read("SCANS.CSV"));

        // These change while the screen is open, so they must take effect at export time.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("group_products_by_barcode", true).putBoolean("export_products_not_found", false)
                .putString("save_prefix_before_barcode", "P-").putBoolean("append_date_to_export_file", true)
                .putBoolean("delete_data_after_export", true).commit();
        // Removed so the listing afterwards finds only the new, dated file.
        new File(Test_Files.Folder(app), "SCANS.CSV").delete();
        String[] files = Export();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("SCANS_\\d{8}_\\d{6}\\.CSV"));
        // Grouping adds the two L1 rows of 2222 into 5 while L2 stays apart with 4. 9999 is
        // dropped as not found, and the prefix goes before each barcode.
        assertEquals("P-2222,5,L1|2027/03,BREAD\r\nP-2222,4,L2,BREAD\r\n", Read(files[0]));
        // With delete after export on, the table is emptied and the screen's total shows 0.
        assertEquals(0, db.Load_No_Of_Scans()[0]);
        assertEquals("0", ((android.widget.TextView) scanning.findViewById(R.id.txtTotal_No_Of_Scans)).getText().toString());
    }

    @Test
    public void failed_export_to_a_chosen_folder_keeps_the_scans() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The export goes to the folder path from Test_Files.Full_Folder. The test expects this
        // export to fail, so the one scan must survive even with delete_data_after_export on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("export_folder", Test_Files.Full_Folder(app))
                .putBoolean("delete_data_after_export", true).commit();
        Start();
        Scan("2222", "3");
        Export();
        assertEquals(1, new DatabaseHandler(app).Load_No_Of_Scans()[0]);
    }
}
