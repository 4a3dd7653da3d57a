/*
 * Lets a user look up a product by barcode on a remote server over a socket, edit its quantity and
 * selling price, and send the change back. onCreate reads the server address and credentials from
 * Config, then connects. Each server message is moved to the UI thread and routed by its leading
 * type token. A barcode Enter sends a search; the reply fills the form and stores the returned
 * Product in the shared product field, which the update later reuses with the edited values. The
 * target location is read from the local database into static Config fields and read again when
 * the location picker returns.
 */
package com.talnotec.scarletinventory;

import android.content.Context;
import android.content.Intent;
import android.icu.text.DecimalFormat;
import android.icu.text.DecimalFormatSymbols;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;

import com.google.gson.Gson;
import com.talnotec.scarletinventory.Classes.Product;
import com.talnotec.scarletinventory.Classes.Search_Product_Result;
import com.talnotec.scarletinventory.Classes.Update_Product_Result;

import java.util.Locale;

public class Update_Product_On_Server_Activity extends AppCompatActivity {
    EditText txtBarcode;
    TextView lblProduct_Description;
    EditText txtQty;
    TextView lblLocation;
    EditText txtPrice;
    Common common = new Common();
    Search_Result last_search_result = null;
    /**
     * Created in onCreate, disconnected in onStop and reconnectable from the menu.
     */
    private Socket_Client client=null;
    String ip_address="";
    int port=0;
    /**
     * Kept so the anonymous listeners below can reach the activity.
     */
    Context context=this;
    /**
     * These three values are sent with every search and update request.
     */
    String socket_listener_client_guid="";
    String socket_listener_user_name="";
    String socket_listener_password="";
    /**
     * Holds the product being edited. Each search replaces it with a bare request object, a
     * successful search result overwrites it, and the update sends it with the form values copied
     * in.
     */
    Product product = new Product();
    DatabaseHandler db_handler = null;

