/*
 * Shows the decision screen after a tyre scan, with floating buttons for next, retry, comment and
 * photo. Retry sends the start command through Constants and then calls the host activity's
 * ManageDisplay callback. Comment opens a DialogComments targeted at this fragment, and next shows
 * a Processing Data dialog that closes after one second. Photos started by takeTyrePhoto return in
 * onActivityResult and are stored in the Bitmaps slot chosen by request code. onAttach must run
 * before any button is used, since it wires the host activity as both listeners.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.LiveScan.DialogComments;
import com.seldevo.handheld.treadreader_handheld.LiveScan.LiveScanDecisionFragment;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.Bitmaps;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;

public class FragmentRescanDecision extends Fragment implements DialogComments.DialogCommentsListener{


    private LiveScanDecisionFragment.OnLiveScanDecisionFragmentInteractionListener mListener;


    /**
     * Static, so these values are shared by every instance and outlive any one fragment.
     */
    public static String comment;
    public static String depths = "";
    public static boolean summerSeason = true;
    public static int season;
    public static int warning;


    LiveScanDecisionFragment.ManageDisplay mManageDisplayListener;


    public FragmentRescanDecision() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myInflatedView = inflater.inflate(R.layout.fragment_circular_rescan_decision,
                container, false);


        FloatingActionButton fabComment = (FloatingActionButton) myInflatedView.findViewById(R.id.comment_fab);
        FloatingActionButton fabRetry = (FloatingActionButton) myInflatedView.findViewById(R.id.retry_fab);

        FloatingActionButton fabPhotoLookUp = (FloatingActionButton) myInflatedView.findViewById(R.id.photo_fab);
        FloatingActionButton fabNext = (FloatingActionButton) myInflatedView.findViewById(R.id.next_fab);
        fabNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tyreNumberText = (TextView) getActivity().findViewById(R.id.livescan_tyrechoose_titletyrelocation);
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Processing Data");
                progressDialog.show();
                // A main-thread Handler dismisses the dialog 1000 ms later; a SecurityException
                // from the dismiss is logged and reported as a toast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.dismiss();
                        } catch (SecurityException e) {
                            Log.e("LiveScan", e.toString());
                            Toast.makeText(getActivity(), "Data Error", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 1000);
            }
        });

        fabRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryScan();
            }
        });
        fabComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLiveCommentsDialog();
            }
        });
        fabPhotoLookUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return myInflatedView;
    }


    public void onLiveCommentsDialog() {
        DialogFragment commentDialog = new DialogComments();
        // Setting the target fragment lets the dialog reach this fragment through
        // getTargetFragment.
        commentDialog.setTargetFragment(this, 0);
        commentDialog.show(getFragmentManager(), "CommentsDialog");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog)
    {
    }

    public void onRetryScan() {
        // The start command is sent before the host is told to rescan. mManageDisplayListener is
        // set only in onAttach, so calling this before attach would throw a NullPointerException.
        Constants.sendStartCommand();
        mManageDisplayListener.onRescanClick();


    }

    public interface ManageDisplay {
        void onRescanClick();
    }

    public void takeTyrePhoto(int camera) {
        // ACTION_IMAGE_CAPTURE without an output URI returns a small thumbnail bitmap in the
        // result's "data" extra, which onActivityResult reads.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera argument doubles as the request code, and only 101 to 104 are handled when
        // the result returns; any other value stores nothing.
        startActivityForResult(cameraIntent, camera);

        Log.d("LiveScanCamera", "Request Code :" + Integer.toString(camera));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "RequestCode " + Integer.toString(requestCode));
        // The path is folder + "/" + tyre location + "Photo.png"; with folder scans/1 and location
        // 3 it becomes scans/1/3Photo.png.
        String picTyreLoc = RealLiveScanActivity.currentWorkingFolder + "/" + RealLiveScanActivity.getCurrentTyreLoc() + "Photo.png";
        // Cancelled or failed captures store nothing.
        if (resultCode == Activity.RESULT_OK)
        {
            // The request code picks the setter: 101 goes to setFlPicture, 102 to setRlPicture,
            // 103 to setFrPicture and 104 to setRrPicture. All four receive the same picTyreLoc
            // path.
            if(requestCode == 101)
            {
                Bitmaps.setFlPicture((Bitmap) data.getExtras().get("data"), picTyreLoc);
                Log.d("LiveScanCamera", "FrontLeftPhoto Bitmap set");
            }
            else if (requestCode == 102)
            {
                Bitmaps.setRlPicture((Bitmap) data.getExtras().get("data"), picTyreLoc);
                Log.d("LiveScanCamera", "FrontLeftPhoto Bitmap set");
            }
            else if (requestCode == 103)
            {
                Bitmaps.setFrPicture((Bitmap) data.getExtras().get("data"), picTyreLoc);
                Log.d("LiveScanCamera", "FrontLeftPhoto Bitmap set");
            }
            else if (requestCode == 104)
            {
                Bitmaps.setRrPicture((Bitmap) data.getExtras().get("data"), picTyreLoc);
                Log.d("LiveScanCamera", "FrontLeftPhoto Bitmap set");
            }
        }
    }

    //Init Fragment with Interaction Listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both listeners come from the same host. The check covers only the decision listener, so
        // a host that lacks ManageDisplay fails at the second cast with a ClassCastException.
        if (context instanceof LiveScanDecisionFragment.OnLiveScanDecisionFragmentInteractionListener) {
            mListener = (LiveScanDecisionFragment.OnLiveScanDecisionFragmentInteractionListener) context;
            mManageDisplayListener = (LiveScanDecisionFragment.ManageDisplay) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener + ManageDisplay interfaces");
        }
    }

}
