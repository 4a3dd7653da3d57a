package com.talnotec.scarletinventory;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class Embroidery_Cursor_Adapter extends CursorAdapter{
    public Embroidery_Cursor_Adapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_location_transfer_reference, parent, false);
        return view;
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {

            // Find fields to populate in inflated template
            TextView tvReference = view.findViewById(R.id.tvReference);


            // Extract properties from cursor
            String reference = cursor.getString(cursor.getColumnIndexOrThrow("Reference"));

            // Populate fields with extracted properties
            tvReference.setText(reference);

        }catch (Exception ex){
            Error_Handler.Process_Error(context, ex);
        }
    }
}
