// Stand-in for the Zebra ZQ110 SDK (not served by any registry): command constants its callers use.
package com.zebra.zq110.utility;

public final class Command {
    public static final int PRINTER_ID_PRINTER_MODEL = 67;
    public static final byte[] SENTINEL_CHARACTER_TRACK1 = {0x1d, 0x28, 0x45, 0x02, 0x00, (byte) 0x81, '1'};
    public static final byte[] SENTINEL_CHARACTER_TRACK2 = {0x1d, 0x28, 0x45, 0x02, 0x00, (byte) 0x81, '2'};
    public static final byte[] SENTINEL_CHARACTER_TRACK3 = {0x1d, 0x28, 0x45, 0x02, 0x00, (byte) 0x81, '3'};
}
