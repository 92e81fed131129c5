/*
 * Builds a printer control screen where four list rows and a Bluetooth button drive one shared
 * ZQ110 object: find paired printers, disconnect, open PrintTextActivity or ask for status. The
 * ZQ110 reports back through mHandler. Its callback switches on msg.what to update the status
 * line, lock or unlock the list, show toasts or open the device picker. It passes read-back data
 * to dispatchMessage, which decodes status bits and rebroadcasts NV image key codes and MSR track
 * data as intents. A firmware update from onActivityResult runs on a worker thread between start
 * and end messages that drive the progress bar.
 */
package com.seldevo.handheld.treadreader_handheld.BluetoothManager;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.R;
import com.zebra.zq110.ZQ110;

import java.util.ArrayList;
import java.util.Set;

/**
 * Activity for connecting to and controlling the printer.
 */
public class BluetoothActivity extends ListActivity {
    /**
     * Firmware file name
     */
    static final String FIRMWARE_FILE_NAME = "FirmwareFileName";
    /**
     * MSR track data extra Name
     */
    static final String EXTRA_NAME_MSR_TRACK_DATA = "MsrTrackData";
    /**
     * MSR mode data extra Name.
     */
    static final String EXTRA_NAME_MSR_MODE = "MsrMode";
    /**
     * NV image key data extra name.
     */
    static final String EXTRA_NAME_NV_KEY_CODES = "NvKeyCodes";
    /**
     * Action to broadcast the defined NV image key codes.
     */
    static final String ACTION_GET_DEFINEED_NV_IMAGE_KEY_CODES = "com.zebra.anction.GET_DEFINED_NV_IMAGE_KEY_CODES";
    /**
     * Broadcast action used by dispatchMessage's arg1 14 branch. Its intent carries the message's
     * whole data Bundle under EXTRA_NAME_MSR_TRACK_DATA, not a single track value.
     */
    static final String ACTION_GET_MSR_TRACK_DATA = "com.zebra.anction.GET_MSR_TRACK_DATA";
    /**
     * The request and result codes sit at the top of the int range and the two work messages just
     * below them, at Integer.MAX_VALUE minus 2 and minus 3. So none of them can collide with the
     * small printer event codes 1 to 15 handled in the same switch in mHandler.
     */
    static final int REQUEST_CODE_SELECT_FIRMWARE = Integer.MAX_VALUE;
    static final int RESULT_CODE_SELECT_FIRMWARE = REQUEST_CODE_SELECT_FIRMWARE - 1;
    // message to control progress bar.
    static final int MESSAGE_START_WORK = Integer.MAX_VALUE - 2;
    static final int MESSAGE_END_WORK = Integer.MAX_VALUE - 3;
    /**
     * ListView menu options.
     */
    private static final String[] FUNCTIONS = {
            "Connect via Bluetooth", "Disconnect", "Print Text",
            "Get Status"
    };
    /**
     * One static printer instance, replaced each time onCreate runs. The handler, the USB
     * receiver, the list clicks, the button and onDestroy all act on whichever instance is
     * current.
     */
    public static ZQ110 mZQ110;
    private TextView mConnectionStatus;
    private Button bluetoothBtn;
    private ListView mListView;
    /**
     * Set true only by the connected state and false only by the not-connected state.
     * invalidateOptionsMenu is called with each change so the options menu is rebuilt.
     */
    private boolean mIsConnected;
    // Name of the connected device
    private String mConnectedDeviceName = null;
    // The Handler that gets printer events back from ZQ110
    public final Handler mHandler = new Handler(new Handler.Callback() {
        // The Handler is built in a field initializer on the thread that constructs the activity,
        // so posts from the firmware worker thread are handled on that thread, where views may be
        // touched. Returning false from the default branch lets Handler fall back to its own
        // handleMessage.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // connection state change
                case 1:

                    // arg1 carries the new connection state: 2 connected, 1 connecting, 0 not
                    // connected. Any other value changes nothing, but the message is still
                    // consumed.
                    switch (msg.arg1) {
                        // connected
                        case 2:
                            // Uses the name saved by the device-name message (what 4). If that has
                            // not arrived yet, the title is formatted with null.
                            setmConnectionStatus(getString(
                                    R.string.title_connected_to, mConnectedDeviceName));
                            mListView.setEnabled(true);
                            mIsConnected = true;
                            invalidateOptionsMenu();

                            Toast.makeText(
                                    getApplicationContext(),
                                    "WLAN MAC address: " + mZQ110.getMacAddress(),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        // connecting
                        case 1:
                            setmConnectionStatus("Connecting...");
                            break;
                        // not connected
                        case 0:
                            // Losing the connection also hides the progress bar and locks the list
                            // until the next connected state.
                            setmConnectionStatus(getResources().getString(R.string.title_not_connected));
                            mListView.setEnabled(false);
                            mIsConnected = false;
                            invalidateOptionsMenu();
                            mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                    return true;

                // data read from the printer
                case 2:
                    // This calls the activity's private dispatchMessage(Message) below, not
                    // Handler.dispatchMessage. The anonymous class is a Handler.Callback, so the
                    // name resolves to the enclosing activity.
                    dispatchMessage(msg);
                    return true;

                // NV image and firmware results
                case 3:
                    // After an NV image is defined (arg1 10) or removed (11), the key codes are
                    // queried again. After a firmware download (12), the printer is disconnected
                    // and the user is told to reboot it.
                    switch (msg.arg1) {
                        case 10:
                            mZQ110.getDefinedNvImageKeyCodes();
                            Toast.makeText(getApplicationContext(), "Complete to define NV image", Toast.LENGTH_LONG).show();
                            break;
                        case 11:
                            mZQ110.getDefinedNvImageKeyCodes();
                            Toast.makeText(getApplicationContext(), "Complete to remove NV image", Toast.LENGTH_LONG).show();
                            break;
                        case 12:
                            mZQ110.disconnect();
                            Toast.makeText(getApplicationContext(), "Complete to download firmware.\nPlease reboot the printer.", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    return true;

                // device name
                case 4:

                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(
                            "device_name");

                    Toast.makeText(getApplicationContext(),
                            mConnectedDeviceName, Toast.LENGTH_LONG).show();
                    return true;

                // toast
                case 5:

                    // A toast message from the printer also locks the list. It stays disabled
                    // until a connected state or MESSAGE_END_WORK enables it again.
                    mListView.setEnabled(false);

                    Toast.makeText(getApplicationContext(),
                            msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    return true;

                // paired Bluetooth devices
                case 7: {
                    // msg.obj is cast without a check to a set of paired devices. Null means no
                    // paired device and shows a toast; otherwise the set goes to DialogManager so
                    // the user can pick one.
                    Set<BluetoothDevice> deviceList = (Set<BluetoothDevice>) msg.obj;
                    if (deviceList == null) {
                        Toast.makeText(getApplicationContext(),
                                "No paired device", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        DialogManager
                                .showBluetoothDialog(BluetoothActivity.this,
                                        deviceList);
                    }
                }
                return true;

                // print complete
                case 8:
                    Toast.makeText(getApplicationContext(), "Complete to print", Toast.LENGTH_SHORT).show();
                    return true;

                case 13:
                    Toast.makeText(getApplicationContext(), "Invalid argument", Toast.LENGTH_SHORT).show();
                    return true;

                case 14:
                    Toast.makeText(getApplicationContext(), "Out of memory", Toast.LENGTH_SHORT).show();
                    return true;

                case 15:
                    Toast.makeText(getApplicationContext(), "NV memory capacity error", Toast.LENGTH_SHORT).show();
                    return true;

                // Paired with MESSAGE_END_WORK, which reverses both steps.
                case MESSAGE_START_WORK:
                    mListView.setEnabled(false);
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                    return true;

                case MESSAGE_END_WORK:
                    mListView.setEnabled(true);
                    mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    return true;


                default:
                    return false;
            }
        }
    });

    private ProgressBar mProgressBar;

    /**
     * Follows USB broadcasts: attach calls connect and detach calls disconnect on the current
     * printer object. Any other action is ignored.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BluetoothActivity", "mUsbReceiver.onReceive(" + context + ", " + intent + ")");
            final String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Connect to USB device.
                mZQ110.connect();
                Toast.makeText(getApplicationContext(), "Found USB device", Toast.LENGTH_SHORT).show();

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                // Disconnect to USB device.
                mZQ110.disconnect();
                Toast.makeText(getApplicationContext(), "USB device removed", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        // initialize the views
        mConnectionStatus = (TextView) findViewById(R.id.connection_status);
        bluetoothBtn = (Button) findViewById(R.id.bluetooth_button);

        // Row order must match the position switch in onListItemClick: row 0 connect, 1
        // disconnect, 2 print text, 3 status.
        ArrayList<String> functionList = new ArrayList<String>();
        for (int i = 0; i < FUNCTIONS.length; i++) {
            functionList.add(FUNCTIONS[i]);
        }
        ArrayAdapter<String> fileList = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, functionList);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setAdapter(fileList);
        mListView.setEnabled(true);

        // Setup the progress bar.
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // The button does the same as list row 0. mZQ110 is created after this, once the views it
        // reports into are looked up, so its handler callbacks find mListView, mConnectionStatus
        // and mProgressBar set.
        bluetoothBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZQ110.findBluetoothPrinters();
            }
        });

        // Create instance of ZQ110. ZQ110 class defined printer class that can use printer by specified interface.
        mZQ110 = new ZQ110(BluetoothActivity.this, mHandler, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the firmware picker's matching request and result codes start an update; everything
        // else goes to the superclass. The chosen path comes from the FIRMWARE_FILE_NAME extra.
        if ((requestCode == REQUEST_CODE_SELECT_FIRMWARE) &&
                (resultCode == RESULT_CODE_SELECT_FIRMWARE)) {
            final String binaryFilePath = intent.getStringExtra(FIRMWARE_FILE_NAME);
            // Posted before the thread starts, so the list is locked before the download begins.
            mHandler.obtainMessage(MESSAGE_START_WORK).sendToTarget();
            (new Thread(new Runnable() {

                @Override
                public void run() {
                    // download firmware.
                    mZQ110.updateFirmware(binaryFilePath);

                    // wait.
                    try {
                        // A fixed 5000 ms pause after updateFirmware returns, before the list is
                        // unlocked and the bar hidden. An interrupt only prints the trace and ends
                        // the wait early.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.obtainMessage(MESSAGE_END_WORK).sendToTarget();
                }
            })).start();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Handle other message.
     *
     * @param msg Message for result.
     */
    private void dispatchMessage(Message msg) {
        // arg1 selects the kind of data read back; arg2 or the data Bundle carries the value.
        // Unknown kinds are ignored.
        switch (msg.arg1) {
            // error status
            case 2:
                // arg2 0 means no error. Otherwise each matching mask adds a line, and a mask
                // needs all its bits set. For arg2 0x64, 0x64 & 0x04 is 0x04 and 0x64 & 0x60 is
                // 0x60, so both lines appear. For arg2 0x20, neither matches and the toast text is
                // empty.
                if (msg.arg2 == 0) {
                    Toast.makeText(getApplicationContext(), "No error", Toast.LENGTH_SHORT).show();
                } else {
                    StringBuffer status = new StringBuffer();
                    if ((msg.arg2 & 0x04) == 0x04) {
                        status.append("Cover is open.\n");
                    }
                    if ((msg.arg2 & 0x60) == 0x60) {
                        status.append("Paper end sensor: paper not present.\n");
                    }

                    Toast.makeText(getApplicationContext(), status.toString(), Toast.LENGTH_SHORT).show();
                }
                break;

            // direct IO
            case 7:
                // Bytes are printed as hex up to the first zero byte or the end of the array.
                // Integer.toHexString works on the sign-extended int, so 0x1B prints "1b" while a
                // byte of 0xFF prints "ffffffff".
                StringBuffer status = new StringBuffer();
                byte[] data = msg.getData().getByteArray("direct_io");

                for (int i = 0; i < data.length; i++) {
                    if (data[i] == 0)
                        break;
                    status.append(Integer.toHexString(data[i]) + " ");
                }
                Toast.makeText(getApplicationContext(), status.toString(), Toast.LENGTH_SHORT).show();
                break;

            // paper sensor
            case 6:
                // Same mask rule with other bits: arg2 0x0c adds only the paper line, while 0x08
                // alone matches neither mask.
                StringBuffer error = new StringBuffer(0);
                if ((msg.arg2 & 0x20) == 0x20) {
                    error.append("Cover is open.\n");
                }
                if ((msg.arg2 & 0x0c) == 0x0c) {
                    error.append("Paper end sensor: no paper present.\n");
                }
                if (error.capacity() > 0) {
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "No error.", Toast.LENGTH_SHORT).show();
                }
                break;

            // printer ID
            case 5:
                Toast.makeText(getApplicationContext(), msg.getData().getString("printer_id"), Toast.LENGTH_SHORT).show();
                break;

            // NV image key codes
            case 9:
                // The key codes are not shown here but rebroadcast for any registered receiver.
                int[] nvKeyCodes = msg.getData().getIntArray("nv_image_key_codes");
                Intent intent = new Intent();
                intent.setAction(ACTION_GET_DEFINEED_NV_IMAGE_KEY_CODES);
                intent.putExtra(EXTRA_NAME_NV_KEY_CODES, nvKeyCodes);
                sendBroadcast(intent);
                break;

            // MSR track data
            case 14:
                // Reuses the intent variable declared in the case 9 branch, since switch cases
                // share one scope.
                intent = new Intent();
                intent.setAction(ACTION_GET_MSR_TRACK_DATA);
                intent.putExtra(EXTRA_NAME_MSR_TRACK_DATA, msg.getData());
                sendBroadcast(intent);
                break;

            // battery indication
            case 15:
                // Only arg2 values 48 to 51 produce a toast; any other value is ignored.
                switch (msg.arg2) {
                    case 48:
                        Toast.makeText(getApplicationContext(), "Full voltage", Toast.LENGTH_SHORT).show();
                        break;

                    case 49:
                        Toast.makeText(getApplicationContext(), "High voltage", Toast.LENGTH_SHORT).show();
                        break;

                    case 50:
                        Toast.makeText(getApplicationContext(), "Middle voltage", Toast.LENGTH_SHORT).show();
                        break;

                    case 51:
                        Toast.makeText(getApplicationContext(), "Low voltage", Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (position) {
            case 0:
                mZQ110.findBluetoothPrinters();
                break;

            case 1:
                mZQ110.disconnect();
                break;

            case 2:
                startActivity(new Intent(this, PrintTextActivity.class));
                break;

            case 3:
                mZQ110.getStatus();
                break;

            default:
                break;
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The printer connection is kept while PrintTextActivity is on top, and released when
        // this screen is closed.
        mZQ110.disconnect();
    }

    private void setmConnectionStatus(String status) {
        mConnectionStatus.setText(status);
    }
}
