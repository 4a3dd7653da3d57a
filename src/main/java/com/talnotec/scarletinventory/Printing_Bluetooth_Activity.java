/*
 * Drives a scan-and-print screen for a Bluetooth label printer. On create it starts a
 * Bluetooth_Handler and loads a label template, either from label.cfg under the SD card path or
 * from a built-in default. Enter in the barcode field runs Search_Barcode and keeps the result in
 * last_search_result. Enter in the quantity field then fills the template's placeholders from that
 * result and writes the text to the printer. The barcode search must therefore come before the
 * quantity entry, and the template and description limits are fixed once, at create time.
 */
package com.talnotec.scarletinventory;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Printing_Bluetooth_Activity extends AppCompatActivity {
	EditText txtBarcode;
	TextView lblProduct_Description;
	EditText txtQty;
	/**
	 * Characters allowed on the first description line before the rest wraps to the second line;
	 * 30 unless label.cfg gives a parsable description1_max_length.
	 */
	int description1_max_length = 30;
	/**
	 * Second-line limit; text past it is cut off. It can be overridden the same way, through
	 * description2_max_length.
	 */
	int description2_max_length = 30;
	/**
	 * Printer command text with placeholders such as <barcode> and <field1>; Load_Label_Template
	 * sets it and every Print_Label call reads it.
	 */
	String label_template = "";
	Bluetooth_Handler bluetooth_handler = null;
	Common common = new Common();
	/**
	 * Set by each barcode search that returns and read by the quantity handler, so it reflects the
	 * latest such search, found or not.
	 */
	Search_Result last_search_result = null;
	/**
	 * The printer handler starts before the template loads. A numbers-only barcode setting
	 * switches the field to a number keypad, and focus and keyboard go to the barcode field so
	 * entry can begin at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printing_bluetooth);

		txtBarcode = (EditText) findViewById(R.id.txtBarcode);
		txtBarcode.setOnEditorActionListener(txtBarcode_enter_key_listener);
		lblProduct_Description = (TextView) findViewById(R.id.lblProduct_Description);
		txtQty = (EditText) findViewById(R.id.txtQty);
		txtQty.setOnEditorActionListener(txtQty_enter_key_listener);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Printing");
		
		Initialise_BlueTooth_Printer();
		Load_Label_Template();
		if (Config.Barcode_Contains_Only_Numbers(this)) {
			txtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		txtBarcode.requestFocus();
		Common.Show_Keyboard_On_Create(txtBarcode);
	}
	TextView.OnEditorActionListener txtBarcode_enter_key_listener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = true;
			// && binds tighter than ||, so this fires on an Enter key press (IME_NULL with
			// ACTION_DOWN, ignoring the key-up) or on the keyboard's Send or Done action;
			// returning true consumes every editor action.
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
				txtBarcode_Enter_Clicked();
			}
			return handled;
		}
	};
	TextView.OnEditorActionListener txtQty_enter_key_listener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = true;
			// Same Enter test as the barcode field; here it leads to printing.
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
				txtQty_Enter_Clicked();
			}
			return handled;
		}
	};
	
	/**
	 * The printer link is closed whenever the screen stops; after that, the menu's open item
	 * connects it again.
	 */
	@Override
	public void onStop() {
		try {
			super.onStop();
			bluetooth_handler.Disconnect_BT();
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	/**
	 * Builds the handler and starts it with execute(); any failure goes to Error_Handler.
	 */
	void Initialise_BlueTooth_Printer() {
		try {
			bluetooth_handler = new Bluetooth_Handler(this);
			bluetooth_handler.execute();
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.bluetooth_printing_menu, menu);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch(item.getItemId()) {
				// The up arrow closes the screen and hides the keyboard; the other two items open
				// or close the printer link by hand.
				case android.R.id.home: finish(); Common.Hide_Keyboard(this); break;

				case R.id.mnuOpen_Bluetooth:
					bluetooth_handler.Connect_BT();
					break;
				case R.id.mnuClose_Bluetooth:
					bluetooth_handler.Disconnect_BT();
					break;
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
		return true;
	}
	
	/**
	 * Appends "\r\n" after every line, the last one included, so each entry end "¤" becomes the
	 * "¤\r\n" that Process_Label_File splits on. On a read error, whatever was read so far is
	 * returned.
	 */
	private String Read_Label_Template_From_File(File file) throws IOException {
		String file_contents = "";
		try {
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			String line = null;
			while ((line = br.readLine()) != null) {
				file_contents += line + "\r\n";
			}
			fr.close();
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
		return file_contents;
	}
	
	// Entries are "key=value" separated by "¤" at the end of a line
	private void Process_Label_File(String file_contents) {
		try {
			// Splitting on "¤\r\n" lets a value span several lines, as label_template does, while
			// the single "\r\n" breaks inside it survive.
			String[] arrFile_Contents = file_contents.split("¤\r\n");
			for (String key_value_pair : arrFile_Contents) {
				// The limit of 2 keeps any further "=" inside the value; pieces with no "=" are
				// skipped.
				String[] kvp = key_value_pair.split("=", 2);
				if (kvp.length > 1) {
					// Line breaks are stripped from the key so that blank lines between entries
					// still let it match.
					String key = kvp[0].replace("\r", "").replace("\n", "");
					switch (key) {
					case "label_template":
						label_template = kvp[1];
						break;
					case "description1_max_length":
						try {
							// A non-numeric value is ignored and the previous length is kept.
							description1_max_length = Integer.parseInt(kvp[1]);
						} catch (Exception ex) {}
						break;
					case "description2_max_length":
						try {
							description2_max_length = Integer.parseInt(kvp[1]);
						} catch (Exception ex) {}
						break;
					}
				}
			}	
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}	
	
	/**
	 * Drops lines starting with ";" and empty lines, then rebuilds label_template with "\r\n"
	 * after each kept line. Only a template loaded from the file goes through this step.
	 */
	private void Remove_Unnecessary_Lines_From_Template() {
		String result = "";
		String[] arrLabel_Template = label_template.split("\r\n");
		for (String line : arrLabel_Template) {
			if (!line.startsWith(";") && !line.isEmpty()) {
				result += line + "\r\n";
			}
		}
		label_template = result;
	}
	
	private void Load_Label_Template() {
		try {
			// When label.cfg exists it supplies the template; otherwise the default below is used
			// as written.
			String filename = Common.Get_SDCard_Path(this) + "/label.cfg";
			File file = new File(filename);
			if (file.exists()) {
				String file_contents = Read_Label_Template_From_File(file);
				Process_Label_File(file_contents);
				Remove_Unnecessary_Lines_From_Template();
			} else {
				String msg = "";
				// The default uses <qty>, <barcode>, <description1>, <description2>, <field1> and
				// <field2>. Its two <IfNotEqual> lines keep the second price text and its line
				// only when field2 is not 0.00.
				msg += "! 0 200 200 210 <qty>" + "\r\n";
				msg += "IN-DOTS" + "\r\n";
				msg += "BARCODE 128 1 1 50 80 20 <barcode>" + "\r\n";
				msg += "TEXT 7 0 120 70 <barcode>" + "\r\n";
				msg += "TEXT 5 0 10 100 <description1>" + "\r\n";
				msg += "TEXT 5 0 10 130 <description2>" + "\r\n";
				msg += "TEXT 5 2 40 150 EUR<field1>" + "\r\n";
				msg += "<IfNotEqual> <field2> 0.00 TEXT 5 2 220 150 EUR<field2>" + "\r\n";
				msg += "<IfNotEqual> <field2> 0.00 LINE 30 170 170 170 3" + "\r\n";
				msg += "FORM" + "\r\n";
				msg += "PRESENT-AT 40 2" + "\r\n";
				msg += "PRINT" + "\r\n";
				label_template = msg;
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	/**
	 * Fills the placeholders in turn, splits the description over two lines, resolves <IfNotEqual>
	 * lines and writes the result through bluetooth_handler. "<description>" is replaced first and
	 * does not match "<description1>" or "<description2>", because of the digit before ">".
	 */
	private void Print_Label(int qty, String barcode, String description, String field1, String field2, String field3, String field4, String field5) {
		String msg_to_send = label_template;
		msg_to_send = msg_to_send.replace("<qty>", String.valueOf(qty));
		msg_to_send = msg_to_send.replace("<barcode>", barcode).replace("<description>", description);
		msg_to_send = msg_to_send.replace("<field1>", field1);
		msg_to_send = msg_to_send.replace("<field2>", field2);
		msg_to_send = msg_to_send.replace("<field3>", field3);
		msg_to_send = msg_to_send.replace("<field4>", field4);
		msg_to_send = msg_to_send.replace("<field5>", field5);
		String desc1 = description;
		String desc2 = "";
		// A long description breaks at the last space within the first max+1 characters, so a
		// space just after a full-length first line still counts. With max 30, a 40-character text
		// whose last such space is at index 25 gives 25 characters, then the 14 after the space.
		// With no such space, the first line is cut at max.
		if (desc1.length() > description1_max_length) {
			int description1_max_length_and_offset = description1_max_length + 1;
			desc1 = description.substring(0, description1_max_length_and_offset);
			int last_space_position = desc1.lastIndexOf(" ");
			if (last_space_position >= 0) {
				desc1 = description.substring(0, last_space_position);
				desc2 = description.substring(last_space_position + 1);
			} else {
				desc1 = description.substring(0, description1_max_length);
				desc2 = description.substring(description1_max_length);
			}
		}
		// Second-line text past description2_max_length is dropped; with a max of 30, a
		// 45-character remainder keeps its first 30 characters.
		if (desc2.length() > description2_max_length) {
			desc2 = desc2.substring(0, description2_max_length);
		}
		msg_to_send = msg_to_send.replace("<description1>", desc1).replace("<description2>", desc2);
		// This runs after substitution, so it compares the actual field contents.
		msg_to_send = Remove_If_Not(msg_to_send, qty, barcode, description, field1, field2, field3, field4, field5);
		bluetooth_handler.write(msg_to_send);
	}
	
	// "<IfNotEqual> a b rest" keeps "rest" only when a and b differ
	private String Remove_If_Not(String msg_to_send, int qty, String barcode, String description, String field1, String field2, String field3, String field4, String field5) {
		String result = "";
		String[] arrMsg = msg_to_send.split("\r\n");
		
		// With field2 "0.00", the default line becomes "<IfNotEqual> 0.00 0.00 TEXT ..." and is
		// dropped; with "1.50", only "TEXT 5 2 220 150 EUR1.50" remains. Lines with fewer than
		// four parts stay unchanged, and empty lines are removed.
		for (int i = 0; i < arrMsg.length; i++) {
			if (arrMsg[i].startsWith("<IfNotEqual>")) {
				// Split at each single whitespace character, so an empty value keeps its place.
				String[] arrIf_Not = arrMsg[i].split("\\s", 4);
				// With field2 empty, "<IfNotEqual>  0.00 ..." splits into "<IfNotEqual>", "",
				// "0.00" and the rest. Since "" differs from "0.00", the line is kept.
				if (arrIf_Not.length == 4) {
					if (arrIf_Not[1].trim().equals(arrIf_Not[2].trim())) {
						arrMsg[i] = "";
					} else {
						arrMsg[i] = arrIf_Not[3].trim();
					}
				}
			}
			if (!arrMsg[i].isEmpty()) {
				result += arrMsg[i] + "\r\n";
			}
		}
		return result;
	}
	
	protected void txtBarcode_Enter_Clicked() {
		try {
			String barcode = txtBarcode.getText().toString().replace("\r", "").replace("\n", "");
			Search search = new Search(this);
			last_search_result = search.Search_Barcode(barcode);
			// An error shows its message with Beep(300), and a missing product shows "Product not
			// found" with Beep(50). In every case focus then moves to the quantity field with its
			// text selected, so typing replaces it.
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
			txtQty.requestFocus();
			txtQty.selectAll();
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}
	protected void txtQty_Enter_Clicked() {
		try {
			// The barcode is read again from the field, while the description and fields come from
			// last_search_result. Before any search that result is null, and the exception, like a
			// non-numeric quantity, goes to Error_Handler. After printing, focus returns to the
			// barcode field, selected for the next scan.
			String barcode = txtBarcode.getText().toString().replace("\r", "").replace("\n", "");
			int qty = Integer.parseInt(txtQty.getText().toString());
			Print_Label(qty, barcode, last_search_result.item_description.trim(), last_search_result.field1.trim(), 
				last_search_result.field2.trim(), last_search_result.field3.trim(), last_search_result.field4.trim(), last_search_result.field5.trim());
			txtBarcode.requestFocus();
			txtBarcode.selectAll();
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

}
