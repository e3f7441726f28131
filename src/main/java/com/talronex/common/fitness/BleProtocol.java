package com.talronex.common.fitness;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("NullableProblems")
public class BleProtocol {

    @Retention(RetentionPolicy.SOURCE)
    @interface PacketFlag {
    }

    static final int CHECKSUM_SINGLE = 1;
    static final int CHECKSUM_SPLIT = 2;

    public static final int CODE_01 = 1;
    public static final int CODE_02 = 2;
    public static final int CODE_03 = 3;
    public static final int CODE_A1 = 0xa1;
    public static final int CODE_A3 = 0xa3;
    public static final int CODE_20 = 0x20;
    public static final int CODE_2D = 0x2d;
    public static final int CODE_04 = 4;
    public static final int CODE_05 = 5;

    /**
     * A frame starts with 0x00, carries its payload length at offset 3 followed by the
     * complement of that length, and is payload length + 6 bytes long.
     *
     * @param available number of bytes available from offset
     * @return frame length, 0 if the frame is incomplete, -1 if no frame starts at offset,
     * -2 if the buffer is null or fewer than 6 bytes are available
     */
    public static int findFrameLength(byte[] buffer, int offset, int available) {
        if (buffer == null || available < 6) {
            return -2;
        }

        if (buffer[offset] == 0
                && (~buffer[offset+3]) == buffer[offset+4]) {
            int len = (buffer[offset+3] & 0xff) + 6;
            if (len <= available) {
                return len;
            }
            return 0;
        }

        return -1;
    }

    /**
     * XOR checksum over the bytes from index 2 up to headerOffset + 4.
     * @param data packet data, a frame starting at index 0
     * @param headerOffset the frame's length byte L (byte 3), as the product parsers pass it
     */
    private static byte computeChecksum(byte[] data, int headerOffset){
        int checksum = 0;
        for (int i=2; i < headerOffset + 5; i++){
            checksum ^= data[i];
        }
        return (byte)checksum;
    }

    /**
     * Returns CHECKSUM_SINGLE, CHECKSUM_SPLIT or 0 for a frame starting at index 0 whose length
     * byte L is passed as offset, so data[offset + 5] is the checksum byte and data[2] the protocol.
     */
    public static int detectPacketType(byte[] data, int offset) {
        int cmd = data[offset+5];
        int protocol = data[2] & 0xFF;		// Unsigned
        if ((protocol > 0) && (cmd == 1) && (data.length == offset+6 || data[offset+6] == (byte)0xff)) {
            return CHECKSUM_SINGLE;
        }

        byte checksumByte = computeChecksum(data, offset);
        // Checksum split into high and low nibble over two bytes
        if ((data[offset+5] == ((checksumByte & 0xFF) >> 4)) && (data.length == offset+7)
                && (data[offset+6] == (checksumByte & 0xF)))
            return CHECKSUM_SPLIT;

        if (data[offset+5] == checksumByte) {
            return CHECKSUM_SINGLE;
        }


        return 0;
    }

    private static void setBigEndian(ByteBuffer buffer) {
        buffer.order(ByteOrder.BIG_ENDIAN);
    }
}
