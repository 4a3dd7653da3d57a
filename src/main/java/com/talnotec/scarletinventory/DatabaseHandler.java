/*
 * Stores scans, key/value settings, one licence row and stock location transfers in a local SQLite
 * file, and creates or migrates its tables through SQLiteOpenHelper's onCreate and onUpgrade
 * hooks. Settings are kept in step with the static Config fields: Create_New_DBase saves their
 * current values, and Load_Config copies stored rows back into them. Scans are browsed one row at
 * a time by _id, using the bounds from Get_First_And_Last_Record_IDs with Get_Next_Scan and
 * Get_Prv_Scan. Nearly every method catches its own exceptions, passes them to Error_Handler and
 * signals failure through false, null, -1 or an error string instead of throwing.
 */
package com.talnotec.scarletinventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Used for error reporting, toasts and storage directory lookup, so every method depends on
     * the Context passed to the constructor.
     */
    private Context context = null;

    protected static final String DATABASE_NAME = "Scanner.db";
    /**
     * onUpgrade compares the old version against 10 and 11, so raising this number needs a
     * matching new branch there.
     */
    private static final int DATABASE_VERSION = 11;

    public DatabaseHandler(Context pcontext) {
        super(pcontext, DATABASE_NAME, null, DATABASE_VERSION);
        context = pcontext;
    }

    /**
     * The branches are cumulative. An install older than 10 runs both: its tables are rebuilt
     * first, and then the version 11 step runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {

            // Before version 10 the schema is rebuilt from scratch. Scans and settings are lost,
            // and only the licence code is carried over into the new Licence row. If reading the
            // key throws, the catch below reports it and no table is dropped.
            if (oldVersion < 10) {

                String current_licence_key = Get_Stored_Licence_Key_B4_Upgrade(db);

                db.execSQL("DROP TABLE IF EXISTS Scans");
                db.execSQL("DROP TABLE IF EXISTS Config");
                db.execSQL("DROP TABLE IF EXISTS Licence");

                Create_New_DBase(db, current_licence_key);

            }

            if (oldVersion < 11) {
                // Must stay column-for-column identical to the Location_Transfers definition in
                // Create_New_DBase. When coming from below version 10 the table already exists at
                // this point, so the helper lets the upgrade carry on after the CREATE fails.
                Execute_SQL_And_Continue_If_Error(db, "CREATE TABLE Location_Transfers (_id INTEGER PRIMARY KEY AUTOINCREMENT, Barcode VARCHAR(20), Qty REAL, User VARCHAR(10), Location_From VARCHAR(10), Location_To VARCHAR(10), Event_Date DATETIME, Description NVARCHAR(255), Reference VARCHAR(30), Found int, Reversed int, Exported int)");
            }

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    /**
     * Reports a failed statement without rethrowing, so later upgrade steps still run.
     */
    private void Execute_SQL_And_Continue_If_Error(SQLiteDatabase db, String sql) {

        try {
            db.execSQL(sql);
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    /**
     * getExternalFilesDirs returns one entry per storage volume, and an entry is null when that
     * volume is unavailable. For example, two entries with the second non-null return the second
     * path; a single entry returns the first.
     */
    public String Get_Default_Storage_Path() {

        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        int path_index = 0;

        if (files.length > 1 && files[1] != null) {
            //--- prefer the second storage location (storage card) when there is one and it is mounted
            path_index = 1;
        }

        File storage_card = files[path_index];
        String default_export_folder = storage_card.getAbsolutePath();
        return default_export_folder;
    }

    /**
     * Reads only the first Licence row and returns an empty string when the table has no rows.
     * Expiry_Date is selected but not used.
     */
    private String Get_Stored_Licence_Key_B4_Upgrade(SQLiteDatabase db) {

        String DBase_Licence_Code = "";
        //-----------------------------------------
        // get the current licence code stored in
        // the DBase
        //-----------------------------------------
        Cursor cursor = db.rawQuery("SELECT Licence_Code, Expiry_Date FROM Licence", null);

        if (cursor.moveToFirst()) {
            DBase_Licence_Code = cursor.getString(0);
        }

        return DBase_Licence_Code;
    }

    /**
     * A fresh install starts with an empty licence code.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            Create_New_DBase(db,"");
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    /**
     * Creates all four tables and then seeds them. Config gets the current static Config values,
     * and Licence gets exactly one row holding the given key. Update_Licence_Code and
     * Get_Stored_Licence_Key_B4_Upgrade both depend on that single row.
     */
    private void Create_New_DBase(SQLiteDatabase db,String current_licence_key) {

        try {

            // Event_Date and Expiry are declared DATETIME but hold epoch seconds, written by
            // Add_Scan and read back by Read_Scan_From_Cursor.
            db.execSQL("CREATE TABLE Scans (_id INTEGER PRIMARY KEY AUTOINCREMENT, Barcode VARCHAR(20), " +
                    "Qty REAL, User VARCHAR(10), Location VARCHAR(10), Event_Date DATETIME, " +
                    "Description NVARCHAR(255), Batch VARCHAR(20), Expiry DATETIME, " +
                    "Remarks NVARCHAR(255), Found int, " +
                    "Field1 NVARCHAR(50), Field2 NVARCHAR(50), Field3 NVARCHAR(50), " +
                    "Field4 NVARCHAR(50), Field5 NVARCHAR(50))");

            db.execSQL("CREATE TABLE Config (_id INTEGER PRIMARY KEY AUTOINCREMENT, Param_Name VARCHAR(50), Param_Value VARCHAR(512))");

            db.execSQL("CREATE TABLE Licence (_id INTEGER PRIMARY KEY AUTOINCREMENT, Licence_Code VARCHAR(512), Expiry_Date DATETIME, Is_Expired int)");

            db.execSQL("CREATE TABLE Location_Transfers (_id INTEGER PRIMARY KEY AUTOINCREMENT, Barcode VARCHAR(20), Qty REAL, User VARCHAR(10), Location_From VARCHAR(10), Location_To VARCHAR(10), Event_Date DATETIME, Description NVARCHAR(255), Reference VARCHAR(30), Found int, Reversed int, Exported int)");

            // The non-short-circuit &= makes every default get saved even after an earlier save
            // fails, and a single toast then covers all the failures.
            boolean success = true;

            //----------------------------
            // store default config values
            //----------------------------

            success &= Save_Config_Value(db, "Location", Config.Location);
            success &= Save_Config_Value(db, "User", Config.User);
            success &= Save_Config_Value(db, "Export_Time", Config.Export_Time);
            success &= Save_Config_Value(db, "Update_Live_Server_Location_GUID", Config.Update_Live_Server_Location_GUID);
            success &= Save_Config_Value(db, "Update_Live_Server_Location_Description", Config.Update_Live_Server_Location_Description);

            if (!success) {
                Common.Show_Toast(context, "Error inserting in Config table", Toast.LENGTH_LONG);
            }

            ContentValues licence_values=new ContentValues();
            licence_values.put("Licence_Code",current_licence_key);

            if (db.insert("Licence", null, licence_values)==-1)
            {
                Common.Show_Toast(context, "Error inserting in Licence table", Toast.LENGTH_LONG);
            }

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    /**
     * Works as an upsert keyed by name: it looks the name up, then updates if the name is found or
     * inserts if not. The name is bound as a parameter, but the value is inlined as a quoted SQL
     * literal with each single quote doubled, so O'Neil becomes 'O''Neil'. A null value becomes
     * SQL NULL, and a Boolean true is stored as the text true, which Load_Config parses back.
     */
    private boolean Save_Config_Value(SQLiteDatabase db, String param_name, Object param_value) {

        try {

            String s = "";
            if (param_value == null) {
                s = "NULL";
            } else {
                s = "'" + param_value.toString().replace("'", "''") + "'";
            }

            // String.valueOf turns a null name into the text null, so binding does not fail on a
            // null argument.
            String name = String.valueOf(param_name);

            Cursor cursor=db.rawQuery("SELECT param_name from Config where Param_Name=?", new String[]{name});

            if (cursor.moveToFirst()) {
                // If duplicate rows share the name, every one of them is updated.
                db.execSQL("UPDATE Config SET Param_Value = " + s + " WHERE Param_Name = ?", new Object[]{name});
            } else {
                db.execSQL("INSERT INTO Config (Param_Name, Param_Value) VALUES (?," + s + ")", new Object[]{name});
            }
            cursor.close();

            return true;

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
            return false;
        }
    }

    /**
     * Opens the writable database without closing it, and reports failure as false just like the
     * inner overload.
     */
    public boolean Save_Config_Value(String param_name, Object param_value) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            return Save_Config_Value(db, param_name, param_value);
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
            return false;
        }
    }

    /**
     * Dates are stored as epoch seconds by reading the LocalDateTime as UTC. A null Event_Date
     * throws inside the try, so the method returns false and nothing is inserted.
     */
    boolean Add_Scan(Scan scan) {

        boolean success=false;
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("Barcode", scan.Barcode);
            values.put("Qty", scan.Qty);
            values.put("User", scan.User);
            values.put("Location", scan.Location);
            values.put("Event_Date", scan.Event_Date.toEpochSecond(ZoneOffset.UTC));
            values.put("Remarks", scan.Remarks);
            values.put("Description", scan.Description);
            values.put("Batch", scan.Batch);

            if (scan.Expiry==null)
            {
                //------------------------------------------------------------
                // there is no expiry date - store a null value
                //-------------------------------------------------------------
                values.putNull("Expiry");
            }
            else {
                values.put("Expiry", scan.Expiry.toEpochSecond(ZoneOffset.UTC));
            }

            // Stored as 1 or 0, because Load_No_Of_Scans counts found rows with found=1.
            values.put("Found", (scan.Found ? 1 : 0));

            values.put("Field1", scan.Field1);
            values.put("Field2", scan.Field2);
            values.put("Field3", scan.Field3);
            values.put("Field4", scan.Field4);
            values.put("Field5", scan.Field5);

            // SQLiteDatabase.insert returns -1 on failure, so only a real row id counts as
            // success.
            success=(db.insert("Scans", null, values)!=-1);

            db.close();

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }

        return success;
    }

    /**
     * Removing the Scans row from sqlite_sequence resets the AUTOINCREMENT counter, so the next
     * scan gets _id 1 again and the id range starts over.
     */
    public boolean Delete_All_Scans()
    {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("Scans", null, null);
            SQLiteStatement sql = db.compileStatement("delete from sqlite_sequence where name='Scans'");
            sql.execute();
            db.close();
            return true;
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
            return false;
        }
    }

    /**
     * Returns {total, found}. For example, 10 scans with 4 found gives {10, 4}. It returns null
     * instead of an array if either query fails, so callers have to check.
     */
    public int[] Load_No_Of_Scans() {

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            int total_no_of_recs = 0;
            int no_of_recs_found = 0;

            Cursor cursor = db.rawQuery("SELECT count(*) from Scans", null);
            if (cursor.moveToFirst()) {
                total_no_of_recs = cursor.getInt(0);
            }
            cursor.close();

            cursor = db.rawQuery("SELECT count(*) from Scans where found=1", null);
            if (cursor.moveToFirst()) {
                no_of_recs_found = cursor.getInt(0);
            }
            cursor.close();

            int no_of_rec[] = {total_no_of_recs, no_of_recs_found};

            return no_of_rec;

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
        return null;
    }

    /**
     * Overwrites only the Config fields whose names appear in the table. Unknown names are
     * skipped, and missing rows leave the current static values as they are. A row with a NULL
     * name makes the switch throw, which ends the loading early.
     */
    public void Load_Config() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery("SELECT Param_Name, Param_Value FROM Config", null);
            if (cursor.moveToFirst()) {
                do {
                    switch (cursor.getString(0)) {
                        case "Location":
                            Config.Location = cursor.getString(1);
                            break;
                        case "User":
                            Config.User = cursor.getString(1);
                            break;
                        case "Export_Time":
                            // Boolean.parseBoolean gives true only for the text true in any letter
                            // case; any other text, or NULL, gives false.
                            Config.Export_Time = Boolean.parseBoolean(cursor.getString(1));
                            break;
                        case "Update_Live_Server_Location_GUID":
                            Config.Update_Live_Server_Location_GUID = cursor.getString(1);
                            break;
                        case "Update_Live_Server_Location_Description":
                            Config.Update_Live_Server_Location_Description = cursor.getString(1);
                            break;
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    /**
     * The UPDATE has no WHERE clause, so it rewrites every Licence row. If the table is empty, the
     * code is not stored at all.
     */
    public void Update_Licence_Code(String licence_code) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            SQLiteStatement sql = db.compileStatement("UPDATE Licence SET Licence_Code=?");
            sql.bindString(1, String.valueOf(licence_code));
            sql.execute();
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    /**
     * Returns an empty string on success, or the exception message on failure. That message can
     * itself be null.
     */
    public String Execute_Non_Query(String strSQL) {
        String errors = "";
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            SQLiteStatement sql = db.compileStatement(strSQL);
            sql.execute();
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);

            //---- send error msg back to calling proc
            errors = ex.getMessage();

        }
        return errors;
    }

    public int[] Get_First_And_Last_Record_IDs() {
        int min = 0, max = 0;
        try {

            // ifnull makes an empty table return {0, 0} instead of NULL bounds.
            String strSQL = "SELECT ifnull(min(_id),0) as min_id, ifnull(max(_id),0) as max_id  FROM Scans";

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(strSQL, null);

            if (cursor.moveToFirst()) {
                min = Integer.parseInt(cursor.getString(0));
                max = Integer.parseInt(cursor.getString(1));
            }
            cursor.close();
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
        int[] min_max = {min, max};
        return min_max;
    }

    /**
     * The id is concatenated as an int and the query takes the smallest _id above it, so passing 0
     * gives the first scan. It returns null when no later scan exists.
     */
    public Scan Get_Next_Scan(int last_scan_id) {

        String strSQL = "SELECT _id, Barcode, Qty, Description, User, Location, Event_Date, Remarks," +
                " Field1, Field2, Field3, Field4, Field5" +
                " FROM Scans" +
                " where _id > " + last_scan_id +
                " order by _id limit 1";

        return Get_Scan_From_DBase(strSQL);
    }

    /**
     * Mirrors Get_Next_Scan by taking the largest _id below the given one, or null when none
     * exists.
     */
    public Scan Get_Prv_Scan(int last_scan_id) {

        String strSQL = "SELECT _id, Barcode, Qty, Description, User, Location, Event_Date, Remarks," +
                " Field1, Field2, Field3, Field4, Field5" +
                " FROM Scans" +
                " where _id < " + last_scan_id +
                " order by _id desc limit 1";

        return Get_Scan_From_DBase(strSQL);
    }

    private Scan Get_Scan_From_DBase(String strSQL) {

        Scan scan = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(strSQL, null);

            scan = Read_Scan_From_Cursor(cursor);

            cursor.close();

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
        return scan;
    }

    /**
     * Reads only the first row and fills columns 0 through 7. Scan is created before its fields
     * are parsed, so if a parse fails, for example on a NULL Qty, the catch returns a partly
     * filled Scan instead of null.
     */
    private Scan Read_Scan_From_Cursor(Cursor cursor) {

        Scan scan = null;

        try {

            if (cursor.moveToFirst()) {

                scan = new Scan();

                scan.DBase_Id = Integer.parseInt(cursor.getString(0));
                scan.Barcode = cursor.getString(1);
                scan.Qty = Double.parseDouble(cursor.getString(2));
                scan.Description = cursor.getString(3);
                scan.User = cursor.getString(4);
                scan.Location = cursor.getString(5);
                // getLong returns 0 for a NULL Event_Date, so that date decodes as the epoch
                // start.
                long epoc_seconds = cursor.getLong(6);
                scan.Event_Date = LocalDateTime.ofEpochSecond(epoc_seconds, 0, ZoneOffset.UTC);
                scan.Remarks = cursor.getString(7);
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }

        return scan;
    }

    /**
     * Returns the number of rows changed, which is 0 when no scan has that id, or -1 when the
     * update throws.
     */
    public int Update_Scan_Barcode_And_Quantity(int id, String barcode, Double qty) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("Barcode", barcode);
            values.put("Qty", qty);

            return db.update("Scans", values, "_id = ?", new String[]{String.valueOf(id)});

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
            return -1;
        }
    }

    public boolean Add_Location_Transfer(Location_Transfer_Detail location_transfer_detail) {
        return Add_Location_Transfer_With_Close_Database(location_transfer_detail, true);
    }

    /**
     * The close flag lets Reverse_Embroidery insert rows while it still has a cursor open.
     * getWritableDatabase hands back the same cached connection, so closing it there would break
     * that loop.
     */
    private boolean Add_Location_Transfer_With_Close_Database(Location_Transfer_Detail location_transfer_detail, boolean close_database) {

        boolean success = false;
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("Barcode", location_transfer_detail.Barcode);
            values.put("Qty", location_transfer_detail.Qty);
            values.put("User", location_transfer_detail.User);
            values.put("Location_From", location_transfer_detail.Location_From);
            values.put("Location_To", location_transfer_detail.Location_To);
            values.put("Event_Date", location_transfer_detail.Event_Date.toEpochSecond(ZoneOffset.UTC));
            values.put("Description", location_transfer_detail.Description);
            values.put("Reference", location_transfer_detail.Reference);
            values.put("Found", (location_transfer_detail.Found ? 1 : 0));
            values.put("Reversed", (location_transfer_detail.Reversed ? 1 : 0));
            // New transfers always start unexported; Delete_Exported_Location_Transfers removes
            // only rows with exported=1.
            values.put("Exported", 0);

            success = (db.insert("Location_Transfers", null, values) != -1);

            if (close_database) {
                db.close();
            }

        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }

        return success;
    }

    /**
     * For each unreversed transfer with the given reference, it inserts a mirror row with the
     * locations swapped and Reversed set, then marks the original reversed=1. Both rows then have
     * Reversed set, so a repeated call skips them. No transaction is used: with three rows where
     * the second insert fails, the first stays reversed, the second and third are left alone, and
     * the result is false. No matching rows returns true.
     */
    boolean Reverse_Embroidery(String system_reference, boolean close_dbase) {

        boolean success = true;
        try {

            String strSQL = "SELECT _id, Barcode, Qty, User, Location_From, Location_To, Description, Found" +
                    " FROM Location_Transfers" +
                    " where reversed=0 and reference=?";

            SQLiteDatabase db = this.getWritableDatabase();

            // One detail object is reused for every row; each field read below is overwritten on
            // every pass.
            Location_Transfer_Detail loc_trf = new Location_Transfer_Detail();

            Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(system_reference)});
            if (cursor.moveToFirst()) {
                do {
                    boolean added = false;

                    loc_trf.DBase_Id = Integer.parseInt(cursor.getString(0));
                    loc_trf.Barcode = cursor.getString(1);
                    loc_trf.Qty = Double.parseDouble(cursor.getString(2));
                    loc_trf.User = cursor.getString(3);
                    // From and To are read crosswise, so the reversal moves stock back to where it
                    // came from.
                    loc_trf.Location_To = cursor.getString(4);
                    loc_trf.Location_From = cursor.getString(5);
                    loc_trf.Description = cursor.getString(6);
                    loc_trf.Found = (Integer.parseInt(cursor.getString(7)) == 1);
                    loc_trf.Reversed = true;
                    loc_trf.Reference = system_reference;

                    //-- once it fails don't try anything else.
                    if (success)
                    {
                        if (Add_Location_Transfer_With_Close_Database(loc_trf, false))
                        {
                            added = true;
                        }
                    }
                    // Once an insert fails, success stays false for every remaining row, so no
                    // further inserts or updates happen.
                    success = added;

                    if (success)
                    {
                        db.execSQL("update location_transfers set reversed=1 where _id=" + loc_trf.DBase_Id);
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();

            if (close_dbase) {
                db.close();
            }

        } catch (Exception ex) {
            success = false;
            Error_Handler.Process_Error(context, ex);
        }

        return success;
    }

    /**
     * Deletes exported transfers whose Event_Date is on or before now minus the given number of
     * days. For example, 7 days cuts off at 604800 seconds before now. Zero days removes every
     * exported row up to now.
     */
    public boolean Delete_Exported_Location_Transfers(int no_of_days)
    {
        int no_of_secs_in_one_day=(24*60*60);
        // The product is computed in int arithmetic before it is widened to long, so it stays
        // exact only while no_of_days is at most 24855 (86400 × 24855 = 2147472000).
        long total_no_of_secs=(no_of_secs_in_one_day * no_of_days);

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // Now is taken as a LocalDateTime read as UTC, the same way Add_Location_Transfer
            // stores Event_Date, so both sides of the comparison share one scale.
            long seconds_now=LocalDateTime.now().toEpochSecond(ZoneOffset.UTC);


            long no_of_secs_n_days_ago=seconds_now-total_no_of_secs;

            SQLiteStatement sql = db.compileStatement("delete from location_transfers where event_date<='"+ no_of_secs_n_days_ago + "' and exported=1");
            sql.execute();
            db.close();
            return true;
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
            return false;
        }
    }

    /**
     * Returns an empty string when the name is missing, but null when the stored value is SQL
     * NULL, because getString returns null for NULL columns.
     */
    public String Read_Config_Value(String param_name) {
        String config_value = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery("SELECT param_value from Config where Param_Name=?", new String[]{String.valueOf(param_name)});

            if (cursor.moveToFirst()) {
                config_value = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
        return config_value;
    }


}
