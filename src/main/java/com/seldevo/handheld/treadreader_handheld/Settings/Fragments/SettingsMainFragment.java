/*
 * Builds the main settings menu, a list of tappable rows. Each row opens a sub-screen, either as a
 * fragment shown through the host NewSettingsActivity or as a separate activity. The connection
 * and network-mode rows first ask for confirmation when CloudUploader reports uploads running. The
 * Bluetooth row creates a ZQ110 in a static field, wired to printerHandler. That handler turns the
 * messages it receives into toasts and, for a paired-device list, into a picker dialog whose
 * choice calls connect on the same static instance. onCreateView must look up the views before it
 * sets the listeners.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.Login.LoginActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.NewScanDetails.NewScanDetailsActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.ConnectionModeActivity;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.SettingsWifiNetworkActivity;
import com.seldevo.handheld.treadreader_handheld.Settings.NetworkModeDetails;
import com.zebra.zq110.ZQ110;

import java.util.Iterator;
import java.util.Set;

public class SettingsMainFragment extends Fragment {
    FrameLayout connections;
    FrameLayout reports;
    FrameLayout treadDepths;
    FrameLayout general;
    FrameLayout calibration;
    FrameLayout systemInfo;
    FrameLayout networkMode;
    FrameLayout tyreSettings;
    FrameLayout bluetoothSettings;
    FrameLayout login;

    static final int REQUEST_CODE_SELECT_FIRMWARE = 0x7FFFFFFF;
    static final int RESULT_CODE_SELECT_FIRMWARE = 0x7FFFFFFE;

    static final String ACTION_GET_DEFINEED_NV_IMAGE_KEY_CODES
            = "com.zebra.anction.GET_DEFINED_NV_IMAGE_KEY_CODES";
    static final String EXTRA_NAME_NV_KEY_CODES = "NvKeyCodes";
    static final String ACTION_GET_MSR_TRACK_DATA
            = "com.zebra.anction.GET_MSR_TRACK_DATA";
    static final String EXTRA_NAME_MSR_MODE = "MsrMode";
    static final String EXTRA_NAME_MSR_TRACK_DATA = "MsrTrackData";

    /**
     * Static so that the static showBluetoothDialog can reach it; replaced with a new instance on
     * every tap of the Bluetooth row.
     */
    public static ZQ110 zq110;


    static final int MESSAGE_START_WORK = 0x7FFFFFFD;
    static final int MESSAGE_END_WORK	= 0x7FFFFFFC;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_main, container, false);
        // Must run before initialiseClicks, which sets listeners on the fields assigned here; in
        // the other order those fields are still null.
        initialiseViews(view);
        initialiseClicks();

        return view;
    }

    public void initialiseViews(View view){
        connections = (FrameLayout)view.findViewById(R.id.settings_items_list_connections);
        reports = (FrameLayout)view.findViewById(R.id.settings_items_list_linearLayout_reports);
        treadDepths = (FrameLayout)view.findViewById(R.id.settings_items_list_linearLayout_tread_dpeth);
        general = (FrameLayout)view.findViewById(R.id.settings_items_list_linearLayout_general);
        calibration = (FrameLayout)view.findViewById(R.id.settings_items_list_linearLayout_calibration);
        systemInfo = (FrameLayout)view.findViewById(R.id.settings_items_list_linearLayout_system_info);
        networkMode = (FrameLayout)view.findViewById(R.id.settings_items_list_linearLayout_network_mode);
        tyreSettings = (FrameLayout)view.findViewById(R.id.settings_items_list_linearLayout_scan_settings);
        bluetoothSettings = (FrameLayout)view.findViewById(R.id.settings_items_list_linearLayout_bluetooth);
        login = (FrameLayout)view.findViewById(R.id.settings_items_list_login);
    }

    public void initialiseClicks(){
        connections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While uploads run, the screen opens only if the user answers Yes in
                // promptSwitchNetworks; otherwise it opens at once.
                if (CloudUploader.get().areUploadsRunning())
                    promptSwitchNetworks(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startConnectionScreen();
                        }
                    });
                else
                    startConnectionScreen();
            }
        });

        reports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be a NewSettingsActivity and throws
                // ClassCastException under any other host; the second argument is the tag passed
                // to openFragment.
                NewSettingsActivity settingsActivity = (NewSettingsActivity)getActivity();
                settingsActivity.openFragment(new ReportSettingsFragment(), "begin");
            }
        });

        treadDepths.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewSettingsActivity settingsActivity = (NewSettingsActivity)getActivity();
                settingsActivity.openFragment(new TreadDepthSettingsFragment(), "begin");
            }
        });

        general.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewSettingsActivity settingsActivity = (NewSettingsActivity)getActivity();
                settingsActivity.openFragment(new GeneralSettingsFragment(), "begin");
            }
        });

        calibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewSettingsActivity settingsActivity = (NewSettingsActivity)getActivity();
                settingsActivity.openFragment(new CalibrationCheckFragment(), "calibration");
            }
        });

        systemInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewSettingsActivity settingsActivity = (NewSettingsActivity)getActivity();
                settingsActivity.openFragment(new SystemInfoFragment(), "systemInfo");
            }
        });

        networkMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CloudUploader.get().areUploadsRunning())
                    promptSwitchNetworks(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startNetworkModeScreen();
                        }
                    });
                else
                    startNetworkModeScreen();
            }
        });

        tyreSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tyre scan settings live in their own activity rather than a fragment in this
                // host.
                Intent intent = new Intent(getActivity(), NewScanDetailsActivity.class);
                startActivity(intent);
            }
        });

        bluetoothSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built with the application context so the instance does not hold the activity.
                // Results, including the paired-printer list from findBluetoothPrinters, arrive as
                // messages on printerHandler.
                zq110 = new ZQ110(getActivity().getApplicationContext(), printerHandler, null);
                zq110.findBluetoothPrinters();
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    private void promptSwitchNetworks(DialogInterface.OnClickListener action)
    {
        // Yes runs the given action; No only cancels the dialog, so the target screen is not
        // opened.
        new AlertDialog.Builder(getActivity())
                .setMessage("Scans are being uploaded to TreadManager; are you sure you wish to change network mode?")
                .setPositiveButton("Yes", action)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    private void startConnectionScreen() {
        // A connected channel (IsChannelConnected() == 1) is closed before the Wi-Fi screen opens.
        if (MainMenuActivity.sys.IsChannelConnected() == 1)
            MainMenuActivity.sys.CloseCommunicationChannel();
        Intent connectionScreenIntent = new Intent(getActivity(), SettingsWifiNetworkActivity.class);
        // The flag is inverted when network mode is on: with directConnection true, it sends false
        // in network mode and true otherwise.
        boolean connectionMode = NetworkModeDetails.isNetworkModeOn() ?
                !ConnectionModeActivity.directConnection :
                ConnectionModeActivity.directConnection;
        connectionScreenIntent.putExtra("connectionMode", connectionMode);
        startActivity(connectionScreenIntent);
    }

    private void startNetworkModeScreen() {
        // Opens the same Wi-Fi activity as the connection row; the extras (stationMode true,
        // connectionMode false) tell it which mode to use.
        Intent networkModeIntent = new Intent(getActivity(), SettingsWifiNetworkActivity.class);
        networkModeIntent.putExtra("stationMode", true);
        networkModeIntent.putExtra("connectionMode", false);
        startActivity(networkModeIntent);
    }


    /**
     * Returning true marks a message as handled; returning false for an unknown what lets Handler
     * fall back to its own handleMessage. Each case reads msg.what, then arg1, arg2 or obj.
     */
    public final Handler printerHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            Log.d("BLUETOOTH", msg.toString());
            // Once the user has left the settings screen there is no activity to show it on.
            if (getActivity() == null) return true;

            switch (msg.what) {
                // Paired printer list
                case 7:
                    // A null obj means no paired devices. Otherwise obj is cast without a check to
                    // a set of BluetoothDevice and shown as a picker.
                    if(msg.obj == null){
                        Toast.makeText(getActivity(),
                                "No paired device", Toast.LENGTH_SHORT).show();
                    } else {
                        @SuppressWarnings("unchecked")
                        Set<BluetoothDevice> pairedDevices = (Set<BluetoothDevice>)msg.obj;
                        SettingsMainFragment.showBluetoothDialog(
                                getActivity(), pairedDevices);
                    }
                    break;
                // Connection state
                case 1:
                    // Only arg1 values 2, 1 and 0 show a toast; any other connection state is
                    // consumed silently.
                    switch (msg.arg1) {
                        case 2:
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Connected", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Connecting..", Toast.LENGTH_SHORT).show();
                            break;
                        case 0:
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Failed to connect", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                // Printer response
                case 2:
                    // Printer responses carry a sub-type in arg1 and are decoded by
                    // dispatchMessage.
                    dispatchMessage(msg);
                    break;
                case 14:
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Out of memory", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    return false;
            }
            return true;
        }
    });

    /**
     * Gives other code this fragment's handler, for example to build another ZQ110 that reports
     * here.
     */
    public Handler getPrinterHandler(){
        return printerHandler;
    }

    /**
     * Called only from printerHandler after it has checked that getActivity() is non-null. It
     * picks a decoder by arg1, and most decoders read arg2, so values not listed in a switch show
     * nothing.
     */
    private void dispatchMessage(Message message)
    {
        switch (message.arg1)
        {
            // Battery level
            case 15:
            {
                switch (message.arg2)
                {
                    // Only arg2 values 48 to 51 are mapped to a voltage toast; any other value is
                    // ignored.
                    case 48:
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Full voltage", Toast.LENGTH_SHORT).show();
                        break;
                    case 49:
                        Toast.makeText(getActivity().getApplicationContext(),
                                "High voltage", Toast.LENGTH_SHORT).show();
                        break;
                    case 50:
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Middle voltage", Toast.LENGTH_SHORT).show();
                        break;
                    case 51:
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Low voltage", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
            break;
            // Raw response bytes, printed as hex up to the first zero
            case 7:
            {
                StringBuffer sb = new StringBuffer();
                // The bytes are read from the "direct_io" entry of the message data. Each byte
                // goes through Integer.toHexString after widening to int, so 0x1B shows as "1b "
                // and a negative byte such as -16 shows as "fffffff0 ".
                byte[] response = message.getData().getByteArray("direct_io");

                for (int i = 0; i < response.length; i++)
                {
                    if (response[i] == 0) break;
                    sb.append(Integer.toHexString((int)response[i]) + " ");
                }
                Toast.makeText(getActivity().getApplicationContext(), sb.toString(), Toast.LENGTH_SHORT).show();
            }
            break;
            // Printer id
            case 5:
            {
                Bundle data = message.getData();
                Toast.makeText(getActivity().getApplicationContext(), data.getString("printer_id"), Toast.LENGTH_SHORT).show();
            }
            break;
            // Paper status
            case 6:
            {
                StringBuffer status = new StringBuffer(0);
                // Each flag tests arg2 with a mask. The paper test needs both 0x0C bits set, so
                // arg2 0x2C appends both lines while 0x24 appends only the cover line.
                if ((message.arg2 & 0x20) == 0x20)
                {
                    status.append("Cover is open.\n");
                }
                if ((message.arg2 & 0x0C) == 0x0C)
                {
                    status.append("Paper end sensor: no paper present.\n");
                }
                // StringBuffer(0) starts with capacity 0, and the capacity grows only when
                // something is appended, so this test acts as a non-empty check.
                if (status.capacity() > 0)
                    Toast.makeText(getActivity().getApplicationContext(), status.toString(), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity().getApplicationContext(),
                            "No error.", Toast.LENGTH_SHORT).show();
            }
            break;
            // Error flags
            case 2:
            {
                // Zero means no error. Otherwise 0x04 adds the cover line, and the paper line
                // needs both 0x60 bits: 0x64 adds both lines, and 0x04 adds only the cover line.
                if (message.arg2 == 0)
                    Toast.makeText(getActivity().getApplicationContext(),
                            "No error", Toast.LENGTH_SHORT).show();
                else
                {
                    StringBuffer errors = new StringBuffer();
                    if((message.arg2 & 0x04) == 0x04)
                    {
                        errors.append("Cover is open.\n");
                    }
                    if((message.arg2 & 0x60) == 0x60)
                    {
                        errors.append("Paper end sensor: paper not present.\n");
                    }
                    Toast.makeText(getActivity().getApplicationContext(), errors.toString(), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Static, so it can be called without a fragment instance. It lists each device's address in
     * iteration order, and the clicked index maps back into the same array. It relies on zq110
     * having been set by the Bluetooth row before a choice is made. An empty set shows a dialog
     * with only the title.
     */
    public static void showBluetoothDialog(final Context context, final Set<BluetoothDevice> pairedDevices){
        final String[] items = new String[pairedDevices.size()];
        Iterator<BluetoothDevice> it = pairedDevices.iterator();
        int i = 0;
        while(it.hasNext()){
            items[i++] = it.next().getAddress();
        }
        new AlertDialog.Builder(context)
                .setTitle("Paired Bluetooth printers")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        zq110.connect(items[index]);
                        Log.d("BLUETOOTH", items[index]);
                    }
                })
                .show();
    }

}
