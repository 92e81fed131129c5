/*
 * Searches the current network for a handheld when the discover button is pressed. An AsyncTask
 * first checks MainMenuActivity.sys; if a channel is already connected it opens the camera screen.
 * Otherwise the background step tries a saved IP, then runs Discover while holding a Wi-Fi
 * multicast lock. The result string is split into an IP and a serial, which are saved and passed
 * on to NetworkModeConnectionActivity; if nothing usable comes back, a toast explains.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;

public class NetworkDiscoverActivity extends AppCompatActivity{
    private Button discoverBtn;
    private TextView networkTxt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_discover);

        discoverBtn = (Button)findViewById(R.id.discover_button);
        networkTxt = (TextView)findViewById(R.id.network_name_tv);
        // The "networkName" extra is shown as is; a missing extra gives null, which the TextView
        // shows as empty.
        String network = getIntent().getStringExtra("networkName");
        networkTxt.setText(network);

        discoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is made on each click because an AsyncTask instance can only be
                // executed once.
                new NetworkModeDiscover().execute();
            }
        });

    }

        private class NetworkModeDiscover extends AsyncTask<Void, Void, String> {
        /**
         * Created together with the task but shown only when no channel is connected yet.
         */
        ProgressDialog progressDialog = new ProgressDialog(NetworkDiscoverActivity.this);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // An existing connection opens the camera screen at once and ends the task there.
            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                Intent intent = new Intent(NetworkDiscoverActivity.this, CameraActivity.class);
                startActivity(intent);
                // Because the task is cancelled before its background step starts, AsyncTask skips
                // doInBackground and calls onCancelled rather than onPostExecute, so the dialog is
                // never shown.
                cancel(true);
                return;
            }

            progressDialog.setMessage(getResources().getString(R.string.connection_searching));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // A saved "ipKey" in "ipPreferences" is tried first, with "5000" as the second
            // argument, before any discovery.
            SharedPreferences ipPreferences = getApplicationContext().getSharedPreferences("ipPreferences", MODE_PRIVATE);
            String IP = ipPreferences.getString("ipKey", null);
            if (IP  != null){
                if (MainMenuActivity.sys != null){
                    Log.d("NetworkModeDetailsPref", IP);
                    MainMenuActivity.sys.StartCommunicationChannel(IP, "5000");
                }
            }
            // A successful direct connection skips the multicast discovery.
            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                return "connected";
            }
            // Android drops multicast packets for apps that do not hold a multicast lock, so
            // discovery holds one until Discover returns. This relies on wifi_man having been set
            // before the task runs.
            WifiManager.MulticastLock lock = SettingsWifiNetworkActivity.wifi_man.createMulticastLock("multicastLock");
            if(lock.isHeld())
                Log.d("MulticastLock", "Multicast lock is active");
            lock.acquire();

            if(lock.isHeld())
                Log.d("MulticastLock", "Multicast lock is active");

            // Checked again after acquiring the lock; every return path after acquire releases it.
            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                lock.release();
                return "connected";
            }

            Log.d("Discover", "Attempting to discover");
            // A result of 1 or more counts as found, and DiscoverGetList supplies the string;
            // anything lower returns null.
            int error = MainMenuActivity.sys.Discover(15000);
            lock.release();
            if(error >= 1){
                return MainMenuActivity.sys.DiscoverGetList();

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("Discover" , String.valueOf(result));
            progressDialog.dismiss();
            // A connected channel takes precedence over any discovered list and goes straight to
            // the camera screen.
            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                Intent intent = new Intent(NetworkDiscoverActivity.this, CameraActivity.class);
                startActivity(intent);
            }else {
                // A null result means nothing was discovered
                String[] ipserial = result == null ? new String[0] : result.replace(",", "").split(":");

                // A null result or one without a colon gives fewer than two pieces and ends in the
                // toast.
                if (ipserial.length > 1) {
                    NetworkModeDetails networkModeDetails = new NetworkModeDetails(ipserial[0], ipserial[1], NetworkDiscoverActivity.this);
                    // The serial read back from the details object is pushed to Constants and to
                    // SettingsWifiNetworkActivity.networkSSID.
                    String deviceSerialKey = networkModeDetails.getSerialNumber();
                    Log.d("NetworkModeDetails", networkModeDetails.getIpAddress());
                    Log.d("NetworkModeDetails" , deviceSerialKey);
                    Constants.setDeviceSerialNumber(deviceSerialKey);
                    SettingsWifiNetworkActivity.networkSSID = deviceSerialKey;

                    // Saved under networkIpKey in the same file ConnectionModeActivity reads, so a
                    // later visit there can see it.
                    SharedPreferences networkPreferences = getApplicationContext().getSharedPreferences(ConnectionModeActivity.PREVIOUS_CONNECTION_PREFERENCES, MODE_PRIVATE);
                    SharedPreferences.Editor editor = networkPreferences.edit();
                    editor.putString(ConnectionModeActivity.networkIpKey,networkModeDetails.getIpAddress());
                    editor.apply();

                    NetworkModeDetails.setNetworkModeOn(true);

                    // Both the details object and the raw split array travel as extras; putExtra
                    // with the object needs it to be Serializable or Parcelable.
                    Intent intent = new Intent(NetworkDiscoverActivity.this, NetworkModeConnectionActivity.class);
                    intent.putExtra("networkModeDetails", networkModeDetails);
                    intent.putExtra("ipserial", ipserial);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "No Handhelds found, make sure there is a handheld assigned to this network", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
