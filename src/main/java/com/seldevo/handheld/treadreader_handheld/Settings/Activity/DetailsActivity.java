/*
 * Edits seven saved texts (phone, email, website and comments for green, amber, approaching amber
 * and red) plus two image paths, all kept in the "detailsPreferences" file. onCreate fills each
 * text field from its saved value, and the Save button writes the seven texts back, then opens
 * ScanHistoryActivity. The header and voucher buttons both launch the system image picker, each
 * with its own request code. onActivityResult tells the two apart by that code, turns the chosen
 * image into a file path through the MediaStore DATA column and stores that path at once.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;

public class DetailsActivity extends AppCompatActivity {

    private ImageView headerImage;
    /**
     * One field per saved text key, filled in onCreate and read back in savePreferences.
     */
    EditText phoneEt,emailEt,websiteEt,greenCommentEt,amberCommentEt,approachingAmberEt,redCommentEt;
    Button headerBtn,saveBtn,voucherBtn;

    SharedPreferences savedDetailsSharedPreferences;
    public static final String DETAILS_PREFERENCES = "detailsPreferences";
    public static final String phoneKey= "phoneKey";
    public static final String emailKey= "emailKey";
    public static final String websiteKey = "websiteKey";
    public static final String greenKey = "greenKey";
    public static final String amberKey = "amberKey";
    public static final String approachingAmberKey = "approachingAmberKey";
    public static final String redKey = "redKey";
    public static final String scanPathKey = "scanPathKey";
    public static final String voucherPathKey = "voucherPathKey";

    /**
     * All start as null and hold the last loaded or saved values.
     */
    String phoneNo, email,scanPath,voucherPath,website,greenComment,redComment,amberComment,approachingAmberComment;
    /**
     * Request codes that let onActivityResult tell the header pick (1) from the voucher pick (2);
     * the two must differ.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int RESULT_LOAD_IMAGE_VOUCHER =2;

    //Make the layout
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);
        headerImage = (ImageView)findViewById(R.id.image_header);

        phoneEt = (EditText) findViewById(R.id.editText_phone);
        emailEt = (EditText) findViewById(R.id.editText_email);
        websiteEt = (EditText) findViewById(R.id.editText_website);

        greenCommentEt = (EditText) findViewById(R.id.editText_green);
        amberCommentEt = (EditText) findViewById(R.id.editText_amber);
        approachingAmberEt = (EditText) findViewById(R.id.editText_approaching_amber);
        redCommentEt = (EditText) findViewById(R.id.editText_red);

        headerBtn = (Button) findViewById(R.id.button_header);
        saveBtn = (Button) findViewById(R.id.button_save);
        voucherBtn = (Button)findViewById(R.id.button_voucher);


        // Same file name that savePreferences and onActivityResult write to.
        savedDetailsSharedPreferences =getSharedPreferences(DETAILS_PREFERENCES, MODE_PRIVATE);

        // The default is the field itself, still null at this point, so a missing key gives null
        // and the EditText shows empty text.
        phoneNo = savedDetailsSharedPreferences.getString(phoneKey,phoneNo);
        phoneEt.setText(phoneNo);

        email = savedDetailsSharedPreferences.getString(emailKey,email);
        emailEt.setText(email);

        website = savedDetailsSharedPreferences.getString(websiteKey,website);
        websiteEt.setText(website);

        greenComment = savedDetailsSharedPreferences.getString(greenKey,greenComment);
        greenCommentEt.setText(greenComment);

        amberComment = savedDetailsSharedPreferences.getString(amberKey,amberComment);
        amberCommentEt.setText(amberComment);

        approachingAmberComment = savedDetailsSharedPreferences.getString(approachingAmberKey,approachingAmberComment);
        approachingAmberEt.setText(approachingAmberComment);

        redComment = savedDetailsSharedPreferences.getString(redKey,redComment);
        redCommentEt.setText(redComment);

        headerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findHeaderPath();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePreferences();
            }
        });
        voucherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findVoucherPath();
            }
        });







    }//End of onCreate

    /**
     * Saves the seven text fields only; the image paths are stored as they are picked. apply writes
     * in the background, and the scan history screen opens on top of this one.
     */
    private void savePreferences() {

        // Empty fields are stored as empty strings, not removed from the file.
        phoneNo = phoneEt.getText().toString();
        email = emailEt.getText().toString();
        website = websiteEt.getText().toString();

        greenComment = greenCommentEt.getText().toString();
        amberComment = amberCommentEt.getText().toString();
        approachingAmberComment = approachingAmberEt.getText().toString();
        redComment = redCommentEt.getText().toString();

        SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
        editor.putString(phoneKey,phoneNo);
        editor.putString(emailKey,email);
        editor.putString(websiteKey,website);

        editor.putString(greenKey,greenComment);
        editor.putString(amberKey,amberComment);
        editor.putString(approachingAmberKey,approachingAmberComment);
        editor.putString(redKey,redComment);
        editor.apply();

        Toast.makeText(this,"Details Saved",Toast.LENGTH_SHORT).show();

        Intent mainActivity = new Intent(DetailsActivity.this, ScanHistoryActivity.class); // Opens the scan history screen
        startActivity(mainActivity);

    }

    /**
     * Returns the file opened in onCreate; it is null if called before onCreate.
     */
    public SharedPreferences getSavedDetailsSharedPreferences(){
        return savedDetailsSharedPreferences;
    }


    private void findHeaderPath(){
        // ACTION_PICK on external images; the result arrives in onActivityResult tagged with
        // RESULT_LOAD_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent,RESULT_LOAD_IMAGE);
    }
    private void findVoucherPath(){
        // Same picker as the header, told apart only by RESULT_LOAD_IMAGE_VOUCHER.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent,RESULT_LOAD_IMAGE_VOUCHER);
    }

    /**
     * Decoded header image, set again each time a header is picked.
     */
    Bitmap logo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a missing result falls through both branches with nothing changed.
        if(requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data !=null){
            Uri selectedImage = data.getData();
            // Asks only for the DATA column, whose value is used as a file path.
            String[] filepath = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage,filepath,null,null,null);
            // A null cursor or an empty one ends the handling; the empty one is closed first.
            if(cursor == null) return;
            if(!cursor.moveToFirst()){ cursor.close(); return; }
            int columnIndex = cursor.getColumnIndex(filepath[0]);
            scanPath = cursor.getString(columnIndex);
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves
            // the header view empty.
            Bitmap yourselectedImage = BitmapFactory.decodeFile(scanPath);
            headerImage.setImageBitmap(yourselectedImage);
            // The path is saved here, independently of the Save button.
            SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
            editor.putString(scanPathKey,scanPath);
            editor.apply();
            cursor.close();
            // Decodes the same file a second time for the logo field.
            logo = BitmapFactory.decodeFile(scanPath);

            Toast.makeText(this,"Header Selected",Toast.LENGTH_SHORT).show();

        }
        else if(requestCode == RESULT_LOAD_IMAGE_VOUCHER && resultCode == RESULT_OK && data !=null){
            // The voucher branch stores only the path and shows no preview.
            Uri selectedImage = data.getData();
            String[] filepath = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage,filepath,null,null,null);
            if(cursor == null) return;
            if(!cursor.moveToFirst()){ cursor.close(); return; }
            int columnIndex = cursor.getColumnIndex(filepath[0]);
            voucherPath = cursor.getString(columnIndex);
            SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
            editor.putString(voucherPathKey,voucherPath);
            editor.apply();
            cursor.close();
            Toast.makeText(this,"Voucher Selected",Toast.LENGTH_SHORT).show();

        }

    }
}
