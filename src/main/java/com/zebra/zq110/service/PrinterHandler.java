/*
 * Relays connection-service messages on an Android Handler to the application handler and turns
 * raw printer replies into application messages. Read data first goes through
 * handleAutoStatusBack, which strips a leading four-byte status frame and reports it when it
 * changes; the remaining bytes go to dispatchMessage. That method interprets bytes according to
 * mCurrentProcess, which is set through setCurrentProcess or by this class's own transitions and
 * mostly returns to 0 once a reply is complete. Processes 1, 3, 4, 7, 10 and 11 act on each chunk
 * as it arrives; the others accumulate chunks in a shared 1024-byte ByteBuffer until a full reply
 * is recognised. On connect, the printer model is queried, and for models other than 220 the
 * sentinels of tracks 1 to 3 are read before the connected state reaches the application.
 */
package com.zebra.zq110.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zebra.zq110.ZQ110;
import com.zebra.zq110.property.MsrManager;
import com.zebra.zq110.utility.Command;
import com.zebra.zq110.utility.Utility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Handler that controls flow of the data and status from Service to the Application.
 * Analyzes and categorizes the Message data delivered to it.
 * Filters out the printer data from the received data.
 */
public final class PrinterHandler extends Handler {
	private static final String TAG = "PrinterHandler";
	private static final boolean D = ZQ110.D;

	/**
	 * Upper bound on one buffered reply; longer data cannot be assembled in one piece.
	 */
	private static final int RECEIVE_BUFFER_CAPACITY = 1024;
	private ServiceManager mServiceManager;
	private Handler mApplicationHandler;
	private ByteBuffer mReceiveBuffer;
	/**
	 * Selects how dispatchMessage reads incoming bytes; 0 treats buffered bytes as card-reader
	 * data.
	 */
	private int mCurrentProcess;
	private MsrManager mMsrManager;
	/**
	 * Collects status bits across processes 3 and 4, and is zeroed after they are reported.
	 */
	private int mStatus;
	private final byte[] NORMAL_STATUS = new byte[]{0x10, 0x00, 0x00, 0x0f};
	/**
	 * Last status frame seen; it starts equal to NORMAL_STATUS, so a first frame matching it
	 * produces no report.
	 */
	private byte[] mAutoStatusBack = new byte[4];

