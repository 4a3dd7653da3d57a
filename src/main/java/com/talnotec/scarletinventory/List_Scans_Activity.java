/*
 * Shows every row of the Scans table. A tap edits the row in an Edit_Qty_Dialog, and a long press
 * offers a delete from a popup menu. onCreate opens the database once and builds the listing
 * query; the adapter, the database and a final copy of the query are shared by all the listeners.
 * Each listener writes to Scans, then runs the query again and swaps the new cursor into the
 * adapter, so the list matches the table. Row order follows the Sort_Scans_By_Location setting.
 */
package com.talnotec.scarletinventory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

public class List_Scans_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_list_scans);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("List Scanned Items");

            // Create a DatabaseHandler instance
            DatabaseHandler db_handler = new DatabaseHandler(this);

            // Get access to the underlying writable database
            SQLiteDatabase db = db_handler.getWritableDatabase();

            // Column order matters: the click handler reads 1 Barcode, 2 Qty, 3 Description, 4
            // Location and 5 Remarks by index, and CursorAdapter uses _id at 0 for item ids.
            String cursor_sql = "SELECT  _id, Barcode, Qty, Description, Location, Remarks FROM Scans ORDER BY ";

            // Sorting by location still breaks ties by _ID, so scans at one location stay in the
            // order they were made.
            if(Config.Sort_Scans_By_Location(this)){
                cursor_sql = cursor_sql + "Location, _ID";
            }else{
                cursor_sql = cursor_sql + "_ID";
            }
            // Query for items from the database and get a cursor back
            Cursor cursor_scans = db.rawQuery(cursor_sql, null);

            // Find ListView to populate
            ListView lvItems = (ListView) findViewById(R.id.lvScans2);
            // Setup cursor adapter using cursor from last step
            List_Scans_Cursor_Adapter list_scans_cursor_adapter =
                    new List_Scans_Cursor_Adapter
                            (List_Scans_Activity.this, cursor_scans);

            // Attach cursor adapter to the ListView
            lvItems.setAdapter(list_scans_cursor_adapter);

            // A final copy is needed because cursor_sql is reassigned above and the listeners
            // capture it.
            String finalCursor_sql = cursor_sql;

            // id is the row's _id, since CursorAdapter reports that column as the item id; the
            // update uses it to pick the row.
            lvItems.setOnItemClickListener (new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position,
                                        long id) {

                    try {

                        // Get the cursor, positioned to the corresponding row in the result set
                        Cursor cursor = list_scans_cursor_adapter.getCursor();
                        // The shared cursor must be moved to the tapped position before its
                        // columns are read.
                        cursor.moveToPosition(position);

                        String barcode = cursor.getString(1);
                        float qty = cursor.getFloat(2);
                        String product_description = cursor.getString(3);
                        String location = cursor.getString(4);
                        String remarks = cursor.getString(5);

                        Edit_Qty_Dialog edit_qty_dialog = new Edit_Qty_Dialog(view.getContext());
                        // show() must come before Initialise because the dialog finds its views in
                        // onCreate, which showing runs; the buttons are looked up after show() for
                        // the same reason.
                        edit_qty_dialog.show();
                        edit_qty_dialog.Initialise(id, barcode, qty, location, remarks, product_description);

                        Button btnUpdate = (Button) edit_qty_dialog.findViewById(R.id.btnUpdate);
                        btnUpdate.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                // The barcode is confirmed first, so a changed barcode is looked
                                // up and the description label updated before the fields are read
                                // back.
                                try {

                                    // Process any barcode change before reading the fields
                                    edit_qty_dialog.txtBarcode_Enter_Clicked();


                                    String barcode = ((EditText) edit_qty_dialog.findViewById(R.id.txtEdit_Barcode)).getText().toString();

                                    // Qty is kept as the typed text and bound as such in the
                                    // update, with every value passed as a parameter.
                                    String qty = ((EditText) edit_qty_dialog.findViewById(R.id.txtEdit_Qty)).getText().toString();
                                    String remarks = ((EditText) edit_qty_dialog.findViewById(R.id.txtRemarks)).getText().toString();
                                    // Get_Location returns the location text field even when the
                                    // location views are hidden.
                                    String location = edit_qty_dialog.Get_Location();
                                    String product_description = ((TextView) edit_qty_dialog.findViewById(R.id.lblProduct_Description)).getText().toString();

                                    // Execute DB update operation
                                    db.execSQL("update Scans set " +
                                            "barcode=?" +
                                            ", Qty = ?" +
                                            ", Remarks=?" +
                                            ", Location=?" +
                                            ", Description=?" +
                                            " where _id = ?",
                                            new Object[]{barcode, qty, remarks, location, product_description, id});

                                    Common.Show_Toast(v.getContext(), "updated", 4000);

                                    // Close the dialog
                                    edit_qty_dialog.dismiss();

                                    // Refresh the list of scanned items (rather)
                                    Cursor new_cursor = db.rawQuery(finalCursor_sql, null);
                                    // changeCursor puts the refreshed query in place and closes
                                    // the previous cursor.
                                    list_scans_cursor_adapter.changeCursor(new_cursor);

                                    // Keep the soft keyboard hidden
                                    Common.Hide_Keyboard(view);
                                } catch (Exception ex) {
                                    Error_Handler.Process_Error(view.getContext(), ex);
                                }

                            }

                        });

                        // Cancel closes the dialog without writing anything; a barcode confirmed
                        // earlier only changed the dialog's label.
                        Button btnCancel = (Button) edit_qty_dialog.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                edit_qty_dialog.dismiss();
                            }
                        });

                    }catch(Exception ex){
                        Error_Handler.Process_Error(view.getContext(), ex);
                    }

                }

            });

            // Returning true consumes the long press, so the item click does not fire as well.
            lvItems.setOnItemLongClickListener(
                    new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position,
                                               long id) {
                    try {
                        PopupMenu popup = new PopupMenu(view.getContext(), view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.scanning_list_long_press, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                int selected_id = item.getItemId();

                                switch (selected_id) {
                                    // Deletes the pressed row by its _id and then refreshes the
                                    // list the same way an update does.
                                    case R.id.mnuDelete_Scanning_List_Long_Press: {
                                        // Delete row incl. all its columns
                                        db.execSQL("delete from Scans where _id = " + id);

                                        Common.Show_Toast(view.getContext(), "deleted", 4000);

                                        // Close the popup menu
                                        popup.dismiss();

                                        // Refresh the list of scanned items (rather)
                                        Cursor new_cursor = db.rawQuery(finalCursor_sql, null);
                                        list_scans_cursor_adapter.changeCursor(new_cursor);

                                        // Keep the soft keyboard hidden
                                        Common.Hide_Keyboard(view);

                                        break;
                                    }
                                    case R.id.mnuCancel_Scanning_List_Long_Press: {
                                        // Close the popup menu
                                        popup.dismiss();

                                        break;
                                    }
                                }
                                return true;
                                }

                                });

                                popup.show();

                    }catch (Exception ex){
                        Error_Handler.Process_Error(view.getContext(), ex);
                    }
                                // Returned even when building the menu failed, so the press always
                                // counts as handled.
                                return true;
                            }
                });

            // Keep the soft keyboard hidden
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }

    /**
     * Only the up arrow is handled here; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
            }

        }catch(Exception ex){Error_Handler.Process_Error(this, ex);}

        return super.onOptionsItemSelected(item);
    }


}
