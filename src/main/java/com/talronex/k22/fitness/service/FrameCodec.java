/*
 * Builds outgoing frames and decodes incoming status frames for the device's byte protocol. A
 * reader calls parseFrameLength to find a complete frame in a buffer, then parseStatus, which
 * checks the checksum through verifyChecksum and fills a StatusPacket. Each encoder writes the
 * header 0x00 0xF3, then the protocol, the data length and its complement, then the body. It ends
 * with the XOR from computeChecksum, stored as one byte, or as a high nibble and a low nibble when
 * the packet's splitChecksum is set. parseStatus records in splitChecksum which checksum form the
 * peer used.
 */
package com.talronex.k22.fitness.service;

import com.talronex.common.utils.ByteUtils;
import com.talronex.common.utils.JsonUtils;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * K22 设备帧协议编解码器
 * <p>
 * 所有帧均为大端序（高字节在前），下发帧头为 0x00 0xF3，上报帧头为 0x00 0xFC
 * <p>
 * 状态帧（下位机 → 上位机）布局：
 * <pre>
 * [0-1]   0x00 0xFC
 * [2]     协议号
 * [3]     数据长度
 * [4]     ~数据长度（反码）
 * [6]     连接状态
 * [7]     等级
 * [8-10]  固件版本
 * [11]    型号
 * [12-17] 序列号（6 字节）
 * [20-21] 强度加、减按键
 * 末尾     校验和（或双字节形式）
 * </pre>
 * <p>
 * 配置帧（上位机 → 下位机）长度 = 22 字节（双字节校验时 23 字节）
 * <p>
 * 数据帧（上位机 → 下位机）长度 = 14 字节（双字节校验时 15 字节）
 */
class FrameCodec {

    /**
     * HEADER_BYTE is the second byte of outgoing frames, and FRAME_MARK is the second byte of
     * incoming status frames.
     */
    static final byte HEADER_BYTE = (byte) 0xF3;
    static final byte FRAME_MARK = (byte) 0xFC;
    static final int CHANNEL_FLAG = 161;

    static final int MODE_SINGLE = 1;
    static final int MODE_DUAL = 2;

    static final int VERSION = 1;

    static final int STATUS_MIN_LENGTH = 4;

    static final int CONFIG_MIN_LENGTH = 5;


    /**
     * 计算校验和（XOR，从索引 2 到 4+len，不含最后一个字节）
     */
    private static byte computeChecksum(byte[] data, int dataLength) {
        int checksum = 0;
        // With dataLength n, the XOR covers bytes 2 through n+4: protocol,
        // length, inverted length and the n data bytes, stopping just before the checksum byte.
        int endIndex = 5 + dataLength;

        // Starting at 2 leaves the two header bytes out of the XOR.
        for (int i = 2; i < endIndex; ++i) {
            checksum ^= data[i];
        }

        // Sign extension only touches the upper bits of the int, so the low 8 bits kept by the
        // cast are the plain byte XOR.
        return (byte) checksum;
    }

    /**
     * 检查帧头和结构是否合法，返回帧总长度或状态码
     *
     * @return <0 为错误码，0 为数据不足，>0 为帧总长度
     */
    public static int parseFrameLength(byte[] message, int startIndex, int length) {
        // Six bytes is the smallest frame: two header bytes, the protocol, the length, its
        // complement and one checksum byte.
        if (message == null || length < 6) return -2;

        // -1 means the bytes at startIndex are not the 0x00 0xFC status header.
        if (message[startIndex] != 0 || message[startIndex + 1] != FRAME_MARK) return -1;

        byte frameLen = message[3 + startIndex];
        // The ~ operator works on the promoted int. For example, length 4 gives ~4 = -5, which
        // equals the signed byte 0xFB that must follow it.
        if (~frameLen != message[3 + startIndex + 1]) return -1;
        // Example: a data length of 4 gives a 10-byte frame, which matches StatusPacket's
        // single-checksum frame length.
        int totalLen = frameLen + 6; // 帧头(2) + 协议号(1) + 长度(1) + 反码(1) + 校验(1)
        // A result of 0 means the buffer does not yet hold the whole frame, so more bytes are
        // needed.
        return totalLen <= length ? totalLen : 0;
    }