	/**
	 * Uses the looper of the constructing thread, as Handler's no-looper constructor does.
	 */
	public PrinterHandler(ServiceManager sm, Context context, Handler handler) {
		mServiceManager = sm;
		mApplicationHandler = handler;
		mCurrentProcess = 0;
		mMsrManager = new MsrManager();
		for(int i = 0; i < mAutoStatusBack.length; i++) {
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		}
		mReceiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER_CAPACITY);
	}

	public PrinterHandler(ServiceManager sm, Context context, Handler handler, Looper looper) {
		super(looper);
		mServiceManager = sm;
		mApplicationHandler = handler;
		mCurrentProcess = 0;
		mMsrManager = new MsrManager();
		for(int i = 0; i < mAutoStatusBack.length; i++) {
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		}
		mReceiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER_CAPACITY);
	}

	int getCurrentProcess() {
		return mCurrentProcess;
	}

	/**
	 * Clearing the buffer keeps leftovers of an earlier reply from prefixing the next one.
	 */
	void setCurrentProcess(int nextProcess) {
		mCurrentProcess = nextProcess;
		mReceiveBuffer.clear();
	}

	/**
	 * Resets the process and the status-frame baseline, but not the receive buffer or mStatus.
	 */
	void initialize() {
		mCurrentProcess = 0;
		for(int i = 0; i < mAutoStatusBack.length; i++) {
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		}
	}

	void clearMsrData() {
		mMsrManager.clearMsrData();
	}

	/**
	 * Handles the messages from the service and forwards the results to the application handler.
	 * @param msg It has the message type code and its objects.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (D) Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
			// The connected state is not forwarded here; it reaches the application later from
			// case 13 or case 19 of dispatchMessage. The 100 ms pause comes before the model query
			// is sent.
			if (msg.arg1 == 2) {
				// once connected, query the printer model
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Passes 13, the process whose reply case 13 of dispatchMessage parses.
				mServiceManager.executeCommand(13, Command.PRINTER_ID_PRINTER_MODEL);
				return;
			}
			// Other states are forwarded unchanged, with the printer object hash code as obj.
			mApplicationHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			return;
		case 2:
			// arg1 is the count of valid bytes in msg.obj; counts of zero or less are ignored.
			if (msg.arg1 <= 0) {
				return;
			}
			byte[] readBuffer = (byte[]) msg.obj;
			if (D) {
				String readMessage = new String(readBuffer, 0, msg.arg1);
				Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Utility.copyOfRange(readBuffer, 0, msg.arg1)) +
				"\nreadMessage: " + readMessage);
			}
			//Auto StatusBack Data
			if (handleAutoStatusBack(readBuffer, msg.arg1)) {
				if (msg.arg1 > 4) {
					dispatchMessage(Utility.copyOfRange(readBuffer, 4, msg.arg1));
				}
				return;
			}
			dispatchMessage(Utility.copyOfRange(readBuffer, 0, msg.arg1));
			return;
		case 3:
			// Reported only while process 12 is pending; in any other process the message is
			// dropped.
			if (mCurrentProcess == 12) {
				mCurrentProcess = 0;
				mApplicationHandler.obtainMessage(3, 12, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			return;
		case 4:
			String deviceName = msg.getData().getString("device_name");
			// The message is obtained from this handler, but sendMessage on the application
			// handler retargets it there.
			Message devNameMessage = obtainMessage(4, mServiceManager.getPrinterObjectHashCode());
			Bundle deviceNameBundle = new Bundle();
			deviceNameBundle.putString("device_name", deviceName);
			devNameMessage.setData(deviceNameBundle);
			mApplicationHandler.sendMessage(devNameMessage);
			return;
		case 5:
			String toast = msg.getData().getString("toast");
			Message toastMessage = obtainMessage(5, mServiceManager.getPrinterObjectHashCode());
			Bundle toastBundle = new Bundle();
			toastBundle.putString("toast", toast);
			toastMessage.setData(toastBundle);
			mApplicationHandler.sendMessage(toastMessage);
			return;
		case 6:
			if (D) Log.d(TAG, (String) msg.obj);
			return;
		case 7:
		case 10:
		case 12:
			// Forwards obj only; arg1 and arg2 are not carried over.
			mApplicationHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
			return;
		default:
			return;
		}
	}

	private boolean handleAutoStatusBack(byte[] bytes, int length) {
		// A frame is recognised only by byte 1 being 0 and byte 3 being 0x0f. True is returned
		// even for an unchanged frame, so the caller still strips it.
		if (length >= 4 && bytes[1] == 0x00 && bytes[3] == 0x0f/*for detecting*/) {
			byte[] newAutoStatusBack = Utility.copyOfRange(bytes, 0, 4);
			if (!Arrays.equals(newAutoStatusBack, mAutoStatusBack)) {
				mAutoStatusBack = newAutoStatusBack;
				// Maps frame bits to one status value: byte 0 bits 0x08, 0x20 and 0x40 stay in
				// place, byte 1 bit 0x20 becomes 0x02 and bit 0x40 becomes 0x04, and byte 2 gives
				// 0x0c only when both of its bits are set. For example, {0x18, 0x20, 0x00, 0x0f}
				// gives 0x08 | 0x02 = 0x0a.
				int status = ((mAutoStatusBack[0] & 0x08) == 8)? 0x08 : 0x00;
				status |= ((mAutoStatusBack[0] & 0x20) == 32)? 0x20 : 0x00;
				status |= ((mAutoStatusBack[0] & 0x40) == 64)? 0x40 : 0x00;
				status |= ((mAutoStatusBack[1] & 0x20) == 32)? 0x02 : 0x00;
				status |= ((mAutoStatusBack[1] & 0x40) == 64)? 0x04 : 0x00;
				status |= ((mAutoStatusBack[2] & 0x0c) == 12)? 0x0c : 0x00;
				mApplicationHandler.obtainMessage(
					2, 
					6, 
					status, 
					mServiceManager.getPrinterObjectHashCode()
				).sendToTarget();
			}
			return true;
		}
		return false;
	}

	/**
	 * Manages and distributes the received data bytes according to the current process.
	 * @param bytes The received data bytes
	 */
	public void dispatchMessage(byte[] bytes) {
		// these processes handle the incoming bytes directly instead of buffering them
		if (mCurrentProcess != 1 && 
			mCurrentProcess != 3 && 
			mCurrentProcess != 4 && 
			mCurrentProcess != 7 && 
			mCurrentProcess != 10 && 
			mCurrentProcess != 11) {
			if (bytes.length > mReceiveBuffer.remaining()) {
				// discard the pending bytes when the new data would not fit behind them
				mReceiveBuffer.clear();
			}
			// The min only matters when a single chunk exceeds 1024 bytes; its excess is dropped.
			mReceiveBuffer.put(bytes, 0, Math.min(bytes.length, mReceiveBuffer.remaining()));
		}
		if (D) {
			Log.d(TAG, "dispatchMessage(" + Utility.toHexString(bytes) + ")");
			Log.d(TAG, "CurrentProcess: " + mCurrentProcess + ", ReceiveBuffer: " + Utility.toHexString(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position())));
		}
		switch (mCurrentProcess) {
		case 0:
			byte[] receiveBufferBytes = 
				Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position());
			// The whole buffer is reparsed on each chunk and kept until a parse succeeds, so a
			// card swipe split across reads accumulates.
			boolean result = (mServiceManager.getPrinterModel() == 220) ? mMsrManager.handleMsrData(receiveBufferBytes):mMsrManager.handleMultiByteSentinelMode(receiveBufferBytes);
			if (D) Log.i(TAG, "MSR data: " + result);
			if (result) {
				Message msrMessage = 
					obtainMessage(
						2,
						14, -1,
						mServiceManager.getPrinterObjectHashCode()
					);
				Bundle b = new Bundle();
				byte[][] msrTracks = mMsrManager.getTrackDatas();
				b.putByteArray("msr_track1", msrTracks[0]);
				b.putByteArray("msr_track2", msrTracks[1]);
				b.putByteArray("msr_track3", msrTracks[2]);
				msrMessage.setData(b);
				mApplicationHandler.sendMessage(msrMessage);
				mReceiveBuffer.clear();
			}
			return;
		case 1:
			// Unbuffered, so the reply must arrive in one chunk to match.
			String stringBytes = new String(bytes);
			if (stringBytes.trim().equals("_Zebra Technologies")) {
				mCurrentProcess = 0;
				mApplicationHandler.obtainMessage(
					8,
					mServiceManager.getPrinterObjectHashCode()
				).sendToTarget();
			}
			return;
		case 3:
			// Multi-byte chunks are ignored and the process stays at 3. A one-byte reply ORs its
			// bits into mStatus, then the command for process 4 is issued.
			if (bytes.length == 1) {
				if ((bytes[0] & 0x04) == 0x04) {
					mStatus |= 0x04;
				}
				if ((bytes[0] & 0x08) == 0x08) {
					mStatus |= 0x08;
				}
				if ((bytes[0] & 0x20) == 0x20) {
					mStatus |= 0x20;
				}
				if ((bytes[0] & 0x40) == 0x40) {
					mStatus |= 0x40;
				}
				mCurrentProcess = 4;
				mServiceManager.executeCommand(mCurrentProcess, 0);
			}
			return;
		case 4:
			if (bytes.length == 1) {
				// 0x60 is added only when both bits are set. Example: reply 0x0c in process 3 then
				// 0x60 here reports 0x6c.
				if ((bytes[0] & 0x60) == 0x60) {
					mStatus |= 0x60;
				}
				mCurrentProcess = 0;
				mApplicationHandler.obtainMessage(
					2,
					2, 
					mStatus, 
					mServiceManager.getPrinterObjectHashCode()
				).sendToTarget();
				mStatus = 0;
			}
			return;
		case 5:
			// printer id: '_' followed by a zero-terminated string
			if (mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0) {
				mCurrentProcess = 0;
				int startOfIndex = 1;
				// Copies from index 1 up to the first zero; trim then removes the unused zero
				// bytes at the end of sub. E.g. "_ABC\0" (position 5) gives sub "ABC\0" and then
				// "ABC".
				byte[] sub = new byte[mReceiveBuffer.position() - 1];
				for (int i = startOfIndex; mReceiveBuffer.get(i) != 0 && i < mReceiveBuffer.position(); i++) {
					sub[i - startOfIndex] = mReceiveBuffer.get(i);
				}
				String printerId = new String(sub).trim();
				Message printerIdMessage = 
					mApplicationHandler.obtainMessage(
						2,
						5, 
						-1, 
						mServiceManager.getPrinterObjectHashCode()
					);
				Bundle bundle = new Bundle();
				bundle.putString("printer_id", printerId);
				printerIdMessage.setData(bundle);
				mApplicationHandler.sendMessage(printerIdMessage);
				mReceiveBuffer.clear();
			}
			return;
		case 7:
			mCurrentProcess = 0;
			Message directIOMessage = 
				mApplicationHandler.obtainMessage(
					2,
					7, -1,
					mServiceManager.getPrinterObjectHashCode()
				);
			Bundle directIOBundle = new Bundle();
			// Whatever arrives in the first chunk is delivered as is.
			directIOBundle.putByteArray("direct_io", bytes);
			directIOMessage.setData(directIOBundle);
			mApplicationHandler.sendMessage(directIOMessage);
			return;
		case 9:
			// NV image key codes: "7r@" followed by two-digit codes, zero-terminated
			if (mReceiveBuffer.position() >= 4 && mReceiveBuffer.get(0) == '7' && mReceiveBuffer.get(1) == 'r' && mReceiveBuffer.get(2) == '@' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0) {
				mCurrentProcess = 0;
				mServiceManager.executeCommand(new byte[]{6}, false);
				ArrayList<Integer> keyCodes = new ArrayList<Integer>();
				// Reads pairs of ASCII digits from index 3 up to the terminating zero; "7r@0512\0"
				// yields 5 and 12. When no codes are found, the message carries no bundle.
				for (int i = 3; i < mReceiveBuffer.position() - 1 && mReceiveBuffer.get(i) != 0; i += 2) {
					keyCodes.add((mReceiveBuffer.get(i) - '0') * 10 + (mReceiveBuffer.get(i + 1) - '0'));
				}
				Message keyMessage = mApplicationHandler.obtainMessage(2, 9, -1, mServiceManager.getPrinterObjectHashCode());
				if (keyCodes.size() > 0) {
					int[] keyCodesArray = new int[keyCodes.size()];
					for (int i = 0; i < keyCodesArray.length; i++) {
						keyCodesArray[i] = keyCodes.get(i);
					}
					Arrays.sort(keyCodesArray);
					Bundle bundle = new Bundle();
					bundle.putIntArray("nv_image_key_codes", keyCodesArray);
					keyMessage.setData(bundle);
				}
				mApplicationHandler.sendMessage(keyMessage);
				mReceiveBuffer.clear();
			}
			return;
		case 10:
			mCurrentProcess = 0;
			// Completion is reported on the first chunk; its content is not examined.
			mApplicationHandler.obtainMessage(3, 10, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			return;
		case 11:
			mCurrentProcess = 0;
			mApplicationHandler.obtainMessage(3, 11, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			return;
		case 13:
			// The string still begins with '_', since trim removes only characters up to a space.
			String printerModel = new String(mReceiveBuffer.array(), 0, mReceiveBuffer.position()).trim();
			if (mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0) {
				if (mServiceManager.setPrinterModel(printerModel)) {
					if (mServiceManager.getPrinterModel() == 220) {
						mCurrentProcess = 0;
						mApplicationHandler.obtainMessage(1, 2, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
					}
					else {
						// other models read the multi-byte sentinel characters of each track first
						mCurrentProcess = 17;
						mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK1, false);
					}
				}
				else {
					mCurrentProcess = 0;
					// A model that setPrinterModel rejects ends the connection.
					mServiceManager.disconnect();
				}
				mReceiveBuffer.clear();
			}
			return;
		case 15:
			// Requires exactly four bytes. The third byte becomes arg2 after sign extension, so
			// values of 0x80 or more arrive negative.
			if (mReceiveBuffer.position() == 4 && mReceiveBuffer.get(0) == '7' && mReceiveBuffer.get(1) == 'E' && mReceiveBuffer.get(3) == 0) {
				byte response = mReceiveBuffer.get(2);
				mCurrentProcess = 0;
				mApplicationHandler.obtainMessage(
					2,
					15, 
					response, 
					mServiceManager.getPrinterObjectHashCode()
				).sendToTarget();
				mReceiveBuffer.clear();
			}
			return;
		case 16:
			// The mask is needed because bytes are signed; 0x80 read as a byte is -128. Unlike
			// case 15, the length is not checked.
			if (mReceiveBuffer.get(0) == '7' && (mReceiveBuffer.get(1) & 0xff) == 0x80 && mReceiveBuffer.get(3) == 0) {
				mCurrentProcess = 0;
				mApplicationHandler.obtainMessage(
					2,
					16,
					mReceiveBuffer.get(2),
					mServiceManager.getPrinterObjectHashCode()
				).sendToTarget();
				mReceiveBuffer.clear();
			}
			return;
		case 17:
			if (mReceiveBuffer.get(0) == '7' && (mReceiveBuffer.get(1) & 0xff) == 0x81 && mReceiveBuffer.get(2) == '1'/* 1: Track1*/ && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == '\0') {
				// The whole reply is handed over with its track number. The buffer is cleared
				// before the next query so that the next reply starts at index 0.
				mMsrManager.setSentinelCharacter(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position()), 1);
				mCurrentProcess = 18;
				mReceiveBuffer.clear();
				mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK2, false);
			}
			return;
		case 18:
			if (mReceiveBuffer.get(0) == '7' && (mReceiveBuffer.get(1) & 0xff) == 0x81  && mReceiveBuffer.get(2) == '2'/* 2: Track2*/ && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == '\0') {
				mMsrManager.setSentinelCharacter(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position()), 2);
				mCurrentProcess = 19;
				mReceiveBuffer.clear();
				mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK3, false);
			}
			return;
		case 19:
			if (mReceiveBuffer.get(0) == '7' && (mReceiveBuffer.get(1) & 0xff) == 0x81  && mReceiveBuffer.get(2) == '3'/* 3: Track3*/ && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == '\0') {
				mMsrManager.setSentinelCharacter(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position()), 3);
				mCurrentProcess = 0;
				mReceiveBuffer.clear();
				// Sends the same connected message as the model-220 path in case 13.
				mApplicationHandler.obtainMessage(1, 2, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			return;
		default:
			return;
		}
	}
}
