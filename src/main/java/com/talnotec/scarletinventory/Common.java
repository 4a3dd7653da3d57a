/*
 * Shared Android helpers used across the app's screens. They cover user feedback (toasts, dialogs,
 * beeps, vibration) and soft-keyboard control. They also locate the app-specific folder on
 * removable storage, run the external-storage permission and folder setup, and delete or
 * media-scan export files by plain path or by storage-framework tree URI. A locations spinner is
 * filled from a pipe-delimited file in that folder. The setup runs Check_SDCard_Permissions, then
 * Create_SDCard_Folder_Request, then either Create_SDCard_Folder or a permission request. Only
 * Create_SDCard_Folder sets the shared instance flag storage_card_ok.
 */
package com.talnotec.scarletinventory;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class Common {

    /**
     * Passed to requestPermissions so the activity's onRequestPermissionsResult can tell this
     * storage request apart from its other requests.
     */
    public static final int SD_CARD_ACCESS_PERMISSION_REQUEST_CODE = 100;

    /**
     * Starts false and is written only by Create_SDCard_Folder: true when the app's external files
     * folder already existed or mkdirs created it.
     */
    public Boolean storage_card_ok = false;

    public void Beep(int duration_ms)
    {
        try {
            // Volume 100 is the top of ToneGenerator's 0 to 100 range. The constructor can throw
            // when audio is unavailable, so a failed beep is silently skipped. The generator is
            // released once the tone has played.
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, duration_ms);
            // The extra 100 ms lets the tone finish before release. A 200 ms beep, for example, is
            // released after 300 ms on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, duration_ms + 100);
        }
        catch (Exception ex) {}
    }

    /**
     * Safe to call from any thread: off the UI thread it casts context to Activity and reposts
     * itself through runOnUiThread, so a non-Activity context there throws ClassCastException. The
     * toast is pinned to the top centre.
     */
    public static void Show_Toast(final Context context, final String msg, final int duration)
    {
            if (Is_On_Ui_Thread()) {
                Toast toast = Toast.makeText(context, msg, duration);
                toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Activity a = (Activity) context;
                a.runOnUiThread(() -> Show_Toast(context, msg, duration));
            }
    }

    public static void Show_Keyboard(final View v)
    {
        // The input method service is reached through the view's own context; SHOW_FORCED asks for
        // the keyboard even without an explicit user request.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v,InputMethodManager.SHOW_FORCED);
    }

    public static void Show_Keyboard_On_Create(final TextView text_box)
    {
        // The 200 ms delay gives a freshly created screen time to attach and focus the text box
        // before the keyboard request is made.
        text_box.postDelayed(new Runnable() {
            public void run() { Show_Keyboard(text_box); }
        }, 200);
    }

    /**
     * Uses the focused view's window token, so nothing happens when no view has focus; any failure
     * is swallowed.
     */
    public static void Hide_Keyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Overload for callers that already hold the view; a null view does nothing.
     */
    public static void Hide_Keyboard(View view)
    {
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) view.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            catch (Exception ex) { }
        }
    }


    /**
     * The builder is prepared on the calling thread, but create and show always run on the UI
     * thread. Off that thread the context must be an Activity. OK cancels the dialog, and
     * setCancelable lets back or an outside tap dismiss it too.
     */
    public static void Show_Dialog(final Context context, final String title, final String message)
    {
        final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
        dialog_builder.setMessage(message);
        dialog_builder.setTitle(title);
        dialog_builder.setCancelable(true);
        dialog_builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        if (Is_On_Ui_Thread()) {
            AlertDialog alert_dialog = dialog_builder.create();
            alert_dialog.show();
        }
        else
        {
            Activity a = (Activity) context;
            a.runOnUiThread(() -> {
                AlertDialog alert_dialog = dialog_builder.create();
                alert_dialog.show();
            });
        }
    }

    // Picks the last readable app-specific external files folder, which is normally on the removable SD card
    public static String Get_SDCard_Path(Context context)
    {
        String removableStoragePath;
        // One entry per storage volume, primary first; reading folders[0] assumes the array is not
        // empty.
        File[] folders = context.getExternalFilesDirs(null);
        // Used when no later entry passes the checks below (empty when the first volume is
        // unavailable). Null entries, which stand for unavailable volumes, are skipped, and the
        // last entry that passes wins.
        removableStoragePath = folders[0] != null ? folders[0].getAbsolutePath() : "";
        for (File file : folders)
        {
            if (file != null)
            {
                if (!file.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))
                {
                    // Example: with entries for primary storage and
                    // "/storage/1234-5678/Android/data/pkg/files", the second is returned if it is
                    // a readable directory.
                    if (file.isDirectory() && file.canRead())
                        removableStoragePath = file.getAbsolutePath();
                }
            }
        }
        return removableStoragePath;
    }

    /**
     * Cuts the path at the first "/Android" to get the volume root, e.g.
     * "/storage/1234-5678/Android/data/pkg/files" becomes "/storage/1234-5678". An empty path has
     * no "/Android", so indexOf gives -1 and substring throws.
     */
    public static String Get_SDCard_Reference(Context context)
    {
        String sd_card_path = Common.Get_SDCard_Path(context);
        int index = sd_card_path.indexOf("/Android");
        String ref = sd_card_path.substring(0,index);
        return ref;
    }

    /**
     * True only when READ_EXTERNAL_STORAGE is granted; ContextCompat also answers on pre-M
     * devices, where the grant comes from the manifest.
     */
    public boolean checkPermission(Activity activity) {
        int result = ContextCompat.checkSelfPermission(activity, READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public void Request_Permission_To_Acceess_StorageCard(Activity activity)
    {
        // Asynchronous: nothing is returned here, and the user's answer arrives in the activity's
        // callback with code 100.
        ActivityCompat.requestPermissions(activity, new String[]{READ_EXTERNAL_STORAGE}, SD_CARD_ACCESS_PERMISSION_REQUEST_CODE);
    }

    // This requests the permissions required to access the SD card and checks that it is available
    public void Check_SDCard_Permissions(Activity activity)
    {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted shared storage proceeds; read-only, removed or unmounted states
        // show the toast instead.
        if(Environment.MEDIA_MOUNTED.equals(state) ) {
            Create_SDCard_Folder_Request(activity);
        } else {
            Show_Toast(activity, "SD Card not found", Toast.LENGTH_LONG);
        }
    }

    private void Create_SDCard_Folder_Request(Activity activity)
    {
        // For Android versions where there is a need to request permission to use extrenal storage (SD Card)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkPermission(activity)){
                Create_SDCard_Folder(activity); } else {
                Request_Permission_To_Acceess_StorageCard(activity);
            }
        }
        else {
                Create_SDCard_Folder(activity);
        }
    }

    // This creates the SD card folder to use for the dat file
    private void Create_SDCard_Folder(Activity activity)
    {
        String directory_to_store_file =  Common.Get_SDCard_Path(activity);
        File myDir = new File(directory_to_store_file);

        File mediaStorageDir = activity.getExternalFilesDir(null);

        // An existing folder counts as success; otherwise the mkdirs result becomes the flag, and
        // false triggers the failure toast.
        if(!mediaStorageDir.exists()){
            storage_card_ok = mediaStorageDir.mkdirs();
        } else {
            storage_card_ok = true;
        }
        if (!storage_card_ok)
            Show_Toast (activity,"Failed to initialise SD Card folder", Toast.LENGTH_LONG);
    }

    public static String Get_Friendly_Name(Context context, String filename)
    {
        try {
            filename = filename.replace("%3A",":").replace("%2F","/").replace("%20"," ");
            filename = filename.replaceAll("content://com.android.externalstorage.documents/tree/....-....:","SD Card/");
            filename = filename.replaceAll("/storage/....-....","SD Card");
        }
        catch (Exception ex)
        {
            Error_Handler.Process_Error(context, ex);
        }
        return filename;
    }

    public void Delete_Export_File_If_Exists(Context context, String filename)
    {
        try
        {
            String folder_name = Config.Export_Folder(context);
            // The export folder setting holds either a tree URI string or a plain filesystem path,
            // and this check picks the branch. A URI is resolved through DocumentFile and the file
            // is looked up by name.
            if (Config.is_Export_Folder_URI(context))
            {
                Uri source_folder_uri = Uri.parse(folder_name);
                DocumentFile folder = DocumentFile.fromTreeUri(context, source_folder_uri);
                DocumentFile stock_file = folder.findFile(filename);
                if (stock_file != null && stock_file.exists()) {
                    stock_file.delete();
                }
            }
            else
            {
                String fileName = folder_name + "/" + filename;
                File myFile = new File(fileName);
                if(myFile.exists()) {
                    myFile.delete();
                }
            }
        }
        catch (Exception ex)
        {
            Error_Handler.Process_Error(context, ex);
        }
    }

    /**
     * "auto" behaves like Delete_Export_File_If_Exists, and "default_folder" deletes from the
     * folder given by Get_SDCard_Path. Any other value does nothing, while a null value throws in
     * the switch and is passed to Error_Handler.
     */
    public void Delete_Export_File_If_Exists_v2(String saving_location, Context context, String filename)
    {
        try
        {
            switch (saving_location) {
                case "auto":
                {
                    String folder_name = Config.Export_Folder(context);
                    if (Config.is_Export_Folder_URI(context))
                    {
                        Uri source_folder_uri = Uri.parse(folder_name);
                        DocumentFile folder = DocumentFile.fromTreeUri(context, source_folder_uri);
                        DocumentFile stock_file = folder.findFile(filename);
                        if (stock_file != null && stock_file.exists()) {
                            stock_file.delete();
                        }
                    }
                    else
                    {
                        Delete_file(folder_name + "/" + filename);
                    }
                    break;
                }
                case "default_folder":
                {
                    String directory_to_store_file = Common.Get_SDCard_Path(context);
                    Delete_file(directory_to_store_file + "/" + filename);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Error_Handler.Process_Error(context, ex);
        }
    }

    /**
     * The delete result is ignored, and a missing file is silently skipped.
     */
    private void Delete_file(String fileName)
    {
        File myFile = new File(fileName);
        if(myFile.exists()) {
            myFile.delete();
        }

    }

    /**
     * Applies the same volume filter as Get_SDCard_Path but acts on every qualifying volume, not
     * just the last. On each it asks the media scanner to index volume root + "/" +
     * actual_filename, so actual_filename is relative to the volume root. The scan is asynchronous
     * and has no completion callback.
     */
    public void Rescan_From_URI(Activity activity, String actual_filename)
    {
        try {
            File[] folders = activity.getExternalFilesDirs(null);

            for (File file : folders) {
                if (file != null) {
                    if (!file.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        if (file.isDirectory() && file.canRead()) {
                            String full_path = file.getAbsolutePath();
                            int index = full_path.indexOf("/Android");
                            String storage_path_reference = full_path.substring(0, index);
                            String full_filename = storage_path_reference + "/" + actual_filename;
                            MediaScannerConnection.scanFile(activity, new String[]{full_filename}, null, null);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Error_Handler.Process_Error(activity, ex);
        }
    }


    // Deletes the named file from the export folder if it exists
    public void Delete_File_If_Exists (Context context, String filename)
    {
        try
        {
            // The setting is used as a plain path here, without the is_Export_Folder_URI check
            // made by the other delete methods.
            String folder_name = Config.Export_Folder(context);

            String fileName = folder_name + "/" + filename;
            File myFile = new File(fileName);
            if(myFile.exists()) {
                myFile.delete();
            }
        }
        catch (Exception ex)
        {
            Error_Handler.Process_Error(context, ex);
        }
    }

    public static boolean Is_On_Ui_Thread()
    {
        // Compares the current thread with the main looper's thread; Show_Toast and Show_Dialog
        // use it to decide whether to repost.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Returns the folder from Get_SDCard_Path plus "/" plus the configured stock file name,
     * creating the folder first if needed. Returns "" when mkdirs fails or an exception occurs, so
     * callers must check for an empty result.
     */
    public String Get_Stock_Output_Full_File_Name(Activity activity)
    {
        String result = "";
        try {
            String directory_to_store_file = Get_SDCard_Path(activity);
            String export_file_name = Config.Stock_File_Name(activity);
            String full_filename = directory_to_store_file + "/" + export_file_name;

            File folder = new File(directory_to_store_file);
            boolean success = true;
            if (!folder.exists())
                success = folder.mkdirs();

            if (success)
                result = full_filename;
        }
        catch (Exception ex) {
            Error_Handler.Process_Error(activity, ex);
        }
        return result;
    }

    public static void Vibrate(Activity a, int duration_ms)
    {
        try {
            Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
            // API 26+ uses a one-shot VibrationEffect at default amplitude; older versions use the
            // duration-only call. Failures, such as a missing vibrator service, are ignored.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(duration_ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(duration_ms);
            }
        } catch (Exception ignored) { }
    }

    /**
     * "42" gives 42, while "4x", " 42" and null all give defaultVal, since parseInt reports each
     * as NumberFormatException.
     */
    public static int tryParseInt(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Without locations.dat the spinner is hidden and txtLocation is left as it is. Otherwise each
     * line becomes one spinner item, the line whose first field matches starting_location is
     * preselected, and the spinner replaces the text box.
     */
    public void Check_For_Locations_DropDown_File(final Context context, Spinner spnLocations, final TextView txtLocation, String starting_location)
    {
        FileReader fr = null;
        try {
            String filename = Common.Get_SDCard_Path(context) + "/locations.dat";
            File file = new File(filename);
            String line = "";
            if (!file.exists()) {
                spnLocations.setVisibility(View.GONE);
            }
            else {

                final List<Combo_Item> lstLocations = new ArrayList<Combo_Item>();
                fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                int pos = 0;
                int selected_item_position = 0;
                while ((line = br.readLine()) != null) {
                    String[] arrLocation = line.split("\\|");
                    // A line with a separator uses its first two fields and ignores any further
                    // ones. "A|" splits to just ["A"] because trailing empty strings are dropped,
                    // so it is treated like a one-field line. An empty line yields an item built
                    // from two empty strings.
                    if (arrLocation.length != 1) {
                        lstLocations.add(new Combo_Item(arrLocation[0], arrLocation[1]));
                    }
                    else {
                        lstLocations.add(new Combo_Item(arrLocation[0], arrLocation[0]));
                    }

                    String current_location = arrLocation[0];
                    // Matching ignores case, and a later matching line overwrites an earlier one.
                    // With no match the first item (position 0) stays selected, and a null
                    // starting_location throws and is reported.
                    if (starting_location.equalsIgnoreCase(current_location))
                        selected_item_position = pos;
                    pos++;

                }
                // The reader is closed again in finally; closing an already closed reader has no
                // effect.
                fr.close();

                ArrayAdapter<Combo_Item> spinnerAdapter = new ArrayAdapter<Combo_Item>(context, android.R.layout.simple_spinner_item,
                        lstLocations.toArray(new Combo_Item[lstLocations.size()]));
                spinnerAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                spnLocations.setAdapter(spinnerAdapter);
                spnLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Copies the chosen item's ID into the hidden text box, so callers keep
                        // reading the value from txtLocation. The closed spinner's text is set to
                        // 24 sp.
                        Combo_Item selected_item = (Combo_Item) spnLocations.getSelectedItem();
                        if (txtLocation != null)
                            txtLocation.setText(selected_item.ID);
                        ((TextView) view).setTextSize(24);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // The selection is set after the listener is attached, so the preselected item's
                // ID is also written into txtLocation.
                spnLocations.setSelection(selected_item_position);
                spnLocations.setVisibility(View.VISIBLE);
                if (txtLocation != null)
                    txtLocation.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            Error_Handler.Process_Error(context, ex);
        }
        finally
        {
            try { if (fr != null) fr.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Follows the getBaseContext chain through ContextWrapper layers until an Activity is found,
     * so an Activity wrapped in a theme wrapper is still returned. An application context or a
     * chain ending in a non-wrapper context yields null.
     */
    public Activity Get_Activity_From_Context(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return Get_Activity_From_Context(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

}
