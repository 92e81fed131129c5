/*
 * Shows a report's vehicle details for checking and editing, and lets the user take a photo of the
 * car. Fields are filled from static values on ReportActivity when the view is built. Each edit
 * button makes its field editable, and a field's text is written back to ReportActivity only when
 * that field loses focus. The camera app saves the photo to report_photo.jpg inside
 * RealLiveScanActivity.currentWorkingFolder; onActivityResult then decodes that file, turns it
 * upright from its EXIF orientation and passes it to ReportActivity.setCarPhoto, recycling the
 * photo it replaces.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.middlewaredemo.DeviceCommunication;

import java.io.File;
import java.io.IOException;

public class ConfirmDetailsFragment extends Fragment {
    EditText registrationEt;
    EditText manufacturerEt;
    EditText milageEt;
    EditText yearEt;
    EditText modelEt;
    EditText vinEt;

    ImageButton photoAddBtn;
    ImageButton registrationBtn;
    ImageButton manufacturerBtn;
    ImageButton milageBtn;
    ImageButton yearBtn;
    ImageButton modelBtn;
    ImageButton vinBtn;

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to
     * recognise the camera result.
     */
    int TAKE_PHOTO_CODE = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_details, container, false);
        // Camera permission is checked as soon as the view is created, before the photo button can
        // be pressed.
        DeviceCommunication.VerifyCameraPermissions(getActivity());
        registrationEt = (EditText) view.findViewById(R.id.registration_et);
        manufacturerEt = (EditText) view.findViewById(R.id.manufacturer_editText);
        milageEt = (EditText) view.findViewById(R.id.milage_editText);
        yearEt = (EditText) view.findViewById(R.id.year_editText);
        modelEt = (EditText) view.findViewById(R.id.model_editText);
        vinEt = (EditText) view.findViewById(R.id.vin_editText);

        photoAddBtn = (ImageButton) view.findViewById(R.id.photo_imgBtn);
        registrationBtn = (ImageButton) view.findViewById(R.id.edit_registration_imgBtn);
        manufacturerBtn = (ImageButton) view.findViewById(R.id.edit_manufacturer_imgBtn);
        milageBtn = (ImageButton) view.findViewById(R.id.edit_milage_imgBtn);
        yearBtn = (ImageButton) view.findViewById(R.id.edit_year_imgBtn);
        modelBtn = (ImageButton) view.findViewById(R.id.edit_model_imgBtn);
        vinBtn = (ImageButton) view.findViewById(R.id.edit_vin_imgBtn);

        photoAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            try {
                // The camera app writes the full image to the file given in EXTRA_OUTPUT rather
                // than returning it in the result intent. That is why onActivityResult reads it
                // back from the same path.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCarPhotoFilePath())));
                startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
            } catch (SecurityException ex) {
                Toast.makeText(getContext(), getResources().getString(R.string.camera_error), Toast.LENGTH_SHORT).show();
            }
            }
        });

        // Each edit button only enables its matching field; nothing in this class disables a field
        // again.
        registrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrationEt.setEnabled(true);
            }
        });

        manufacturerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manufacturerEt.setEnabled(true);
            }
        });

        milageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                milageEt.setEnabled(true);
            }
        });

        yearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearEt.setEnabled(true);
            }
        });

        modelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modelEt.setEnabled(true);
            }
        });

        vinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vinEt.setEnabled(true);
            }
        });

        // The licence plate is set even when null. The other fields are filled only when
        // ReportActivity holds a value, so an unset value leaves the field as inflated.
        registrationEt.setText(ReportActivity.passedLicensePlate);
        if (ReportActivity.manufacturer != null){
            manufacturerEt.setText(ReportActivity.manufacturer);
        }
        if (ReportActivity.mileage != null){
            milageEt.setText(ReportActivity.mileage);
        }
        if (ReportActivity.model != null){
            modelEt.setText(ReportActivity.model);
        }
        if (ReportActivity.mileage != null){
            milageEt.setText(ReportActivity.mileage);
        }
        if (ReportActivity.year != null){
            yearEt.setText(ReportActivity.year);
        }
        if (ReportActivity.vinNo != null){
            vinEt.setText(ReportActivity.vinNo);
        }
        setNewDetails();
        return view;
    }

    /**
     * Both the camera intent and the result handler call this, so they agree on one fixed file
     * name, and each new photo overwrites the previous one in the same folder.
     */
    private static String getCarPhotoFilePath() {
        String result = RealLiveScanActivity.currentWorkingFolder + "/report_photo.jpg";
        Log.d("ConfirmDetailsFragment", String.format("file path for report photo is %s.", result));
        return result;
    }

    /**
     * Copies each field's text into ReportActivity when the field loses focus, so a value typed
     * into a field that still has focus is not stored yet. Gaining focus is ignored.
     */
    private void setNewDetails() {
        registrationEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ReportActivity.setPassedLicensePlate(registrationEt.getText().toString());
                }
            }
        });

        manufacturerEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ReportActivity.setManufacturer(manufacturerEt.getText().toString());
                }
            }
        });

        milageEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ReportActivity.setMileage(milageEt.getText().toString());
                }
            }
        });

        modelEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ReportActivity.setModel(modelEt.getText().toString());
                }
            }
        });

        yearEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ReportActivity.setYear(yearEt.getText().toString());
                }
            }
        });

        vinEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ReportActivity.setVinNo(vinEt.getText().toString());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return for the photo request code is handled; a cancelled capture
        // leaves the current car photo untouched.
        if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
            String carPhotoPath = getCarPhotoFilePath();
            Bitmap map = BitmapFactory.decodeFile(new File(carPhotoPath).toString());

            // The previous car photo is recycled before the new one is stored, so the old bitmap
            // must not be in use anywhere else once a new photo arrives.
            if (ReportActivity.getCarPhoto() != null) {
                ReportActivity.getCarPhoto().recycle();
            }
            Log.d("PhotoResult", "Checking Rotation");
            try {
                ExifInterface exif = new ExifInterface(carPhotoPath);
                // When the file has no orientation tag, the default ORIENTATION_NORMAL applies.
                // Like any value other than the three rotations, it leaves the angle at 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        Log.d("Rotation", " 90");
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        Log.d("Rotation", " 180");
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        Log.d("Rotation", " 270");
                        break;
                }
                Log.d("Fragment", "EXIF info for file " + carPhotoPath + ": " + rotationAngle);
                // Example: a 4000x3000 image tagged ORIENTATION_ROTATE_90 gets rotationAngle 90
                // and comes back as 3000x4000.
                map = rotateImage(map, rotationAngle);
            } catch (IOException e) {
                // If the EXIF data cannot be read, the decoded bitmap is kept unrotated and is
                // still stored below.
                Log.d("Fragment", "Could not get EXIF info for file " + carPhotoPath + ": " + e);
            }

            ReportActivity.setCarPhoto(map, carPhotoPath);
        }
    }

    /**
     * Builds a new bitmap from the whole source, drawn through a rotation matrix, with filtered
     * sampling. The source bitmap is not recycled here.
     */
    public static Bitmap rotateImage(Bitmap bitmap, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Clears the manufacturer, mileage, model, year and VIN held on ReportActivity;
     * passedLicensePlate is left as it is.
     */
    public static void nullValues(){
        if (ReportActivity.manufacturer != null){
            ReportActivity.manufacturer = null;
        }
        if (ReportActivity.mileage != null){
            ReportActivity.mileage = null;
        }
        if (ReportActivity.model != null){
            ReportActivity.model = null;
        }
        if (ReportActivity.mileage != null){
            ReportActivity.mileage = null;
        }
        if (ReportActivity.year != null){
            ReportActivity.year = null;
        }
        if (ReportActivity.vinNo != null){
            ReportActivity.vinNo = null;
        }
    }
}
