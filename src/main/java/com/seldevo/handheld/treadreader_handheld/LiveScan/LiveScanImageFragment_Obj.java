package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LiveScanImageFragment_Obj.OnFragmentInteractionListener_Obj} interface
 * to handle interaction events.
 * Use the {@link LiveScanImageFragment_Obj#newInstance} factory method to
 * create an instance of this fragment.
 */


public class LiveScanImageFragment_Obj extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so every instance shares one view, and each onCreateView replaces it. The draw
     * methods always use the most recently created one.
     */
    private static XWalkView myWebView;

    private double webViewWidth;
    private double webViewHeight;
    private OnFragmentInteractionListener_Obj mListener;
    private TextView _regNumTxtView;

    public LiveScanImageFragment_Obj() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LiveScanImageFragment_Obj.
     */
    public static LiveScanImageFragment_Obj newInstance(String param1, String param2) {
        LiveScanImageFragment_Obj fragment = new LiveScanImageFragment_Obj();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_scan_obj_image, container, false);
        // Must run before any display or draw call, because it assigns myWebView.
        initializeDisplay_obj(view);
        return view;
    }

    public String get_regNumTxtView() {
        if (_regNumTxtView != null)
            return _regNumTxtView.getText().toString();
        else {
            return null;
        }
    }

    private void initializeDisplay_obj(View view) {
        myWebView = (XWalkView) view.findViewById(R.id.livescan_showobjimage_imgview);
        myWebView.getSettings();

        // These Crosswalk preferences are process-wide settings, so they affect every XWalkView
        // and not just this one.
        XWalkPreferences.setValue("remote-debugging",false);
        XWalkPreferences.setValue("allow-universal-access-from-file", false);
    }

    /**
     * display_objFile and display_objFile_left load the same page. The path only decides whether
     * anything is loaded at all.
     */
    public void display_objFile(String filePosition) {
        LoadObjFile("file:///android_asset/", "web_view.html", filePosition);
    }

    public void display_objFile_left(String filePosition) {
        String baseURL = "file:///android_asset/";
        String webpageToLoad = "web_view.html";
        String pathToimage = filePosition;
        LoadObjFile(baseURL, webpageToLoad, pathToimage);
    }

    @SuppressWarnings("deprecation")
    private void LoadObjFile(String baseURL, String webpageToLoad, String pathToImage) {

        // When the model file does not exist, nothing is loaded and no error is reported.
        if (!new File(pathToImage).exists()) {
            return;
        }

        String loadScript = null;
        try {
            InputStream stream = getActivity().getAssets().open("obj_text.txt");

            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();

            // new String(byte[]) decodes with the platform default charset.
            loadScript = new String(buffer);
            Log.d("WebView obj_text.txt :", loadScript);


        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] buffer;
        String pageContentsConcatenated = null;
        try {
            InputStream stream = getActivity().getAssets().open("web_view.html");
            int size = stream.available();
            buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            String pageContents = new String(buffer);

            pageContentsConcatenated = pageContents.replace("%IMG_NAME%", loadScript);
            Log.d("WebView", "String size" + pageContentsConcatenated.length());
            Log.d("WebView", "webview file =" + pageContentsConcatenated);


        } catch (IOException e) {
            e.printStackTrace();
        }

        Map headers = new HashMap();
        headers.put("Access-Control-Allow-Origin", "*");
        // Loads the page with the script filled in, with the asset URL as its base; if the page
        // could not be read, the content is null and Crosswalk fetches the page itself.
        myWebView.load(baseURL + webpageToLoad, pageContentsConcatenated);
    }

    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction_Obj(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener_Obj) {
            mListener = (OnFragmentInteractionListener_Obj) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener_Obj {
        void onFragmentInteraction_Obj(String uri);
    }


    /**
     * Renders the current web view into a fixed 900 x 1000 ARGB_8888 bitmap, which is 900*1000*4 =
     * 3.6 MB. It is written as scan.png in the external storage root and overwrites any earlier
     * file. PNG is lossless, so the quality value 80 has no effect.
     */
    public void drawWebView() {
        Bitmap bm = Bitmap.createBitmap(900, 1000, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        myWebView.draw(c);
        try {
            OutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/scan" + ".png");
            bm.compress(Bitmap.CompressFormat.PNG,80,fos);
            if(fos != null)
                fos.close();
        } catch (IOException e) {
            // write failures are ignored
        } finally{
            // Recycled in finally so the bitmap memory is released even when the write fails.
            bm.recycle();
        }
    }

    /**
     * Same capture at 1000 x 900. Drawing runs on the calling thread and writing on a new thread,
     * so this method returns before the file exists. The file is "Scan <scanDir>.png", with a
     * space, in the external storage root.
     */
    public void drawWebView(final String scanDir) {
        // Declared final so the anonymous Runnable can capture the bitmap.
        final Bitmap bm = Bitmap.createBitmap(1000, 900, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bm);
        myWebView.draw(c);
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Scan " + scanDir + ".png");
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    // write failures are ignored
                } finally {
                    bm.recycle();
                }
            }
        });
        saveThread.start();

    }


    /**
     * Same as drawWebView(String), but it writes to exactly the path given. The caller chooses
     * both the directory and the file name.
     */
    public void drawWebView2(final String fileLoc){

        final Bitmap bm = Bitmap.createBitmap(1000, 900, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bm);
        myWebView.draw(c);
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream fos = new FileOutputStream(fileLoc);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    if(fos != null)
                        fos.close();
                } catch (IOException e) {
                    // write failures are ignored
                } finally{
                    bm.recycle();
                }
            }
        });
        saveThread.start();
    }

}