    @Deprecated
    public static boolean isValidFrame(byte[] message) {
        if (message == null || message.length < 6) return false;

        byte frameLen = message[3];
        // The array has to be exactly one frame that starts at index 0, with no bytes before or
        // after it.
        return frameLen == message.length - 6 && ~frameLen == message[4];
    }

    /**
     * 验证校验和（区分普通校验和和双字节形式）
     *
     * @return 0=失败, 1=普通校验和, 2=双字节校验和
     */
    public static int verifyChecksum(byte[] message, int dataLength) {
        // With dataLength n, the checksum byte comes right after the n data
        // bytes, at index n+5.
        int checksumIndex = 5 + dataLength;
        // 协议号不为 0 且校验位为 1，并位于帧尾或其后为 0xFF 时直接视为通过
        if ((message[2] & 0xFF) > 0 && message[checksumIndex] == 1 && (message.length == checksumIndex + 1 || message[checksumIndex + 1] == -1))
            return 1;

        // The two-byte form only matches when the array ends right after both bytes. For example,
        // checksum 0xA7 must be sent as 0x0A and then 0x07.
        byte checksum = computeChecksum(message, dataLength);
        // Masking with 255 before the shift stops a negative byte from sign-extending into the
        // high nibble.
        if (message[checksumIndex] == (byte) ((checksum & 255) >> 4) && message.length == checksumIndex + 2 && message[checksumIndex + 1] == (byte) (checksum & 15))
            return 2;
        // Otherwise the byte at checksumIndex has to equal the XOR itself, whatever follows it.
        return message[checksumIndex] == checksum ? 1 : 0;
    }

    /**
     * 解析状态帧数据，返回包含设备状态信息的 StatusPacket
     */
    public static StatusPacket parseStatus(byte[] message) {
        // When a check fails, only errorMessage is set: status stays null and enabled is not set.
        StatusPacket packet = new StatusPacket();
        byte dataLen = message[3];
        // With n data bytes, the data area runs from index 5 to n+4. Each length check below makes
        // sure the fields it reads lie inside that area.
        int checksumResult = verifyChecksum(message, dataLen);

        if (checksumResult == 0) {
            packet.errorMessage = "Check packet crc error.";
            return packet;
        }

        // Setting splitChecksum when the peer used two-byte checksums lets replies take the
        // same form.
        packet.splitChecksum = (checksumResult == 2);
        packet.setProtocol(message[2]);

        // Four data bytes reach index 8, enough for the connection byte (6) and the level byte
        // (7).
        if (dataLen >= 4) {
            DeviceStatus status = new DeviceStatus();
            status.connected = (message[6] == 1) || (message[6] == -31);  // 1 or 0xE1 as signed byte
            // Masking with 255 reads the level as 0–255 instead of a signed byte.
            status.level = message[7] & 255;

            // Six data bytes reach index 10, the last firmware byte.
            if (dataLen >= 6) {
                int fwMajor = message[8] & 255;
                int fwMinor = message[9] & 255;
                int fwPatch = message[10] & 255;

                // All three bytes being zero is reported as an empty string. Otherwise 1, 1, 0
                // becomes "H01.01.00".
                if (fwMajor + fwMinor + fwPatch == 0) {
                    status.firmwareVersion = "";
                } else {
                    status.firmwareVersion = String.format(Locale.ENGLISH, "H%02d.%02d.%02d", fwMajor, fwMinor, fwPatch);
                }
            }

            // offset starts at the model byte. After the serial, the skip moves it to 19.
            int offset = 11;
            if (dataLen >= 15) {
                status.model = message[offset++];
                // offset is 12 here, so the serial is taken from bytes 12–17, which 15 data bytes
                // (reaching index 19) cover.
                status.serialNumber = ByteUtils.bytesToHex(ByteUtils.copyBytes(message, offset, 6)).toUpperCase();
                // 序列号之后跳过 1 字节
                offset += 7;
            }

            // Eighteen data bytes reach index 22. Byte 19 is skipped, then bytes 20 and 21 are
            // read as the plus and minus keys.
            if (dataLen >= 18) {
                // 跳过 1 字节
                offset++;
                status.strengthAdd = message[offset++] & 255;
                status.strengthSub = message[offset] & 255;
            }

            packet.status = status;
            // Only this path marks the packet usable.
            packet.enabled = true;
        } else {
            packet.errorMessage = "Check status length error.";
        }

        return packet;
    }

