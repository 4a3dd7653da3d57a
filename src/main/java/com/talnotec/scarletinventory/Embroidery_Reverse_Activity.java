/*
 * Lists the distinct references of location transfers that are not yet reversed, and lets the user
 * reverse one after a confirmation dialog. onCreate opens the database once, runs the listing
 * query and binds it to an Embroidery_Cursor_Adapter. The item-click listener reads the tapped
 * reference and builds the dialog with Confirm_Reverse_Embroidery, passing it the same database,
 * query text and adapter. After a successful reversal the query runs again and the new cursor goes
 * into the adapter, so the list shows the table as it now is.
 */
package com.talnotec.scarletinventory;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class Embroidery_Reverse_Activity extends AppCompatActivity {

    DatabaseHandler db_handler;
    Common common = new Common();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_embroidery_reverse);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Embroidery References");

            // Create a DatabaseHandler instance
            db_handler = new DatabaseHandler(this);

            // Get access to the underlying writable database
            SQLiteDatabase db = db_handler.getWritableDatabase();

            // min(_id) is aliased as _id because CursorAdapter needs an _id column, and grouping
            // leaves one row per reference, e.g. transfers tagged R1 with _id 4, 7 and 9 give the
            // single row (4, R1). Empty references and rows whose reversed value is not 0 are left
            // out.
            String cursor_sql = "SELECT min(_id) as _id, Reference FROM Location_Transfers " +
                                "where reference<>'' and reversed=0 " +
                                "group by reference " +
                                "order by reference" ;

            // Query for items from the database and get a cursor back
            Cursor cursor_scans = db.rawQuery(cursor_sql, null);

            // Find ListView to populate
            ListView lvItems = (ListView) findViewById(R.id.lvLocation_Transfer_References);
            // Setup cursor adapter using cursor from last step
            Embroidery_Cursor_Adapter list_location_transfer_references_cursor_adapter =
                    new Embroidery_Cursor_Adapter
                            (Embroidery_Reverse_Activity.this, cursor_scans);

            // Attach cursor adapter to the ListView
            lvItems.setAdapter(list_location_transfer_references_cursor_adapter);

            lvItems.setOnItemClickListener (new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position,
                                        long id) {

                    try {

                        // Get the cursor, positioned to the corresponding row in the result set
                        Cursor cursor = list_location_transfer_references_cursor_adapter.getCursor();
                        // The adapter's cursor has to be moved to the tapped row before reading
                        // it; column 1 is Reference in the query above.
                        cursor.moveToPosition(position);

                        String system_reference = cursor.getString(1);

                            AlertDialog diaBox = Confirm_Reverse_Embroidery(
                                    system_reference,
                                    db,
                                    cursor_sql,
                                    list_location_transfer_references_cursor_adapter,
                                    view
                            );

                            diaBox.show();

                    }catch(Exception ex){
                        Error_Handler.Process_Error(view.getContext(), ex);
                    }
                }
            });

            // Keep the soft keyboard hidden
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        }catch (Exception ex){
            Error_Handler.Process_Error(this, ex);
        }
    }

    /**
     * Builds the confirmation dialog without showing it; the caller shows it. The database, query
     * text and adapter are passed in so that the Reverse button can refresh the list.
     */
    private AlertDialog Confirm_Reverse_Embroidery(
            final String system_ref,
            final SQLiteDatabase db,
            final String cursor_sql,
            final Embroidery_Cursor_Adapter list_location_transfer_references_cursor_adapter,
            final View view
    ){
        return new AlertDialog.Builder(Embroidery_Reverse_Activity.this)
                .setTitle("Reverse Embroidery")
                .setMessage("Do you want to reverse '" + system_ref + "'")

                .setPositiveButton("Reverse", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try  {
                            // DatabaseHandler does the reversal; the toast and the list refresh
                            // only happen when it reports success.
                            boolean success = db_handler.Reverse_Embroidery(system_ref, false);

                            dialog.dismiss();

                            if(success) {
                                Common.Show_Toast(getApplicationContext(), system_ref + " reversed", Toast.LENGTH_LONG);

                                // The listing query runs again to refresh the list; changeCursor
                                // closes the cursor it replaces.
                                Cursor new_cursor = db.rawQuery(cursor_sql, null);
                                list_location_transfer_references_cursor_adapter.changeCursor(new_cursor);

                                Common.Hide_Keyboard(view);
                            }

                        }
                        catch (Exception ex) {
                            Error_Handler.Process_Error(view.getContext(), ex);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * The up arrow closes the activity and hides the keyboard; true is returned for every item, so
     * no item reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();

                    Common.Hide_Keyboard(this);
            }

        }catch(Exception ex){Error_Handler.Process_Error(this, ex);}

        return true;
    }

}
