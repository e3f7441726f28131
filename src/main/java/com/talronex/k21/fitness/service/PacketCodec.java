/*
 * Builds and checks the byte frames exchanged with the device. Outgoing frames start with 0x00
 * 0xF8, then the protocol byte, the payload length, that length's bitwise complement, a type byte,
 * the rest of the payload and an XOR checksum. In the extended form the checksum is split into two
 * nibble bytes. Incoming frames are located by findFrameLength on a 0x00 0xFA header, classified
 * by checkFrameType and decoded by parseStatus. The three encoders fill fixed layouts sized by the
 * packet's getLength.
 */
package com.talronex.k21.fitness.service;

import androidx.annotation.IntDef;

import com.talronex.common.utils.ByteUtils;
import com.talronex.common.utils.JsonUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * packet codec.
 */
class PacketCodec {
    static final int CODE_ONE_ALT = 1;
    static final int CODE_ONE = 1;
    static final int CODE_TWO = 2;
    static final int CODE_161 = 161;
    /**
     * Protocol bytes that FitnessService accepts in status frames: 0x20 maps to gear 80 and 0x2D
     * to gear 100.
     */
    static final int ADDRESS_32 = 0x20;
    public static final int ADDRESS_45 = 0x2D;
    /**
     * 0xF8 is the second byte of frames this class writes; 0xFA is the second byte findFrameLength
     * expects in received frames.
     */
    static final byte HEADER_FIRST = (byte) 0xF8;
    static final byte HEADER_SECOND = (byte) 0xFA;