    /**
     * 构建数据帧，携带模式与 6 字节负载（单一模式时负载固定为 0xAA）
     */
    public static byte[] encodeDataPacket(DataPacket packet) {
        // The buffer starts zero-filled and is 14 bytes, or 15 when split. Byte 13 (and 14) is
        // left free for the checksum.
        ByteBuffer buffer = ByteBuffer.allocate(packet.getFrameLength());
        setBigEndian(buffer);
        buffer.put((byte) 0);
        buffer.put(HEADER_BYTE);
        buffer.put(packet.getProtocol());
        // Eight data bytes occupy indexes 5–12: a fixed 3, the mode, then six payload bytes.
        buffer.put((byte) 8);  // 数据区长度
        // 8 ^ 255 is 0xF7, the bitwise complement that parseFrameLength-style checks expect after
        // the length.
        buffer.put((byte) (8 ^ 255));

        buffer.put((byte) 3);
        buffer.put((byte) packet.getMode());

        // In single mode the payload field is ignored and bytes 7–12 are filled with 0xAA (-86).
        if (packet.getMode() == MODE_SINGLE) {
            buffer.put(new byte[]{-86, -86, -86, -86, -86, -86});
        } else {
            // The payload should be 6 bytes so the checksum slot stays free. One longer than the
            // remaining buffer space throws BufferOverflowException.
            buffer.put(packet.getPayload());
        }

        byte[] result = buffer.array();
        // array() returns the buffer's backing array, so the writes below land in the returned
        // frame. The XOR covers bytes 2–12.
        byte crc = computeChecksum(result, 8);

        // Example: crc 0x5C gives byte 13 = 0x05 and byte 14 = 0x0C. In single form, byte 13 holds
        // 0x5C.
        if (packet.splitChecksum) {
            result[result.length - 2] = (byte) ((crc & 255) >> 4);
            result[result.length - 1] = (byte) (crc & 15);
        } else {
            result[result.length - 1] = crc;
        }

        return result;
    }

    /**
     * 构建初始化配置帧，所有通道、强度、频率与脉宽均为 0
     */
    public static byte[] buildInitPacket() {
        // No DeviceConfig is set on this packet, so its checksum form is whatever a new packet
        // starts with.
        ConfigPacket packet = new ConfigPacket();
        packet.setProtocol((byte) 4);
        ByteBuffer buffer = ByteBuffer.allocate(packet.getFrameLength());
        setBigEndian(buffer);
        buffer.put((byte) 0);
        buffer.put(HEADER_BYTE);
        buffer.put(packet.getProtocol());
        // The 16 data bytes (indexes 5–20) are laid out as: command, reserved, channel mask, five
        // strengths, two frequency bytes, five pulse widths and a flag byte.
        buffer.put((byte) 16);
        buffer.put((byte) (16 ^ 255));

        // 命令
        buffer.put((byte) 1);
        // 预留
        buffer.put((byte) 0);
        // 通道
        buffer.put((byte) 0);

        // 强度
        for (int i = 5; i > 0; --i) {
            buffer.put((byte) 0);
        }

        // 频率（2 字节）
        buffer.put((byte) 0);
        buffer.put((byte) 0);

        // 脉宽
        for (int i = 5; i > 0; --i) {
            buffer.put((byte) 0);
        }

        // 指令标志位
        buffer.put((byte) 236);

        // Byte 20 was written as 236 (0xEC), the same flag encodeConfigPacket sends when output is
        // off.
        byte[] result = buffer.array();
        // With 16 as the offset, the XOR runs over bytes 2 to 20. In the split form the checksum
        // nibbles go into bytes 21 and 22.
        byte crc = computeChecksum(result, 16);
        if (packet.splitChecksum) {
            result[result.length - 2] = (byte) ((crc & 255) >> 4);
            result[result.length - 1] = (byte) (crc & 15);
        } else {
            result[result.length - 1] = crc;
        }

        return result;
    }

