/*
 * Plain data holder for one product: barcode, price, quantity at its own location, and quantities
 * held at other locations.
 */
package com.talnotec.scarletinventory.Classes;

import java.util.List;

public class Product {
    public class Qty_In_Other_Locations
    {
        public String Location_GUID;
        public String Location_Description;
        public Double Quantity;
    }

    public String Barcode;
    public String Description;
    /**
     * Boxed, so it stays null until assigned.
     */
    public Boolean Product_Found;
    public Double Selling_Price;

    public Double Quantity;
    public String Location_Description;
    public String Product_GUID;
    public String Location_GUID;
    public List<Qty_In_Other_Locations> lstQty_In_Other_Locations;

}
