/*
 * Runs the app's socket client screens against Socket_Listener, started in-process on a free local
 * port with its own copy of the data file. Each test starts a screen through Start, which keeps
 * the controller and waits for the "Connected" toast. Replies arrive off the main thread, so every
 * check polls with Wait_For while idling the main looper. The update tests search, edit and search
 * again for a product. The printing tests scan from a one-record stock file and read the label
 * that the listener writes to printed_labels.txt, and the after-method closes every screen before
 * stopping the listener.
 */
package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import socket_listener.Socket_Listener;

/**
 * Jobs 20 (update product on server) and 22 (WiFi printing) against the socket listener stand-in,
 * started on a free port of 127.0.0.1 with a copy of stubs/socket_listener_data.json.
 */
@RunWith(RobolectricTestRunner.class)
public class Socket_Server_Jobs_Test {
    /**
     * This folder holds the listener's data copy, and printed_labels.txt is expected to appear in
     * it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every started controller is kept here, so the after-method can shut down each client.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();
    Socket_Listener listener;

    @Before
    public void Start_Listener() throws Exception {
        File data = new File(folder.getRoot(), "socket_listener_data.json");
        // Each test gives the listener its own copy of the data, in the folder where the printed
        // labels are read later.
        Files.copy(Paths.get("stubs/socket_listener_data.json"), data.toPath());
        listener = new Socket_Listener(data);
        // Port 0 lets the listener choose a free port, and the settings store the port it returns
        // as text.
        int port = listener.Start(0);
        // The Dbase setting keeps its default.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.wifi_printing_server_ip_key), "127.0.0.1")
                .putString(app.getString(R.string.wifi_printing_server_port_key), String.valueOf(port))
                .putString(app.getString(R.string.socket_listener_username_key), "scanner")
                .putString(app.getString(R.string.socket_listener_password_key), "stock2024").commit();
        // The location GUID and description are read from the database config; the description
        // shows as "Shop" on the update screen.
        new DatabaseHandler(app).Save_Config_Value("Update_Live_Server_Location_GUID", "6f1c2a10-0000-4000-8000-000000000001");
        new DatabaseHandler(app).Save_Config_Value("Update_Live_Server_Location_Description", "Shop");
    }

    @After
    public void Stop() throws Exception {
        // onStop disconnects the client, whose read loop runs until then.
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
        listener.Stop();
    }

    <T extends Activity> T Start(Class<T> activity_class) throws InterruptedException {
        // setup brings the screen to resumed, where it connects. The controller is kept before the
        // wait, so a timeout still leaves it for the after-method.
        ActivityController<T> controller = Robolectric.buildActivity(activity_class, new Intent(app, activity_class)).setup();
        controllers.add(controller);
        Wait_For(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));
        return controller.get();
    }

    static void Wait_For(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 250 polls 20 ms apart, about five seconds, idling each time so that toasts
        // and replies posted from the client's thread are handled.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String Latest_Dialog_Message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown, so a wait can poll before one
        // appears.
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void update_product_on_server_shows_and_updates_the_product() throws Exception {
        Update_Product_On_Server_Activity activity = Start(Update_Product_On_Server_Activity.class);
        EditText barcode = activity.findViewById(R.id.txtBarcode);
        EditText qty = activity.findViewById(R.id.txtQty);
        EditText price = activity.findViewById(R.id.txtPrice);
        TextView description = activity.findViewById(R.id.lblProduct_Description);
        assertEquals("Shop", ((TextView) activity.findViewById(R.id.lblLocation)).getText().toString());

        barcode.setText("4000000000006");
        barcode.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // 4000000000006 is not in the listener's data, and the screen reports this in the
        // description box.
        Wait_For(() -> description.getText().toString().equals("Product not found"));

        // A scanner's line break is not part of the barcode that is searched and updated.
        barcode.setText("5012345678900\n");
        barcode.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The description joins the product name and the store figure with CRLF; qty comes back as
        // 4.0 and the price with two decimals.
        Wait_For(() -> description.getText().toString().equals("Blue mug 300ml\r\nStore: 12.0"));
        assertEquals("4.0", qty.getText().toString());
        assertEquals("2.50", price.getText().toString());

        qty.setText("7");
        price.setText("3.25");
        // The Done action on the price box sends qty 7 and price 3.25 to the server.
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Wait_For(() -> "Record updated".equals(ShadowToast.getTextOfLatestToast()));

        // The server's store changed: a new search brings the new qty and price.
        barcode.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        Wait_For(() -> qty.getText().toString().equals("7.0"));
        assertEquals("3.25", price.getText().toString());
    }

    @Test
    public void update_product_on_server_sends_back_the_shown_price_in_a_comma_locale() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.GERMANY uses a comma as its decimal separator; the default locale is
        // process-wide, so the finally block restores it for the other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Update_Product_On_Server_Activity activity = Start(Update_Product_On_Server_Activity.class);
            EditText barcode = activity.findViewById(R.id.txtBarcode);
            EditText qty = activity.findViewById(R.id.txtQty);
            EditText price = activity.findViewById(R.id.txtPrice);
            barcode.setText("5012345678900");
            barcode.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            Wait_For(() -> qty.getText().toString().equals("4.0"));
            qty.setText("5");
            // Only qty is changed and the price is sent back as shown, yet the server must still
            // accept the update.
            price.onEditorAction(EditorInfo.IME_ACTION_DONE);
            Wait_For(() -> "Record updated".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void update_product_on_server_tells_when_the_server_closes_the_connection() throws Exception {
        Start(Update_Product_On_Server_Activity.class);
        // Stopping the listener closes the connection from the server's side, and the client
        // reports this with a toast.
        listener.Stop();
        Wait_For(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void update_product_on_server_shows_the_server_error_for_a_wrong_password() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.socket_listener_password_key), "wrong").commit();
        Update_Product_On_Server_Activity activity = Start(Update_Product_On_Server_Activity.class);
        EditText barcode = activity.findViewById(R.id.txtBarcode);
        barcode.setText("5012345678900");
        barcode.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The server's error code and text are separated by a lone CR, and no product description
        // is filled in.
        Wait_For(() -> Latest_Dialog_Message().equals("server_error\rWrong user name or password"));
        assertEquals("", ((TextView) activity.findViewById(R.id.lblProduct_Description)).getText().toString());
    }

    /**
     * Starts the WiFi printing screen with one product in STOCK.DAT and scans its barcode.
     */
    Printing_Wifi_Activity Start_Wifi_Printing_And_Scan(String description) throws Exception {
        // The product is written to STOCK.DAT, so the printing screen looks it up locally and the
        // description can be checked without waiting.
        Test_Files.Write_Stock_File(app, new String[][]{{"5012345678900", description}});
        Printing_Wifi_Activity activity = Start(Printing_Wifi_Activity.class);
        EditText barcode = activity.findViewById(R.id.txtBarcode);
        barcode.setText("5012345678900");
        barcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return activity;
    }

