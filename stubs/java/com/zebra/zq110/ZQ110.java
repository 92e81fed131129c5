// Stand-in for the Zebra ZQ110 SDK's printer class (the SDK is not served by any registry). The printer
// is reached over Bluetooth SPP through service.ServiceManager; printing sends ESC/POS bytes. Events
// reach the app's handler through the app's PrinterHandler (what 1: state 1 connecting, 2 connected,
// 0 not connected; 2: printer replies; 3: firmware sent; 4: device name; 7: bonded devices).
package com.zebra.zq110;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zebra.zq110.service.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ZQ110 {
    public static final boolean D = false;
    /** Print head width in dots (2 inch at 203 dpi). */
    private static final int MAX_WIDTH = 384;

    private final ServiceManager mServiceManager;

    /** The handler gets the printer's events, on the given looper or, when null, on this thread's. */
    public ZQ110(Context context, Handler handler, Looper looper) {
        mServiceManager = new ServiceManager(hashCode(), context, handler, looper);
    }

    public void findBluetoothPrinters() {
        mServiceManager.findBluetoothPrinters();
    }

    /** Connects to a paired Bluetooth printer by its address. */
    public void connect(String address) {
        mServiceManager.connect(address);
    }

    /** A USB connection: this stand-in has no USB printer port, so it reports not connected. */
    public void connect() {
        mServiceManager.disconnect();
    }

    public void disconnect() {
        mServiceManager.disconnect();
    }

    /** Asks the printer for its status; the reply comes as what 2, arg1 2. */
    public void getStatus() {
        mServiceManager.executeCommand(3, 0);
    }

    /** The address of the connected printer, or null. */
    public String getMacAddress() {
        return mServiceManager.getAddress();
    }

    /** The reply comes as what 2, arg1 9. */
    public void getDefinedNvImageKeyCodes() {
        mServiceManager.executeCommand(9, 0);
    }

    public void updateFirmware(String path) {
        try {
            mServiceManager.updateFirmware(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            Log.e("ZQ110", "Cannot read firmware " + path, e);
        }
    }

    /**
     * font: 0 to 2 (ESC M). attribute bits: 0x01 centre, 0x02 right, 0x04 underline, 0x08 thick
     * underline, 0x10 bold, 0x20 reverse. size: width in the high nibble, height in the low one (GS !).
     */
    public void printText(String text, int font, int attribute, int size, boolean getResponse) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1b, 0x61, (byte) (attribute & 0x03)}, 0, 3);
        out.write(new byte[]{0x1b, 0x4d, (byte) font}, 0, 3);
        int underline = (attribute & 0x08) != 0 ? 2 : (attribute & 0x04) != 0 ? 1 : 0;
        out.write(new byte[]{0x1b, 0x2d, (byte) underline}, 0, 3);
        out.write(new byte[]{0x1b, 0x45, (byte) ((attribute & 0x10) != 0 ? 1 : 0)}, 0, 3);
        out.write(new byte[]{0x1d, 0x42, (byte) ((attribute & 0x20) != 0 ? 1 : 0)}, 0, 3);
        out.write(new byte[]{0x1d, 0x21, (byte) size}, 0, 3);
        byte[] bytes = text.getBytes();
        out.write(bytes, 0, bytes.length);
        mServiceManager.executeCommand(out.toByteArray(), getResponse);
    }

    /**
     * Prints the bitmap as a raster image (GS v 0). alignment: 0 left, 1 centre, 2 right. width: dots,
     * or -1 for the bitmap's own (at most the head width). level: 0 to 100, the brightness in percent
     * below which a pixel prints black.
     */
    public void printBitmap(Bitmap bitmap, int alignment, int width, int level, boolean getResponse) {
        int w = Math.min(width < 0 ? bitmap.getWidth() : width, MAX_WIDTH);
        int h = Math.max(1, Math.round(bitmap.getHeight() * (float) w / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int rowBytes = (w + 7) / 8;
        byte[] out = new byte[3 + 8 + rowBytes * h];
        out[0] = 0x1b;
        out[1] = 0x61;
        out[2] = (byte) alignment;
        byte[] header = {0x1d, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h, (byte) (h >> 8)};
        System.arraycopy(header, 0, out, 3, header.length);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = scaled.getPixel(x, y);
                int brightness = Color.alpha(c) == 0 ? 255
                        : (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (brightness * 100 < level * 255) {
                    out[11 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        mServiceManager.executeCommand(out, getResponse);
    }

    /** Feeds the given number of lines (ESC d n). */
    public void lineFeed(int lines, boolean getResponse) {
        mServiceManager.executeCommand(new byte[]{0x1b, 0x64, (byte) lines}, getResponse);
    }

    /** Feeds to the start of the next label (FF). */
    public void formFeed(boolean getResponse) {
        mServiceManager.executeCommand(new byte[]{0x0c}, getResponse);
    }
}
