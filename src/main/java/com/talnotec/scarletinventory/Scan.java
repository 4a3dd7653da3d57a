/*
 * Holds one captured scan: who scanned, where and when, the barcode and quantity, batch and
 * expiry, five extra fields, and whether the item was in the stock file.
 */
package com.talnotec.scarletinventory;

import java.time.LocalDateTime;

public class Scan {

    public int DBase_Id; // id of the database record
    public String User = "User 1";
    public String Location = "Location 1";
    /**
     * Set to the moment the object is created.
     */
    public LocalDateTime Event_Date = LocalDateTime.now();
    public String Barcode;
    public String Description = "";
    public double Qty;
    public String Remarks = "";
    public String Batch = "";
    public LocalDateTime Expiry = null;
    public String Field1 = "";
    public String Field2 = "";
    public String Field3 = "";
    public String Field4 = "";
    public String Field5 = "";
    public boolean Found; // item found in stock file?

    public Scan() { }

}