    static void Enter_Qty(Activity activity, String qty) {
        EditText box = activity.findViewById(R.id.txtQty);
        box.setText(qty);
        // Only the key-down of Enter is sent, so these tests rely on the qty box acting on it.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void wifi_printing_sends_the_label() throws Exception {
        // The quote and the backslash go into the JSON label escaped.
        Printing_Wifi_Activity activity = Start_Wifi_Printing_And_Scan("Mug 4\" tall \\ blue");
        assertTrue(((TextView) activity.findViewById(R.id.lblProduct_Description)).getText().toString().startsWith("Mug 4\" tall \\ blue"));
        Enter_Qty(activity, "3");
        Wait_For(() -> "Sent to printer".equals(ShadowToast.getTextOfLatestToast()));

        String label = new String(Files.readAllBytes(new File(folder.getRoot(), "printed_labels.txt").toPath()), StandardCharsets.UTF_8);
        // The label is JSON: the barcode as a string, qty as a number, and the quote and backslash
        // in the description escaped as \" and \\.
        assertTrue(label, label.contains("\"barcode\":\"5012345678900\"") && label.contains("\"qty\":3")
                && label.contains("\"description\":\"Mug 4\\\" tall \\\\ blue\""));
    }

    @Test
    public void wifi_printing_tells_that_an_unreadable_label_failed() throws Exception {
        // The print server refuses a label with no barcode.
        Printing_Wifi_Activity activity = Start_Wifi_Printing_And_Scan("Blue mug 300ml");
        ((EditText) activity.findViewById(R.id.txtBarcode)).setText("");
        Enter_Qty(activity, "1");
        Wait_For(() -> Latest_Dialog_Message().startsWith("failed_to_print\rLabel cannot be read"));
        // The refusal produces both a dialog with the server's code and text and a failure toast,
        // and no label is written.
        assertEquals("Failed to print", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder.getRoot(), "printed_labels.txt").exists());
    }

    @Test
    public void wifi_printing_error_for_an_empty_qty_names_the_screen() throws Exception {
        Enter_Qty(Start_Wifi_Printing_And_Scan("Blue mug 300ml"), "");
        // An empty qty gives an error dialog at once, with no wait, and its text begins with the
        // screen's class name.
        assertTrue(Latest_Dialog_Message(), Latest_Dialog_Message().startsWith("CLASS: Printing_Wifi_Activity\n"));
    }
}
