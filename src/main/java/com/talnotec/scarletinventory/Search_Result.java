/*
 * Carries the outcome of one lookup: the found and error flags, the description, the five raw
 * fixed-width field values, and the record position. It also holds five field labels, read from
 * Config when the object is built.
 */
package com.talnotec.scarletinventory;

import android.app.Activity;

public class Search_Result {
    public boolean found = false;
    public boolean error_occurred = false;
    public String error = "";
    public String item_description = "";
    public String field1 = "";
    public String field2 = "";
    public String field3 = "";
    public String field4 = "";
    public String field5 = "";
    /**
     * Stays -1 unless Search_Barcode reaches an existing file without an exception.
     */
    public int position_found = -1;

    public String field1_label = "";
    public String field2_label = "";
    public String field3_label = "";
    public String field4_label = "";
    public String field5_label = "";

    public Search_Result(Activity activity) {
        try {
            field1_label = Config.Field1_Label(activity);
            field2_label = Config.Field2_Label(activity);
            field3_label = Config.Field3_Label(activity);
            field4_label = Config.Field4_Label(activity);
            field5_label = Config.Field5_Label(activity);
        } catch (Exception ex) { Error_Handler.Process_Error(activity, ex); }
    }

    /**
     * Always six lines. Each line joins a label and its trimmed value, then trims the result, so
     * label Batch with value "A12  " gives "Batch A12", and an empty label leaves just the value.
     */
    public String Full_Description() {
        return
            item_description + "\n" +
                (field1_label + " " + field1.trim()).trim()  + "\n" +
                (field2_label + " " + field2.trim()).trim()  + "\n" +
                (field3_label + " " + field3.trim()).trim()  + "\n" +
                (field4_label + " " + field4.trim()).trim()  + "\n" +
                (field5_label + " " + field5.trim()).trim();
    }
}
