/*
 * Lets the user edit the details used for reports: four text fields (phone, email, website,
 * operator) and two pictures, a logo and a voucher. Every value is kept in one private
 * SharedPreferences file, so each edit survives leaving the screen. onCreateView reads the saved
 * text back into the fields and then wires the listeners: the text watchers save the full field
 * text after every change, and the clear buttons delete a stored image path. Tapping a card opens
 * the gallery with its own request code. onActivityResult then turns the returned content URI into
 * a file path, decodes and shows the bitmap, warns if it is larger than the limit, and saves the
 * path.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.R;

public class ReportSettingsFragment extends Fragment {

    ImageView logoImage;
    ImageView voucherImage;
    /**
     * File path of the last logo picked, read from the MediaStore DATA column and saved under
     * scanPathKey.
     */
    String scanPath;
    String voucherPath;
    /**
     * Hold the saved text values; each is also passed as the default to getString, so a missing
     * key leaves the field at its current value.
     */
    String email;
    String phoneNo;
    String website;
    String operator;
    Button clearLogoBtn;
    Button clearVoucherBtn;
    EditText phoneEt;
    EditText emailEt;
    EditText websiteEt;
    EditText operatorEt;
    CardView voucherCard;
    CardView headerCard;


    /**
     * Request codes that tell onActivityResult which card started the picker; the two values must
     * differ or both results would take the same branch.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int RESULT_LOAD_IMAGE_VOUCHER = 2;
    SharedPreferences savedDetailsSharedPreferences;

    /**
     * Name of the preferences file and its keys, public so other classes can read the same saved
     * details by these names.
     */
    public static final String DETAILS_PREFERENCES = "detailsPreferences";
    public static final String scanPathKey = "scanPathKey";
    public static final String voucherPathKey = "voucherPathKey";

    public static final String emailKey = "emailKey";
    public static final String phoneKey = "phoneKey";
    public static final String websiteKey = "websiteKey";
    public static final String operatorKey = "operatorKey";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_details, container, false);

        headerCard = (CardView) view.findViewById(R.id.card_view_header);
        voucherCard = (CardView) view.findViewById(R.id.card_view_voucher);
        phoneEt = (EditText) view.findViewById(R.id.editText_phone);
        emailEt = (EditText) view.findViewById(R.id.editText_email);
        websiteEt = (EditText) view.findViewById(R.id.editText_website);
        operatorEt = (EditText) view.findViewById(R.id.editText_operator);

        logoImage = (ImageView) view.findViewById(R.id.imageView_file);
        voucherImage = (ImageView) view.findViewById(R.id.imageView_voucher);

        // Opened in MODE_PRIVATE; every listener below writes through this same instance.
        savedDetailsSharedPreferences = getActivity().getSharedPreferences
                (DETAILS_PREFERENCES, Context.MODE_PRIVATE);
        email = savedDetailsSharedPreferences.getString(emailKey, email);
        emailEt.setText(email);
        phoneNo = savedDetailsSharedPreferences.getString(phoneKey, phoneNo);
        phoneEt.setText(phoneNo);
        website = savedDetailsSharedPreferences.getString(websiteKey, website);
        websiteEt.setText(website);
        operator = savedDetailsSharedPreferences.getString(operatorKey, operator);
        operatorEt.setText(operator);

        clearLogoBtn = (Button)view.findViewById(R.id.clear_logo_btn);
        clearVoucherBtn = (Button)view.findViewById(R.id.clear_voucher_btn);

        //If the clear button for the logo is pressed, image view is cleared and entry in shared preferences removed
        clearLogoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Putting null for a key removes it, the same as remove(); apply() writes in the
                // background, so the click returns at once.
                SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
                editor.putString(scanPathKey, null);
                editor.apply();
                logoImage.setImageBitmap(null);
            }
        });
        //As above
        clearVoucherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
                editor.putString(voucherPathKey, null);
                editor.apply();
                voucherImage.setImageBitmap(null);
            }
        });

        // Starts the picker; the chosen image comes back in onActivityResult with request code
        // RESULT_LOAD_IMAGE.
        headerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findHeaderPath();
            }
        });

        voucherCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findVoucherPath();
            }
        });

        // The watchers are attached only after the saved text has been set above, so loading the
        // fields does not write the same values straight back.
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable phoneNo) {
                SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
                editor.putString(phoneKey, phoneNo.toString()).apply();
            }
        });

        emailEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
                editor.putString(emailKey, editable.toString()).apply();
            }
        });

        websiteEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
                editor.putString(websiteKey, editable.toString()).apply();
            }
        });

        operatorEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
                editor.putString(operatorKey, editable.toString()).apply();
            }
        });

        return view;
    }

    //Brings up a dialog from which the user can select an image to use as the logo
    private void findHeaderPath(){
        // ACTION_PICK on the external images URI asks a gallery-type app to return a content URI
        // for one image.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        try{
            // startActivityForResult throws when no installed app can handle the intent; the catch
            // turns that into a toast instead of a crash.
            startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
        }catch (Exception e){
            Toast.makeText(getActivity(), "Could not select an image; do you have a file manager installed?", Toast.LENGTH_SHORT).show();
        }

    }

    //As above
    private void findVoucherPath(){
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        try{
            // Same as the logo picker, but tagged with the voucher code so the result takes the
            // voucher branch.
            startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE_VOUCHER);
        }catch (Exception e){
            Toast.makeText(getActivity(), "Could not select an image; do you have a file manager installed?", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Runs only when the logo picker returned OK with an intent; a cancelled pick leaves the
        // stored path and the image unchanged.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == getActivity().RESULT_OK && returnedIntent != null) {
            Uri selectedImage = returnedIntent.getData();
            // The DATA column holds the image's file-system path, which BitmapFactory.decodeFile
            // needs rather than a content URI.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            try {
                // Move to first row
                scanPath = "";
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                scanPath = cursor.getString(columnIndex);

                // decodeFile returns null for a missing or unreadable file, so getHeight throws
                // NullPointerException and the catch below shows the gallery toast. An 800×400
                // image fails the width test (800 > 700), so it gets the size warning but is still
                // shown and saved.
                if (BitmapFactory.decodeFile(scanPath).getHeight() > 480 || BitmapFactory.decodeFile(scanPath).getWidth() > 700){
                    Toast.makeText(getActivity(), getResources().getString(R.string.report_file_size), Toast.LENGTH_SHORT).show();
                }
                logoImage.setImageBitmap(BitmapFactory.decodeFile(scanPath));
                // Compares the ImageView's current laid-out width, not the bitmap's, so the number
                // depends on the layout as well as on the picture.
                if (logoImage.getWidth() > 600){
                    Toast.makeText(getActivity(), getResources().getString(R.string.report_file_size), Toast.LENGTH_SHORT).show();
                }

                // The path is saved only after decoding worked, so an unreadable file never
                // replaces a stored path.
                SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
                editor.putString(scanPathKey, scanPath);
                editor.apply();

                cursor.close();
            }catch (NullPointerException e){
                if (cursor != null) cursor.close();
                Toast.makeText(getActivity(), "Please select image using gallery", Toast.LENGTH_LONG).show();
            }
        }

        // Unlike the logo branch, the intent is not checked for null; a null intent throws at
        // getData and ends in the same toast as the other failures.
        if (requestCode == RESULT_LOAD_IMAGE_VOUCHER && resultCode == getActivity().RESULT_OK){
            try{
            Uri selectedImage = returnedIntent.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Get the cursor
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            voucherPath = cursor.getString(columnIndex);

            // Only the height is limited here, to 200 pixels: a 150×250 image gets the warning but
            // is still shown and saved.
            if (BitmapFactory.decodeFile(voucherPath).getHeight() > 200){
                Toast.makeText(getActivity(), getResources().getString(R.string.report_file_size), Toast.LENGTH_SHORT).show();
            }
            voucherImage.setImageBitmap(BitmapFactory.decodeFile(voucherPath));

            SharedPreferences.Editor editor = savedDetailsSharedPreferences.edit();
            editor.putString(voucherPathKey, voucherPath);
            editor.apply();

            cursor.close();
            // Confirms the pick only on success, after the path has been stored.
            Toast.makeText(getActivity(), getResources().getString(R.string.report_voucher_selected), Toast.LENGTH_SHORT).show();

            }catch (NullPointerException e){
                Toast.makeText(getActivity(), "Please select image using gallery", Toast.LENGTH_LONG).show();
            }
        }
    }
}
