/*
 * Converts between byte arrays and Java primitives, hex text and encoded strings. Each multi-byte
 * reader picks an order through a WithOrder method, the plain form defaulting to little-endian,
 * and passes the bytes most significant first to bytesToShort, bytesToInt or bytesToLong. Floats
 * and doubles reuse the int and long readers and reinterpret the bits. String helpers return null
 * when the encoding is unsupported instead of throwing.
 */
package com.talronex.common.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ByteUtils {

    /**
     * Lowercase digits used for output by bytesToHex; hexToBytes upper-cases its input and looks
     * digits up in the uppercase table.
     */
    private static final String HEX_TABLE = "0123456789abcdef";
    private static final String HEX_TABLE_UPPERCASE = "0123456789ABCDEF";

    private static long readLongLittleEndian(byte[] data, int offset) {
        // Passing the bytes from offset+7 down to offset makes the last byte most significant: {01
        // 00 00 00 00 00 00 00} reads as 1.
        return bytesToLong(data[offset + 7], data[offset + 6], data[offset + 5], data[offset + 4], data[offset + 3], data[offset + 2], data[offset + 1], data[offset]);
    }

    public static short readShort(byte[] data, int offset) {
        return readShortWithOrder(data, offset, false);
    }

    public static short readShortWithOrder(byte[] data, int offset, boolean bigEndian) {
        return bigEndian ? readShortBigEndian(data, offset) : readShortLittleEndian(data, offset);
    }

    private static short readShortBigEndian(byte[] data, int offset) {
        return bytesToShort(data[offset], data[offset + 1]);
    }

    private static short readShortLittleEndian(byte[] data, int offset) {
        // Swapping the pair makes data[offset+1] the high byte: {FF 7F} reads as 0x7FFF = 32767,
        // and {00 80} as -32768.
        return bytesToShort(data[offset + 1], data[offset]);
    }

    public static String readAsciiString(ByteBuffer byteBuffer, int length) {
        return readString(byteBuffer, "ASCII", length);
    }

    public static String readString(ByteBuffer byteBuffer, String encoding, int length) {
        byte[] data = new byte[length];
        // Advances the buffer's position by length; if fewer bytes remain it throws
        // BufferUnderflowException and transfers nothing.
        byteBuffer.get(data, 0, length);
        return bytesToString(data, encoding);
    }

    public static String bytesToAscii(byte[] bytes) {
        return bytesToString(bytes, "ASCII");
    }

    public static String bytesToString(byte[] bytes, String encoding) {
        try {
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when the encoding name is not supported.
        return null;
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        // Upper-casing lets lowercase input match the table; the length is halved with integer
        // division, so an odd trailing character is ignored: "1a2" gives the single byte 0x1A.
        hex = hex.toUpperCase();
        int length = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] data = new byte[length];
        for (int index = 0; index < length; index++) {
            int position = index * 2;
            // Each pair becomes one byte, with the first character as the high nibble: "7F" gives
            // 7 << 4 | 15 = 0x7F.
            data[index] = (byte)(HEX_TABLE_UPPERCASE.indexOf(hexChars[position]) << 4 | HEX_TABLE_UPPERCASE.indexOf(hexChars[position + 1]));
        }
        return data;
    }

    public static void printMarker(String[] arg) {
        System.out.print("h");
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder(data.length * 2);
        for (byte entry : data) {
            // Masking after the shift drops the sign bits of negative bytes: (byte)0xFF >> 4 is
            // -1, and -1 & 0xf selects 'f', so {0A FF} becomes "0aff".
            stringBuilder.append(HEX_TABLE.charAt((entry >> 4) & 0xf)).append(HEX_TABLE.charAt(entry & 0xf));
        }
        return stringBuilder.toString();
    }

    public static String bytesToHexWithLength(byte[] data, int length) {
        StringBuilder stringBuilder = new StringBuilder(length * 2);
        // Only the first length bytes are written; a length larger than data.length throws
        // ArrayIndexOutOfBoundsException.
        for (int index = 0; index < length; index++) {
            byte entry = data[index];
            stringBuilder.append(HEX_TABLE.charAt((entry >> 4) & 0xf)).append(HEX_TABLE.charAt(entry & 0xf));
        }
        return stringBuilder.toString();
    }

    public static byte[] intToBytesLittleEndian(int value) {
        return intToBytesWithOrder(value, false);
    }

    public static byte[] asciiToBytes(String text) {
        return stringToBytes(text, "ASCII");
    }

    public static byte[] asciiToBytesFixed(String text, int length) {
        return stringToBytesFixed(text, "ASCII", length);
    }

    public static byte[] stringToBytes(String text, String encoding) {
        try {
            // Any exception, including the NullPointerException from a null text, is printed and
            // turned into a null result.
            return text.getBytes(encoding);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] stringToBytesFixed(String text, String encoding, int length) {
        byte[] data = new byte[length];
        if (text != null && text.length() > 0) {
            try {
                byte[] arrays = text.getBytes(encoding);
                // Copies at most length bytes, so longer text is cut and shorter text is
                // zero-padded: "ABC" with length 5 gives 41 42 43 00 00.
                System.arraycopy(arrays, 0, data, 0, arrays.length <= length ? arrays.length : length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public static byte[] readBytes(ByteBuffer byteBuffer, int length) {
        byte[] data = new byte[length];
        byteBuffer.get(data, 0, length);
        return data;
    }

    public static byte[] copyBytes(byte[] data, int offset, int length) {
        byte[] copy = new byte[length];
        // Throws IndexOutOfBoundsException when offset plus length runs past the end of data.
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }

    public static double readDouble(byte[] data, int offset) {
        return readDoubleWithOrder(data, offset, false);
    }

    public static double readDoubleWithOrder(byte[] data, int offset, boolean bigEndian) {
        return bigEndian ? readDoubleBigEndian(data, offset) : readDoubleLittleEndian(data, offset);
    }

    private static double readDoubleBigEndian(byte[] data, int offset) {
        // Reads the eight bytes as a long and reinterprets its bits as an IEEE 754 double, so no
        // numeric conversion takes place.
        return Double.longBitsToDouble(readLongBigEndian(data, offset));
    }

    private static double readDoubleLittleEndian(byte[] data, int offset) {
        return Double.longBitsToDouble(readLongLittleEndian(data, offset));
    }

    public static float readFloat(byte[] data, int offset) {
        return readFloatWithOrder(data, offset, false);
    }

    public static float readFloatWithOrder(byte[] data, int offset, boolean bigEndian) {
        return bigEndian ? readFloatBigEndian(data, offset) : readFloatLittleEndian(data, offset);
    }

    private static float readFloatBigEndian(byte[] data, int offset) {
        return Float.intBitsToFloat(readIntBigEndian(data, offset));
    }

    private static float readFloatLittleEndian(byte[] data, int offset) {
        return Float.intBitsToFloat(readIntLittleEndian(data, offset));
    }

    public static int readInt(byte[] data, int offset) {
        return readIntWithOrder(data, offset, false);
    }

    public static int readIntWithOrder(byte[] data, int offset, boolean bigEndian) {
        return bigEndian ? readIntBigEndian(data, offset) : readIntLittleEndian(data, offset);
    }

    private static int readIntBigEndian(byte[] data, int offset) {
        return bytesToInt(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
    }

    private static int readIntLittleEndian(byte[] data, int offset) {
        // Little-endian: {01 00 00 00} reads as 1 and {00 00 00 80} as Integer.MIN_VALUE.
        return bytesToInt(data[offset + 3], data[offset + 2], data[offset + 1], data[offset]);
    }

    public static long readLong(byte[] data, int offset) {
        return readLongWithOrder(data, offset, false);
    }

    public static long readLongWithOrder(byte[] data, int offset, boolean bigEndian) {
        return bigEndian ? readLongBigEndian(data, offset) : readLongLittleEndian(data, offset);
    }

    private static long readLongBigEndian(byte[] data, int offset) {
        return bytesToLong(data[offset], data[offset + 1], data[offset + 2], data[offset + 3], data[offset + 4], data[offset + 5], data[offset + 6], data[offset + 7]);
    }

    private static int bytesToInt(byte b3, byte b2, byte b1, byte b0) {
        // Each byte is masked to 0..255 before shifting, so a negative byte cannot spread its sign
        // bits across the higher positions.
        return ((b3 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | ((b0 & 0xFF) << 0);
    }

    private static long bytesToLong(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) {
        // Assembles b7 as the most significant byte; the order of the OR terms does not matter.
        return ((b6 & 0xFFL) << 48) | ((b7 & 0xFFL) << 56) | ((b5 & 0xFFL) << 40) | ((b4 & 0xFFL) << 32) | ((b3 & 0xFFL) << 24) | ((b2 & 0xFFL) << 16) | ((b1 & 0xFFL) << 8) | ((b0 & 0xFFL) << 0);
    }

    private static short bytesToShort(byte high, byte low) {
        // high is not masked, so its sign fills the high bits before the cast truncates to 16 bits.
        return (short)(high << 8 | (low & 0xff));
    }

    public static byte[] intToBytesWithOrder(int value, boolean bigEndian) {
        byte[] data = new byte[4];
        if (bigEndian) {
            // Big-endian puts the most significant byte first: 0x12345678 gives 12 34 56 78, while
            // the little-endian branch gives 78 56 34 12.
            data[3] = (byte)(value & 0xff);
            data[2] = (byte)((value >> 8) & 0xff);
            data[1] = (byte)((value >> 16) & 0xff);
            data[0] = (byte)((value >> 24) & 0xff);
        } else {
            data[0] = (byte)(value & 0xff);
            data[1] = (byte)((value >> 8) & 0xff);
            data[2] = (byte)((value >> 16) & 0xff);
            data[3] = (byte)((value >> 24) & 0xff);
        }
        return data;
    }

    public static byte[] shortToBytes(short value, boolean bigEndian) {
        byte[] data = new byte[2];
        if (bigEndian) {
            // Same layout for two bytes: (short)0x1234 gives 12 34 big-endian and 34 12
            // little-endian.
            data[1] = (byte)(value & 0xff);
            data[0] = (byte)((value >> 8) & 0xff);
        } else {
            data[0] = (byte)(value & 0xff);
            data[1] = (byte)((value >> 8) & 0xff);
        }
        return data;
    }
}