    /**
     * 构建配置帧，包含通道配置、强度、频率、脉宽及使能标志
     */
    public static byte[] encodeConfigPacket(ConfigPacket packet) {
        // config must not be null, or the first isOutputEnabled call throws NullPointerException.
        DeviceConfig config = packet.getDeviceConfig();
        ByteBuffer buffer = ByteBuffer.allocate(packet.getFrameLength());
        setBigEndian(buffer);
        buffer.put((byte) 0);
        buffer.put(HEADER_BYTE);
        buffer.put(packet.getProtocol());
        buffer.put((byte) 16);
        buffer.put((byte) (16 ^ 255));

        // 命令
        buffer.put((byte) 1);

        // 预留
        buffer.put((byte) 0);

        // 通道
        int activeChannels = 0;
        // Bit i is set for each enabled output. For example, outputs 0 and 2 enabled give 0b101 =
        // 5.
        for (int i = 0; i < 5; i++) {
            if (config.isOutputEnabled(i)) {
                activeChannels |= (int) Math.pow(2.0, i);
            }
        }
        buffer.put((byte) activeChannels);

        // 强度
        for (int i = 0; i < 5; i++) {
            // An over-range strength is only logged; it is still written to the frame.
            byte level = config.getOutputStrength(i);
            if (level > config.getStrength(i)) {
                FitnessService.writeLog("第" + (i + 1) + "部分强度超出设定值。" + JsonUtils.toJson(config.getMode()));
            }
            buffer.put(level);
        }

        // 频率
        short frequency = config.getModeCode();
        // Only logged as well; the frequency is sent unchanged apart from the byte cap below.
        if (config.getMode() != null && frequency > config.getMode().getTargetLevel()) {
            FitnessService.writeLog("频率" + frequency + "超出了最大值。" + JsonUtils.toJson(config.getMode()));
        }
        byte[] freqBytes = ByteUtils.shortToBytes(frequency, true);
        // Any byte above 253 (0xFE or 0xFF) is sent as 0xFD (-3), so 0xFF becomes 0xFD.
        buffer.put((freqBytes[0] & 255) > 253 ? -3 : freqBytes[0]);
        buffer.put((freqBytes[1] & 255) > 253 ? -3 : freqBytes[1]);

        // 脉宽
        for (int i = 0; i < 5; i++) {
            // Integer division by 40: 200 gives 5, while 30 gives 0, which is raised to the
            // minimum of 1.
            int pulseWidth = config.getUnitValue(i) / 40;
            if (pulseWidth < 1) {
                pulseWidth = 1;
            }
            buffer.put((byte) pulseWidth);
        }

        // 指令标志位
        buffer.put((byte) (config.isOutputOn() ? 174 : 236));

        // Byte 20 is 174 (0xAE) with output on and 236 (0xEC) with it off. The array now only
        // lacks its checksum.
        byte[] result = buffer.array();
        byte crc = computeChecksum(result, 16);

        if (packet.splitChecksum) {
            result[result.length - 2] = (byte) ((crc & 255) >> 4);
            result[result.length - 1] = (byte) (crc & 15);
        } else {
            result[result.length - 1] = crc;
        }

        return result;
    }

    /**
     * Byte order only changes multi-byte puts. The encoders here only put single bytes or byte
     * arrays.
     */
    private static void setBigEndian(ByteBuffer buffer) {
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * SOURCE retention means the compiler drops this annotation, so it is not visible at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SourceRetained {
    }
}
