package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;

public class NetworkModeActivity extends AppCompatActivity {
    private TextView ipTxt;
    private TextView serialTxt;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_mode_connection);
        ipTxt = (TextView) findViewById(R.id.ip_txt);
        serialTxt = (TextView) findViewById(R.id.serial_txt);
        // Discover must finish its call before DiscoverGetList is read, so the logged list holds
        // whatever this discovery pass produced. Both run off the UI thread, as Discover blocks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainMenuActivity.sys.Discover(6000);
                Log.d("NetworkMode", MainMenuActivity.sys.DiscoverGetList());
            }
        }).start();
    }
}
