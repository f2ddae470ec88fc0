package util;

import java.nio.ByteBuffer;

/**
 * Converts between numbers and their bytes in network byte order (big-endian).
 */
public class ByteConverter {
    /**
     * Reads only bytes 0 and 1: {0x12, 0x34, 0x56} gives 0x1234; a shorter array throws
     * IndexOutOfBoundsException.
     */
    public static short bytesToShort(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, 2).getShort();
    }

    public static int bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, 4).getInt();
    }

    public static byte[] shortToBytes(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }
}
