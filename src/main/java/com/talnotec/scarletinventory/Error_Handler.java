/*
 * Shows an error dialog that names the class, the method and, when it can be found, the line of a
 * failure, followed by the message. The two-argument form passes the exception's own message; the
 * three-argument form returns the text it built, or an empty string if something failed before
 * that text was made.
 */
package com.talnotec.scarletinventory;

import android.content.Context;

import java.util.Arrays;
import java.util.Optional;

public class Error_Handler {

    public static void Process_Error(Context context, Exception ex){
        Process_Error(context, ex, ex.getMessage());
    }

    public static String Process_Error(Context context, Exception ex, String error_msg){

        String msg = "";

        try {

            // Frame 1 of a fresh trace is this method's caller; substring(30) drops the
            // 30-character "com.talnotec.scarletinventory." prefix.
            final StackTraceElement[] stackTrace = new Throwable().getStackTrace();

            //Get name of class where error occurred.
            String class_name = stackTrace[1].getClassName().substring(30);

            //Get name of method where error occurred.
            String method_name = stackTrace[1].getMethodName();

            String line_number = "";

            // This gets more details of the error if it is one of ours.
            Optional<StackTraceElement> err_stk_trc = Arrays.stream(ex.getStackTrace())
                    .filter(se -> se.getClassName().startsWith("com.talnotec"))
                    .findFirst();

            // The exception's first frame in this app's package, if there is one, replaces the
            // caller and adds its line number.
            if (err_stk_trc.isPresent()) {
                class_name = err_stk_trc.get().getClassName().substring(30);
                method_name = err_stk_trc.get().getMethodName();
                line_number = " (" + err_stk_trc.get().getLineNumber() + ")";
            }

            msg = "CLASS: " + class_name + "\n" + "METHOD: " + method_name  + line_number + "\n\n" + error_msg;

            Common.Show_Dialog(context, "ERROR", msg);

        } catch (Exception exc) {

        }

        return msg;
    }
}
