// Stand-in for the Zebra ZQ110 SDK (not served by any registry): byte helpers its callers use.
package com.zebra.zq110.utility;

import java.util.Arrays;

public final class Utility {
    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b & 0xff));
        }
        return sb.toString().trim();
    }
}
