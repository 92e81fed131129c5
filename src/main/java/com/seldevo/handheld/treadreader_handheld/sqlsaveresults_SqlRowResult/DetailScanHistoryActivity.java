/*
 * Shows the details of one saved vehicle scan, chosen by the "position" extra used as an index
 * into the list that VehicleDbHandler.getAllScans returns. Four slots (front left, rear left, rear
 * right, front right) each get the tyre's minimum tread text, a 3D view of its .obj result and a
 * PNG picture. The 3D view comes from the asset template web_view.html, with its name and size
 * placeholders filled in, loaded into a WebView. initializeDisplay_obj has to run before any
 * template is loaded so that every WebView already allows JavaScript and file access. Slots with
 * no tyre, or whose file is missing, are left as laid out.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleDbHandler;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailScanHistoryActivity extends AppCompatActivity {

    TextView regNumTxtView;
    TextView txtResult[] = new TextView[4];
    VehicleScan vehicleScan;
    VehicleDbHandler vehicleDbHandler;
    int position;
    List<VehicleScan> vehicleScanList;
    String objLocation[] = new String[4];
    ImageView scanLocation[]  = new ImageView[4];
    WebView scanView[] = new WebView[4];
    String scanImagesLocation[] = new String[4];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanhistory_details_activity);

        Toolbar mToolBar = findViewById(R.id.toolbar);
        // The value is used below as an index into the getAllScans list, so it must lie within
        // that list's size. The intent must carry extras, or getExtras() returns null here.
        position = getIntent().getExtras().getInt("position");

        regNumTxtView = findViewById(R.id.title_regplate);

        // Slots 0-3 are front left, rear left, rear right and front right, for the texts, pictures
        // and 3D views alike.
        txtResult[0] = findViewById(R.id.front_left_tyre_min_result);
        txtResult[1] = findViewById(R.id.rear_left_tyre_min_reuslt);
        txtResult[2] = findViewById(R.id.rear_right_tyre_min_reuslt);
        txtResult[3] = findViewById(R.id.front_right_tyre_min_result);


        scanLocation[0] = findViewById(R.id.front_left_scan);
        scanLocation[1] = findViewById(R.id.rear_left_scan);
        scanLocation[2] = findViewById(R.id.rear_right_scan);
        scanLocation[3] = findViewById(R.id.front_right_scan);

        scanView[0] = findViewById(R.id.front_left_view);
        scanView[1] = findViewById(R.id.rear_left_view);
        scanView[2] = findViewById(R.id.rear_right_view);
        scanView[3] = findViewById(R.id.front_right_view);

        vehicleDbHandler = new VehicleDbHandler(this);
        vehicleScanList = new ArrayList<>();

        vehicleScanList = vehicleDbHandler.getAllScans();

        // Only emptiness is checked, so a position at or past the end of a non-empty list still
        // makes get(position) throw.
        if(vehicleScanList.size() > 0){

            String scanTime = vehicleScanList.get(position).getScanTime();
            String regNum = vehicleScanList.get(position).getTyreRegNum();

            // Settings go on all four WebViews before any of them receives a template.
            initializeDisplay_obj();
            Log.d("DetailsScanActivity", "Not Entirely Fucked");

            regNumTxtView.setText(regNum + " " + scanTime);

            List<String> minThreads = vehicleScanList.get(position).getMinResults();

            // Slot i shows the tyre at position i, in the order front left, rear left, rear right,
            // front right. Slots whose tyre is missing are not touched.
            String[] slotPositions = {"front_left", "rear_left", "rear_right", "front_right"};
            for(int i = 0; i < slotPositions.length;i++){

                // getTyreScan is looked up with the same position strings in each of the three
                // loops, so a tyre missing from the scan leaves all three of its widgets
                // untouched.
                TyreScan slotTyre = vehicleScanList.get(position).getTyreScan(slotPositions[i]);
                if(slotTyre != null){

                    String result = slotTyre._minResult;

                    if( txtResult != null)
                        this.txtResult[i].setText(result);

                }
            }

            List<String> resultObjLocation = vehicleScanList.get(position).getResultsImage();

            for(int i = 0; i < slotPositions.length;i++){

                TyreScan slotTyre = vehicleScanList.get(position).getTyreScan(slotPositions[i]);
                if(slotTyre != null){

                    objLocation[i] = slotTyre._result_picture;
                    display_objFile(objLocation[i], scanView[i]);
                    Log.d("DetailsScanActivity", objLocation[i]);

                }

            }

            vehicleScanList.get(position).getAllResults();

            for(int i = 0; i < slotPositions.length;i++){

                TyreScan slotTyre = vehicleScanList.get(position).getTyreScan(slotPositions[i]);
                if(slotTyre != null){

                    scanImagesLocation[i] = slotTyre._result_picture;
                    String toReplace = "obj";
                    String toReplaceWith = "png";
                    // String.replace changes every "obj" in the path, not only the extension:
                    // "/data/obj/t.obj" becomes "/data/png/t.png".
                    scanImagesLocation[i] = scanImagesLocation[i].replace(toReplace, toReplaceWith);
                    Bitmap bm;
                    File scanFile = new File(scanImagesLocation[i]);
                    // When no PNG sits beside the .obj, the ImageView keeps whatever the layout
                    // gave it.
                    if(scanFile.exists()){
                        bm = BitmapFactory.decodeFile(scanFile.getAbsolutePath());
                        scanLocation[i].setImageBitmap(bm);
                        Log.d("DetailsScanActivityBMp",  String.valueOf(bm) + "bmp String ");
                    }

                    Log.d("DetailsScanActivity", scanImagesLocation[i]);
                }

            }


            Log.d("DetailsScanActivity", minThreads.toString());
            Log.d("DetailsScanActivity", resultObjLocation.toString());

        }
        else
            Log.d("DetailsScanActivity", "Something's fucked");


    }

    /**
     * Reads each WebView's settings object and switches on JavaScript and file-URL access on it.
     * Index i here matches the slot index used when loading.
     */
    private void initializeDisplay_obj(){

        WebSettings webSettings[] = new WebSettings[4];
        for(int i = 0; i < webSettings.length;i++){

            webSettings[i] = scanView[i].getSettings();
            webSettings[i].setJavaScriptEnabled(true);
            webSettings[i].setAllowFileAccessFromFileURLs(true);
            webSettings[i].setAllowUniversalAccessFromFileURLs(true);

            Log.d("DetailsScanActivity",  webSettings[i].toString());

        }



    }

    /**
     * The template is read from the app's assets, and the asset URL becomes the base, so relative
     * references inside the template resolve against the assets folder.
     */
    public void display_objFile(String objFileName, WebView webView)
    {
        LoadObjFile("file:///android_asset/", "web_view.html", objFileName,
                webView);
    }

    private void LoadObjFile(String asset_folder, String template_file, String objFileName, WebView webView)
    {
        String html = null;

        String template_file_url = asset_folder + template_file;

        File file = new File(objFileName);
        // A missing .obj file means nothing is loaded, and the WebView keeps its previous content.
        if (!file.exists()) {
            return;
        }

        // Every slot is sized from the first WebView. Before layout its measured size is 0, so the
        // defaults apply: 1440/3.15 = 457.14 gives "457" for height and 900/3.15 = 285.71 gives
        // "285" for width.
        int iWidth = scanView[0].getMeasuredWidth();
        int iHeight = scanView[0].getMeasuredHeight();

        iHeight = (iHeight == 0) ? 1440 : iHeight;
        iWidth = (iWidth == 0) ? 900 : iWidth;

        double scale = iHeight / 3.15;

        String strWidth = Integer.toString((int) (iWidth / 3.15));
        String strHeight = Integer.toString((int) scale);

        try {
            InputStream is = getAssets().open(template_file);
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // The bytes are decoded with the platform default charset, although the page is later
            // declared as utf-8.
            html = new String(buffer);

            // The placeholders are plain text replacements. If reading the template fails, html
            // stays null and that null is what gets loaded.
            html = html.replace("%IMG_NAME%", objFileName);
            html = html.replace("%IMG_WIDTH%", strWidth);
            html = html.replace("%IMG_HEIGHT%", strHeight);

        } catch (IOException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Access-Control-Allow-Origin", "*");

        for(int i = 0; i < scanView.length;i++){
            webView.loadDataWithBaseURL(template_file_url, html, "text/html", "utf-8", null);

        }

    }
}
