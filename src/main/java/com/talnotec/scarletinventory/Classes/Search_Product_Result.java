package com.talnotec.scarletinventory.Classes;

public class Search_Product_Result {
public Product[] lstProducts;

    public Search_Product_Result()
    {
        // Starts as empty, not null: no products and no error.
        lstProducts=new Product[0];
        Error="";
    }
    // non-empty when an error was found
public String Error;
}
