/*
 * Outcome of a product update; the constructor starts it as failure with an empty description.
 */
package com.talnotec.scarletinventory.Classes;

public class Update_Product_Result {
    public Boolean Updated_Successfully; // true if successfully updated
    public String  Description;
    public Update_Product_Result()
    {
        Updated_Successfully=false;
        Description="";
    }
}
