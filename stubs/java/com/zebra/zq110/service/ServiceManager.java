// Stand-in for the Zebra ZQ110 SDK's service (the SDK is not served by any registry): it holds the
// Bluetooth RFCOMM (SPP) connection to the printer, made with the Android API. Connection, read and
// command events go as messages to the app's PrinterHandler, which forwards them to the app's handler.
package com.zebra.zq110.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ServiceManager {
    private static final String TAG = "ServiceManager";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ZQ110");
            thread.setDaemon(true);
            return thread;
        }
    };

    private final int printerObjectHashCode;
    private final PrinterHandler handler;
    /** Connects and writes one job at a time, in the order they were asked for. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(DAEMON);
    private volatile BluetoothSocket socket;
    private volatile String address;
    private int printerModel;

    public ServiceManager(int printerObjectHashCode, Context context, Handler applicationHandler, Looper looper) {
        this.printerObjectHashCode = printerObjectHashCode;
        handler = looper == null ? new PrinterHandler(this, context, applicationHandler)
                : new PrinterHandler(this, context, applicationHandler, looper);
    }

    /** Posts the bonded devices (what 7), or null when there are none or no Bluetooth. */
    public void findBluetoothPrinters() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        handler.obtainMessage(7, devices == null || devices.isEmpty() ? null : devices).sendToTarget();
    }

    /** State 1 (connecting), then on a worker thread 2 (connected) or 0 (failed). */
    public void connect(final String address) {
        close();
        handler.obtainMessage(1, 1, -1).sendToTarget();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    adapter.cancelDiscovery();
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    ServiceManager.this.address = address;
                    socket = s;
                    Message name = handler.obtainMessage(4);
                    Bundle bundle = new Bundle();
                    bundle.putString("device_name", device.getName() != null ? device.getName() : address);
                    name.setData(bundle);
                    handler.sendMessage(name);
                    handler.obtainMessage(1, 2, -1).sendToTarget();
                    startReading(s);
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "Cannot connect to " + address, e);
                    handler.obtainMessage(1, 0, -1).sendToTarget();
                }
            }
        });
    }

    private void startReading(final BluetoothSocket s) throws IOException {
        final InputStream in = s.getInputStream();
        Thread reader = DAEMON.newThread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        handler.obtainMessage(2, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Connection ended: " + e.getMessage());
                }
                if (socket == s) {
                    disconnect();
                }
            }
        });
        reader.start();
    }

    /** Closes the connection and posts state 0. */
    public void disconnect() {
        close();
        handler.initialize();
        handler.obtainMessage(1, 0, -1).sendToTarget();
    }

    private void close() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }

    public String getAddress() {
        return socket == null ? null : address;
    }

    /**
     * Starts a request whose reply PrinterHandler reads in the given process: 1, 5 and 13 ask for
     * printer information n (GS I n), 3 and 4 for real-time status (DLE EOT 2 and 4), 9 for the key
     * codes of the defined NV images (GS ( L function 64).
     */
    public void executeCommand(int process, int n) {
        byte[] command;
        switch (process) {
            case 1:
            case 5:
            case 13:
                command = new byte[]{0x1d, 0x49, (byte) n};
                break;
            case 3:
                command = new byte[]{0x10, 0x04, 2};
                break;
            case 4:
                command = new byte[]{0x10, 0x04, 4};
                break;
            case 9:
                command = new byte[]{0x1d, 0x28, 0x4c, 4, 0, 48, 64, 'K', 'C'};
                break;
            default:
                return;
        }
        handler.setCurrentProcess(process);
        write(command);
    }

    /** Sends bytes; with getResponse the printer is then asked for its maker name, whose reply means printed. */
    public void executeCommand(byte[] command, boolean getResponse) {
        write(command);
        if (getResponse) {
            executeCommand(1, 66);
        }
    }

    /** Sends a firmware file; PrinterHandler reports the end as what 3, arg1 12. */
    public void updateFirmware(final byte[] firmware) {
        handler.setCurrentProcess(12);
        write(firmware);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                handler.obtainMessage(3).sendToTarget();
            }
        });
    }

    /** Writes on the worker thread, after any connect still in progress; nothing when not connected. */
    private void write(final byte[] bytes) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = socket;
                if (s == null) {
                    return;
                }
                try {
                    s.getOutputStream().write(bytes);
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    Log.e(TAG, "write", e);
                    disconnect();
                }
            }
        });
    }

    public int getPrinterObjectHashCode() {
        return printerObjectHashCode;
    }

    public int getPrinterModel() {
        return printerModel;
    }

    /** Takes the model number from a printer model name such as "_ZQ110"; false when it has none. */
    public boolean setPrinterModel(String model) {
        String digits = model.replaceAll("(?s)^\\D*(\\d+).*$", "$1");
        if (digits.isEmpty() || !Character.isDigit(digits.charAt(0)) || digits.length() > 6) {
            return false;
        }
        printerModel = Integer.parseInt(digits);
        return true;
    }
}
