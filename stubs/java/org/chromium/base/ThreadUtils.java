// Stand-in for Crosswalk's bundled org.chromium.base.ThreadUtils (Crosswalk is not served by any registry).
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    /** Posts the task to the main looper. */
    public static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
