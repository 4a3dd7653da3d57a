package com.talnotec.scarletinventory;

import android.content.Context;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class Pharmaceutical {
    public String GTIN;
    public LocalDate expiry_date;
    public String serial_no;
    public String batch_no;

    private Boolean is_valid = true;
    /**
     * Character 29 is the ASCII group separator, which ends a variable-length field.
     */
    String group_seperator = Character.toString((char) 29);
    Context context = null;

    public Pharmaceutical(Context context) {
        try {
            this.context = context;
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
        }
    }

    private void Process_QRCode_Recursively(String qr_code) {
        try {

            // A leading separator yields an empty first element, which is skipped because it is
            // not longer than 2 characters.
            String[] arrData = qr_code.split(group_seperator);

            // A single segment is read as a two-digit prefix plus data. Fixed-length fields
            // recurse on what is left; variable-length fields take the rest.
            if (arrData.length == 1) {

                String string_to_parse = arrData[0];
                // Sometimes it does (not) have "Group Separator" character at the beginning of the string (usually not)
                // When it doesn't have a group separator character, the code can still be processed at the end of the text.
                // but needs all other processing to be completed up to the point when this is encountered

                if (string_to_parse.length() > 2) {
                    String prefix = string_to_parse.substring(0, 2);
                    string_to_parse = string_to_parse.substring(2);

                    String next_to_parse = "";

                    switch (prefix) {
                        case "01":
                            // Next 14 digits are the GTIN
                            GTIN = string_to_parse.substring(0, 14);
                            next_to_parse = string_to_parse.substring(14);
                            break;
                        case "17":
                            // Next 6 digits are an expiry date in YYMMDD format
                            String yymmdd = string_to_parse.substring(0, 6);

                            String year_month_part = string_to_parse.substring(0, 4);
                            String days_part = yymmdd.substring(4, 6);

                            // A day that cannot be parsed, or is outside 1..31, becomes 01. For
                            // example, "250600" gives 2025-06-01. "yy" maps to the years
                            // 2000-2099.
                            int day = tryParseInt(days_part, 1);
                            if (day < 1 || day > 31) {
                                day = 1;
                            }

                            days_part = String.format("%02d", day);
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");

                            yymmdd = year_month_part + days_part;
                            expiry_date = LocalDate.parse(yymmdd, formatter);
                            // Whatever follows the 6 date digits is parsed next.
                            next_to_parse = string_to_parse.substring(6);
                            break;
                        case "21":
                            // serial_no MAY be prefixed with a group separator, and could start with the NEXT QR code
                            serial_no = string_to_parse;
                            break;
                        case "10":
                            // batch_no MAY be prefixed with a group separator, and could start with the NEXT QR code
                            batch_no = string_to_parse;
                            break;
                        // Accepted but not stored, and the rest of the segment is not parsed.
                        case "71":
                            // TBC what this is ...
                            break;
                        default:
                            // When we get here, we are usually after skipping a group separator.
                            is_valid = false;
                            break;
                    }

                    if (next_to_parse.length() > 0) {
                        Process_QRCode_Recursively(next_to_parse);
                    }
                }

            } else {
                // Each separator-delimited segment is parsed on its own; a later value overwrites
                // an earlier one.
                for (String code : arrData) {
                    Process_QRCode_Recursively(code);
                }
            }
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
            // Fields too short for their substring, and unparseable dates, end up here and mark
            // the code invalid.
            is_valid = false;
        }
    }

    private int tryParseInt(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Returns false if any segment had an unknown prefix or failed to parse. is_valid is never
     * reset to true, so once a call fails, later calls on the same instance also return false.
     */
    public boolean Process_QRCode(String qr_code) {
        try {
            Process_QRCode_Recursively(qr_code);
            return is_valid;
        } catch (Exception ex) {
            Error_Handler.Process_Error(context, ex);
            return false;
        }
    }
}
