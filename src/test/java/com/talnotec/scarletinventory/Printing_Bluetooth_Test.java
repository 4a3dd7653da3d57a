/*
 * Tests both Bluetooth printing screens against a shadowed adapter whose bonded-device set the
 * test controls, reading back the bytes sent to the device's socket. Each test starts a screen
 * with Start and waits in Wait_Connected until the screen's Bluetooth_Handler task finishes. It
 * then types through Enter and compares Printed with the expected CPCL text. setUp grants the
 * connect permission, enables the adapter and writes a five-item stock file with two extra fields.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * Jobs 23 and 25: CPCL labels sent over Bluetooth's serial socket to the one paired printer, from
 * Printing_Bluetooth_Activity and from the Zebra ZQ320 screen. Robolectric's Bluetooth shadows are
 * the printer: the test reads back what the socket was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Printing_Bluetooth_Test {

    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * This one device object is what every socket lookup in the class goes through; each test
     * decides whether it is bonded.
     */
    BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        shadowOf(printer).setName("ZQ320");
        // Both field lengths are 8, matching the two extra columns written with lengths 8 and 8
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.field1_length_key), "8")
                .putString(app.getString(R.string.field2_length_key), "8").apply();
        // Each row covers a case: 201 has a space in range and a non-zero field2, 202 has no space
        // and field2 0.00, 301 is longer than the default line, and 401 has an empty field2.
        Test_Files.Write_Stock_File(app, new String[][]{
                {"201", "GREEN TEA WITH MINT", "1.00", "1.99"},
                {"202", "SUPERCALIFRAGILISTIC", "1.00", "0.00"},
                {"301", "SUPERCALIFRAGILISTICEXPIALIDOCIOUS TEA", "4.10", "5.00"},
                {"401", "PLAIN TEA", "2.00", ""},
                {"5012345678900", "GREEN TEA 20 BAGS", "3.25", "0.00"}}, 8, 8);
    }

    @Test
    public void bluetooth_screen_prints_cpcl_label_to_paired_printer() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        ActivityController<Printing_Bluetooth_Activity> screen = Start(Printing_Bluetooth_Activity.class);
        Printing_Bluetooth_Activity activity = screen.get();
        Wait_Connected(activity.bluetooth_handler);

        Enter(activity, R.id.txtBarcode, "5012345678900");
        assertTrue(((TextView) activity.findViewById(R.id.lblProduct_Description)).getText().toString().startsWith("GREEN TEA 20 BAGS"));
        // Entering the quantity sends the label, with 3 placed in the header's last value.
        Enter(activity, R.id.txtQty, "3");
        // field2 is 0.00, so both <IfNotEqual> lines are left out.
        assertEquals("! 0 200 200 210 3\r\nIN-DOTS\r\nBARCODE 128 1 1 50 80 20 5012345678900\r\n"
                + "TEXT 7 0 120 70 5012345678900\r\nTEXT 5 0 10 100 GREEN TEA 20 BAGS\r\nTEXT 5 0 10 130 \r\n"
                + "TEXT 5 2 40 150 EUR3.25\r\nFORM\r\nPRESENT-AT 40 2\r\nPRINT\r\n", Printed());
        // The printer's reply line is shown.
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")))
                .getInputStreamFeeder().write("OK\n".getBytes(StandardCharsets.US_ASCII));
        // The reply line is read asynchronously, so the test waits for the toast instead of
        // checking it at once.
        Socket_Server_Jobs_Test.Wait_For(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
        // Takes the screen through pause, stop and destroy so its lifecycle ends inside the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void bluetooth_screen_tells_user_when_no_printer_is_paired() throws Exception {
        ActivityController<Printing_Bluetooth_Activity> screen = Start(Printing_Bluetooth_Activity.class);
        Wait_Connected(screen.get().bluetooth_handler);
        // With nothing bonded, both toasts appear, and Connection Failed is the latest one.
        assertTrue(ShadowToast.showedToast("Bluetooth enabled but no devices paired."));
        assertEquals("Connection Failed.", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    /**
     * label.cfg's own lengths and template: the description splits at the last space that fits
     * (or, with none, at the length), the second line is cut at its length, a comment line is
     * dropped, and an <IfNotEqual> line prints only when its two values differ.
     */
    @Test
    public void bluetooth_screen_splits_description_and_keeps_IfNotEqual_lines_when_values_differ() throws Exception {
        // Each setting ends with ¤ before its line break. The template runs from label_template=
        // to the ¤ after PRINT, so the ; line and the T lines are part of the template.
        Files.write(new File(Test_Files.Folder(app), "label.cfg").toPath(), ("description1_max_length=10\u00a4\r\n"
                + "description2_max_length=8\u00a4\r\nlabel_template=! 0 200 200 210 <qty>\r\n; not sent\r\n"
                + "T <description1>\r\nT <description2>\r\n<IfNotEqual> <field2> 0.00 T EUR<field2>\r\nPRINT\u00a4\r\n")
                .getBytes(StandardCharsets.UTF_8));
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        ActivityController<Printing_Bluetooth_Activity> screen = Start(Printing_Bluetooth_Activity.class);
        Printing_Bluetooth_Activity activity = screen.get();
        Wait_Connected(activity.bluetooth_handler);

        Enter(activity, R.id.txtBarcode, "201");
        Enter(activity, R.id.txtQty, "1");
        // Trace with length 10: GREEN TEA WITH MINT splits at the space after TEA, giving GREEN
        // TEA. The rest, WITH MINT, is cut to 8 as WITH MIN. field2 1.99 differs from 0.00, so the
        // EUR line prints.
        assertEquals("! 0 200 200 210 1\r\nT GREEN TEA\r\nT WITH MIN\r\nT EUR1.99\r\nPRINT\r\n", Printed());
        Enter(activity, R.id.txtBarcode, "202");
        Enter(activity, R.id.txtQty, "1");
        // SUPERCALIFRAGILISTIC has no space, so line one is its first 10 letters, SUPERCALIF. The
        // rest, RAGILISTIC, is cut to 8 as RAGILIST. field2 equals 0.00, so the EUR line is left
        // out.
        assertEquals("! 0 200 200 210 1\r\nT SUPERCALIF\r\nT RAGILIST\r\nPRINT\r\n", Printed());
        screen.pause().stop().destroy();
    }

    @Test
    public void zebra_screen_writes_default_template_and_prints_on_enter_and_print_button() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        ActivityController<Printing_Zebra_ZQ320_Bluetooth> screen = Start(Printing_Zebra_ZQ320_Bluetooth.class);
        Printing_Zebra_ZQ320_Bluetooth activity = screen.get();
        Wait_Connected(activity.bluetooth_handler);
        // The label.cfg the screen wrote is read back to check it starts with the default header.
        String template = new String(Files.readAllBytes(new File(Test_Files.Folder(app), "label.cfg").toPath()), StandardCharsets.UTF_8);
        assertTrue(template, template.startsWith("! 0 200 200 210 <qty>\r\nIN-DOTS\r\n"));

        Enter(activity, R.id.txtBarcode, "301");
        Enter(activity, R.id.txtQty, "2");
        // No space within the first 31 letters: the first line is cut at 30.
        String label = "! 0 200 200 210 2\r\nIN-DOTS\r\nBARCODE 128 1 1 50 80 20 301\r\nTEXT 7 0 120 70 301\r\n"
                + "TEXT 5 0 10 100 SUPERCALIFRAGILISTICEXPIALIDOC\r\nTEXT 5 0 10 130 IOUS TEA\r\nTEXT 5 2 40 150 EUR4.10\r\n"
                + "TEXT 5 2 220 150 EUR5.00\r\nLINE 30 170 170 170 3\r\nFORM\r\nPRESENT-AT 40 2\r\nPRINT\r\n";
        assertEquals(label, Printed());
        activity.findViewById(R.id.btnPrint).performClick();
        // The Print button sends the last label again, unchanged.
        assertEquals(label, Printed());
        // An empty field2 differs from 0.00: its <IfNotEqual> lines print whole.
        Enter(activity, R.id.txtBarcode, "401");
        Enter(activity, R.id.txtQty, "1");
        // 401's empty field2 does not equal 0.00, so both of its <IfNotEqual> lines print, the
        // second with EUR alone.
        assertTrue(Printed().endsWith("TEXT 5 2 40 150 EUR2.00\r\nTEXT 5 2 220 150 EUR\r\nLINE 30 170 170 170 3\r\nFORM\r\nPRESENT-AT 40 2\r\nPRINT\r\n"));
        screen.pause().stop().destroy();
    }

    <T extends Activity> ActivityController<T> Start(Class<T> cls) {
        // An explicit intent plus setup takes the screen through create, start and resume.
        return Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
    }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper on each pass so the task's
     * callbacks run. A final idle delivers anything posted at the end. It also returns on timeout,
     * and the asserts that follow then fail.
     */
    static void Wait_Connected(Bluetooth_Handler handler) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (handler.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void Enter(Activity activity, int id, String text) {
        EditText box = activity.findViewById(id);
        box.setText(text);
        // DONE runs the box's editor action; idling afterwards lets work it posted finish before
        // the caller checks output.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the socket for the same UUID the screen connects with. Reading only the bytes
     * available consumes them, so each call returns only what was sent since the previous call.
     */
    String Printed() throws Exception {
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
