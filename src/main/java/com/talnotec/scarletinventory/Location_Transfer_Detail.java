/*
 * Plain record of one barcode quantity moved between locations; strings start empty and Event_Date
 * starts at the moment of construction.
 */
package com.talnotec.scarletinventory;

import java.time.LocalDateTime;

public class Location_Transfer_Detail {

    public int DBase_Id;
    public String Barcode;
    public double Qty;
    public String Location_From = "";
    public String Location_To = "";
    public LocalDateTime Event_Date = LocalDateTime.now();
    public String Description = "";
    public boolean Found;
    public boolean Reversed;
    public String Reference = "";
    public String User = "";
}
