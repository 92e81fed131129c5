/*
 * Tracks which tyre of a vehicle is being scanned and reports each step to the hosting activity.
 * Most state is static (current tyre, scan direction, tyre details, listeners and label views), so
 * it is shared by every instance and outlives view recreation. onAttach must run before any
 * display call, because DisplayTyreLocation uses the static listener and the views bound in
 * onCreateView. determineNextTyreLocation moves to the next tyre by scan direction, relabels,
 * notifies the activity and sends the start command, while ShowTyreLocMinResult routes a parsed
 * depth to the callback for the current tyre.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.NewScanDetails.NewScanDetailsActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LiveScanTyreLocationFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LiveScanTyreLocationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LiveScanTyreLocationFragment extends Fragment
        implements DialogTyreDetails.DialogTyreDetailsListener {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Extras key for the registration number, read from the hosting activity's intent and shown in
     * upper case.
     */
    private static final String RegNumExtras = "RegNumExtras";
    /**
     * If this is neither ClockWise nor AntiClockWise, including null, IncrementTyreLocation leaves
     * currentTyreLoc as it is.
     */
    static NewScanDetailsActivity.ScanDirection currentScanDir;
    /**
     * Null until the first onCreateView sets FrontRight; being static, a recreated view shows the
     * same tyre again.
     */
    public static TyreLocation currentTyreLoc;
    /**
     * onDialogPositiveClick copies tyreSize and tyreManufacturer from these shared fields into the
     * labels.
     */
    public static String speedRating;
    public static String tyreManufacturer;
    public static String tyreSize;
    private static final String ARG_PARAM2 = "param2";
    /**
     * Backing field for getInstance; newInstance never stores into it.
     */
    private static LiveScanTyreLocationFragment liveScanTyreLocationFragmentInstance = null;
    /**
     * Static so the static determineNextTyreLocation can reach it; set in onAttach and cleared in
     * onDetach, and while it is null onButtonPressed skips both the callback and the start
     * command.
     */
    private static OnFragmentInteractionListener mListener;
    /**
     * Not cleared in onDetach, and DisplayTyreLocation calls it without a null check, so it must
     * be set by onAttach before any display.
     */
    private static GetTyreLocation tyreLocationListener;
    /**
     * An instance field, unlike the other listeners, so ShowTyreLocMinResult works only on an
     * instance that has been attached.
     */
    private MinimumTreadDepths minimumTreadListener;
    /**
     * Per-position details; nullDeets resets the speed rating, size and manufacturer of all four
     * positions.
     */
    public static String flSpeedRating;
    public static String frSpeedRating;
    public static String rlSpeedRating;
    public static String rrSpeedRating;

    public static String flTyreSize;
    public static String frTyreSize;
    public static String rlTyreSize;
    public static String rrTyreSize;

    public static String flTyreManufacturer;
    public static String frTyreManufacturer;
    public static String rlTyreManufacturer;
    public static String rrTyreManufacturer;
    public static String dotCode;

    /**
     * nullDeets does not reset the DOT code fields.
     */
    public static String flDotCode;
    public static String frDotCode;
    public static String rlDotCode;
    public static String rrDotCode;

    /**
     * Static, so they point at the views from the most recently created layout.
     */
    private static TextView currentTyreLocTxtview;
    private static TextView realTyreLocationTxt;
    private ImageView carImg;
    private final LiveScanImageFragment_Obj liveScanImageFragmentObj = new LiveScanImageFragment_Obj();
    private Button currentSelectedImageView;
    private TextView tyreManufacturerTxt;
    private TextView tyreSizeTxt;

    public LiveScanTyreLocationFragment() {
        // Required empty public constructor
    }

    /**
     * Lazily creates one shared instance; synchronized so two first calls cannot create two
     * objects.
     */
    public static synchronized LiveScanTyreLocationFragment getInstance() {
        if (liveScanTyreLocationFragmentInstance == null) {
            liveScanTyreLocationFragmentInstance = new LiveScanTyreLocationFragment();
        }
        return liveScanTyreLocationFragmentInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_scan_tyrelocation, container, false);
        final Constants constants = Constants.getInstance();
        Intent associatedIntent = getActivity().getIntent();

        if (associatedIntent != null) {
            associatedIntent.getExtras().getBoolean(RealLiveScanActivity.spareTyreExtras);
        }

        currentTyreLocTxtview = (TextView) view.findViewById(R.id.livescan_tyrechoose_titletyrelocation);
        realTyreLocationTxt = (TextView) view.findViewById(R.id.livescan_tyrechoose_titletyrelocation_l);

        // Bundle.getString returns null for a missing key, which is why the text is set only when
        // the value is not null.
        String regNumStr = "";
        if (associatedIntent != null)
            regNumStr = associatedIntent.getExtras().getString(RegNumExtras);

        TextView regNumTxt = (TextView) view.findViewById(R.id.regNo_txt);
        if (regNumStr != null) {
            regNumTxt.setText(regNumStr.toUpperCase());
        }

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.tyre_info_fab);

        tyreSizeTxt = (TextView) view.findViewById(R.id.livescan_tyrechoose_size_txt);
        tyreManufacturerTxt = (TextView) view.findViewById(R.id.Livescan_tyrechoose_manufacturer_txt);


        // The floating button opens the tyre-details dialog through onLiveTyreDetails.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLiveTyreDetails();
            }
        });


        // On the first creation the location defaults to FrontRight without calling
        // DisplayTyreLocation, so the labels keep their layout text and the listener is not told;
        // on later creations the stored location is shown again.
        if (currentTyreLoc == null) {
            currentTyreLoc = TyreLocation.FrontRight;
        } else {
            DisplayTyreLocation();
        }
        return view;
    }

    /**
     * Called back by the dialog, which reaches this fragment as its target (set in
     * onLiveTyreDetails).
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        tyreSizeTxt.setText(tyreSize);
        tyreManufacturerTxt.setText(tyreManufacturer);
    }

    /**
     * Writes an English label, a localized resource string and a listener notification for the
     * current tyre; SpareTyre leaves realTyreLocationTxt unchanged.
     */
    private static void DisplayTyreLocation() {
        switch (currentTyreLoc) {
            case FrontLeft:
                currentTyreLocTxtview.setText("Front Left");
                // The string comes from the application object because this static method has no
                // fragment context.
                realTyreLocationTxt.setText(AppApplication.getApplication().getString(R.string.scan_tyre_fl2));
                tyreLocationListener.sendTyreLocText("Front Left");
                break;
            case FrontRight:
                currentTyreLocTxtview.setText("Front Right");
                realTyreLocationTxt.setText(AppApplication.getApplication().getString(R.string.scan_tyre_fr2));
                tyreLocationListener.sendTyreLocText("Front Right");
                break;
            case RearLeft:
                currentTyreLocTxtview.setText("Rear Left");
                realTyreLocationTxt.setText(AppApplication.getApplication().getString(R.string.scan_tyre_rl2));
                tyreLocationListener.sendTyreLocText("Rear Left");
                break;
            case RearRight:
                currentTyreLocTxtview.setText("Rear Right");
                realTyreLocationTxt.setText(AppApplication.getApplication().getString(R.string.scan_tyre_r2));
                tyreLocationListener.sendTyreLocText("Rear Right");
                break;
            case SpareTyre:
                currentTyreLocTxtview.setText("Spare Tyre");
                tyreLocationListener.sendTyreLocText("Spare Tyre");
                break;
            default:
                break;
        }
    }

    /**
     * Clockwise goes FrontLeft, FrontRight, RearRight, RearLeft, back to FrontLeft; anticlockwise
     * runs the reverse ring, and SpareTyre goes to RearRight either way. For example, two
     * clockwise steps from FrontRight give RearRight, then RearLeft. Once a direction is set,
     * currentTyreLoc must be non-null, since a switch on a null enum throws NullPointerException.
     */
    private static void IncrementTyreLocation() {
        if (currentScanDir == NewScanDetailsActivity.ScanDirection.ClockWise) {
            switch (currentTyreLoc) {
                case FrontLeft:
                    currentTyreLoc = TyreLocation.FrontRight;
                    break;
                case FrontRight:
                    currentTyreLoc = TyreLocation.RearRight;
                    break;
                case RearLeft:
                    currentTyreLoc = TyreLocation.FrontLeft;
                    break;
                case RearRight:
                    currentTyreLoc = TyreLocation.RearLeft;
                    break;
                case SpareTyre:
                    currentTyreLoc = TyreLocation.RearRight;
                    break;
                default:
                    break;
            }
        } else {
            if (currentScanDir == NewScanDetailsActivity.ScanDirection.AntiClockWise) {
                switch (currentTyreLoc) {
                    case FrontLeft:
                        currentTyreLoc = TyreLocation.RearLeft;
                        break;
                    case FrontRight:
                        currentTyreLoc = TyreLocation.FrontLeft;
                        break;
                    case RearLeft:
                        currentTyreLoc = TyreLocation.RearRight;
                        break;
                    case RearRight:
                        currentTyreLoc = TyreLocation.FrontRight;
                        break;
                    case SpareTyre:
                        currentTyreLoc = TyreLocation.RearRight;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Clears the background drawable first so the color fill shows; a button with text gets its
     * TyreDisplay color, an empty one gets grey.
     */
    private void unSelectTyre(TyreDisplay tryDispNext) {
        tryDispNext.button.setBackgroundResource(0);
        if (!tryDispNext.button.getText().toString().isEmpty()) {
            tryDispNext.button.setBackgroundColor(tryDispNext.color);

        } else
            tryDispNext.button.setBackgroundColor(Color.GRAY);


    }

    /**
     * The order matters: advancing before displaying makes the labels and listener show the new
     * tyre, not the old one.
     */
    private static void DisplayIncrementedTyreLoc() {
        IncrementTyreLocation();
        DisplayTyreLocation();
    }

    /**
     * Parses the depth and sends it to the MinimumTreadDepths callback for the current tyre; for
     * example "2.5" while on RearLeft calls rearLeftMinimumTreadDepth(2.5). A non-numeric string
     * throws NumberFormatException and null throws NullPointerException. Only the FrontLeft case
     * logs the raw text.
     */
    public void ShowTyreLocMinResult(final String result) {
        switch (currentTyreLoc) {
            case FrontLeft:
                Log.d("LiveScanActivity", result);
                Double flMin = Double.parseDouble(result);
                minimumTreadListener.frontLeftMinimumTreadDepth(flMin);
                break;
            case FrontRight:
                Double frMin = Double.parseDouble(result);
                minimumTreadListener.frontRightMinimumTreadDepth(frMin);
                break;
            case RearLeft:
                Double rlMin = Double.parseDouble(result);
                minimumTreadListener.rearLeftMinimumTreadDepth(rlMin);
                break;
            case RearRight:
                Double rMin = Double.parseDouble(result);
                minimumTreadListener.rearRightMinimumTreadDepth(rMin);
                break;
            case SpareTyre:
                Double sMin = Double.parseDouble(result);
                minimumTreadListener.spareTyreMinimumTreadDepth(sMin);
                break;
            default:
                break;
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LiveScanTyreLocationFragment.
     */
    public static LiveScanTyreLocationFragment newInstance(String param1, String param2) {
        // Unlike getInstance, this gives a new instance on every call, with the two strings stored
        // as the param1 and param2 arguments.
        LiveScanTyreLocationFragment fragment = new LiveScanTyreLocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static so callers need no instance: it advances and relabels, then notifies the activity and
     * sends the start command for the new tyre.
     */
    public static void determineNextTyreLocation() {
        DisplayIncrementedTyreLoc();
        onButtonPressed(currentTyreLoc);
        if (currentTyreLoc != null)
            switch (currentTyreLoc) {
                case FrontLeft:

                    break;
                case FrontRight:

                    break;
                case RearLeft:

                    break;
                case RearRight:

                    break;
                case SpareTyre:

                    break;
                default:
                    break;
            }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the new location each time the fragment selects a tyre, just before
         * Constants.sendStartCommand runs.
         */
        void onFragmentInteraction(TyreLocation tyreLocation);

        /**
         * Reached only through onImageDisplay.
         */
        void onFragmentInteraction_imageDisplay(String text);
    }

    /**
     * Receives the English label text set by DisplayTyreLocation.
     */
    public interface GetTyreLocation {
        void sendTyreLocText(String text);
    }

    public interface SetTyreLocation {
        void tyreLoc(String tyreLoc);
    }

    /**
     * One callback per position; ShowTyreLocMinResult picks which one to call from currentTyreLoc.
     */
    public interface MinimumTreadDepths {
        void frontLeftMinimumTreadDepth(double minimumTreadDepth);

        void frontRightMinimumTreadDepth(double minimumTreadDepth);

        void rearLeftMinimumTreadDepth(double minimumtreadDepth);

        void rearRightMinimumTreadDepth(double minimumTreadDepth);

        void spareTyreMinimumTreadDepth(double minimumTreadDepth);
    }

    /**
     * The listener is notified before the start command is sent; both are skipped while the
     * fragment is detached.
     */
    private static void onButtonPressed(TyreLocation tyreLocation) {
        if (mListener != null) {
            mListener.onFragmentInteraction(tyreLocation);
            Constants.sendStartCommand();

        }
    }

    private void onImageDisplay(String sentTxt) {
        if (mListener != null) {
            mListener.onFragmentInteraction_imageDisplay(sentTxt);
        }
    }

    /**
     * The host must implement all three interfaces, checked in order; the first one missing
     * throws, possibly after earlier listeners have already been stored.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (context instanceof GetTyreLocation) {
            tyreLocationListener = (GetTyreLocation) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement GetTyreLocation");
        }

        if (context instanceof MinimumTreadDepths) {
            minimumTreadListener = (MinimumTreadDepths) context;
        } else {
            throw new RuntimeException(context.toString() + "must implement MinimumTreadDepths");
        }
    }

    /**
     * Only mListener is cleared, so after detach the static tyreLocationListener still points at
     * the old activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The ring that IncrementTyreLocation walks is set by its switch cases, not by this
     * declaration order.
     */
    public enum TyreLocation {
        FrontLeft,
        FrontRight,
        RearLeft,
        RearRight,
        SpareTyre
    }

    /**
     * Pairs a tyre button with the color it shows when filled; unSelectTyre uses both.
     */
    private class TyreDisplay {
        Button button;
        int color;
    }

    /**
     * Jumps straight to a given tyre instead of stepping, then relabels and notifies just as
     * determineNextTyreLocation does.
     */
    private void HandleTyreLocation(TyreLocation tyreLoc) {
        currentTyreLoc = tyreLoc;
        DisplayTyreLocation();
        onButtonPressed(currentTyreLoc);
    }

    /**
     * The target fragment lets the dialog call onDialogPositiveClick here; the request code 0 is
     * not read in this class.
     */
    public void onLiveTyreDetails() {
        DialogFragment dialog = new DialogTyreDetails();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "CommentsDialog");
    }

    /**
     * Resets the four per-position speed ratings, sizes and manufacturers and the dialog's
     * manufacturer position; the shared speedRating, tyreSize, tyreManufacturer and the DOT codes
     * keep their values.
     */
    public static void nullDeets() {
        flSpeedRating = null;
        flTyreSize = null;
        flTyreManufacturer = null;

        rlSpeedRating = null;
        rlTyreSize = null;
        rlTyreManufacturer = null;

        rrSpeedRating = null;
        rrTyreSize = null;
        rrTyreManufacturer = null;

        frSpeedRating = null;
        frTyreSize = null;
        frTyreManufacturer = null;

        DialogTyreDetails.manufacturerPos = 0;
    }

}
