/*
 * Runs a real send against a GreenMail SMTP server on a free local port, steering Email_Sender to
 * it through mail.smtp.* system properties that the after-hook clears. The test fills in the mail
 * settings, makes two scans and uses the Email item three times: first to trigger the storage
 * request, then to send with the right password, then with a wrong one. Because sending runs on
 * another thread, Wait_For polls while draining the main looper until the toast or dialog appears.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * Job 10: the Scanning menu's Email item exports the scans and mails SCANS.CSV through a real SMTP
 * server (GreenMail on 127.0.0.1); a wrong password is refused and the user is told.
 */
@RunWith(RobolectricTestRunner.class)
public class Email_Scans_Test {

    static final String FROM = "handheld@example.com", TO = "office@example.com";
    GreenMail green_mail;

    @After
    public void Stop_Server() {
        // Null if the test failed before it started the server.
        if (green_mail != null) green_mail.stop();
        // Cleared so later tests in the same JVM do not inherit the local server settings.
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        System.clearProperty("mail.smtp.starttls.enable");
    }

    @Test
    public void email_item_mails_the_export_and_a_wrong_password_is_refused() throws Exception {
        // Port 0 with dynamicPort lets the system pick a free port, which is read back below.
        green_mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        green_mail.start();
        // The server accepts FROM with password secret, the same value stored in settings below.
        green_mail.setUser(FROM, FROM, "secret");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(green_mail.getSmtp().getPort()));
        // The local server speaks plain SMTP, so STARTTLS, which Email_Sender turns on by default,
        // is switched off.
        System.setProperty("mail.smtp.starttls.enable", "false");

        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Test_Files.Write_Stock_File(app, new String[][]{{"1111", "APPLE"}, {"2222", "PEAR"}});
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.send_emails_from_key), FROM)
                .putString(app.getString(R.string.send_emails_to_key), TO)
                .putString(app.getString(R.string.send_emails_password_key), "secret").commit();

        Scanning_Activity scanning = Robolectric.buildActivity(Scanning_Activity.class).setup().get();
        Scan(scanning, "1111", "3");
        Scan(scanning, "2222", "5");
        // Both barcodes are in the stock file, so both scans count as found.
        assertEquals("2", ((TextView) scanning.findViewById(R.id.txtNo_Of_Scans_Found)).getText().toString());

        // Without storage access the app asks for it and sends nothing; the user then allows it.
        shadowOf(scanning).clickMenuItem(R.id.mnuEmail);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(scanning).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        shadowOf(scanning).clickMenuItem(R.id.mnuEmail);
        // Waits up to 15 seconds for one message, because sending happens on a background thread.
        assertTrue(green_mail.waitForIncomingEmail(15000, 1));
        MimeMessage mail = green_mail.getReceivedMessages()[0];
        assertEquals("Scans from handheld - SCANS.CSV", mail.getSubject());
        assertEquals(FROM, mail.getFrom()[0].toString());
        assertEquals(TO, mail.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) mail.getContent();
        // Part 1 is the attachment; part 0 is the HTML body.
        assertEquals("SCANS.CSV", parts.getBodyPart(1).getFileName());
        String csv = GreenMailUtil.getBody(parts.getBodyPart(1));
        assertTrue(csv, csv.contains("1111") && csv.contains("2222"));
        // The toast comes only after Transport.send returns, which can be later than the server's
        // receipt, so it is polled for.
        Wait_For(() -> ("Email sent to " + TO).equals(ShadowToast.getTextOfLatestToast()));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.send_emails_password_key), "wrong").commit();
        shadowOf(scanning).clickMenuItem(R.id.mnuEmail);
        Wait_For(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // 535 is the SMTP code for refused authentication, carried in the exception message that
        // the dialog shows.
        assertTrue(text, text.startsWith("The email was not sent.") && text.contains("535"));
        // Still one message, because the refused attempt delivered nothing.
        assertEquals(1, green_mail.getReceivedMessages().length);
    }

    /**
     * Enters one scan by filling each field and firing its editor action, as the keyboard's Done
     * key would.
     */
    static void Scan(Scanning_Activity scanning, String barcode, String qty) {
        EditText txtBarcode = scanning.findViewById(R.id.txtBarcode);
        EditText txtQty = scanning.findViewById(R.id.txtQty);
        txtBarcode.setText(barcode);
        txtBarcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        txtQty.setText(qty);
        txtQty.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static void Wait_For(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 50 ms for at most 15 s. Idling the main looper each round runs UI work
        // handed over from the sender's thread.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails with the message timed out.
        assertTrue("timed out", done.getAsBoolean());
    }
}
