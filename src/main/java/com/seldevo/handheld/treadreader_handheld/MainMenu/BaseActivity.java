/*
 * Common parent for screens that show battery and WiFi labels and share the device channel. Each
 * create and each resume fetch the DeviceCommunication instance again into MainMenuActivity.sys.
 * Resume also passes the channel this activity and redraws the last battery level. That level
 * lives in a static field, so every screen shows the value last read by any of them. Reading it
 * runs on a new thread, and the result is posted back through a Handler bound to the calling
 * thread.
 */
package com.seldevo.handheld.treadreader_handheld.MainMenu;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.middlewaredemo.DeviceCommunication;

public class BaseActivity extends AppCompatActivity {

   /**
    * Shared by all screens; it starts empty, so a screen resumed before any read shows just "%".
    */
   static public String batteryLevel = "";
   protected TextView batteryStatus;
   protected TextView wifiStatus;

   Handler timerHandler = new Handler();
   Runnable timerRunnable = new Runnable() {
      @Override
      public void run() {
      }
   };

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      MainMenuActivity.sys = DeviceCommunication.get(this);
   }

   /**
    * The view is looked up once and cached; a screen whose layout lacks it ignores the call. Line
    * breaks are removed so the name fits on one line.
    */
   protected void setWifiStatus(String text) {
      if (this.wifiStatus == null) {
         wifiStatus = findViewById(R.id.wifi_status_txt);
      }
      if (wifiStatus != null) {
         wifiStatus.setText(text.replace("\n", ""));
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      MainMenuActivity.sys = DeviceCommunication.get(this);
      if (batteryLevel != null) {
         setBatteryStatus(batteryLevel);
      }
      // Passes this activity to the shared channel each time it comes to the front, after sys has
      // been refreshed above.
      MainMenuActivity.sys.ChangeContext(this);
   }

   protected void setBatteryStatus(String text) {
      if (batteryStatus == null) {
         batteryStatus = (TextView) findViewById(R.id.battery_status_txt);
      }

      if (batteryStatus != null) {
         batteryStatus.setText(text + "%");
      }
      // The remaining-scans label is refreshed on every battery update, even when this layout has
      // no battery view.
      Constants.updateRemainingScansLabel(this);
   }

   private void startTimerThread() {
      final Handler handler = new Handler();
      Runnable run = new Runnable() {
         @Override
         public void run() {
            try {
               batteryLevel = MainMenuActivity.sys.SendCommand_HandShake2("Battery", 10000);

            } catch (Exception e) {
               e.printStackTrace();
            }
            handler.post(new Runnable() {
               @Override
               public void run() {
                  batteryStatus.setText(batteryLevel + "%");
               }
            });
         }
      };
      Thread t = new Thread(run);
      t.start();
   }

   protected void getBatteryLevel() {
      getBatteryLevel(0);
   }

   protected void getBatteryLevel(final int failCount) {
      // The start-command flag is cleared while the read is outstanding and is set again only
      // after a reading succeeds.
      Constants.setSendStartCommand(false);
      final Handler handler = new Handler();
      Runnable run = new Runnable() {

         @Override
         public void run() {
            try {
               // No read happens unless the channel reports connected (1). In that case the
               // previous static value is reused, so an old "ERR" triggers a retry and an old good
               // value is drawn again.
               if (MainMenuActivity.sys != null && MainMenuActivity.sys.IsChannelConnected() == 1) {
                  batteryLevel = MainMenuActivity.sys.SendCommand_HandShake2("Battery", 0);
                  Log.d("BatteryLevel:", batteryLevel);
               }
            } catch (Exception e) {
               e.printStackTrace();
               // A read that throws is a failed reading, not the previous one.
               batteryLevel = "ERR";
            }
            // The Handler was created on the thread that called getBatteryLevel, so this runnable
            // and the sleep inside it run on that thread.
            handler.post(new Runnable() {
               @Override
               public void run() {
                  if (batteryLevel.contains("ERR")) {
                     // The first call has failCount 0, and each failure calls again with one more.
                     // The call with 21 is the last to retry, and the call with 22 stops. That
                     // gives at most 23 reads, each retry about 100 ms after the previous failure.
                     if (failCount <= 20) {
                        Log.d("Battery", "Failed to get battery level; retrying in 100ms.");
                        try {
                           Thread.sleep(100);
                        } catch (InterruptedException e) {
                           e.printStackTrace();
                        }
                        getBatteryLevel(failCount + 1);
                     } else {
                        Log.d("Battery", "Failed to get battery level after 20 retries; not retrying.");
                     }
                  } else {
                     setBatteryStatus(batteryLevel);
                     Constants.setSendStartCommand(true);
                  }
               }
            });
         }
      };
      Thread t = new Thread(run);
      t.start();
   }

   public TextView getBatteryStatus() {
      return this.batteryStatus;
   }

}
