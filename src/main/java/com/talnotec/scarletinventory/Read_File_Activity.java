/*
 * Shows the files in a network share folder set in Config and, when asked, copies the configured
 * stock file, using an SMB2 object built from Config settings. Both network calls run on new
 * threads; the listing posts its text back to the UI thread for display.
 */
package com.talnotec.scarletinventory;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.List;

public class Read_File_Activity extends AppCompatActivity {

	TextView lblResults;
	Common common = new Common();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_read_file);

			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Read file through WiFi");

			lblResults = (TextView) findViewById(R.id.lblResults);

			List_Files();

		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int id = item.getItemId();

			switch (id) {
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
	 * A new SMB2 is built with the current settings on each call, so changed settings apply the
	 * next time.
	 */
	private SMB2 Get_SMB2_Connection() {
		String server_name = Config.SMB_IP_Address(this);
		String user_name = Config.Domain_User(this);
		String pwd = Config.Domain_Password(this);
		String domain = Config.Domain_Name(this);

		return new SMB2(this, server_name, user_name, pwd, domain);

	}

	private void List_Files() {
		try {

			final SMB2 smb2 = Get_SMB2_Connection();
			final String smb_share_name = Config.SMB_Share_Name(this);
			final String smb_folder = Config.SMB_Folder(this);
			final String stock_file_name = Config.Stock_File_Name(this);

			// Android forbids network calls on the main thread, so the listing runs on its own
			// thread and only the label update is posted back.
			new Thread(() -> {

                List<String> arrFileNames = smb2.List_Files_In_Windows_Folder(smb_share_name, smb_folder, stock_file_name);

				String s = "";
				for (String file : arrFileNames)
					s = s + file + "\r\n";

				// s is reassigned in the loop, so the lambda needs this effectively final copy.
				String s2 = s;
				Read_File_Activity.this.runOnUiThread(() -> lblResults.setText(s2));
			}).start();

		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}

	public void btnImport_Files_Click(View view) {
		try {

			SMB2 smb2 = Get_SMB2_Connection();
			String smb_share_name = Config.SMB_Share_Name(this);
			final String smb_folder_name = Config.SMB_Folder(this);
			final String smb_file_name = Config.Stock_File_Name(this);

			new Thread(() -> {
                try {
                    // Folder and file are joined Windows-style, e.g. "Stock" and "stock.csv" give
                    // "Stock\stock.csv". An IOException is only printed; the user sees nothing.
                    Boolean success = smb2.Read_File(this, smb_share_name, smb_folder_name + "\\" + smb_file_name);
                    if (success)
                        Common.Show_Toast(this, "Network Copy\r\n\r\nFile " + smb_file_name + " copied successfully.", 2);
                    else
                        Common.Show_Dialog(this, "NETWORK ERROR", "Failed to copy " + smb_file_name);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();

		} catch (Exception ex) {
			Error_Handler.Process_Error(this, ex);
		}
	}
}
