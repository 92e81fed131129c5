/*
 * Screen that prints the typed text through BluetoothActivity.mZQ110 when button1 is pressed.
 * printText reads every control on the layout at click time and folds the radio groups and check
 * boxes into a font number and a bit set. It then packs the two seek bars into one size byte,
 * prints, and feeds either a form or three lines.
 */
package com.seldevo.handheld.treadreader_handheld.BluetoothManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.seldevo.handheld.treadreader_handheld.R;

public class PrintTextActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_text);

        Button btn = (Button) findViewById(R.id.button1);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                printText();
            }
        });
    }

    /**
     * Runs on each click and keeps no state, so the printed job matches the controls' positions at
     * that moment.
     */
    private void printText() {
        EditText edit = (EditText) findViewById(R.id.editText1);
        String sendData = edit.getText().toString();

        // Bit set built by OR-ing independent options; for example radio4, radio7 and checkBox1
        // give 0x01 | 0x04 | 0x10 = 0x15.
        int prn_api = 0x00000000;

        // Stays 0 when no button in radioGroup1 is checked, since getCheckedRadioButtonId then
        // matches no case.
        int printFont = 0;
        RadioGroup rdgp = (RadioGroup) findViewById(R.id.radioGroup1);
        switch (rdgp.getCheckedRadioButtonId()) {
            case R.id.radio0:
                printFont = 0;
                break;
            case R.id.radio1:
                printFont = 1;
                break;
            case R.id.radio2:
                printFont = 2;
                break;
        }

        RadioGroup rdgp2 = (RadioGroup) findViewById(R.id.radioGroup2);
        // radio3, like an unchecked group, leaves the bits unchanged.
        switch (rdgp2.getCheckedRadioButtonId()) {
            case R.id.radio3:
                prn_api |= 0x00000000;
                break;
            case R.id.radio4:
                prn_api |= 0x00000001;
                break;
            case R.id.radio5:
                prn_api |= 0x00000002;
                break;
        }

        // radio6 adds no bit, the same as leaving the group unchecked.
        RadioGroup rdgp3 = (RadioGroup) findViewById(R.id.radioGroup3);
        switch (rdgp3.getCheckedRadioButtonId()) {
            case R.id.radio6:
                break;
            case R.id.radio7:
                prn_api |= 0x00000004;
                break;
            case R.id.radio8:
                prn_api |= 0x00000008;
                break;
        }

        // checkBox1 and checkBox2 set separate bits, 0x10 and 0x20, so any combination of the two
        // can be sent.
        CheckBox cb = (CheckBox) findViewById(R.id.checkBox1);
        if (cb.isChecked()) {
            prn_api |= 0x00000010;
        }

        CheckBox cb2 = (CheckBox) findViewById(R.id.checkBox2);
        if (cb2.isChecked()) {
            prn_api |= 0x00000020;
        }

        SeekBar sb = (SeekBar) findViewById(R.id.seekBar1);

        int printX = 0;
        // Progress 0 to 7 sets the upper nibble, and seekBar2 below sets the lower one, so the two
        // OR without overlap; progress 2 and 3 give 0x20 | 0x03 = 0x23. A progress outside 0 to 7
        // leaves the value 0.
        switch (sb.getProgress()) {
            case 0:
                printX = 0x00000000;
                break;
            case 1:
                printX = 0x00000010;
                break;
            case 2:
                printX = 0x00000020;
                break;
            case 3:
                printX = 0x00000030;
                break;
            case 4:
                printX = 0x00000040;
                break;
            case 5:
                printX = 0x00000050;
                break;
            case 6:
                printX = 0x00000060;
                break;
            case 7:
                printX = 0x00000070;
                break;
        }

        SeekBar sb2 = (SeekBar) findViewById(R.id.seekBar2);

        int printY = 0;
        switch (sb2.getProgress()) {
            case 0:
                printY = 0x00000000;
                break;
            case 1:
                printY = 0x00000001;
                break;
            case 2:
                printY = 0x00000002;
                break;
            case 3:
                printY = 0x00000003;
                break;
            case 4:
                printY = 0x00000004;
                break;
            case 5:
                printY = 0x00000005;
                break;
            case 6:
                printY = 0x00000006;
                break;
            case 7:
                printY = 0x00000007;
                break;
        }

        CheckBox cb3 = (CheckBox) findViewById(R.id.checkBox3);

        // Both branches print identically and differ only in the feed afterwards: formFeed when
        // checkBox3 is checked, otherwise three line feeds.
        if (cb3.isChecked()) {
            BluetoothActivity.mZQ110.printText(sendData, printFont, prn_api,
                    printX | printY, false);
            BluetoothActivity.mZQ110.formFeed(false);
        } else {
            BluetoothActivity.mZQ110.printText(sendData, printFont, prn_api,
                    printX | printY, false);
            BluetoothActivity.mZQ110.lineFeed(3, false);
        }
    }
}
