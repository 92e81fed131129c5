/*
 * Holds static helpers shared across screens: date formatting and parsing in UTC or the device's
 * zone, commands sent to the handheld through MainMenuActivity.sys on background threads, and a
 * serial number taken from the Wi-Fi SSID. Two static values link these: the sendStartCommand flag
 * and _deviceSerialNumber. The flag is cleared once a command reply contains "RESPCMD_OK". It is
 * set again, and the serial number cleared, when getWifiName finds no connection, so the start
 * command is sent again on the next connection. The singleton instance exists only to carry the
 * last toast for showAToast.
 */
package com.seldevo.handheld.treadreader_handheld.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.SoftwareSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Constants {
  private static Constants instance;
  private static boolean isBTConnected = false;
  private static Boolean sendStartCommand = true;
  private static String _deviceSerialNumber;
  private static String response;

  public Constants() {

  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized Constants getInstance() {
    if (instance == null) {
      instance = new Constants();
    }
    return instance;
  }

  public static void hideFile(File file) {
    // The file is renamed in its own directory with a leading dot; the boolean result of renameTo
    // is ignored, so a failed rename goes unnoticed.
    file.renameTo(new File(file.getParent(), "." + file.getName()));
  }

  public static String getDateTime() {
    // With no arguments this gives the current time, formatted in UTC.
    return getDateTime("yyyyMMdd_HHmmss");
  }

  public static String getDateTime(String format) {
    return getDateTime(format, true);
  }

  public static String getDateTime(String format, Boolean useUTC) {
    return getDateTime(format, useUTC, new Date());
  }
  public static String getDateTime(String format, Boolean useUTC, Date date){
    return getDateFormat(format, useUTC).format(date);
  }
  public static SimpleDateFormat getDateFormat(String format, Boolean useUTC) {
    // Each call builds a new formatter, so no SimpleDateFormat instance is shared between callers
    // or threads.
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
    sdf.setTimeZone(useUTC ? TimeZone.getTimeZone("UTC") : Calendar.getInstance().getTimeZone());
    return sdf;
  }
  public static Date parseDateTime(String dateTimeString, Boolean fromUTC, String format) {
    SimpleDateFormat sdf = getDateFormat(format, fromUTC);
    Date dt;
    try {
      dt = sdf.parse(dateTimeString);
    } catch (Exception ex) {
      Log.d("Constants", String.format("Error parsing date %s.", dateTimeString));
      // Any parse failure gives null instead of throwing, and callers must check for it.
      return null;
    }
    return dt;
  }

  public static String convertUTCTimeToLocalTime(String dateTimeUTCString, String format) {
    // The string is parsed as UTC and formatted again with the same pattern in the device's zone;
    // an unparseable input returns null.
    Date dt = parseDateTime(dateTimeUTCString, true, format);
    if (dt != null) {
      return getDateTime(format, false, dt);
    }
    return null;
  }

  /**
   * sends the start command to the remote device.
   */
  public static void sendStartCommand() {
    sendStartCommand(0);
  }
  public static void sendStartCommand(final int failCount) {
    // Nothing is sent once a reply has cleared the flag; each retry checks it again, so a success
    // elsewhere stops the chain.
    if (getSendStartCommand()) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            String response = MainMenuActivity.sys.SendCommand_HandShake2("Start", 0);
            if (response.contains("RESPCMD_OK")) {
              setSendStartCommand(false);
            } else {
              // Retries happen while failCount is 0 to 19, about 100 ms apart, each on a new
              // thread, so there are at most 21 attempts before the chain gives up.
              if (failCount < 20) {
                Log.d("Constants", "Failed to connect to handheld; retrying in 100ms.");
                try {
                  Thread.sleep(100);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                sendStartCommand(failCount + 1);
              } else {
                Log.d("Constants", "Failed to connect to handheld 20 times; not retrying.");
              }
            }
          } catch (NullPointerException ex) {
            ex.printStackTrace();
          }
        }
      }).start();
    }
  }

  /**
   * Sends the battery command in the background; always returns null.
   */
  public static String sendBatteryCommand() {
    if (getSendStartCommand()) {
      Log.d("Constants", "sendBatteryCommand: ");
      new Thread(new Runnable() {
        @Override
        public void run() {
          String response = MainMenuActivity.sys.SendCommand_HandShake2("Battery", 0);
          Log.d("Constants ", response);
          if (response.contains("RESPCMD_OK")) {
            setSendStartCommand(false);
          } else {
            // A reply without "RESPCMD_OK" starts a new start-command chain with failCount 0.
            sendStartCommand();
          }
        }
      }).start();
    }

    return null;
  }

  /**
   * Send start command (Quick test to send start).
   */
  public static void sendQuickStartCommand() {
    Log.d("Constants", "sendStartCommand: ");
    // Unlike sendStartCommand, this ignores the flag, does not retry and leaves the flag
    // unchanged.
    new Thread(new Runnable() {
      @Override
      public void run() {
        String response = MainMenuActivity.sys.SendCommand_HandShake2("Start", 0);
        Log.d("QuickConstants ", response);
      }
    }).start();
  }

  /**
   * Restarts the communication channel to the device.
   */
  public static void reStartCommChannel() {
    MainMenuActivity.sys.StartCommunicationChannel(SoftwareSettings.deviceIpAddress, SoftwareSettings.portNum);
  }

  /**
   * Gets the name of the current wifi connection.
   */
  public static String getWifiName(Context context) {
    WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (manager.isWifiEnabled()) {
      WifiInfo wifiInfo = manager.getConnectionInfo();
      if (wifiInfo != null) {
        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
        // OBTAINING_IPADDR counts as connected, so the SSID is returned before the address is
        // assigned.
        if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
          String ssid = wifiInfo.getSSID();
          ssid = ssid.replace("\"", ""); // the SSID is reported wrapped in quotes.
          setDeviceSerialNumberFromSSID(ssid);
          return ssid;
        }
      }
    }
    // With no connection the serial number is cleared and the start command is armed again for the
    // next connection.
    clearDeviceSerialNumber();
    setSendStartCommand(true);
    return "Not Connected";
  }

  public static String setDeviceSerialNumber(String serialNumber) {
    Log.d("Constants", String.format("Setting device serial number to %s.", serialNumber));
    return _deviceSerialNumber = serialNumber;
  }

  public static String setDeviceSerialNumberFromSSID(String ssid) {
    // For example, "Treadreader_1234" becomes "1234" and is stored. An SSID without that pattern
    // stays unchanged, fails the digits check and leaves the earlier serial number in place, and
    // that earlier value is returned.
    String serialNumber = ssid != null ? ssid.replaceAll("Treadreader_([0-9]+)", "$1") : null;
    if (serialNumber != null && serialNumber.matches("[0-9]+")) {
      setDeviceSerialNumber(serialNumber);
    }
    return _deviceSerialNumber;
  }

  public static String clearDeviceSerialNumber() {
    _deviceSerialNumber = null;
    return getDeviceSerialNumber();
  }

  public static String getDeviceSerialNumber() {
    return _deviceSerialNumber;
  }

  /**
   * Gets whether the start command still needs to be sent.
   */
  public static Boolean getSendStartCommand() {
    return sendStartCommand;
  }

  /**
   * Sets whether the start command still needs to be sent.
   */
  public static void setSendStartCommand(Boolean send) {
    sendStartCommand = send;
  }


  public static boolean getisBTConnected() {
    return isBTConnected;
  }

  /**
   * Sets whether the bluetooth device is connected.
   */
  public static void setIsBTConnected(boolean connected) {
    isBTConnected = connected;
  }

  public String getAppVer(Activity act) {
    // Returns an empty string if the package lookup fails.
    String version = "";
    try {
      PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
      version = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("ReportActivity", e.toString());
    }
    return version;
  }


  /**
   * The toast shown last, so the next one can cancel it.
   */
  private Toast toast;

  public void showAToast(String stuff, Context act) {
    // Cancelling the previous toast means quick calls replace the message rather than queue it;
    // this works only through one shared instance, such as getInstance().
    if (toast != null)
      toast.cancel();
    toast = Toast.makeText(act, stuff, Toast.LENGTH_SHORT);
    toast.show();
  }


  /**
   * Refreshes the remaining scans label.
   */
  public static void updateRemainingScansLabel(final Activity act) {
      Log.d("updateRemainingScansLabel", "trying to update.");
    final TextView remainingScans = (TextView) act.findViewById(R.id.clouduploader_remaining_scans);
    // The label is looked up in the given activity; if it has no such view, nothing is updated.
    if (remainingScans != null) {
      if (CloudUploader.isLoggedIn) {
        // The old count is read before the refresh, so a drop, say from 5 to 2, is reported as
        // "Uploaded 3 scans."
        int old = CloudUploader.remainingScans;
        int newv = CloudUploader.get().updateRemainingScansCount();
        if (newv < old) {
          Toast.makeText(act, String.format("Uploaded %s scans.", old - newv), Toast.LENGTH_SHORT).show();
        }
        Log.d("updateRemainingScansLabel", String.format("updating to %s!", newv));
        remainingScans.setText(String.format("%s", newv));
      } else {
        remainingScans.setText("Sign in");
      }
    }
  }
}
