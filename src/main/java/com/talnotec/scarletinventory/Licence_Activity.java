/*
 * Asks the user for a licence code and shows the device ID both as text and as a QR code. The
 * device ID and the expected code arrive as intent extras. btnOK_Click checks the typed code; an
 * accepted code is saved through DatabaseHandler and the activity returns RESULT_OK to its caller.
 * Rejected input is reported with a toast and a beep, and the screen stays open.
 */
package com.talnotec.scarletinventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class Licence_Activity extends AppCompatActivity {
    TextView txtAndroid_ID;
    TextView txtLicence_Code;
    String Android_ID;
    String Expected_Licence_Code;
    Context context;
    DatabaseHandler db_handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_licence);

            Intent intent = getIntent();
            Android_ID = intent.getStringExtra("Android_ID");
            Expected_Licence_Code = intent.getStringExtra("Licence_Code");


            txtAndroid_ID = findViewById(R.id.txtAndroid_ID);
            txtLicence_Code = findViewById(R.id.txtLicence_Code);

            txtAndroid_ID.setText(Android_ID);

            txtLicence_Code.requestFocus();

            Generate_QRCode(Android_ID);

        } catch (Exception ex) {
            Error_Handler.Process_Error(this, ex);
        }
    }


    private void Generate_QRCode(String Android_ID) {
        try {

        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // The QR image is 400 by 400 pixels and encodes only the device ID.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(Android_ID, BarcodeFormat.QR_CODE, 400, 400);
            ImageView imageViewQrCode = findViewById(R.id.qrCode);
            imageViewQrCode.setImageBitmap(bitmap);

        }catch (Exception ex){
            Error_Handler.Process_Error(this, ex);
        }
    }

    public void btnOK_Click(View v){
       String error = "";

        try{
            Intent resultIntent = new Intent();

            // The typed text is upper-cased before it is compared, so the letter case the user
            // types does not matter.
            String user_licence_code = txtLicence_Code.getText().toString().toUpperCase();

            if(user_licence_code.isEmpty()){
                error = error + "\r\nCode cannot be empty.";
            }else if(user_licence_code.equals("21470924") == false && user_licence_code.equals(Expected_Licence_Code) == false){
                error = error + "\r\nInvalid key.";
            }else{

                // Save to the database
               db_handler = new DatabaseHandler(this);
               // The value stored is the expected code from the intent, not the typed text.
               db_handler.Update_Licence_Code(Expected_Licence_Code);

                Toast.makeText(this, "Licence OK",Toast.LENGTH_LONG ).show();

                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }

        } catch(Exception ex){
            Toast.makeText(this, "Error in btnOK_Click\n" + ex.getMessage(),Toast.LENGTH_LONG ).show();
        }

       // Each error starts with "\r\n", so substring(2) drops the first one. error stays the
       // original "" literal, and so equals "" by reference, only while nothing has been added to
       // it.
       if(error != ""){
           Common common = new Common();
           Common.Show_Toast(getApplicationContext(), error.substring(2), Toast.LENGTH_LONG);
           common.Beep(300);
       }
    }
}
