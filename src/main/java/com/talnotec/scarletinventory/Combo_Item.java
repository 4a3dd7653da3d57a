package com.talnotec.scarletinventory;

/**
 * An id with a label. toString returns the label for display in a combo.
 */
public class Combo_Item {

    public String ID;
    public String Description;

    public Combo_Item(String id, String description) {
        ID = id;
        Description = description;
    }

    // This is what will be displayed in the combo
    public String toString() {

        return Description;
    }

}
