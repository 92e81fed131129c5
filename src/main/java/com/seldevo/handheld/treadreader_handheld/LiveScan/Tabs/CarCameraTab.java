package com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.R;

/**
 * The car tab of the scan hub: the user enters the registration and the customer's details and
 * starts a four-tyre car scan. The customer details go to RealLiveScanActivity as a JSON object
 * with name, email and phone.
 */
public class CarCameraTab extends Fragment {

    public CarCameraTab() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myInflatedView = inflater.inflate(R.layout.car_camera_tab,
                container, false);

        final EditText registrationEt = (EditText) myInflatedView.findViewById(R.id.carcamera_registration_et);
        final EditText nameEt = (EditText) myInflatedView.findViewById(R.id.carcamera_name_et);
        final EditText emailEt = (EditText) myInflatedView.findViewById(R.id.carcamera_email_et);
        final EditText phoneEt = (EditText) myInflatedView.findViewById(R.id.carcamera_phone_et);
        Button startButton = (Button) myInflatedView.findViewById(R.id.carcamera_start_button);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration names the scan's folder and database rows, so a scan needs one.
                String registration = registrationEt.getText().toString().trim();
                if (registration.isEmpty()) {
                    registrationEt.setError(getString(R.string.registration_required));
                    return;
                }

                JsonObject customer = new JsonObject();
                customer.addProperty("name", nameEt.getText().toString().trim());
                customer.addProperty("email", emailEt.getText().toString().trim());
                customer.addProperty("phone", phoneEt.getText().toString().trim());

                Intent intent = new Intent(getActivity(), RealLiveScanActivity.class);
                intent.putExtra(RealLiveScanActivity.RegNumExtras, registration.toUpperCase());
                intent.putExtra(RealLiveScanActivity.ContiExtras, customer.toString());
                startActivity(intent);
            }
        });

        return myInflatedView;
    }

    /**
     * Decodes the image at path scaled down by a power of two, so that it is still at least
     * reqWidth by reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight
                && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
