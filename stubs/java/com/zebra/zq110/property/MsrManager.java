// Stand-in for the Zebra ZQ110 SDK's magnetic stripe reader data (the SDK is not served by any
// registry). A card read holds up to three tracks, each as start sentinel, data, end sentinel.
package com.zebra.zq110.property;

import java.util.Arrays;

public class MsrManager {
    /** ISO 7811 sentinels: track 1 '%'...'?', track 2 ';'...'?', track 3 '+'...'?'. */
    private static final byte[][] ISO_START = {{'%'}, {';'}, {'+'}};
    private static final byte[][] ISO_END = {{'?'}, {'?'}, {'?'}};

    private final byte[][] starts = ISO_START.clone();
    private final byte[][] ends = ISO_END.clone();
    private byte[][] trackDatas = new byte[3][];

    public void clearMsrData() {
        trackDatas = new byte[3][];
    }

    public byte[][] getTrackDatas() {
        return trackDatas;
    }

    /**
     * Stores the sentinels of a track (1 to 3) from the printer's reply "7", 0x81, track digit, start
     * sentinel bytes, end sentinel byte, 0.
     */
    public void setSentinelCharacter(byte[] frame, int track) {
        int end = frame.length - 1;
        while (end > 3 && frame[end] == 0) {
            end--;
        }
        if (end > 3) {
            starts[track - 1] = Arrays.copyOfRange(frame, 3, end);
            ends[track - 1] = new byte[]{frame[end]};
        }
    }

    /** Reads a card with single-byte ISO sentinels; true once a complete read is in the bytes. */
    public boolean handleMsrData(byte[] bytes) {
        return parse(bytes, ISO_START, ISO_END);
    }

    /** Reads a card with the sentinels the printer reported; true once a complete read is in the bytes. */
    public boolean handleMultiByteSentinelMode(byte[] bytes) {
        return parse(bytes, starts, ends);
    }

    /** Complete when at least one track is found and every track that starts also ends. */
    private boolean parse(byte[] bytes, byte[][] start, byte[][] end) {
        byte[][] found = new byte[3][];
        boolean any = false;
        for (int t = 0; t < 3; t++) {
            int s = indexOf(bytes, start[t], 0);
            if (s < 0) {
                continue;
            }
            int from = s + start[t].length;
            int e = indexOf(bytes, end[t], from);
            if (e < 0) {
                return false;
            }
            found[t] = Arrays.copyOfRange(bytes, from, e);
            any = true;
        }
        if (any) {
            trackDatas = found;
        }
        return any;
    }

    private static int indexOf(byte[] bytes, byte[] pattern, int from) {
        for (int i = from; i + pattern.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + pattern.length), pattern)) {
                return i;
            }
        }
        return -1;
    }
}
