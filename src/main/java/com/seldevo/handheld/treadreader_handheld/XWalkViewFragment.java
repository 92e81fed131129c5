/*
 * Hosts a Crosswalk XWalkView that is handed a model file's text and hands back an image, stored
 * per tyre position. loadObjFile reads the file on a background thread, parks the text in the
 * "ObjectFile" bridge, then loads web_view.html, which can fetch it through getObjectFile. The
 * page passes a base64 image to the "NativeInterface" bridge's imageString. That method decodes
 * the image to a Bitmap and picks a Bitmaps slot and file name from LiveScanActivity's tyre
 * location. It then saves a PNG, notifies the host through RenderComplete and sends a buzz
 * command. onAttach and onCreateView must run before loadObjFile.
 */
package com.seldevo.handheld.treadreader_handheld;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.seldevo.handheld.treadreader_handheld.LiveScan.LiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.Report.Bitmaps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

/**
 * Fragment hosting an XWalkView that renders the scanned obj file with WebGL
 * and hands the rendered image back to the native side.
 */

public class XWalkViewFragment extends Fragment {

    /**
     * Static, so the view from the most recently created fragment is the one every instance and
     * the loading task use.
     */
    public static XWalkView xWalkWebView;
    /**
     * Also static and replaced in each onCreateView. LoadWebView writes the file text into
     * whichever instance is current, which is the one registered as "ObjectFile".
     */
    private static ObjectFileJavaScriptInterface objInterface;
    private RenderComplete renderCompleteListener;
    private final DisplayMetrics displayMetrics = new DisplayMetrics();



    /**
     * Both bridges are registered before any page loads, so pages loaded later by loadObjFile or
     * loadBlankPage can call them. XWalkPreferences values apply process-wide, not per view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_main, container, false);

        xWalkWebView = (XWalkView) v.findViewById(R.id.xwalkWebView);
        objInterface = new ObjectFileJavaScriptInterface();

        XWalkPreferences.setValue("remote-debugging", false);
        XWalkPreferences.setValue("allow-universal-access-from-file", false);

        xWalkWebView.getSettings().setJavaScriptEnabled(true);
        xWalkWebView.getSettings().setAllowFileAccess(true);
        xWalkWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        xWalkWebView.setDrawingCacheEnabled(true);

        //Custom JavaScript Ref
        xWalkWebView.addJavascriptInterface(new CustomJavaScriptInterface(), "NativeInterface");
        xWalkWebView.addJavascriptInterface(objInterface, "ObjectFile");

        //Get Display dimensions
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        return v;
    }

    /**
     * Must run after onCreateView, since the task uses the static view and bridge set there.
     */
    public void loadObjFile(String path) {
        new LoadWebView().execute(path);
    }

    public void loadBlankPage(){
        xWalkWebView.load("file:///android_asset/plain_page.html", null);
    }

    /**
     * Runs in three steps. It blanks the view on the UI thread, then reads the file on a worker
     * thread and stores the text in the bridge. It then loads web_view.html back on the UI thread,
     * so the text is in place before the page that reads it starts.
     */
    private class LoadWebView extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Load plain page and wait
            xWalkWebView.load("about:blank", null);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d("LiveScanActivity", "Read obj to string");
            // On a read error the result stays empty and is still stored, so the page does not see
            // the previous file's text.
            String result = "";
            try {
                result = getStringFromFile(params[0]);
            } catch (Exception e) {
                Log.d("LiveScanActivity", "ObjPath String Error");
            }

