/*
 * Bundles a JSON message text with user credentials and a database name.
 */
package com.talnotec.scarletinventory.Classes;

public class Message_With_Credentials {

    public String Message_JSON;
    public String User_Name;
    public String Password;
    public String Dbase;   //  database to use
}
