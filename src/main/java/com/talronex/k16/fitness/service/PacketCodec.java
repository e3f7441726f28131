/*
 * Converts between byte frames and packet objects. A frame starts with a zero byte, a marker byte,
 * the protocol byte, a body length n, its bitwise complement, and one more header byte (1 for
 * config, 3 for limit). The body follows, and the checksum sits at index n+5: it is the XOR of
 * bytes 2 to n+4, either as one byte or split into high and low nibbles. decodeStatus turns
 * incoming status frames into StatusPacket objects, encodeConfig and encodeLimit build outgoing
 * frames, and frameLength and checkCrc let callers validate raw buffers.
 */
package com.talronex.k16.fitness.service;

import com.talronex.common.utils.ByteUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import static com.talronex.k16.fitness.service.Packet.*;

class PacketCodec {

    static final int MODE_QUERY = 1;
    static final int MODE_SET = 2;

    /**
     * Outgoing frames put HEAD_BYTE_1 after the leading zero, while frameLength expects
     * HEAD_BYTE_2 in that position.
     */
    static final byte HEAD_BYTE_1 = (byte) 0xF2;
    static final byte HEAD_BYTE_2 = (byte) 0xFB;

    /**
     * applyStatus maps both the protocol numbers 1–3 and the address bytes 0xA1–0xA3 to gears 30,
     * 80 and 100.
     */
    static final int PROTOCOL_30 = 1;
    static final int PROTOCOL_80 = 2;
    static final int PROTOCOL_100 = 3;

    static final int ADDR_GEAR_30 = 0xA1;
    static final int ADDR_GEAR_80 = 0xA2;
    static final int ADDR_GEAR_100 = 0xA3;


    @Retention(RetentionPolicy.SOURCE)
    @interface FrameMarker {
    }

    /**
     * XORs the bytes from index 2 up to, but not including, start+5, where start is the body
     * length; e.g. start 10 covers indices 2 to 14, leaving out the two leading bytes.
     */
    private static byte checksum(byte[] buffer, int start) {
        int end = start + 5;
        byte checksum = 0;
        for (int i = 2; i < end; i++) {
            checksum ^= buffer[i];
        }
        return checksum;
    }

    /**
     * 尝试获取帧数据的长度，如果不是有效的帧返回 -1，如果获取到的帧数据不足一帧的长度将返回0。
     * <ul>
     * <li>-2 : incorrect param.</li>
     * <li>0 : incomplete.</li>
     * <li>-1 : incorrect head frame.</li>
     * <li>n : frame length.</li>
     * </ul>
     *
     */
    public static int frameLength(byte[] buffer, int packetStart, int remaining) {
        if (buffer == null || remaining < HEADER_LENGTH) return -2;
        // Incoming frames must begin with a zero byte followed by HEAD_BYTE_2.
        if (buffer[packetStart] != 0) return -1;
        if (buffer[packetStart + 1] != HEAD_BYTE_2) return -1;

        // The byte is signed, and ~ works on the promoted int, so 18 (0x12) pairs with 0xED
        // because ~(byte)0xED equals 18.
        int length = buffer[packetStart + OFFSET_LENGTH];
        if (length != ~buffer[packetStart + OFFSET_LENGTH + 1]) return -1;
        // Adds the six header bytes to get the full frame size; a result of 0 tells the caller to
        // wait for more bytes.
        length += HEADER_LENGTH;
        return length <= remaining ? length : 0;
    }

    @Deprecated
    public static boolean isValidFrame(byte[] buffer) {
        // Unlike frameLength, this requires the buffer to be exactly one frame: the length byte
        // must equal the buffer length minus 6 and be the complement of byte 4.
        if (buffer == null || buffer.length < HEADER_LENGTH)
            return false;

        byte bodyLength = buffer[3];
        if (bodyLength != buffer.length - HEADER_LENGTH) {
            // invalid data.
            return false;
        }
        return bodyLength == ~buffer[4];
    }