    /**
     * Constant names are the wire tokens: requests send a constant's toString() and incoming types
     * are parsed with valueOf. Renaming a constant changes the protocol.
     */
    enum Message_Type
    {
        undefined
        ,connected
        ,server_error
        ,disconnected_from_server
        ,search_product_result
        ,update_product_result
        ,search_product_on_scarlet_server
        ,update_product_on_scarlet_server
        ,print_label
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_update_product_on_server);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Update product on server");
            txtBarcode = findViewById(R.id.txtBarcode);
            txtBarcode.setOnEditorActionListener(txtBarcode_enter_key_listener);
            lblProduct_Description = findViewById(R.id.lblProduct_Description);
            txtQty = findViewById(R.id.txtQty);
            lblLocation = findViewById(R.id.lblLocation);
            txtQty.setOnEditorActionListener(txtQty_enter_key_listener);
            txtPrice = findViewById(R.id.txtPrice);
            txtPrice.setOnEditorActionListener(txtPrice_enter_key_listener);
            client=new Socket_Client(this);
            ip_address =Config.Wifi_Printing_Server_IP(this);
            port =Config.Wifi_Printing_Server_Port(this);
            socket_listener_client_guid=Config.Socket_Listener_Dbase(this);
            socket_listener_user_name=Config.Socket_Listener_Username(this);
            socket_listener_password=Config.Socket_Listener_Password(this);
            // Must come after the Config reads above, because it connects using ip_address and
            // port.
            Initialise_Client_Listener();
            db_handler=new DatabaseHandler(this);
            // Needs db_handler from the previous line and lblLocation from the view lookups.
            Load_Location();
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
    }
    @Override
    public void onStop(){
        // Disconnect client when activity is stopped.
        try {
            super.onStop();
            client.Disconnect();
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
    }
    /**
     * Installs the listener before connecting. The callback goes through runOnUiThread because
     * Process_Message_From_Server updates views.
     */
    void Initialise_Client_Listener(){
        try {
            client.setListener(new Server_Message_Received_Interface() {
                @Override
                public void Server_Message_Received(final String message) {
                    Update_Product_On_Server_Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Process_Message_From_Server(message);
                        }
                    });
                }
            });
            client.Connect(ip_address,port);
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
    }
    private void Show_Product_Received_From_Server(String product_json){
        // Search product result from server
        try {
            // Format numbers as currency, with the decimal point that Update_Product_On_Server reads back
            DecimalFormat currency_format = new DecimalFormat("0.00##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            Gson gson = new Gson();
            Search_Product_Result search_product_result = gson.fromJson(product_json, Search_Product_Result.class);
            // A non-empty Error takes priority over any products returned.
            if (!search_product_result.Error.isEmpty()) {
                lblProduct_Description.setText(search_product_result.Error);
                common.Beep(100);
            } else if (search_product_result.lstProducts.length == 0) {
                lblProduct_Description.setText("Product not found");
                common.Beep(50);
            } else {
                // Only the first match is used; any further matches are ignored.
                product = search_product_result.lstProducts[0];
                String description = product.Description;
                //noinspection ConstantConditions
                if (product.lstQty_In_Other_Locations != null) {
                    for (Product.Qty_In_Other_Locations qty_in_other_location : product.lstQty_In_Other_Locations) {
                        description += "\r\n" + qty_in_other_location.Location_Description + ": " + qty_in_other_location.Quantity;
                    }
                }
                lblProduct_Description.setText(description);
                // Set Quantity
                txtQty.setText(product.Quantity.toString());
                // Set Selling Price
                txtPrice.setText(currency_format.format(product.Selling_Price));
            }
            // Runs in all three branches, so focus lands on quantity even after an error or a
            // not-found result.
            txtQty.requestFocus();
            txtQty.selectAll();
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.update_product_on_server_menu, menu);
            MenuCompat.setGroupDividerEnabled(menu, true);
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle presses on the action bar items
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    Common.Hide_Keyboard(this);
                    break;
                case R.id.mnuConnect:
                    // Lets the user reconnect, for example after onStop has disconnected the
                    // client.
                    client.Connect(ip_address, port);
                    break;
                case R.id.mnuDisconnect:
                    client.Disconnect();
                    break;
                case R.id.mnuLocation:
                    Intent intent_location_user = new Intent(this, Update_Product_On_Server_Change_Location_Activity.class);
                    // Request code 1 is matched in onActivityResult to reload the chosen location.
                    startActivityForResult(intent_location_user, 1);
                    break;
            }
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
        return true;
    }
    /**
     * Acts only on the Next action, but returns true for every action, so the keyboard's default
     * focus move is always consumed.
     */
    TextView.OnEditorActionListener txtBarcode_enter_key_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            boolean handled = true;
            // Detect Enter key
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                try {
                    txtBarcode_Enter_Clicked();
                } catch (Exception ex) {
                    Error_Handler.Process_Error(context, ex);
                }
            }

            return handled;
        }
    };
    protected void txtBarcode_Enter_Clicked(){
        try {
            // Strips line breaks so they are not sent as part of the barcode.
            String barcode = txtBarcode.getText().toString().replace("\r", "").replace("\n", "");
            Search_Barcode_On_Server(barcode);
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
    }
    /**
     * Next moves to the price with its text selected, so typing replaces the old value.
     */
    TextView.OnEditorActionListener txtQty_enter_key_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            boolean handled = true;
            // Detect Enter key
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                try {
                    txtPrice.requestFocus();
                    txtPrice.selectAll();
                } catch (Exception ex) {
                    Error_Handler.Process_Error(context, ex);
                }
            }
            return handled;
        }
    };
    /**
     * Done sends the update and moves straight back to the barcode field for the next item. It
     * does not wait for the server's reply.
     */
    TextView.OnEditorActionListener txtPrice_enter_key_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            boolean handled = true;
            // Detect Enter key
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    if (Validate_Saving_Product()) {
                        Update_Product_On_Server();
                        txtBarcode.requestFocus();
                        txtBarcode.selectAll();
                    }
                } catch (Exception ex) {
                    Error_Handler.Process_Error(context, ex);
                }
            }
            return handled;
        }
    };

    private boolean Validate_Saving_Product(){
        boolean validation_passed = true;
        return validation_passed;
    }
    private void Search_Barcode_On_Server(String barcode){
        // Search barcode on scarlet server
        try {
            // Starts from a fresh Product so no fields from the previous search go into the
            // request; only the barcode and location are set.
            product = new Product();
            product.Barcode = barcode;
            product.Location_GUID=Config.Update_Live_Server_Location_GUID;
            product.Location_Description=Config.Update_Live_Server_Location_Description;
            Gson gson = new Gson();
            String product_json = gson.toJson(product);
            // The search result arrives later as a search_product_result message. The return value
            // only signals whether the message could be sent.
            boolean client_connected = client.Send_Message_With_Creds_To_Server(Message_Type.search_product_on_scarlet_server.toString(), product_json,socket_listener_client_guid,socket_listener_user_name,socket_listener_password);
            if (!client_connected){
                Common.Show_Dialog(this,"ERROR","Server not connected");
            }
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
    }
    private void Process_Message_From_Server(String msg) {
        try {
            // Splits at the first CR only, so "search_product_result\r{...}" gives the type and
            // the whole JSON body, even if the body contains CRs. A message without a CR has
            // length 1, so the payload cases below do nothing.
            String[] arrMessage = msg.split("\r", 2);
            String server_message_type = arrMessage[0];
            // An unknown type token makes valueOf throw IllegalArgumentException, which goes to
            // Error_Handler.
            Message_Type server_msg = Message_Type.valueOf(server_message_type);
            switch (server_msg) {
                case connected:
                    Toast.makeText(context, "Connected", Toast.LENGTH_LONG).show();
                    common.Beep(200);
                    break;
                case disconnected_from_server:
                    Toast.makeText(context, "Disconnected", Toast.LENGTH_LONG).show();
                    common.Beep(500);
                    break;
                case search_product_result:
                    if (arrMessage.length>1){
                        Show_Product_Received_From_Server(arrMessage[1]);
                    }
                    break;
                case update_product_result:
                    if (arrMessage.length>1){
                        Show_Update_Product_On_Server_Result(arrMessage[1]);
                    }
                    break;
                case server_error:
                    Toast.makeText(context, "Sever Error", Toast.LENGTH_SHORT).show();
                    common.Beep(1000);
                    // Shows the raw message, including its type token.
                    Common.Show_Dialog(this,"SERVER ERROR",msg);
                    break;
                // Covers undefined, the request types and print_label; their payload, if present,
                // is shown as a toast.
                default:
                    if (arrMessage.length>1) {
                        Toast.makeText(context, arrMessage[1], Toast.LENGTH_LONG).show();
                    }
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    private void Show_Update_Product_On_Server_Result(String update_product_result_json) {
       try{
           Gson gson = new Gson();
           Update_Product_Result update_result = gson.fromJson(update_product_result_json, Update_Product_Result.class);
           // On success the description is cleared, but the quantity and price fields keep their
           // values.
           if (update_result.Updated_Successfully){
               Toast.makeText(context, "Record updated", Toast.LENGTH_SHORT).show();
               lblProduct_Description.setText("");
               txtBarcode.requestFocus();
           }else{
               common.Beep(1000);
               Common.Show_Dialog(this,"UPDATE FAILED",update_result.Description);
           }
       }catch(Exception ex){
           Error_Handler.Process_Error(this,ex);
       }
    }
    /**
     * Reuses the product from the last search, so fields not on the form go back as they were
     * received. An empty or non-numeric price or quantity makes Double.valueOf throw
     * NumberFormatException, and then nothing is sent.
     */
    private void Update_Product_On_Server(){
        try{
            // Re-reads the barcode field, which may differ from the searched barcode if it was
            // edited since the search.
            product.Barcode = String.valueOf(txtBarcode.getText()).replace("\r", "").replace("\n", "");
            product.Selling_Price = Double.valueOf(String.valueOf(txtPrice.getText()));
            product.Quantity = Double.valueOf(String.valueOf(txtQty.getText()));
            product.Location_GUID=Config.Update_Live_Server_Location_GUID;
            product.Location_Description=Config.Update_Live_Server_Location_Description;
            Gson gson = new Gson();
            String product_json = gson.toJson(product);
            boolean client_connected = client.Send_Message_With_Creds_To_Server(Message_Type.update_product_on_scarlet_server.toString(), product_json,socket_listener_client_guid,socket_listener_user_name,socket_listener_password);
            if (!client_connected){
                Common.Show_Dialog(this,"ERROR","Server not connected");
            }
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
    }
    /**
     * Unlike the price Done path, this skips Validate_Saving_Product and leaves focus where it is.
     */
    public void btnUpdate_OnClick(View view) {
        try {
            Update_Product_On_Server();
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
    }
    /**
     * Stores the location in static Config fields, where the search, the update and the
     * change-location screen all read it.
     */
    private void Load_Location(){
        try {
            Config.Update_Live_Server_Location_GUID = db_handler.Read_Config_Value("Update_Live_Server_Location_GUID");
            Config.Update_Live_Server_Location_Description = db_handler.Read_Config_Value("Update_Live_Server_Location_Description");
            lblLocation.setText(Config.Update_Live_Server_Location_Description);
        }catch(Exception ex){
            Error_Handler.Process_Error(this,ex);
        }
    }

    // This function is called when another activity returns to this one
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        try {
            // Call the superclass method first
            super.onActivityResult(requestCode, resultCode, resultData);
            // The location is reloaded whatever the resultCode, so a cancelled picker simply
            // re-reads the saved values.
            switch (requestCode) {
                case 1:
                    Load_Location();
                    break;
            }
        }catch(Exception ex){
            Error_Handler.Process_Error(context,ex);
        }
    }
}
