/*
 * Records stock movements between two locations. A barcode is searched against the stock file, a
 * quantity is entered, and each validated scan is saved as a row in the Location_Transfers table
 * with the from and to locations picked in two spinners. The spinners are filled from
 * locations.dat on the storage card, and their selections are written into static Config fields
 * that each save then reads. The search outcome is kept in last_search_result between the barcode
 * Enter and the quantity Enter, and it is cleared after each successful save. Export groups
 * unexported rows by location pair, writes one CSV per pair through a BUFFER.CSV temp file,
 * renames it, and then flags those rows as exported.
 */
package com.talnotec.scarletinventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Location_Transfer_Activity extends AppCompatActivity {
	DatabaseHandler				db_handler;
	Common 					    common = new Common();
	EditText 					txtBarcode, txtQty, txtSystem_Ref;
	TextView lblProduct_Description, lblSystem_Ref;
	Spinner 					spnLocation_From, spnLocation_To;
	/**
	 * Outcome of the latest barcode search. It is null before any search, after a successful save,
	 * or when the search threw, and both Validation_OK and txtQty_Enter_Clicked branch on that.
	 */
	Search_Result 				last_search_result = null;
	/**
	 * Created on the first search and reused for every later one.
	 */
	Search						search = null;
	/**
	 * Read once from Config in onCreate and copied into the quantity box after each barcode
	 * search.
	 */
	String						default_qty = "";
	/**
	 * Show_System_Reference_In_Location_Transfer is refreshed on every
	 * Set_System_Reference_Visibility call, including on return from the settings screen.
	 */
	boolean						Ask_For_Qty, Show_System_Reference_In_Location_Transfer;
	/**
	 * Request code for the settings screen; onActivityResult matches it to reapply the reference
	 * field visibility.
	 */
	private static final int SETTINGS_REQUEST = 1;


	/**
	 * Views must be looked up before Set_System_Reference_Visibility and
	 * Check_For_Locations_DropDown_File run, because both touch the reference box and the
	 * spinners. Any failure during setup goes to Error_Handler instead of crashing the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_location_transfer);
			txtBarcode = findViewById(R.id.txtBarcode);
			txtBarcode.setOnEditorActionListener(txtBarcode_enter_key_listener);
			txtQty = findViewById(R.id.txtQty);
			txtSystem_Ref = findViewById(R.id.txtSystem_Ref);
			txtQty.setOnEditorActionListener(txtQty_enter_key_listener);
			lblProduct_Description = findViewById(R.id.lblProduct_Description);
			lblSystem_Ref = findViewById(R.id.lblSystem_Ref);
			spnLocation_From = findViewById(R.id.spnLocation_From);
			spnLocation_To = findViewById(R.id.spnLocation_To);
			// Barcodes that are numbers only get a numeric keyboard.
			if (Config.Barcode_Contains_Only_Numbers(this))
				txtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
			db_handler = new DatabaseHandler(this);
			// Focus starts on the barcode box, but Set_System_Reference_Visibility below moves it
			// to the reference box when that field is shown.
			txtBarcode.requestFocus();

			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Location Transfer");
			default_qty = Config.Default_Quantity(this);
			Ask_For_Qty = Config.Ask_For_Qty(this);
			Set_System_Reference_Visibility();
			Common.Show_Keyboard_On_Create(txtBarcode);
			Check_For_Locations_DropDown_File();
			common.Check_SDCard_Permissions(this);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}


	/**
	 * Shows or hides the reference label and box from the setting. For the specially handled
	 * flavor the setting is ignored here, and the destination spinner's listener decides
	 * visibility instead.
	 */
	private void Set_System_Reference_Visibility() {
		try {
			Show_System_Reference_In_Location_Transfer = Config.Show_System_Reference_In_Location_Transfer(this);
			switch (BuildConfig.FLAVOR) {
				case "VF_Group":
					break;
				default:
					if (Show_System_Reference_In_Location_Transfer) {
						lblSystem_Ref.setVisibility(View.VISIBLE);
						txtSystem_Ref.setVisibility(View.VISIBLE);
						txtSystem_Ref.requestFocus();
					} else {
						lblSystem_Ref.setVisibility(View.GONE);
						txtSystem_Ref.setVisibility(View.GONE);
					}
					break;
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	/**
	 * If locations.dat is missing, nothing is loaded and the spinners keep their layout state.
	 * Example: the lines "A1|Shelf A" and "B2" give the items (A1, Shelf A) and (B2, B2). If
	 * Config.Location_Transfer_To is "b2", the To spinner starts at position 1, because the match
	 * ignores case.
	 */
	private void Check_For_Locations_DropDown_File() {
		try {
			// Each line of locations.dat is "ID" or "ID|Description"
			String filename = common.Get_SDCard_Path(this) + "/locations.dat";
			File file = new File(filename);
			if (file.exists()) {
				List<Combo_Item> lstLocations = new ArrayList<>();
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String line;
				int location_from_selected_item_position = -1;
				int location_to_selected_item_position = -1;
				int pos = 0;
				while ((line = br.readLine()) != null) {
					// The pipe is escaped because split takes a regular expression; any fields
					// after the second are ignored.
					String[] arrLocation = line.split("\\|");
					if (arrLocation.length==1)
						lstLocations.add(new Combo_Item(arrLocation[0], arrLocation[0]));
					else
						lstLocations.add(new Combo_Item(arrLocation[0], arrLocation[1]));
					// When several lines share an ID, the last one sets the position, because each
					// match overwrites it.
					if (Config.Location_Transfer_From.equalsIgnoreCase(arrLocation[0]))
						location_from_selected_item_position = pos;
					if (Config.Location_Transfer_To.equalsIgnoreCase(arrLocation[0]))
						location_to_selected_item_position = pos;
					pos++;
				}
				fr.close();
				// Both spinners show the same list, but each gets its own adapter and listener.
				Initailise_Spinner(lstLocations, location_from_selected_item_position, spnLocation_From, "Location_Transfer_From");
				Initailise_Spinner(lstLocations,location_to_selected_item_position, spnLocation_To, "Location_Transfer_To");
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}


	/**
	 * Each selection copies the chosen item's ID into the Config field named by global_var_bname,
	 * so a later save uses it. Any other name leaves Config unchanged.
	 */
	private void Initailise_Spinner(List<Combo_Item> lstLocations, int selected_item_position, final Spinner spinner, final String global_var_bname)
	{
		try {
			ArrayAdapter<Combo_Item> spinnerAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item,
					lstLocations.toArray(new Combo_Item[lstLocations.size()]));
			spinnerAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			spinner.setAdapter(spinnerAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
					Combo_Item selected_item = (Combo_Item) spinner.getSelectedItem();
					switch (global_var_bname)
					{
						case "Location_Transfer_From":
							Config.Location_Transfer_From = selected_item.ID;
							break;
						case "Location_Transfer_To":
							Config.Location_Transfer_To = selected_item.ID;
							// In the special flavor, one particular destination shows and focuses
							// the reference box, and any other destination hides it. Validation_OK
							// then requires a reference only for that destination.
							switch (BuildConfig.FLAVOR) {
								case "VF_Group":
									if (Config.Location_Transfer_To.equals("EMB/PRND")) {
										lblSystem_Ref.setVisibility(View.VISIBLE);
										txtSystem_Ref.setVisibility(View.VISIBLE);
										txtSystem_Ref.requestFocus();
									} else {
										lblSystem_Ref.setVisibility(View.GONE);
										txtSystem_Ref.setVisibility(View.GONE);
									}
							}
							break;
					}
					((TextView) v).setTextSize(24f);
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			// A position of -1 means the saved ID was not found in the file, so the spinner keeps
			// its default first item.
			if (selected_item_position>-1) spinner.setSelection(selected_item_position);
			spinner.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.locations_transfer_menu, menu);
			MenuItem mnu_embroidery_reverse = menu.findItem(R.id.mnuEmbroidery_Reverse);
			// The embroidery reverse item is inflated but hidden on this screen.
			mnu_embroidery_reverse.setVisible(false);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
		return (true);
	}

	/**
	 * Returns true for every item, including IDs with no case here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				case android.R.id.home:
					Location_Transfer_Activity.this.finish();
					Common.Hide_Keyboard(this);
					break;
				case R.id.mnuSettings:
					Intent intSettings = new Intent(this, Location_Transfers_Settings_Activity.class);
					// The result comes back in onActivityResult, which reapplies the reference
					// visibility because the setting may have changed.
					startActivityForResult(intSettings, SETTINGS_REQUEST);
					break;
				case R.id.mnuExport_Location_Transfers:
					Export_All_Location_Transfers();
					break;
				case R.id.mnuDelete_Location_Transfers:
					AlertDialog diaBox = Confirm_Delete_Location_Transfers();
					diaBox.show();
					break;
				case R.id.mnuEmbroidery_Reverse:
					mnuEmbroidery_Reverse_Clicked();
					break;
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case (SETTINGS_REQUEST):
				Set_System_Reference_Visibility();
				break;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only builds the dialog; the caller shows it. The day count is read when the dialog is built.
	 * Rows are deleted only on Delete, and a failed delete shows no message.
	 */
	private AlertDialog Confirm_Delete_Location_Transfers() {
		final int no_of_days = Config.Delete_Location_Transfers_After_Days(getApplicationContext());
		AlertDialog myQuittingDialogBox =
				new AlertDialog.Builder(this).setTitle("Delete").setMessage("Do you want to delete exported location transfers older than " + no_of_days + " days")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								boolean success = db_handler.Delete_Exported_Location_Transfers(no_of_days);
								dialog.dismiss();
								if (success)
									common.Show_Toast(getApplicationContext(), "Records deleted", Toast.LENGTH_LONG);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
		return myQuittingDialogBox;
	}

	private void mnuEmbroidery_Reverse_Clicked() {
		try {
			Intent intEmbroidery_Reverse = new Intent(this, Embroidery_Reverse_Activity.class);
			startActivity(intEmbroidery_Reverse);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}



	/**
	 * Gathers every problem rather than stopping at the first, each prefixed with "\r\n", and
	 * substring(2) drops the first prefix. Example: an empty barcode plus qty "abc" shows "Barcode
	 * cannot be empty.\r\nQty invalid.". A stock-file failure beeps twice, with 700 and then 300.
	 */
	protected boolean Validation_OK() {
		boolean valid = true;
		String error = "";
		switch (BuildConfig.FLAVOR) {
			case "VF_Group":
				if (Config.Location_Transfer_To.equals("EMB/PRND")) {
					try {
						String system_ref = txtSystem_Ref.getText().toString();
						if (system_ref.isEmpty()) {
							error = error + "\r\nSystem Ref cannot be empty.";
							valid = false;
						}
					} catch (Exception e) {
						error = error + "\r\nSystem Ref invalid.";
						valid = false;
					}
				}
		}
		try {
			String barcode = txtBarcode.getText().toString();
			if (barcode.isEmpty()) {
				error = error + "\r\nBarcode cannot be empty.";
				valid = false;
			}
		} catch (Exception e) {
			error = error + "\r\nBarcode invalid.";
			valid = false;
		}
		try {
			String qty = txtQty.getText().toString();
			if (qty.isEmpty()) {
				error = error + "\r\nQty cannot be empty.";
				valid = false;
			} else {
				// Parsed only as a check and the value is discarded. Input such as "1,5" throws
				// and reports Qty invalid.
				Double.parseDouble(qty);
			}
		} catch (Exception e) {
			error = error + "\r\nQty invalid.";
			valid = false;
		}
		// A null last_search_result means the last search threw.
		if (Config.Scan_Only_Barcodes_In_Stock_File(this)) {
			if (last_search_result == null) {
				error = error + "\r\nProduct not found.";
				common.Beep(700);
				valid = false;
			} else if (last_search_result.error_occurred) {
				error = error + "\r\nError reading barcode.";
				common.Beep(700);
				valid = false;
			} else if (!last_search_result.found) {
				error = error + "\r\nProduct not found.";
				common.Beep(700);
				valid = false;
			}
		}
		if (!error.isEmpty()) {
			common.Show_Toast(getApplicationContext(), error.substring(2), Toast.LENGTH_LONG);
			common.Beep(300);
			valid = false;
		}
		return valid;
	}

	/**
	 * Always returns true, so the event is consumed. A hardware Enter saves only on key down,
	 * which keeps the key up from saving a second time.
	 */
	EditText.OnEditorActionListener txtQty_enter_key_listener = new EditText.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
			boolean handled = true;
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
				txtQty_Enter_Clicked();
			} else if (actionId == EditorInfo.IME_ACTION_SEND) {
				txtQty_Enter_Clicked();
			} else if (actionId == EditorInfo.IME_ACTION_DONE) {
				txtQty_Enter_Clicked();
			}
			return handled;
		}
	};


	/**
	 * Consumes the action only when the barcode box is the sole visible input. Otherwise the
	 * default action moves focus on, for example to the quantity box. The search runs in both
	 * cases.
	 */
	TextView.OnEditorActionListener txtBarcode_enter_key_listener = new EditText.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
			boolean handled = false;
			if (txtBarcode.getVisibility()==View.VISIBLE && txtQty.getVisibility()!=View.VISIBLE && txtSystem_Ref.getVisibility()!=View.VISIBLE) {
				handled = true;
			}
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
				txtBarcode_Enter_Clicked();
			} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
				txtBarcode_Enter_Clicked();
			} else if (actionId == EditorInfo.IME_ACTION_DONE) {
				txtBarcode_Enter_Clicked();
			} else if (actionId == EditorInfo.IME_ACTION_SEND) {
				txtBarcode_Enter_Clicked();
			}
			return handled;
		}
	};


	protected void txtQty_Enter_Clicked() {
		try {
			// A barcode typed without Enter (as after a save) has not been searched yet.
			if (last_search_result == null)
				Search_Barcode(txtBarcode.getText().toString().replace("\r", "").replace("\n", ""));
			// Reads the spinners' Config values at save time, so changing a location between scans
			// affects only later rows.
			if (Validation_OK()) {
				String qty = txtQty.getText().toString();
				Boolean save_successful;
				Location_Transfer_Detail location_transfer_detail = new Location_Transfer_Detail();
				location_transfer_detail.Barcode = txtBarcode.getText().toString().replace("\r", "").replace("\n", "");
				location_transfer_detail.Qty = Double.parseDouble(qty);
				location_transfer_detail.Location_From = Config.Location_Transfer_From;
				location_transfer_detail.Location_To = Config.Location_Transfer_To;
				location_transfer_detail.Reference = txtSystem_Ref.getText().toString().replace("\r", "").replace("\n", "");
				location_transfer_detail.Event_Date = LocalDateTime.now();
				// With no search result held, the description falls back to the label text. Line
				// breaks become spaces so the text stays on one export line.
				if (last_search_result==null)
					location_transfer_detail.Description = lblProduct_Description.getText().toString().replace("\r"," ").replace("\n", " ");
				else
					location_transfer_detail.Description = last_search_result.item_description.replace("\r", " ").replace("\n", " ");
				if (last_search_result==null)
					location_transfer_detail.Found =false;
				else
					location_transfer_detail.Found = last_search_result.found;

				save_successful = db_handler.Add_Location_Transfer(location_transfer_detail);
				if (save_successful) {
					// Clearing the result forces a fresh search for the next barcode. Barcode and
					// quantity are emptied, while the locations and reference are kept for the
					// next scan.
					last_search_result = null;
					Common.Show_Toast(getApplicationContext(), "Record Saved", Toast.LENGTH_SHORT);
					txtQty.setText("");
					txtBarcode.setText("");
					txtBarcode.requestFocus();
					Common.Show_Keyboard(txtBarcode);
				} else {
					// On failure the inputs stay as they are, so the save can be retried.
					Common.Show_Dialog(this, "Error in DatabaseHandler.Add_Location_Transfer", "Failed to add location trf");
				}
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}


    /**
     * Updates the description label and beeps according to the outcome. On an error it also resets
     * the quantity to the default. An exception leaves last_search_result null, which
     * Validation_OK treats as product not found.
     */
    private void Search_Barcode(String barcode) {
		try {
			if (search==null) search = new Search(this);
			last_search_result = search.Search_Barcode(barcode);
			if (last_search_result.error_occurred) {
				lblProduct_Description.setText(last_search_result.error);
				common.Beep(600);
				txtQty.setText(default_qty);
			} else if (!last_search_result.found) {
				lblProduct_Description.setText("Product not found");
				common.Beep(300);
			} else {
				lblProduct_Description.setText(last_search_result.Full_Description());
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
			last_search_result = null;
		}
    }


	protected void txtBarcode_Enter_Clicked() {
		try {
			String barcode = txtBarcode.getText().toString();
			Process_Barcode(barcode);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	private void Process_Barcode(String barcode) {
		try {
			Search_Barcode(barcode.replace("\r","").replace("\n",""));
			// Always overwrites any typed quantity with the default after a search.
			txtQty.setText(default_qty);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	/**
	 * Each pair's result is ANDed with success after the call, so every pair is still attempted
	 * after a failure. Example: for pairs (A,B) and (A,C), a failure on the first still exports
	 * the second, and the method returns false. With no unexported rows the loop is skipped and
	 * true is returned.
	 */
	public boolean Export_All_Location_Transfers() {
		boolean success = true;
		try {
			if (common.storage_card_ok) {
				String strSQL = "SELECT location_from, location_to FROM Location_Transfers where  exported=0 group by location_from, location_to";
				Cursor cursor = db_handler.getReadableDatabase().rawQuery(strSQL, null);
				if (cursor.moveToFirst()) {
					do {
						String location_from = cursor.getString(0);
						String location_to = cursor.getString(1);
						success = Export_Location_Transfer_Single_Location(location_from, location_to) && success;
					} while (cursor.moveToNext());
				};
				cursor.close();
			} else {
				success = false;
				common.Request_Permission_To_Acceess_StorageCard(this);
			}
		} catch (Exception ex) {
			success = false;
			Error_Handler.Process_Error(this, ex);
		}
		return success;
	}

	/**
	 * Rows are written in event-date order and flagged as exported only after the file write
	 * succeeds. An empty string from Execute_Non_Query counts as success.
	 */
	public boolean Export_Location_Transfer_Single_Location(String location_from, String location_to) {
		boolean success;
		try {
			String strSQL = "SELECT _id, Barcode, Qty, User, Location_From, Location_To, Event_Date, Description, Found, Reference FROM Location_Transfers where exported=0 and location_from=? and location_to=? order by Event_Date";
			Cursor cursor = db_handler.getReadableDatabase().rawQuery(strSQL, new String[] { String.valueOf(location_from), String.valueOf(location_to) });
			// A stored folder URI means writing through the Storage Access Framework; otherwise
			// the plain storage card path is used.
			if (Config.is_Export_Folder_URI(this)) {
				success = Export_File_To_User_Selected_Folder_On_Storage_Card_v2(location_from, location_to, cursor);
			} else {
				success = Export_File_To_Default_Folder_v2(location_from, location_to, cursor);
			}
			cursor.close();
			if (success) {
				// Quotes are doubled so location names are taken as SQL string literals
				String escaped_location_from = String.valueOf(location_from).replace("'", "''");
				String escaped_location_to = String.valueOf(location_to).replace("'", "''");
				success = db_handler.Execute_Non_Query("update Location_Transfers set exported=1 where exported=0 and location_from='" + escaped_location_from + "' and location_to='" + escaped_location_to + "'").equals("");
			}
		} catch (Exception ex) {
			success = false;
			Error_Handler.Process_Error(this, ex);
		}
		return success;
	}


	/**
	 * Removes any existing file with the target name, writes BUFFER.CSV in the chosen tree, then
	 * renames it. The name shown to the user is the decoded document URI after its last colon. For
	 * example, "primary:Exports/LT_A_B_<timestamp>.CSV" shows as "Exports/LT_A_B_<timestamp>.CSV".
	 */
	private boolean Export_File_To_User_Selected_Folder_On_Storage_Card_v2(String location_from, String location_to, Cursor cursor) {
		try {
			String directory_to_store_file = Config.Export_Folder(this);
			String export_file_name = Get_Export_Filename(location_from, location_to);
			Uri uri = Uri.parse(directory_to_store_file);
			DocumentFile dfFolder = DocumentFile.fromTreeUri(this, uri);
			common.Delete_Export_File_If_Exists(getApplicationContext(), export_file_name);
			String filename = "BUFFER.CSV";
			DocumentFile newFile = dfFolder.createFile("text/CSV", filename);
			OutputStream out = getContentResolver().openOutputStream(newFile.getUri());
			if (!Write_Output_To_Stream(out, cursor))
				return false;
			newFile.renameTo(export_file_name);
			String actual_full_uri_filename_decoded = newFile.getUri().toString().replace("%3A",":").replace("%2F","/").replace("%20"," ");
			String[] arrFile_Name = actual_full_uri_filename_decoded.split(":");
			String actual_filename = arrFile_Name[arrFile_Name.length-1];
			common.Rescan_From_URI(this, actual_filename);
			Common.Show_Toast(getApplicationContext(), actual_filename, Toast.LENGTH_LONG);
			return true;
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
			return false;
		}
	}


	private boolean Export_File_To_Default_Folder_v2(String location_from, String location_to, Cursor cursor) {
		try {
			boolean success;
			String directory_to_store_file = common.Get_SDCard_Path(this);
			// Slashes are removed because location IDs may contain them and would otherwise form a
			// path. Example: "LT_A_X/Y_<timestamp>.CSV" becomes "LT_A_XY_<timestamp>.CSV".
			String export_file_name = Get_Export_Filename(location_from, location_to).replace("/","");
			String full_filename = directory_to_store_file + "/" + export_file_name;
			File folder = new File(directory_to_store_file);
			success = true;
			if (!folder.exists())
				success = folder.mkdirs();
			if (success) {
				// Any leftover buffer is removed first so the new rows are not appended to an
				// older file.
				common.Delete_Export_File_If_Exists(getApplicationContext(), "BUFFER.CSV");
				String buffer_filename = directory_to_store_file + "/BUFFER.CSV";
				FileOutputStream fos = new FileOutputStream(buffer_filename);
				success = Write_Output_To_Stream(fos, cursor);
				Path source = Paths.get(buffer_filename);
				Path destination = source.resolveSibling(export_file_name);
				// With no copy options, Files.move throws FileAlreadyExistsException when the
				// target exists, and the catch below reports it. Names are unique only to the
				// second.
				Files.move(source, destination);
				// Registers the file with the media store so that file browsers can see it.
				MediaScannerConnection.scanFile(this, new String[] { full_filename }, null, null);
				if (success)
					common.Show_Toast(getApplicationContext(), "File exported to\r\n" + full_filename, Toast.LENGTH_LONG);
			}
			return success;
		} catch (NoSuchFileException nsfe) {
			Error_Handler.Process_Error(this, nsfe,"File not found");
		} catch (FileAlreadyExistsException faee) {
			Error_Handler.Process_Error(this, faee, "File already exists");
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
		return false;
	}


	private File exportFile(File src, File dst) throws IOException {
		//if the destination folder doesn't already exist, create it
		if (!dst.exists())
			if (!dst.mkdir())
				return null;
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File expFile = new File(dst.getPath() + File.separator + "IMG_" + timeStamp + ".csv");
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(expFile).getChannel();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try
		{
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
		return expFile;
	}



	/**
	 * Only the special flavor writes a header: "1" plus the destination ID of the first row, then
	 * a caption line. That ID applies to the whole file because every row shares one location
	 * pair.
	 */
	private void Write_File_Header(OutputStream out_stream, Cursor cursor) {
		try {
			switch (BuildConfig.FLAVOR) {
				case "VF_Group":
					String location_to = Get_String(cursor, 5);
					String header = "1" + location_to + "\r\nQty     x Barcode\r\n";
					byte[] arrHeader = header.getBytes();
					out_stream.write(arrHeader);
					break;
			}
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	/**
	 * An empty cursor writes nothing and still returns true, which leaves an empty file. The
	 * stream is closed in finally in every case, so the caller must not use it again.
	 */
	private boolean Write_Output_To_Stream(OutputStream out_stream, Cursor cursor) {
		boolean success = false;
		try {
			if (cursor.moveToFirst()) {
				Write_File_Header(out_stream, cursor);
				do {
					// A null from Get_Bytes_To_Write_From_Cursor makes write throw, which lands in
					// the generic catch and returns false.
					byte[] arrData = Get_Bytes_To_Write_From_Cursor(cursor);
					out_stream.write(arrData);
				} while (cursor.moveToNext());
			};
			out_stream.flush();
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			common.Beep(300);
			common.Show_Toast(getApplicationContext(), "Unable to create file", Toast.LENGTH_LONG);
		} catch (IOException e) {
			e.printStackTrace();
			common.Beep(300);
			common.Show_Toast(getApplicationContext(), "Unable to create folder", Toast.LENGTH_LONG);
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
			common.Show_Toast(this, "Unable to save file", 4000);
		} finally {
			try {
				out_stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Cursor columns follow the export SELECT: 0 _id, 1 Barcode, 2 Qty, 4 and 5 locations, 6
	 * Event_Date, 7 Description and 9 Reference. Event_Date is read as epoch seconds and shown as
	 * UTC. Default flavor example: from "A", to "B", barcode "123", qty "5", empty reference gives
	 * "A,B,123,5,,<yyyyMMdd_HHmmss>".
	 */
	private byte[] Get_Bytes_To_Write_From_Cursor(Cursor cursor) {
		try {
			Integer intRow_Id = Integer.parseInt(cursor.getString(0));
			String barcode = Get_String(cursor, 1);
			String qty = Get_String(cursor, 2);
			String location_from = Get_String(cursor, 4);
			String location_to = Get_String(cursor, 5);
			long event_date_epoch_seconds = cursor.getLong(6);
			String description = Get_String(cursor, 7);
			boolean found = Integer.parseInt(cursor.getString(0)) == 1;
			String reference = Get_String(cursor, 9);

			LocalDateTime event_date = LocalDateTime.ofEpochSecond(event_date_epoch_seconds,0, ZoneOffset.UTC);
			String scan_details = "";
			DateTimeFormatter dateTimeFormatter;
			DecimalFormat dec_format;
			switch (BuildConfig.FLAVOR) {
				case "VF_Group":
					// Pads the quantity to seven digits and rounds a fraction half-even. A qty of
					// 12 gives "0000012 x <barcode>".
					dec_format = new DecimalFormat("0000000");
					Double dQty = Double.parseDouble(qty);
					scan_details = scan_details + dec_format.format(dQty);
					scan_details = scan_details + " x " + barcode;
					break;
				case "Dolphin_Pools":
					dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
					// The second named flavor writes only barcode, quantity and destination.
					scan_details = scan_details + barcode;
					scan_details = scan_details + "," + qty;
					scan_details = scan_details + "," + location_to;
					break;
				default:
					dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
					scan_details = scan_details + location_from;
					scan_details = scan_details + "," + location_to;
					scan_details = scan_details + "," + barcode;
					scan_details = scan_details + "," + qty;
					scan_details = scan_details + "," + reference;
					scan_details = scan_details + "," + event_date.format(dateTimeFormatter);
				}
			// Every line ends with CRLF, whichever flavor built it.
			scan_details = scan_details + "\r\n";
			return scan_details.getBytes();
		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
			return null;
		}
	}


	/**
	 * Builds "LT_<from>_<to>_<yyyyMMdd_HHmmss>.CSV" from local time; from "A" to "B" gives
	 * "LT_A_B_<timestamp>.CSV".
	 */
	private String Get_Export_Filename(String location_from, String location_to) {
        String export_file_name = "LT_"+ location_from +"_"+ location_to;
		DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
        LocalDateTime now = LocalDateTime.now();
        export_file_name = export_file_name +"_"+now.format(dateTimeFormatter);
		export_file_name = export_file_name + ".CSV";
		return export_file_name;
	}


	/**
	 * Null becomes an empty string, and CR and LF are removed so that one value cannot split an
	 * export line.
	 */
	private String Get_String(Cursor cursor, int position) {
		String output = cursor.getString(position);
		if (output==null)
			output = "";
		else
			try {
				output = output.replace("\r", "").replace("\n", "");
			} catch (Exception ex) {
				Error_Handler.Process_Error(this, ex);
			}

		return output;
			}



}
