package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.BluetoothManager.BluetoothActivity;
import com.seldevo.handheld.treadreader_handheld.BluetoothManager.PrintTextActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.XWalkViewFragment;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StubsScratchTest {

    @Test
    public void bottomBar() {
        NewSettingsActivity a = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println("STARTED AT SETUP " + shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(a).getNextStartedActivity());
        TextView hist = a.findViewById(R.id.tab_scan_history);
        TextView settings = a.findViewById(R.id.tab_settings);
        System.out.println("TABS: " + hist.getText() + " / " + settings.getText());
        assertNotEquals(hist.getCurrentTextColor(), settings.getCurrentTextColor());
        hist.performClick();
        assertEquals(ScanHistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ScanHistoryActivity h = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(h).getNextStartedActivity());
        h.findViewById(R.id.tab_scan_car).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
    }

    public static class Host extends FragmentActivity implements XWalkViewFragment.RenderComplete {
        XWalkViewFragment fragment = new XWalkViewFragment();
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
        @Override public void renderComplete() { }
    }

    @Test
    public void xwalkRender() throws Exception {
        LiveScanActivity.currentTyreLoc = "Spare";
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        File obj = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.obj");
        try (FileWriter w = new FileWriter(obj)) {
            w.write("v 0 0 0 1 0 0\nv 1 0 0 0 1 0\nv 1 1 0 0 0 1\nv 0 1 0\nf 1 2 3\nf 1 3 4\n");
        }
        final String[] console = new String[1];
        host.fragment.loadObjFile(obj.getPath());
        XWalkViewFragment.xWalkWebView.setUIClient(new XWalkUIClient(XWalkViewFragment.xWalkWebView) {
            @Override public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType type) {
                console[0] = message;
                return super.onConsoleMessage(view, message, lineNumber, sourceId, type);
            }
        });
        for (int i = 0; i < 100 && console[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        System.out.println("CONSOLE: " + console[0]);
        assertTrue(console[0].startsWith("SIZE:"));
        String s = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "RenderString.txt").toPath()));
        System.out.println("IMAGE: " + s.substring(0, 60) + " len " + s.length());
        assertTrue(s.startsWith("data:image/png;base64,"));
        byte[] png = android.util.Base64.decode(s.substring(s.indexOf(",") + 1), 0);
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        System.out.println("BITMAP " + bmp.getWidth() + "x" + bmp.getHeight() + " centre " + Integer.toHexString(bmp.getPixel(bmp.getWidth()/2, bmp.getHeight()/2)));
        byte[] png2 = android.util.Base64.decode(s.substring(s.indexOf(",")), 0);
        System.out.println("APP-DECODE " + android.graphics.BitmapFactory.decodeByteArray(png2, 0, png2.length));
    }

    private static String drain(InputStream sink, long ms) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            while (sink.available() > 0) {
                out.write(sink.read());
            }
            Thread.sleep(10);
        }
        return new String(out.toByteArray(), "ISO-8859-1");
    }

    @Test
    public void printer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();

        BluetoothActivity b = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        b.findViewById(R.id.bluetooth_button).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        String query = drain(sink, 500);
        System.out.println("QUERY " + toHex(query));
        assertTrue(query.endsWith("\u001dIC"));
        feeder.write("_ZQ110\0".getBytes()); feeder.flush();
        System.out.println("S1 " + toHex(drain(sink, 300)));
        feeder.write(new byte[]{'7', (byte) 0x81, '1', '%', '?', 0}); feeder.flush();
        System.out.println("S2 " + toHex(drain(sink, 300)));
        feeder.write(new byte[]{'7', (byte) 0x81, '2', ';', '?', 0}); feeder.flush();
        System.out.println("S3 " + toHex(drain(sink, 300)));
        feeder.write(new byte[]{'7', (byte) 0x81, '3', '+', '?', 0}); feeder.flush();
        drain(sink, 300);
        System.out.println("STATUS " + ((TextView) b.findViewById(R.id.connection_status)).getText() + " toast " + ShadowToast.getTextOfLatestToast());

        PrintTextActivity p = Robolectric.buildActivity(PrintTextActivity.class).setup().get();
        ((EditText) p.findViewById(R.id.editText1)).setText("HELLO LABEL");
        p.findViewById(R.id.button1).performClick();
        String printed = drain(sink, 300);
        System.out.println("PRINTED " + toHex(printed));
        assertTrue(printed.contains("HELLO LABEL"));
        b.findViewById(android.R.id.list);
        BluetoothActivity.mZQ110.getStatus();
        System.out.println("STATUSQ " + toHex(drain(sink, 200)));
        feeder.write(new byte[]{0x04}); feeder.flush();
        System.out.println("STATUSQ2 " + toHex(drain(sink, 200)));
        feeder.write(new byte[]{0x60}); feeder.flush();
        drain(sink, 200);
        System.out.println("STATUS TOAST " + ShadowToast.getTextOfLatestToast());
    }

    private static String toHex(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(c >= 32 && c < 127 ? String.valueOf(c) : String.format("<%02x>", (int) c));
        return sb.toString();
    }
}
