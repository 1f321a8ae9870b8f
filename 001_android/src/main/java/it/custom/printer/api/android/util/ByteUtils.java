package it.custom.printer.api.android.util;

public class ByteUtils {
    /**
     * Command values 0..255 as the bytes sent to the printer.
     */
    public static byte[] toBytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    public static int toUnsigned(byte value) {
        return value & 0xFF;
    }
}