    /**
     * 检测CRC
     *
     * @return 是否为hex类型的CRC. 0表示无效数据，1表示security的非hex类型CRC；2表示hex类型CRC
     */
    public static int checkCrc(byte[] buffer, int start) {
        if (buffer == null || start < 0 || buffer.length <= start + 5) {
            return 0;
        }
        int end = start + 5;
        // Accepts the frame without computing a checksum when the protocol byte is nonzero and the
        // checksum slot holds 1, as long as the buffer ends there or the next byte is 0xFF.
        boolean security = (buffer[2] & 0xFF) > 0 && buffer[end] == 1;
        if (security && buffer.length != end + 1 && buffer[end + 1] != (byte) 0xFF) {
            security = false;
        }
        if (security) return 1;

        // Hex form: the high nibble sits at end and the low nibble at end+1, and the buffer must
        // be exactly end+2 bytes; e.g. checksum 0x5C arrives as 0x05, 0x0C.
        byte checksum = checksum(buffer, start);
        if (buffer[end] == (byte) ((checksum & 0xFF) >> 4) &&
                buffer.length == end + 2 &&
                buffer[end + 1] == (byte) (checksum & 0x0F)
        ) {
            return 2;
        }

        // Plain form: the single byte at end equals the XOR; any bytes after it are not checked.
        if (buffer[end] == checksum) {
            return 1;
        }


        return 0;
    }

    /**
     * 最小长度为10
     * 当crc为0时，表示数据不一致。
     */
    public static StatusPacket decodeStatus(byte[] buffer) {
        StatusPacket packet = new StatusPacket();
        if (buffer == null || buffer.length <= OFFSET_LENGTH) {
            packet.error = "Check status length error.";
            return packet;
        }
        // The length is read as a signed byte, so values above 127 turn negative and checkCrc
        // rejects them; checkCrc also ensures buffer.length > length+5, which keeps every read
        // below within range.
        int length = buffer[OFFSET_LENGTH];
        int crc = checkCrc(buffer, length);
        if (crc == 0) {
            packet.error = "Check packet crc error.";
            return packet;
        } else {
            packet.hexChecksum = crc == 2;
        }

        packet.setProtocol(buffer[OFFSET_PROTOCOL]);

        //有数据长度？
        if (length >= 4) {
            DeviceStatus status = new DeviceStatus();
            int offset = HEADER_LENGTH;
            // Power counts as on when the first body byte is 1 or 0xE1.
            status.powerOn = buffer[offset] == 1 || buffer[offset] == (byte) 0xE1;
            status.mode = buffer[++offset] & 0xFF;
            if (length >= 6) {
                int verH = buffer[++offset] & 0xFF;
                int verL = buffer[++offset] & 0xFF;
                int verS = buffer[++offset] & 0xFF;
                // Three zero bytes give an empty version; otherwise, e.g., 1, 2, 10 formats as
                // H01.02.10.
                if (verH + verL + verS == 0) {
                    status.version = "";
                } else {
                    status.version = String.format(Locale.ENGLISH, "H%02d.%02d.%02d", verH, verL, verS);
                }
            }

            // Needs at least 15 because the reads below reach index 19, just before the checksum
            // at length+5 = 20.
            if (length >= 15) {
                // Time occupies indices 11 and 12, so the offset then jumps by two to the battery
                // byte at 13.
                status.time = ByteUtils.readShortWithOrder(buffer, ++offset, true);
                status.batteryLevel = buffer[offset += 2] & 0xFF;

                status.gearSetting = buffer[++offset] & 0xFF;
                status.strengthA = buffer[++offset] & 0xFF;
                status.strengthB = buffer[++offset] & 0xFF;
                status.frequency = buffer[++offset] & 0xFF;
                status.pulseWidth = buffer[++offset] & 0xFF;
                status.strengthC = buffer[++offset] & 0xFF;
            }

            packet.status = status;
            packet.valid = true;
        } else {
            packet.error = "Check status length error.";
        }

        return packet;
    }

