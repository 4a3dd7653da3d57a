package com.talnotec.scarletinventory;

/**
 * The location transfer settings that Location_Transfer_Activity re-reads when this screen closes.
 */
public class Location_Transfers_Settings_Activity extends Printing_Settings_Activity {

    @Override
    protected int Preferences_Resource() {
        return R.xml.location_transfer_preferences;
    }
}
