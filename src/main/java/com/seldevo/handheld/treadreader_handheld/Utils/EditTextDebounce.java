/*
 * Debounces edits of one EditText. Each watch call adds a TextWatcher that, on every change,
 * cancels the pending callback and schedules a new one delayMillis later. The callback therefore
 * fires once, after typing stops, and reads the field's text as it is at that moment.
 */
package com.seldevo.handheld.treadreader_handheld.Utils;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Calls back with the field's text once typing has paused for the given delay. Each change
 * restarts the wait, so a burst of keystrokes gives one callback.
 */
public class EditTextDebounce {
    private final EditText editText;
    /**
     * A Handler built without a Looper binds to the creating thread's looper, so create must run
     * on a thread that has one, such as the UI thread; callbacks then run on that thread.
     */
    private final Handler handler = new Handler();

    private EditTextDebounce(EditText editText) {
        this.editText = editText;
    }

    public static EditTextDebounce create(EditText editText) {
        return new EditTextDebounce(editText);
    }

    public void watch(final DebounceCallback callback, final int delayMillis) {
        // Each watch call makes its own Runnable, so removeCallbacks cancels only this watcher's
        // pending call.
        final Runnable finished = new Runnable() {
            @Override
            public void run() {
                callback.onFinished(editText.getText().toString());
            }
        };
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending call first restarts the wait: with a 300 ms delay, keys at
                // 0, 100 and 200 ms give one callback at about 500 ms.
                handler.removeCallbacks(finished);
                handler.postDelayed(finished, delayMillis);
            }
        });
    }

    public interface DebounceCallback {
        void onFinished(@NonNull String text);
    }
}