    /**
     * The nonzero results of checkFrameType: 1 means a one-byte checksum, 2 means the checksum is
     * split over two nibble bytes.
     */
    @IntDef({
            CODE_ONE, CODE_TWO
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface FrameMarker {
    }

    /**
     * XORs indices 2 through addressesIndex+4 inclusive: protocol, length, complement and payload,
     * leaving out the leading 0x00, the header byte and the checksum slot. For a config frame
     * addressesIndex is 18, which covers indices 2 to 22.
     */
    private static byte computeChecksum(byte[] buffer, int addressesIndex) {
        int checksumInt = 0;
        for (int i = 2; i < addressesIndex + 5; i++) {
            checksumInt ^= buffer[i] & 0xFF;
        }
        return (byte) checksumInt;
    }

    /**
     * Returns the total frame length (payload length plus 6) if targetPos bytes are enough. It
     * returns 0 when the header is valid but more bytes are needed, -1 when rangeEnd does not
     * start a valid header, and -2 for a null buffer or targetPos below 6. Example: length 0x0F
     * with complement 0xF0 gives 21, and with targetPos 20 the result is 0.
     */
    public static int findFrameLength(byte[] buffer, int rangeEnd, int targetPos) {
        if (buffer == null || targetPos < 6) {
            return -2;
        }
        if (buffer[rangeEnd] == 0x00 && buffer[rangeEnd + 1] == HEADER_SECOND) {
            int addrLen = buffer[rangeEnd + 3];
            int checkLen = buffer[rangeEnd + 4];
            // Byte 3 and byte 4 must be bitwise complements, for example 0x0A and 0xF5.
            if ((addrLen & 0xFF) == (0xFF ^ (checkLen & 0xFF))) {
                int frameLen = addrLen + 6;
                if (frameLen <= targetPos) {
                    return frameLen;
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * Checks a whole buffer: byte 3 must equal the byte count minus six, and byte 4 its
     * complement. XOR with all ones gives the signed complement, so 10 matches byte 4 read as
     * 0xF5, which is -11.
     */
    @Deprecated
    public static boolean isValidFrame(byte[] buffer) {
        if (buffer == null || buffer.length < 6) {
            return false;
        }
        int length = buffer[3];
        return length == buffer.length - 6 && (length ^ 0xFFFFFFFF) == buffer[4];
    }

    // 校验失败返回0，校验和拆为高低四位时返回2，否则返回1
    @FrameMarker
    public static int checkFrameType(byte[] buffer, int frameLength) {
        // frameLength is the payload length from byte 3, so the checksum sits at frameLength+5. A
        // negative length or a checksum index past the end returns 0, which also keeps
        // parseStatus's later reads inside the buffer.
        int crcIndex = frameLength + 5;
        if (buffer == null || frameLength < 0 || crcIndex >= buffer.length) {
            return 0;
        }
        // A frame with a nonzero protocol byte, a checksum slot holding 1, and either nothing
        // after it or a following 0xFF, is accepted as type 1 without computing the checksum.
        if ((buffer[2] & 0xFF) > 0 && buffer[crcIndex] == 1) {
            if (buffer.length == crcIndex + 1 || buffer[crcIndex + 1] == (byte) 0xFF) {
                return CODE_ONE;
            }
        }
        byte computed = computeChecksum(buffer, frameLength);
        // The split form needs the buffer to end exactly after both nibble bytes; for example,
        // checksum 0xA7 must appear as 0x0A then 0x07.
        if (buffer[crcIndex] == (byte) ((computed & 0xFF) >> 4) && buffer.length == crcIndex + 2 &&
                buffer[crcIndex + 1] == (byte) (computed & 0x0F)) {
            return CODE_TWO;
        } else if (buffer[crcIndex] == computed) {
            return CODE_ONE;
        }
        return 0;
    }

    /**
     * Never returns null. On failure message is set and valid stays false, so callers check
     * isValid. The payload length L from byte 3 decides which fields are present: the power flag
     * and power from L 4, the firmware date from L 6, and count through battery from L 15.
     */
    public static StatusPacket parseStatus(byte[] buffer) {
        StatusPacket packet = new StatusPacket();
        if (buffer == null || buffer.length < 6) {
            packet.message = "Check status length error.";
            return packet;
        }
        int lengthIndex = buffer[3];
        @FrameMarker
        int frameType = checkFrameType(buffer, lengthIndex);
        if (frameType == 0) {
            packet.message = "Check packet crc error.";
            return packet;
        }
        packet.extended = frameType == 2;
        packet.setProtocol(buffer[2]);
        if (lengthIndex >= 4) {
            StatusInfo status = new StatusInfo();
            // 0xE1也视为开启
            status.powerOn = buffer[6] == 1 || buffer[6] == -31;
            // offset moves by pre-increment: the date is at bytes 8 to 10, count at 11 and 12,
            // gear at 13, then pulse, speed, distance, calories, time and battery at 14 to 19.
            int offset = 7;
            status.power = buffer[offset] & 0xFF;
            // 长度不小于6时才包含固件版本号
            if (lengthIndex >= 6) {
                int year = buffer[++offset] & 0xFF;
                int month = buffer[++offset] & 0xFF;
                int day = buffer[++offset] & 0xFF;
                // All-zero date bytes give an empty version; otherwise bytes 1, 2 and 3 give
                // H01.02.03.
                status.firmwareVersion = (year + month + day) == 0 ?
                        "" : String.format(Locale.ENGLISH, "H%02d.%02d.%02d", year, month, day);
            }
            // 长度不小于15时包含次数等数据，次数占两个字节
            if (lengthIndex >= 15) {
                status.count = ByteUtils.readShortWithOrder(buffer, ++offset, true);
                offset += 2;
                status.gear = buffer[offset] & 0xFF;
                status.pulse = buffer[++offset] & 0xFF;
                status.speed = buffer[++offset] & 0xFF;
                status.distance = buffer[++offset] & 0xFF;
                status.calories = buffer[++offset] & 0xFF;
                status.time = buffer[++offset] & 0xFF;
                status.battery = buffer[++offset] & 0xFF;
            }
            packet.status = status;
            packet.valid = true;
        } else {
            packet.message = "Check status length error.";
        }
        return packet;
    }

    /**
     * Writes 15 bytes: header, protocol, length 10 and its complement 0xF5, type 3, the left limit
     * as a big-endian short, the right limit byte, then start and end year, month and day.
     * allocate leaves the tail zero until the checksum fills it.
     */
    public static byte[] encodeTimeSync(TimeSyncPacket packet) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(packet.getLength());
        setBigEndian(byteBuffer);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(HEADER_FIRST);
        byteBuffer.put(packet.getProtocol());
        byteBuffer.put(TimeSyncPacket.CODE_TEN);
        byteBuffer.put((byte) 0xF5);
        byteBuffer.put((byte) 0x03);
        byteBuffer.putShort((short) packet.getLimitLeft());
        byteBuffer.put((byte) packet.getLimitRight());
        byteBuffer.put((byte) packet.getStartYear());
        byteBuffer.put((byte) packet.getStartMonth());
        byteBuffer.put((byte) packet.getStartDay());
        byteBuffer.put((byte) packet.getEndYear());
        byteBuffer.put((byte) packet.getEndMonth());
        byteBuffer.put((byte) packet.getEndDay());
        byte[] data = byteBuffer.array();
        byte crcByte = computeChecksum(data, TimeSyncPacket.CODE_TEN);
        if (packet.extended) {
            data[data.length - 2] = (byte) ((crcByte & 0xFF) >> 4);
            data[data.length - 1] = (byte) (crcByte & 0x0F);
        } else {
            data[data.length - 1] = crcByte;
        }
        return data;
    }

    /**
     * Uses the same 24-byte layout as encodeConfig, with zero masks, strengths and mode bytes and
     * a switch byte of 0xEC. No config is attached, so extended stays false and the single
     * checksum byte goes in the last index.
     */
    public static byte[] encodeQuery(int protocol) {
        ConfigPacket packet = new ConfigPacket();
        packet.setProtocol((byte) protocol);
        ByteBuffer byteBuffer = ByteBuffer.allocate(packet.getLength());
        setBigEndian(byteBuffer);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(HEADER_FIRST);
        byteBuffer.put(packet.getProtocol());
        byteBuffer.put(ConfigPacket.CODE_EIGHTEEN);
        byteBuffer.put((byte) 0xED);
        byteBuffer.put((byte) 0x01);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);
        for (int i = 0; i < 10; i++) {
            byteBuffer.put((byte) 0x00);
        }
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) 0xEC);
        byte[] data = byteBuffer.array();
        byte crcByte = computeChecksum(data, ConfigPacket.CODE_EIGHTEEN);
        if (packet.extended) {
            data[data.length - 2] = (byte) ((crcByte & 0xFF) >> 4);
            data[data.length - 1] = (byte) (crcByte & 0x0F);
        } else {
            data[data.length - 1] = crcByte;
        }
        return data;
    }

    /**
     * The packet must carry a config. After type 0x01 come the high and low channel masks, ten
     * strength bytes, the mode value and mode parameter at two bytes each, the switch byte and the
     * checksum.
     */
    public static byte[] encodeConfig(ConfigPacket packet) {
        DeviceConfig config = packet.getConfig();
        ByteBuffer byteBuffer = ByteBuffer.allocate(packet.getLength());
        setBigEndian(byteBuffer);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(HEADER_FIRST);
        byteBuffer.put(packet.getProtocol());
        byteBuffer.put(ConfigPacket.CODE_EIGHTEEN);
        byteBuffer.put((byte) 0xED);
        byteBuffer.put((byte) 0x01);
        int highChannelMask = 0;
        int lowChannelMask = 0;
        // Channels 0 to 5 set bits 0 to 5 of the low mask, and channels 6 to 9 set bits 0 to 3 of
        // the high mask. For example, channels 0, 2 and 7 give low 5 and high 2.
        for (int i = 0; i < 10; i++) {
            if (config.canOutput(i)) {
                if (i < 6) {
                    lowChannelMask |= (int) Math.pow(2, i);
                } else {
                    highChannelMask |= (int) Math.pow(2, i - 6);
                }
            }
        }
        byteBuffer.put((byte) highChannelMask);
        byteBuffer.put((byte) lowChannelMask);
        // A strength above the channel's set value is still sent as it is; the check only writes a
        // log line.
        for (int i = 0; i < 10; i++) {
            byte strength = config.getScaledStrength(i);
            if (strength > config.getStrength(i)) {
                FitnessService.writeLog("第" + (i + 1) + "部分强度超出设定值。" + JsonUtils.toJson(config.getMode()));
            }
            byteBuffer.put(strength);
        }
        short modeValue = config.getModeValue();
        if (config.getMode() != null && modeValue > config.getMode().getTargetLevel()) {
            FitnessService.writeLog("频率" + modeValue + "超出了最大值。" + JsonUtils.toJson(config.getMode()));
        }
        // 字节值不超过0xFD
        byte[] levelPosition = ByteUtils.shortToBytes(modeValue,true);
        // Each byte is capped separately, so bytes 0x01 0xFF go out as 0x01 0xFD.
        int firstPosition = levelPosition[0] & 0xFF;
        int firstPositionStatus = firstPosition > 0xFD ? 0xFD : firstPosition;
        byteBuffer.put((byte) firstPositionStatus);
        int secondPositionStatus = levelPosition[1] & 0xFF;
        byteBuffer.put((byte) (secondPositionStatus > 0xFD ? 0xFD : secondPositionStatus));
        levelPosition = ByteUtils.shortToBytes(config.getModeParam(),true);
        firstPositionStatus = levelPosition[0] & 0xFF;
        firstPositionStatus = firstPositionStatus > 0xFD ? 0xFD : firstPositionStatus;
        secondPositionStatus = levelPosition[1] & 0xFF;
        secondPositionStatus = secondPositionStatus > 0xFD ? 0xFD : secondPositionStatus;
        byteBuffer.put((byte) firstPositionStatus);
        byteBuffer.put((byte) secondPositionStatus);
        // 0xAE means the main switch is on and 0xEC means it is off.
        byteBuffer.put((byte) (config.getMainSwitch() ? 0xAE : 0xEC));
        byte[] data = byteBuffer.array();
        byte crcByte = computeChecksum(data, ConfigPacket.CODE_EIGHTEEN);
        // Extended frames are one byte longer, so the checksum's two nibbles take the last two
        // slots.
        if (packet.extended) {
            data[data.length - 2] = (byte) ((crcByte & 0xFF) >> 4);
            data[data.length - 1] = (byte) (crcByte & 0x0F);
        } else {
            data[data.length - 1] = crcByte;
        }
        return data;
    }

    private static void setBigEndian(ByteBuffer buffer) {
        buffer.order(ByteOrder.BIG_ENDIAN);
    }
}
