package com.talnotec.scarletinventory;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Rows need the columns Barcode, Qty, Description and Location; getColumnIndexOrThrow throws if
 * one is missing. CursorAdapter also needs a column named "_id".
 */
public class List_Scans_Cursor_Adapter extends CursorAdapter {

    public List_Scans_Cursor_Adapter(Context context, Cursor cursor) {
        // Flags 0 turn off auto-requery and the content observer, so the list changes only when a
        // new cursor is swapped in.
        super(context, cursor, 0);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the row itself; parent only supplies
        // layout params.
        return LayoutInflater.from(context).inflate(R.layout.item_scan, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Rows are recycled, so if binding throws, the views keep the text from their previous
        // row.
        try {
            // Find fields to populate in inflated template
            TextView txtBarcode = (TextView) view.findViewById(R.id.tvBarcode);
            TextView txtQty = (TextView) view.findViewById(R.id.tvQty);
            TextView txtDescription = (TextView) view.findViewById(R.id.tvDescription);
            TextView txtLocation = (TextView) view.findViewById(R.id.txtLocation);

            // Extract properties from cursor
            String barcode = cursor.getString(cursor.getColumnIndexOrThrow("Barcode"));
            float qty = cursor.getFloat(cursor.getColumnIndexOrThrow("Qty"));
            String description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
            String location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));

            // Populate fields with extracted properties
            txtBarcode.setText(barcode);
            // Qty is read as a float, so whole quantities show a decimal, e.g. 3 shows as "3.0".
            txtQty.setText(String.valueOf(qty));
            txtDescription.setText(description);
            txtLocation.setText(location);
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

}
