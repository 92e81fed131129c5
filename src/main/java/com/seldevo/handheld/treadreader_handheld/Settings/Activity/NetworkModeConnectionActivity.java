/*
 * Reads a device's serial number and IP address from the launching intent and shows them. A button
 * press opens a communication channel to that address on port "5000". A timer then polls the
 * channel state every two seconds and opens the camera screen once the channel reports connected.
 * The address, serial and timer are static, so every instance of this screen shares them;
 * onDestroy cancels the timer.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.NetworkModeDetails;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkModeConnectionActivity extends AppCompatActivity {
    private static String serialNumber;
    private static String ipAddress;
    /**
     * Only one polling timer exists at a time: startTimer cancels the previous one before
     * replacing it, and the task cancels it through this field.
     */
    private static Timer timer;
    TextView ipAddressTxt;
    TextView serialNumberTxt;
    Button connectBtn;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_instruction_activity);
        ipAddressTxt = (TextView)findViewById(R.id.ip_address_txt);
        serialNumberTxt = (TextView)findViewById(R.id.serial_no_txt);
        connectBtn = (Button)findViewById(R.id.connect_button);
        parseNetworkDetails();

        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no address was parsed, the click does nothing, so no channel is opened and
                // no polling starts.
                if(ipAddress!=null) {
                    MainMenuActivity.sys.StartCommunicationChannel(ipAddress, "5000");
                    startTimer(false, 2000, 2000);
                }
            }
        });
    }

    private void parseNetworkDetails(){
        try {
            NetworkModeDetails networkModeDetails = getIntent().getExtras().getParcelable("networkModeDetails");
            serialNumber = networkModeDetails.getSerialNumber();
            ipAddress = networkModeDetails.getIpAddress();
            ipAddress = ipAddress.replace(",", "");
            ipAddressTxt.setText(ipAddress);
            serialNumberTxt.setText(serialNumber);
        }catch (NullPointerException e){
            // Missing extras, missing details or a null address throw here and end up as a toast
            // instead of crashing the screen.
            Log.d("NetworkMode", "Details Error");
            Toast.makeText(getApplicationContext(), "There was an error, please try again", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen stops the polling, so no timer outlives it.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    private void startTimer(boolean once, int delay, int timeSpan) {
        if (timer != null) timer.cancel();
        timer = new Timer();
        MyTimerTask timerTask = new MyTimerTask();
        // The click handler passes once as false, so the task first runs after 2000 ms and then
        // every 2000 ms until cancelled.
        if (once) timer.schedule(timerTask, delay); else timer.schedule(timerTask, delay, timeSpan);
    }

    private class MyTimerTask extends TimerTask {

        public void run() {
            // This runs on the Timer's thread, and any value but 1 keeps polling. On 1 the timer
            // is cancelled before the camera screen starts, so it is started only once.
            if(MainMenuActivity.sys.IsChannelConnected()==1){
                timer.cancel();

                Intent intent = new Intent(NetworkModeConnectionActivity.this, CameraActivity.class);
                startActivity(intent);
            }
        }
    }
}
