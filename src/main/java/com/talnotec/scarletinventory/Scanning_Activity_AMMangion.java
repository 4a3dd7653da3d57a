/*
 * Adds item-specific checks to the base validation. After a successful base check and a stock
 * lookup, the first extra field of the found item decides whether batch and expiry must be filled
 * in.
 */
package com.talnotec.scarletinventory;

public class Scanning_Activity_AMMangion extends Scanning_Activity
{

    @Override
    public boolean Validation_OK() {
        boolean validation_ok = super.Validation_OK();
        if (validation_ok) {
            if (last_search_result != null) {
                String batch = String.valueOf(txtBatch.getText());
                String expiry = String.valueOf(txtExpiry.getText());
                String error = "";
                // The code is trimmed and upper-cased first, so " z" matches. Z or O require batch
                // and expiry, Y or B require only batch, and any other code adds no rule.
                switch (last_search_result.field1.trim().toUpperCase()) {
                    case "Z": case "O":
                        // Each message starts with CRLF, and substring(2) below strips the first
                        // one, so when both are missing the text is "Missing Batch\r\nMissing
                        // Expiry".
                        if (batch.isEmpty()) { error += "\r\nMissing Batch"; }
                        if (expiry.isEmpty()) { error += "\r\nMissing Expiry"; }
                        break;
                    case "Y": case "B":
                        if (batch.isEmpty()) { error += "\r\nMissing Batch"; }
                        break;
                }
                if (!error.isEmpty()) {
                    validation_ok = false;
                    common.Beep(300);
                    Common.Show_Dialog(this, "Validation Error", error.substring(2));
                }
            }
        }
        return validation_ok;
    }
}
