// Stand-in for the Zebra ZQ110 SDK (not served by any registry): the printer commands its callers name.
package com.zebra.zq110.utility;

public final class Command {
    /** Printer information n for GS I n: the model name, answered "_" name NUL. */
    public static final int PRINTER_ID_PRINTER_MODEL = 67;
    /** Ask for the card reader sentinels of track 1 to 3, answered "7", 0x81, track digit, sentinels, NUL. */
    public static final byte[] SENTINEL_CHARACTER_TRACK1 = {0x1d, 0x28, 0x45, 0x02, 0x00, (byte) 0x81, '1'};
    public static final byte[] SENTINEL_CHARACTER_TRACK2 = {0x1d, 0x28, 0x45, 0x02, 0x00, (byte) 0x81, '2'};
    public static final byte[] SENTINEL_CHARACTER_TRACK3 = {0x1d, 0x28, 0x45, 0x02, 0x00, (byte) 0x81, '3'};
}
