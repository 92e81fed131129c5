/*
 * Wraps a network name in double quotes so it can be compared with SSIDs as Android reports them.
 */
package com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass;

import android.text.TextUtils;

public class StringUtils {

    /**
     * Null or empty input gives "". An already quoted name is returned unchanged, so "\"Lab\""
     * stays as it is and Lab becomes "\"Lab\"".
     */
    public static String convertToQuotedString(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        final int lastPos = string.length() - 1;
        if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
            return string;
        }

        return "\"" + string + "\"";
    }
}