            objInterface.setObjectFile(result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            xWalkWebView.load("file:///android_asset/web_view.html", null);
        }
    }

    /**
     * readLine strips line endings and each line gets "\n" back. So "v 1 2 3\r\nf 1 2 3" becomes
     * "v 1 2 3\nf 1 2 3\n": CRLF turns into LF and a final newline is always added. Bytes are
     * decoded with the platform default charset, and closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Any failure to open or read propagates to the caller; LoadWebView catches it.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fis = new FileInputStream(fl);
        String ret = convertStreamToString(fis);
        fis.close();
        return ret;
    }

    class ObjectFileJavaScriptInterface {
        private String input;

        public String setObjectFile(String input) {
            this.input = input;
            return this.input;
        }

        @JavascriptInterface
        public String getObjectFile() {
            return input;
        }
    }

    /**
     * Creates the Notes directory if missing, then appends data to fileName directly under the
     * external storage root. Repeated calls keep growing the same file, and IO errors only print a
     * trace.
     */
    private void generateTxtFileOnSD(String data, String fileName) {

        final File dir = new File(Environment.getExternalStorageDirectory(), "Notes");

        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            FileWriter fWriter;
            fWriter = new FileWriter(file, true);
            fWriter.write(data);
            fWriter.flush();
            fWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class CustomJavaScriptInterface {

        Bitmap frontLeftImg;
        Bitmap rearLeftImg;
        Bitmap frontRightImg;
        Bitmap rearRightImg;

        CustomJavaScriptInterface() {
        }

        /**
         * Before Base64 decoding, the text is cut so that it starts at the first comma, dropping
         * everything before it, such as a data-URL header. A string with no comma gives indexOf
         * -1, and substring throws. Every call also appends the raw string to RenderString.txt.
         */
        @JavascriptInterface
        public String imageString(String s) {

            Log.d("ImageString", s);
            Log.d("ImageStringSize", Integer.toString(s.length()));

            byte[] decodedString = Base64.decode(s.substring(s.indexOf(",")).getBytes(), Base64.DEFAULT);

            Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            Log.d("ImageString", "Converted to Bitmap");

            Log.d("ImageStringLocation", LiveScanActivity.getCurrentTyreLoc());

            generateTxtFileOnSD(s, "RenderString.txt");

            // The spaced and unspaced spelling of each location take the same path: "Rear Left"
            // and "RearLeft" both fill the rear-left slot and write ScanRearLeft.png. Any other
            // location saves nothing, notifies no one and sends no buzz, yet s is still returned.
            switch (LiveScanActivity.getCurrentTyreLoc()) {
                case "Front Left":
                    Bitmaps.setFlScan(bmp);
                    saveBitmap(Bitmaps.getFlScan(), "FrontLeft", RealLiveScanActivity.currentWorkingFolder);
                    renderCompleteListener.renderComplete();
                    MainMenuActivity.sys.SendCommand_HandShake2("Buzz", 0);
                    break;

                case "Front Right":
                    Bitmaps.setFrScan(bmp);
                    saveBitmap(Bitmaps.getFrScan(), "FrontRight", RealLiveScanActivity.currentWorkingFolder);
                    renderCompleteListener.renderComplete();
                    MainMenuActivity.sys.SendCommand_HandShake2("Buzz", 0);
                    break;

                case "Rear Right":
                    Bitmaps.setRrScan(bmp);
                    saveBitmap(Bitmaps.getRrScan(), "RearRight", RealLiveScanActivity.currentWorkingFolder);
                    renderCompleteListener.renderComplete();
                    MainMenuActivity.sys.SendCommand_HandShake2("Buzz", 0);
                    break;

                case "Rear Left":
                    Bitmaps.setRlScan(bmp);
                    saveBitmap(Bitmaps.getRlScan(), "RearLeft", RealLiveScanActivity.currentWorkingFolder);
                    renderCompleteListener.renderComplete();
                    MainMenuActivity.sys.SendCommand_HandShake2("Buzz", 0);
                    break;

                case "FrontLeft":
                    Bitmaps.setFlScan(bmp);
                    saveBitmap(Bitmaps.getFlScan(), "FrontLeft", RealLiveScanActivity.currentWorkingFolder);
                    renderCompleteListener.renderComplete();
                    MainMenuActivity.sys.SendCommand_HandShake2("Buzz", 0);
                    break;

                case "FrontRight":
                    Bitmaps.setFrScan(bmp);
                    saveBitmap(Bitmaps.getFrScan(), "FrontRight", RealLiveScanActivity.currentWorkingFolder);
                    renderCompleteListener.renderComplete();
                    MainMenuActivity.sys.SendCommand_HandShake2("Buzz", 0);
                    break;

                case "RearRight":
                    Bitmaps.setRrScan(bmp);
                    saveBitmap(Bitmaps.getRrScan(), "RearRight", RealLiveScanActivity.currentWorkingFolder);
                    renderCompleteListener.renderComplete();
                    MainMenuActivity.sys.SendCommand_HandShake2("Buzz", 0);
                    break;

                case "RearLeft":
                    Bitmaps.setRlScan(bmp);
                    saveBitmap(Bitmaps.getRlScan(), "RearLeft", RealLiveScanActivity.currentWorkingFolder);
                    renderCompleteListener.renderComplete();
                    MainMenuActivity.sys.SendCommand_HandShake2("Buzz", 0);
                    break;

                default:
                    break;
            }

            Log.d("ImageString", "Calling renderComplete");

            return s;
        }

        @JavascriptInterface
        public void test() {
            Log.d("ImageString", "Hello World");
        }
    }

    //Callback functions //When a render is finished alert the host activity
    public interface RenderComplete {
        /**
         * Called on the host once for each recognised location, after the PNG is written.
         */
        void renderComplete();
    }

    /**
     * A host that does not implement RenderComplete fails here at attach time with
     * ClassCastException, not later in imageString.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            renderCompleteListener = (RenderComplete) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * title is the target directory and the file is "Scan" + titleOfimage + ".png", so "FrontLeft"
     * gives ScanFrontLeft.png. Any host other than RealLiveScanActivity must be a
     * LiveScanActivity, or the cast throws.
     */
    public void saveBitmap(Bitmap mBitmap, String titleOfimage, String title) {
        Log.d("Bitmap", "Saving Bitmap");
        if (!(getActivity() instanceof RealLiveScanActivity)) {
            // A quick scan keeps its render in its own folder, beside its raw file.
            title = new File(((LiveScanActivity) getActivity()).getCurrentReceivecImgPath()).getParent();
        }
        try {
            File file = new File(title, "Scan" + titleOfimage + ".png");
            OutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value 85.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            fos.close();
            // Also inserts the image into the device's image store, using the file name as title
            // and description. An IOException from writing is only logged.
            MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), file.getAbsolutePath(),
                    file.getName(), file.getName());
        } catch (IOException e) {
            Log.e("LiveScanActivity", e.toString());
        }
    }
}
