/*
 * Lists the addresses of the paired Bluetooth devices in a dialog and, when one is tapped, passes
 * that address to BluetoothActivity.mZQ110.connect.
 */
package com.seldevo.handheld.treadreader_handheld.BluetoothManager;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Set;

public class DialogManager {

    static void showBluetoothDialog(Context context, Set<BluetoothDevice> pairedDevices) {
        // Addresses keep the set's iteration order, so the tapped position which maps back to the
        // same device; an empty set gives a dialog with no items.
        String[] addresses = new String[pairedDevices.size()];
        int index = 0;

        for (BluetoothDevice device : pairedDevices) {
            addresses[index] = device.getAddress();
            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Paired Bluetooth printers")
                .setItems(addresses, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BluetoothActivity.mZQ110.connect(addresses[which]);
                    }
                });
        builder.show();
    }
}
