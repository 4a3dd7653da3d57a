package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Job 27: Read_File_Activity lists STOCK.DAT on a real SMB share (Debian's samba on 127.0.0.1,
 * started by stubs/samba/smb_server.sh) and imports it over the app's stock file; a wrong password
 * or a missing file gives the error dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Read_File_Smb_Test {

    /**
     * This is the folder handed to the script; it stays null if the test fails before creating it,
     * and the after-method checks for that.
     */
    File samba_dir;

    @After
    public void Stop_Samba() throws Exception {
        if (samba_dir == null) return;
        Script("stop");
        // Reverse path order puts every child before its folder, and a folder must be empty before
        // it can be deleted.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(samba_dir.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    public void lists_and_imports_stock_file_from_share_and_reports_errors() throws Exception {
        samba_dir = Files.createTempDirectory("samba").toFile();
        Script("start");
        File share = new File(samba_dir, "share");

        Application app = RuntimeEnvironment.getApplication();
        // Write_Stock_File writes into the app's own stock location. The file is therefore moved
        // onto the share, and the local copy is rewritten with a single OLD record that the import
        // has to replace.
        File on_share = Test_Files.Write_Stock_File(app, new String[][]{{"1111", "APPLE"}, {"2222", "PEAR"}});
        Files.move(on_share.toPath(), new File(share, "STOCK.DAT").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(share, "OTHER.TXT").toPath(), "other".getBytes());
        Test_Files.Write_Stock_File(app, new String[][]{{"9999", "OLD"}});
        Settings(app, "scarlet-pass");

        Read_File_Activity read = Robolectric.buildActivity(Read_File_Activity.class).setup().get();
        TextView lblResults = read.findViewById(R.id.lblResults);
        Wait_For(() -> lblResults.getText().length() > 0);
        // Each listed name ends in CRLF and OTHER.TXT is left out, so only the stock file name is
        // expected.
        assertEquals("STOCK.DAT\r\n", lblResults.getText().toString());

        read.findViewById(R.id.btnImport_Files).performClick();
        Wait_For(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network Copy\r\n\r\nFile STOCK.DAT copied successfully.", ShadowToast.getTextOfLatestToast());
        Search_Result result = new Search(read).Search_Barcode("2222");
        assertTrue(result.found);
        assertEquals("PEAR", result.item_description.trim());
        // The old local record is gone, so the import replaced the whole file rather than merging
        // into it.
        assertFalse(new Search(read).Search_Barcode("9999").found);

        // A wrong password: the listing and the import are refused with the error dialogs.
        Settings(app, "wrong");
        read = Robolectric.buildActivity(Read_File_Activity.class).setup().get();
        read.findViewById(R.id.btnImport_Files).performClick();
        Wait_For(() -> Message().equals("Failed to copy STOCK.DAT"));
        // The SMB status name appears in a dialog separate from the summary message, so every
        // shown dialog is searched for it.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> Message(d).contains("LOGON_FAILURE")));

        // A file that isn't on the share: the import fails and the local stock file stays.
        Settings(app, "scarlet-pass");
        Files.delete(new File(share, "STOCK.DAT").toPath());
        // Clearing the shown dialogs stops the next wait from passing at once on the summary
        // dialog left over from the wrong-password step.
        ShadowDialog.reset();
        // The same screen is reused, so getting a not-found error instead of a logon failure shows
        // that the import reads the restored password when the button is clicked.
        read.findViewById(R.id.btnImport_Files).performClick();
        Wait_For(() -> Message().equals("Failed to copy STOCK.DAT"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> Message(d).contains("OBJECT_NAME_NOT_FOUND")));
        assertTrue(new Search(read).Search_Barcode("2222").found);
    }

    /**
     * commit writes synchronously, so the values are stored before the screen reads them; the
     * empty folder addresses the root of the share.
     */
    static void Settings(Application app, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.smb_ip_address_key), "127.0.0.1")
                .putString(app.getString(R.string.smb_share_name_key), "scarlet")
                .putString(app.getString(R.string.smb_folder_key), "")
                .putString(app.getString(R.string.domain_user_key), "root")
                .putString(app.getString(R.string.domain_password_key), password)
                .putString(app.getString(R.string.domain_name_key), "WORKGROUP").commit();
    }

    /**
     * Runs the script with the action and the folder. Inherited IO puts its output in the test
     * log, and the run must end within 30 seconds with exit code 0.
     */
    void Script(String action) throws Exception {
        Process process = new ProcessBuilder("bash", "stubs/samba/smb_server.sh", action, samba_dir.getPath())
                .inheritIO().start();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    /**
     * Returns an empty string when no dialog has been shown, so a wait can poll it before any
     * dialog exists.
     */
    static String Message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : Message(dialog);
    }

    static String Message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Polls every 50 ms for up to 20 seconds. Each pass idles the main looper so that work posted
     * from background threads runs, and the final check fails with "timed out".
     */
    static void Wait_For(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
