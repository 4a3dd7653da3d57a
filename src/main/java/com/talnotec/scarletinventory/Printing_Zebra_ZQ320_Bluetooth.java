/*
 * Prints labels by filling a printer command template and writing the text over Bluetooth, as a
 * Printing_Activity subclass named "Zebra_ZQ320". Process_Label_File reads the template and two
 * line-length limits from label file text, and Get_Default_Label_Template supplies a built-in
 * template. Print_Label fills the placeholders, splits the description across two lines, resolves
 * <IfNotEqual> lines, and then hands the text to the Bluetooth_Handler created in onCreate. Menu
 * items open and close the Bluetooth link, and onStop closes it.
 */
package com.talnotec.scarletinventory;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class Printing_Zebra_ZQ320_Bluetooth extends Printing_Activity {
	Bluetooth_Handler bluetooth_handler = null;
	/**
	 * Longest first description line, in characters; a description1_max_length entry in the label
	 * file can replace it.
	 */
	int description1_max_length = 30;
	int description2_max_length = 30;

	public Printing_Zebra_ZQ320_Bluetooth() {
		super("Zebra_ZQ320");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// bluetooth_handler stays null until this runs; onStop, the menu and Print_Label all use
		// it.
		Initialise_BlueTooth_Printer();

	}

	@Override
	public void onStop() {
		try {
			super.onStop();
			bluetooth_handler.Disconnect_BT();
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}

	}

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
			// This class's items are inflated first, then the base adds its own.
			super.onCreateOptionsMenu(menu);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int id = item.getItemId();

			switch (id) {
				case R.id.mnuOpen_Bluetooth:
					bluetooth_handler.Connect_BT();
					break;
				case R.id.mnuClose_Bluetooth:
					bluetooth_handler.Disconnect_BT();
					break;
				default:
					// Other items go to the base class; its return value is ignored and true is
					// returned.
					super.onOptionsItemSelected(item);
			}

		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}

		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		// Re-read when the menu closes, so a setting changed from the menu applies at once.
		print_immediately_after_quantity_update = Config.Print_Immediately_After_Quantity_Update(this);
	}

	@Override
	public void Process_Label_File(String file_contents) {
		try {
			String key_value_pair[];
			String kvp[];
			String key;
			int i;

			key_value_pair = file_contents.split("\u00a4\r\n");

			for (i = 0; i < key_value_pair.length; i++) {
				kvp = key_value_pair[i].split("=", 2);
				if (kvp.length > 1) {
					key = kvp[0].replace("\r", "").replace("\n", "");
					switch (key) {
						case "label_template":
							label_template = kvp[1];
							break;
						case "description1_max_length":
							try {
								description1_max_length = Integer.parseInt(kvp[1]);
							} catch (Exception e) {
							}
							break;
						case "description2_max_length":
							try {
								description2_max_length = Integer.parseInt(kvp[1]);
							} catch (Exception e) {
							}
							break;
					}
				}
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}

	}

	@Override
	public void Print_Label(int qty, String barcode, String description, String field1, String field2, String field3, String field4, String field5) {
		String msg_to_send = label_template;
		msg_to_send = msg_to_send.replace("<qty>", String.valueOf(qty));
		// Values are inserted as plain text, before the <IfNotEqual> lines are resolved, so those
		// lines compare the real values.
		msg_to_send = msg_to_send.replace("<barcode>", barcode).replace("<description>", description);
		msg_to_send = msg_to_send.replace("<field1>", field1);
		msg_to_send = msg_to_send.replace("<field2>", field2);
		msg_to_send = msg_to_send.replace("<field3>", field3);
		msg_to_send = msg_to_send.replace("<field4>", field4);
		msg_to_send = msg_to_send.replace("<field5>", field5);

		// Split a long description over two lines at the last space that fits on the first line
		int description1_max_length_with_space = description1_max_length + 1;
		String description1 = description;
		String description2 = "";
		int last_space_position;
		if (description1.length() > description1_max_length) {
			description1 = description.substring(0, description1_max_length_with_space);
			last_space_position = description1.lastIndexOf(" ");
			if (last_space_position >= 0) {
				description1 = description.substring(0, last_space_position);
				description2 = description.substring(last_space_position + 1);
			} else {
				description1 = description.substring(0, description1_max_length);
				description2 = description.substring(description1_max_length);
			}
		}

		// The second line is cut to its own limit and the rest is dropped.
		if (description2.length() > description2_max_length)
			description2 = description2.substring(0, description2_max_length);

		msg_to_send = msg_to_send.replace("<description1>", description1).replace("<description2>", description2);

		String msg_to_print = Remove_If_Not(msg_to_send, qty, barcode, description, field1, field2, field3, field4, field5);

		bluetooth_handler.write(msg_to_print);
	}

	// A line "<IfNotEqual> a b command" is replaced by "command" when a differs from b, otherwise dropped
	private String Remove_If_Not(String msg_to_send, int qty, String barcode, String description, String field1, String field2, String field3, String field4, String field5) {
		// Kept lines are joined with "\r\n", the last one included. Example: field2 "0.00" drops
		// the conditional lines, while "2.50" leaves "TEXT 5 2 220 150 EUR2.50".
		String result = "";

		// Splitting on "\r\n" only means that lines ending in a lone "\n" stay joined to the next
		// one.
		String arrMsg[] = msg_to_send.split("\r\n");
		String arrIf_Not[];
		for (int i = 0; i < arrMsg.length; i++) {

			if (arrMsg[i].startsWith("<IfNotEqual>")) {
				// Tokens split at each single whitespace character, so an empty value keeps its place
				// and compared values cannot contain spaces. Lines with fewer than four tokens are
				// kept as written, tag included.
				arrIf_Not = arrMsg[i].split("\\s", 4);
				if (arrIf_Not.length == 4) {
					if (arrIf_Not[1].trim().equals(arrIf_Not[2].trim()))
						arrMsg[i] = "";
					else
						arrMsg[i] = arrIf_Not[3].trim();
				}
			}

			// Empty lines, both blank template lines and dropped conditionals, are left out of the
			// output.
			if (!arrMsg[i].isEmpty())
				result = result + arrMsg[i] + "\r\n";
		}
		return result;
	}

	@Override
	public String Get_Default_Label_Template() {
		String msg = "";

		// The two <IfNotEqual> lines print field2 and a rule only when field2 is not "0.00"; the
		// description lines take the two parts from the split in Print_Label.
		msg = msg + "! 0 200 200 210 <qty>\r\n";
		msg = msg + "IN-DOTS\r\n";
		msg = msg + "BARCODE 128 1 1 50 80 20 <barcode>\r\n";
		msg = msg + "TEXT 7 0 120 70 <barcode>\r\n";
		msg = msg + "TEXT 5 0 10 100 <description1>\r\n";
		msg = msg + "TEXT 5 0 10 130 <description2>\r\n";
		msg = msg + "TEXT 5 2 40 150 EUR<field1>\r\n";
		msg = msg + "<IfNotEqual> <field2> 0.00 TEXT 5 2 220 150 EUR<field2>\r\n";
		msg = msg + "<IfNotEqual> <field2> 0.00 LINE 30 170 170 170 3\r\n";
		msg = msg + "FORM\r\n";
		msg = msg + "PRESENT-AT 40 2\r\n";
		msg = msg + "PRINT\r\n";

		return msg;
	}

}
