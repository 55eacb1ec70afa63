package com.beldeza.smartshine.ble;

/**
 * Byte helpers for logging what goes to and comes from the bulbs.
 */
public class Tools {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex pairs separated by spaces, e.g. {0x0A, (byte) 0xFF} gives "0A FF". A null or
     * empty array gives "".
     */
    public static String byte2Hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return builder.toString();
    }
}