    /**
     * Builds the header with body length 10 (complement 0xF5) and command 3, then limit1 as a
     * big-endian short, limit2 as one byte, and the two date triples, with each value cut to a
     * byte.
     */
    public static byte[] encodeLimit(LimitPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(packet.getLength());
        setBigEndian(buffer);
        buffer.put((byte) 0);
        buffer.put(HEAD_BYTE_1);

        buffer.put(packet.getProtocol());

        //data length
        buffer.put((byte) 10);
        buffer.put((byte) 0xF5);
        buffer.put((byte) 3);

        //data begin
        buffer.putShort((short) packet.getLimit1());
        buffer.put((byte) packet.getLimit2());

        buffer.put((byte) packet.getYear());
        buffer.put((byte) packet.getMonth());
        buffer.put((byte) packet.getDay());

        buffer.put((byte) packet.getUpdateYear());
        buffer.put((byte) packet.getUpdateMonth());
        buffer.put((byte) packet.getUpdateDay());
        //data end;

        byte[] data = buffer.array();
        // Start 10 is the body length, so the XOR covers indices 2 to 14 and is written at 15, or
        // at 15 and 16 in hex form.
        byte checksum = checksum(data, 10);
        if (packet.hexChecksum) {
            data[data.length - 2] = (byte) ((checksum & 0xFF) >> 4);
            data[data.length - 1] = (byte) (checksum & 0x0F);
        } else {
            data[data.length - 1] = checksum;
        }

        return data;
    }

    private static void setBigEndian(ByteBuffer buffer) {
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Builds the header with body length 18 (complement 0xED) and command 1, then 17 body bytes:
     * two switch bytes, ten strengths, frequency, pulse width and the main switch.
     */
    public static byte[] encodeConfig(ConfigPacket packet) {
        DeviceConfig config = packet.getConfig();
        ByteBuffer buffer = ByteBuffer.allocate(packet.getLength());
        setBigEndian(buffer);
        buffer.put((byte) 0);
        buffer.put(HEAD_BYTE_1);

        buffer.put(packet.getProtocol());

        //data length
        buffer.put((byte) 18);
        buffer.put((byte) 0xED);
        buffer.put((byte) 1);

        // 开关位：第一个字节为通道6~9，第二个字节为通道0~5
        int high = 0;
        int low = 0;
        // Channels 0–5 map to bits 0–5 of low, and channels 6–9 map to bits 0–3 of high; e.g.
        // channels 1 and 7 enabled give low 0x02 and high 0x02.
        for (int i = 0; i < 10; i++) {
            if (config.getSwitchEx(i)) {
                if (i < 6) {
                    low |= (int) Math.pow(2, i);
                } else {
                    high |= (int) Math.pow(2, i - 6);
                }
            }
        }

        buffer.put((byte) high);
        buffer.put((byte) low);
        for (int i = 0; i < 10; i++) {
            // One strength byte per channel, in channel order 0 to 9.
            buffer.put(config.getStrength(i));
        }

        //Frequency and pulse
        byte[] data = ByteUtils.shortToBytes(config.getFrequency(), true);
        // Each of the two bytes is capped at 0xFD on its own, so a byte of 0xFF becomes 0xFD while
        // the other byte stays unchanged.
        if((data[0] & 0xFF) > 0xFD)data[0] = (byte)0xFD;
        if((data[1] & 0xFF) > 0xFD)data[1] = (byte)0xFD;
        buffer.put(data[0]);
        buffer.put(data[1]);

        data = ByteUtils.shortToBytes(config.getPulseWidth(), true);
        if((data[0] & 0xFF) > 0xFD)data[0] = (byte)0xFD;
        if((data[1] & 0xFF) > 0xFD)data[1] = (byte)0xFD;
        buffer.put(data[0]);
        buffer.put(data[1]);


        //主开关。
        buffer.put((byte) (config.getMainSwitch() ? 0xAE : 0xEC));
        data = buffer.array();
        // OFFSET_CHECKSUM+13 equals the body length 18, so the XOR covers indices 2 to 22 and is
        // written at 23, or at 23 and 24 in hex form.
        byte checksum = checksum(data, OFFSET_CHECKSUM + 13);
        if(packet.hexChecksum){
            data[data.length -2] = (byte)((checksum & 0xFF) >> 4);
            data[data.length -1] = (byte)(checksum & 0x0F);
        }else{
            data[data.length - 1] = checksum;
        }

        return data;
    }

}
