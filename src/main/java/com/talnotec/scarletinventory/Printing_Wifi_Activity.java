/*
 * Lets the user scan a barcode, look it up, enter a quantity, and send a label print request as
 * JSON text over a socket to a print server. onCreate wires the Enter-key listeners, creates the
 * socket client, reads the server address and port from Config, connects and builds the JSON
 * template. Entering a barcode runs a search and keeps the result in last_search_result. Entering
 * a quantity fills the template from the barcode field and that stored result, then sends it.
 * Server replies are moved to the UI thread, where the part before the first "\r" picks a toast
 * and a beep; onStop and the menu disconnect.
 */
package com.talnotec.scarletinventory;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Printing_Wifi_Activity extends AppCompatActivity {
	EditText txtBarcode;
	TextView lblProduct_Description;
	EditText txtQty;
	String label_template = "";
	Common common = new Common();
	/**
	 * Replaced by each barcode lookup, even one that failed or found nothing; null until the first
	 * lookup, and then quantity entry prints with an empty description and empty fields.
	 */
	Search_Result last_search_result = null;
	private Socket_Client client = null;
	String ip_address = "";
	int port = 0;
	/**
	 * Kept so the anonymous listeners can hand the activity to Error_Handler, since inside them
	 * "this" means the listener.
	 */
	Context context = this;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_printing_bluetooth);

			txtBarcode = (EditText) findViewById(R.id.txtBarcode);
			txtBarcode.setOnEditorActionListener(txtBarcode_enter_key_listener);

			lblProduct_Description = (TextView) findViewById(R.id.lblProduct_Description);

			txtQty = (EditText) findViewById(R.id.txtQty);
			txtQty.setOnEditorActionListener(txtQty_enter_key_listener);

			// The client must exist before Initialise_Wifi_Printer sets its listener and connects;
			// onStop and the menu items use the same instance.
			client = new Socket_Client(this);

			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Printing");

			// Read before Initialise_Wifi_Printer because it connects with these values; the
			// menu's Connect item reuses them.
			ip_address = Config.Wifi_Printing_Server_IP(this);
			port = Config.Wifi_Printing_Server_Port(this);
			Initialise_Wifi_Printer();

			Load_Label_Template();

			if (Config.Barcode_Contains_Only_Numbers(this))
				txtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);

			txtBarcode.requestFocus();
			Common.Show_Keyboard_On_Create(txtBarcode);
		} catch (Exception ex) {
			Error_Handler.Process_Error(context, ex);
		}
	}

	@Override
	public void onStop() {
		try {
			super.onStop();
			client.Disconnect();
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	void Initialise_Wifi_Printer() {
		try {
			// The listener is set before Connect so that replies caused by connecting already have
			// a handler.
			client.setListener(new Server_Message_Received_Interface() {
				@Override
				public void Server_Message_Received(final String message) {
					// Toasts and dialogs need the UI thread, so each message is posted there
					// instead of being handled on the thread that called the listener.
					Printing_Wifi_Activity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Process_Message_From_Server(message);
						}
					});
				}
			});

			client.Connect(ip_address, port);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	private void Process_Message_From_Server(String msg) {
		try {
			// Messages have the form "type\rpayload"; the limit of 2 keeps further "\r" inside the
			// payload, so "info\ra\rb" gives type "info" and payload "a\rb". A message without
			// "\r" becomes a one-element array whose type is the whole message.
			String[] arrMessage = msg.split("\r", 2);
			String server_message_type = arrMessage[0];
			switch (server_message_type) {
				case "connected":
					Toast.makeText(this, "Connected", Toast.LENGTH_LONG).show();
					common.Beep(200);
					break;
				case "disconnected_from_server":
					Toast.makeText(this, "Disconnected", Toast.LENGTH_LONG).show();
					common.Beep(500);
					break;
				case "sent_to_printer":
					Toast.makeText(this, "Sent to printer", Toast.LENGTH_SHORT).show();
					common.Beep(200);
					break;
				case "failed_to_print":
					Toast.makeText(this, "Failed to print", Toast.LENGTH_SHORT).show();
					common.Beep(1000);
					// The dialog shows the raw message, type prefix included.
					Common.Show_Dialog(this, "SERVER ERROR", msg);
					break;
				// Unknown types show only the payload; when there is no payload nothing is shown.
				default:
					if (arrMessage.length > 1)
						Toast.makeText(this, arrMessage[1], Toast.LENGTH_LONG).show();
					break;
			}

		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.wifi_printing_menu, menu);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}

		// Returns true so the menu is shown even if inflating it failed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int id = item.getItemId();

			switch (id) {
				case R.id.mnuConnect:
					client.Connect(ip_address, port);
					break;
				case R.id.mnuDisconnect:
					client.Disconnect();
					break;
				case android.R.id.home:
					finish();
					Common.Hide_Keyboard(this);
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}

		return true;
	}

	/**
	 * Only <qty> sits outside quotes, so it becomes a JSON number; every other placeholder is
	 * quoted so Print_Label can replace it, quotes and all, with Gson output.
	 */
	private void Load_Label_Template() {
		try {
			String template = "";
			template = template + "{ \r\n";
			template = template + "   \"template\":\"Template_1\", \r\n";
			template = template + "   \"barcode\":\"<barcode>\", \r\n";
			template = template + "   \"qty\":<qty>, \r\n";
			template = template + "   \"description\":\"<description>\", \r\n";
			template = template + "   \"field1\":\"<field1>\", \r\n";
			template = template + "   \"field2\":\"<field2>\", \r\n";
			template = template + "   \"field3\":\"<field3>\", \r\n";
			template = template + "   \"field4\":\"<field4>\", \r\n";
			template = template + "   \"field5\":\"<field5>\" \r\n";
			template = template + "} \r\n";

			label_template = template;
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	private void Print_Label(int qty, String barcode, String description, String field1, String field2, String field3, String field4, String field5) {
		try {
			String msg_to_send = label_template;
			// The quantity goes in as bare digits, e.g. 3 gives "qty":3.
			msg_to_send = msg_to_send.replace("<qty>", String.valueOf(qty));
			// Each text goes in as a JSON string, so quotes and backslashes in it are escaped.
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			msg_to_send = msg_to_send.replace("\"<barcode>\"", gson.toJson(barcode));
			msg_to_send = msg_to_send.replace("\"<description>\"", gson.toJson(description));
			msg_to_send = msg_to_send.replace("\"<field1>\"", gson.toJson(field1));
			msg_to_send = msg_to_send.replace("\"<field2>\"", gson.toJson(field2));
			msg_to_send = msg_to_send.replace("\"<field3>\"", gson.toJson(field3));
			msg_to_send = msg_to_send.replace("\"<field4>\"", gson.toJson(field4));
			msg_to_send = msg_to_send.replace("\"<field5>\"", gson.toJson(field5));

			// The message type name and the JSON are joined by "\r", the same framing the replies
			// use. A false result means no connection; the label is not sent and a dialog says so.
			boolean client_connected = client.Send_Message_To_Server(Update_Product_On_Server_Activity.Message_Type.print_label.toString() + "\r" + msg_to_send);
			if (!client_connected)
				Common.Show_Dialog(this, "ERROR", "Server not connected");
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}

	}

	/**
	 * Hardware Enter arrives as IME_NULL and is acted on only on key down, so the key-up does not
	 * search a second time; the soft keyboard's Send and Done also count. Returning true consumes
	 * every action.
	 */
	TextView.OnEditorActionListener txtBarcode_enter_key_listener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = true;
			try {
				if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE)
					txtBarcode_Enter_Clicked();
			} catch (Exception ex) {
				Error_Handler.Process_Error(context, ex);
			}
			return handled;
		}
	};

	protected void txtBarcode_Enter_Clicked() {
		try {
			// Line breaks are removed so a barcode entered with a trailing newline still matches.
			String barcode = txtBarcode.getText().toString().replace("\r", "").replace("\n", "");

			Search search = new Search(this);
			last_search_result = search.Search_Barcode(barcode);
			// Error and not-found are told apart by message and beep length, 300 against 50.
			if (last_search_result.error_occurred) {
				lblProduct_Description.setText(last_search_result.error);
				common.Beep(300);
			} else {
				if (!last_search_result.found) {
					lblProduct_Description.setText("Product not found");
					common.Beep(50);
				} else {
					lblProduct_Description.setText(last_search_result.Full_Description());
				}
			}

			// Focus moves to the quantity with its text selected whatever the outcome, so the next
			// typed number replaces the old one.
			txtQty.requestFocus();
			txtQty.selectAll();

		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	/**
	 * Same trigger rules as the barcode listener, but it prints instead of searching.
	 */
	TextView.OnEditorActionListener txtQty_enter_key_listener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = true;
			try {
				if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE)
					txtQty_Enter_Clicked();
			} catch (Exception ex) {
				Error_Handler.Process_Error(context, ex);
			}
			return handled;
		}
	};

	protected void txtQty_Enter_Clicked() {
		try {

			// The barcode is read again from the field, not from the search result, so an edit
			// made after the lookup is what prints.
			String barcode = txtBarcode.getText().toString().replace("\r", "").replace("\n", "");

			// Empty or non-numeric input throws NumberFormatException, caught below; nothing
			// prints and focus stays on the quantity.
			int qty = Integer.parseInt(txtQty.getText().toString());

			String description = "";
			String field1 = "";
			String field2 = "";
			String field3 = "";
			String field4 = "";
			String field5 = "";

			if (last_search_result != null) {
				description = last_search_result.item_description.trim();
				field1 = last_search_result.field1.trim();
				field2 = last_search_result.field2.trim();
				field3 = last_search_result.field3.trim();
				field4 = last_search_result.field4.trim();
				field5 = last_search_result.field5.trim();


			}

			Print_Label(qty, barcode, description, field1, field2, field3, field4, field5);

			// Focus returns to the barcode with its text selected, so the next scan replaces it.
			txtBarcode.requestFocus();
			txtBarcode.selectAll();

		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

}
