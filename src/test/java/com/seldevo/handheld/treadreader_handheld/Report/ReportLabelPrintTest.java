/*
 * Drives the report's Bluetooth label printing end to end under Robolectric. A paired printer is
 * set up on the shadow Bluetooth adapter, a scan activity is built, and a report is opened with
 * four tyres' data. Pressing the connect button shows a picker, choosing its single entry selects
 * the printer, and the label button then writes to the printer's socket. readUntil collects the
 * written bytes up to the label's closing marker, and the assertions check that a raster image
 * comes first, followed by the registration, date and minimum depth lines.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportLabelPrintTest {

    // J19: on the report, "Printer" lists the paired printers; after one is picked, "Label" sends it
    // the logo as a raster image and then the scan's label text.
    @Test
    public void printsScanLabelOnPickedPrinter() throws Exception {
        // Listing bonded devices and opening connections need BLUETOOTH_CONNECT on newer Android
        // releases, so it is granted before anything else runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(printer).setName("XXZ 2213");
        // The printer is the only bonded device, so the picker opened below has one item, and
        // index 0 is this printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // The bytes the report sends are read from this socket's output sink, so the test expects
        // the report's connection to use this same shadow socket; the random UUID plays no part in
        // the checks.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());

        Intent scan = new Intent();
        scan.putExtra(RealLiveScanActivity.RegNumExtras, "AB12CDE");
        scan.putExtra(RealLiveScanActivity.ContiExtras, "{}");
        // Built only for its side effects; the date check below compares the label with the static
        // RealLiveScanActivity.dateTime, read after this setup.
        Robolectric.buildActivity(RealLiveScanActivity.class, scan).setup();
        Intent intent = new Intent();
        intent.putExtra("regNum", "AB12CDE");
        // The second arguments are 4.8, 1.2, 2.1 and 6.1. The label must report 1.2, the front
        // right tyre's value, which is also the lowest of all sixteen readings.
        intent.putExtra("flTyre", new Tyre(0, 4.8, "5.1        4.9        4.8        5.2", null, null, null, 0, 0, null));
        intent.putExtra("frTyre", new Tyre(1, 1.2, "1.2        1.4        1.5        1.3", null, null, null, 0, 0, null));
        intent.putExtra("rlTyre", new Tyre(2, 2.1, "2.2        2.4        2.5        2.1", null, null, null, 0, 0, null));
        intent.putExtra("rrTyre", new Tyre(3, 6.1, "6.4        6.1        6.2        6.3", null, null, null, 0, 0, null));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, report.findViewById(R.id.print_label_btn).getVisibility());

        report.findViewById(R.id.bluetooth_connect).performClick();
        // Runs posted work so the printer picker dialog exists before it is fetched as the latest
        // dialog.
        shadowOf(getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        report.findViewById(R.id.print_label_btn).performClick();

        byte[] sent = readUntil(shadowOf(socket).getOutputStreamSink(), "---\n");
        // ISO-8859-1 maps each byte to exactly one char, so an index found in the text points at
        // the same byte in sent.
        String text = new String(sent, "ISO-8859-1");
        int image = text.indexOf("\u001dv0");
        // After the GS, v and 0 bytes come a mode byte and then width and height as low-byte,
        // high-byte pairs. So image + 4 is the width's low byte and image + 6 the height's low
        // byte, and as signed bytes each must be 1 to 127.
        assertTrue(image >= 0 && sent[image + 4] > 0 && sent[image + 6] > 0); // GS v 0 with width and height
        assertTrue(text.indexOf("Vehicle Reg:            AB12CDE\n") > image);
        assertTrue(text.contains("Date:            " + RealLiveScanActivity.dateTime + "\n"));
        assertTrue(text.contains("Minimum tread depth:         1.2\n"));
    }

    /**
     * Polls at most 250 times, idling the main looper on each pass and sleeping 20 ms when nothing
     * is waiting. An empty sink therefore costs about 250 × 20 ms = 5 s before it returns whatever
     * arrived, so the assertions fail instead of hanging.
     */
    private static byte[] readUntil(InputStream sink, String end) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The whole buffer is decoded on each pass, so a marker split across two reads is still
        // found.
        for (int i = 0; i < 250 && !got.toString("ISO-8859-1").contains(end); i++) {
            shadowOf(getMainLooper()).idle();
            if (sink.available() > 0) {
                got.write(buffer, 0, sink.read(buffer));
            } else {
                Thread.sleep(20);
            }
        }
        return got.toByteArray();
    }
}
