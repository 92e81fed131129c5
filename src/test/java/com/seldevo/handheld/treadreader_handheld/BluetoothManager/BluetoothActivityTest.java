package com.seldevo.handheld.treadreader_handheld.BluetoothManager;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

    // J19 console: pick the paired printer, answer its model and card-reader queries, then print
    // the text typed on the Print Text screen.
    @Test
    public void connectsToPickedPrinterAndPrintsTypedText() throws Exception {
        BluetoothSocket socket = pairedPrinter();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        OutputStream replies = shadowOf(socket).getInputStreamFeeder();

        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
        BluetoothActivity console = controller.get();
        console.findViewById(R.id.bluetooth_button).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);

        String[] queries = {"\u001dIC", "\u001d(E\u0002\u0000\u00811", "\u001d(E\u0002\u0000\u00812", "\u001d(E\u0002\u0000\u00813"};
        String[] answers = {"_ZQ110\0", "7\u00811%?\0", "7\u00812;?\0", "7\u00813;?\0"};
        for (int i = 0; i < queries.length; i++) {
            assertEquals(queries[i], readUntil(sink, queries[i]));
            replies.write(answers[i].getBytes("ISO-8859-1"));
        }
        TextView status = console.findViewById(R.id.connection_status);
        awaitConnected(status);

        ListView functions = console.findViewById(android.R.id.list);
        shadowOf(functions).performItemClick(2);
        PrintTextActivity printText = Robolectric.buildActivity(PrintTextActivity.class,
                shadowOf(console).getNextStartedActivity()).setup().get();
        ((EditText) printText.findViewById(R.id.editText1)).setText("Hello label");
        printText.findViewById(R.id.button1).performClick();
        String printed = readUntil(sink, "\u001bd\u0003");
        assertTrue(printed, printed.endsWith("\u001d!\u0000Hello label\u001bd\u0003"));

        // Back on the console the printer stays connected; closing the console releases it.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals("Connected to 00:11:22:AA:BB:CC", status.getText().toString());
        controller.pause().stop().destroy();
        assertNull(BluetoothActivity.mZQ110.getMacAddress());
    }

    // J19 console with a model 220 printer: once connected, a card swiped on its reader is passed on.
    @Test
    public void model220PrinterPassesOnCardReads() throws Exception {
        BluetoothSocket socket = pairedPrinter();
        OutputStream replies = shadowOf(socket).getInputStreamFeeder();

        BluetoothActivity console = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        console.findViewById(R.id.bluetooth_button).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("\u001dIC", readUntil(shadowOf(socket).getOutputStreamSink(), "\u001dIC"));
        replies.write("_ZQ220\0".getBytes("ISO-8859-1"));
        awaitConnected(console.<TextView>findViewById(R.id.connection_status));

        replies.write(";4929123456?".getBytes("ISO-8859-1"));
        Intent read = null;
        for (int i = 0; i < 250 && read == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                read = BluetoothActivity.ACTION_GET_MSR_TRACK_DATA.equals(sent.getAction()) ? sent : read;
            }
        }
        assertNotNull("card read not passed on", read);
        assertEquals("4929123456", new String(read.getBundleExtra(BluetoothActivity.EXTRA_NAME_MSR_TRACK_DATA).getByteArray("msr_track2"), "ISO-8859-1"));
    }

    /** The printer paired with the phone; the socket that the console opens to it. */
    private static BluetoothSocket pairedPrinter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static void awaitConnected(TextView status) throws InterruptedException {
        for (int i = 0; i < 250 && !status.getText().toString().equals("Connected to 00:11:22:AA:BB:CC"); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Connected to 00:11:22:AA:BB:CC", status.getText().toString());
    }

    private static String readUntil(InputStream sink, String end) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int i = 0; i < 250 && !got.toString("ISO-8859-1").endsWith(end); i++) {
            shadowOf(getMainLooper()).idle();
            if (sink.available() > 0) {
                got.write(buffer, 0, sink.read(buffer));
            } else {
                Thread.sleep(20);
            }
        }
        return got.toString("ISO-8859-1");
    }
}
