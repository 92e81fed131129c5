/*
 * Shows the network name passed in the intent and, on a button press, passes a message to
 * AppApplication.doRestart to restart the app.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;

public class RestartActivity extends AppCompatActivity {
    Button restartBtn;
    TextView networkTxt;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restart);
        networkTxt = (TextView)findViewById(R.id.network_txt);
        // The launching intent must carry extras, or getExtras returns null and this line throws.
        // A missing "Network" key makes the label read "SSID:null".
        String network = getIntent().getExtras().getString("Network");
        networkTxt.setText("SSID:" + network);

        restartBtn = (Button)findViewById(R.id.restart_button);
        restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppApplication.doRestart(RestartActivity.this, "Putting handheld on to network & restarting app");
            }
        });
    }
}
