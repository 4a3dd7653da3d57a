/*
 * Works out a licence code of at most eight characters from the device ID and compares it with the
 * code stored in the Licence table. Licence_OK loads the stored code, reads ANDROID_ID in upper
 * case, runs Generate_Code on it and tests the two codes for equality.
 */
package com.talnotec.scarletinventory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

public class Licence_Validator {

    Context context = null;
    String DBase_Licence_Code = "";
    DatabaseHandler db_handler;

    public Licence_Validator(Context context, DatabaseHandler db_handler){
        this.context = context;
        this.db_handler = db_handler;
    }

    public String Get_Device_ID(){

        @SuppressLint("HardwareIds")
        String android_id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return android_id.toUpperCase();
    }


    public boolean Licence_OK(){
        boolean licence_ok = true;

            // Read in the current licence from the dbase.
             Load_DBase_Licence();

            String android_id = Get_Device_ID();

            String expected_licence_code = Generate_Code(android_id);

            licence_ok = expected_licence_code.equals(DBase_Licence_Code);

        return licence_ok;
    }

    public String Generate_Code(String android_id){

        String result = "";
        double n = 1.0;
        double x = 0.0;

        // Walks the ID from its last character, dividing n by each character's weight x and by its
        // 1-based position. Digits map to 1 to 10 ('0' gives 1); other characters map to their
        // code minus 86, e.g. 'A' gives -21, so n can turn negative.
        for(int i = android_id.length() - 1; i >= 0 ; i--){

            char c = android_id.charAt(i);

            double d = (double) c;

            if(c >= '0' && c <= '9') {
                x = d - 47.0;
            }
            else {
                x = d - 86.0;
            }
            n = n / x / Double.valueOf(i + 1);
        }

        result = Double.toString(n).replace(".","").replace("-","").replace("E","");

        int count = 0;

        // Fold the digits down to at most 8 characters
        while(result.length() > 8 && count <= 5) {
            count++;

            // Each pass adds the last eight digits to the leading ones and strips '.', '-' and
            // exponent markers. For example, "1234567890123" gives 67890123 + 12345 = 6.7902468E7,
            // which becomes "67902468". At most six passes run.
            int len = result.length();
            String last_8_chars = result.substring(len - 8);
            String first_chars = result.substring(0, len - 8);

            Double a = new Double(last_8_chars);
            Double b = new Double(first_chars);

            Double dresult = a + b;

            result = Double.toString(dresult).replace(".","").replace("-","")
                    .replace("E9","").replace("E8","").replace("E7","").replace("E","") ;

        }

        if(result.length() > 8)
            result = result.substring(0, 8);

        return result;
    }

    public void Load_DBase_Licence(){

        SQLiteDatabase db = db_handler.getWritableDatabase();


        Cursor cursor = db.rawQuery("SELECT Licence_Code, Expiry_Date FROM Licence" , null);

        if (cursor.moveToFirst())
        {
            DBase_Licence_Code = cursor.getString(0);
            int expiry_date = cursor.getInt(1);
        }
    }


}
