/*
 * Builds the byte frames sent to the device and decodes the status frames it returns. Outbound
 * frames start with 0x00 and HEADER_1, then the protocol byte and a command or size byte, and each
 * encoder fills a ByteBuffer sized by the packet's getLength. Every frame ends in an XOR of the
 * bytes from index 2 up to the checksum position. That XOR is stored as one byte, or with
 * extendedChecksum as high nibble then low nibble in the last two bytes. parseStatus relies on
 * verifyChecksum to confirm that every index it reads exists.
 */
package com.talronex.k23.fitness.service;

import com.talronex.common.utils.ByteUtils;
import com.talronex.common.utils.JsonUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * 数据包编解码类
 */
class PacketCodec {
    static final int RESULT_SINGLE_CHECK = 1;
    static final int RESULT_DOUBLE_CHECK = 2;
    static final byte HEADER_1 = (byte) 0xF3;
    static final byte HEADER_2 = (byte) 0xFC;
    static final int FLAG_SUCCESS = 1;
    static final int CMD_MARKER = 0xa1;
    static final int STATUS_MIN_LENGTH = 4;
    /**
     * Distance from the data length to the checksum index: a data length of 4 puts the checksum at
     * index 9.
     */
    static final int CHECKSUM_OFFSET = 5;

    /**
     * XORs bytes[2] through bytes[count + 4]. For a config frame count is 0x10, covering indexes
     * 2..20 with the checksum at 21; for a payload frame count is 8, covering 2..12 with the
     * checksum at 13.
     */
    private static byte computeChecksum(byte[] bytes, int count) {
        byte checksum = 0;
        int pos = count + CHECKSUM_OFFSET;
        for (int i = 2; i < pos; i++) {
            checksum = (byte) (checksum ^ bytes[i]);
        }
        return checksum;
    }

    /**
     * 获取数据帧长度。该方法主要用于循环查找数据帧，保证获取的有效数据。
     * @param bytes 原始数据
     * @param offset 起始位置
     * @param length 有效长度
     * @return 有效数据帧的长度，如果数据帧不完整则返回0，如果不是数据帧则返回-1，如果数据包长度太短则返回-2.
     */
    public static int getFrameLength(byte[] bytes, int offset, int length) {
        // Example: bytes[offset+3] = 4 with its complement at offset+4 gives a 10-byte frame; with
        // only 9 bytes available the result is 0, meaning wait for more.
        if (bytes == null || length < Packet.OVERHEAD_SIZE) return -2;
        if (bytes[offset] != 0) return -1;
        if (bytes[offset + 1] != HEADER_2) return -1;
        if ((byte) ~bytes[offset + 3] != bytes[offset + 4]) return -1;
        byte packetLength = bytes[offset + 3];
        if (packetLength + Packet.OVERHEAD_SIZE <= length) {
            return packetLength + Packet.OVERHEAD_SIZE;
        }
        return 0;
    }

    /**
     * 进行数据包有效性检测
     *
     * @param bytes 原始数据
     * @return 检测是否通过
     */
    @Deprecated
    public static boolean isValidFrame(byte[] bytes) {
        // Passes only when bytes[3] equals the array length minus 6 and bytes[4] is its bitwise
        // complement; the checksum itself is not checked.
        return bytes != null && bytes.length >= Packet.OVERHEAD_SIZE
                && bytes[3] == bytes.length - Packet.OVERHEAD_SIZE
                && (byte) ~bytes[3] == bytes[4];
    }

    /**
     * 校验接收到的数据
     *
     * @param bytes  待校验的数据
     * @param offset 偏移量
     * @return 0-没通过 1-单重校验 2-双重校验
     */
    public static int verifyChecksum(byte[] bytes, int offset) {
        // offset is the frame's data length, since parseStatus passes bytes[3]; a negative value,
        // from a byte of 0x80 or more, fails here.
        int checksumIndex = offset + CHECKSUM_OFFSET;
        if (bytes == null || offset < 0 || bytes.length < 3 || bytes.length <= checksumIndex) {
            return 0;
        }
        int length = bytes.length;
        int packetType = bytes[2] & 0xFF;
        // Shortcut: a non-zero type byte with 0x01 at the checksum index is accepted as
        // single-check without computing the XOR, provided that byte is the last one or is
        // followed by 0xFF.
        if (packetType > 0
                && bytes[checksumIndex] == 0x01
                && (length == checksumIndex + 1 || bytes[checksumIndex + 1] == (byte) 0xFF)) {
            return RESULT_SINGLE_CHECK;
        }

        byte checksum = computeChecksum(bytes, offset);

        // Split form: high nibble at checksumIndex and low nibble next, and the frame must end
        // right after them; an XOR of 0xA7 is sent as 0x0A then 0x07.
        if (bytes[checksumIndex] == (byte) (((checksum & 0xff) >> 4))
                && length == checksumIndex + 2
                && bytes[checksumIndex + 1] == (byte) (checksum & 0x0f)) {
            return RESULT_DOUBLE_CHECK;
        }

        // Plain single-byte XOR, also reached when the split form fails; trailing bytes after the
        // checksum are allowed here.
        if (bytes[checksumIndex] == checksum) {
            return RESULT_SINGLE_CHECK;
        }

        return 0;
    }

    /**
     * 解析状态包
     *
     * @param bytes 原始数据
     * @return StatusPacket 状态包
     */
    public static StatusPacket parseStatus(byte[] bytes) {
        StatusPacket packet = new StatusPacket();
        if (bytes == null || bytes.length < 4) {
            packet.errorMessage = "Check packet length error.";
            return packet;
        }
        // Signed read: values of 0x80 and above give a negative length, which verifyChecksum
        // rejects.
        int dataLength = bytes[3];
        int checkResult = verifyChecksum(bytes, dataLength);
        if (checkResult == 0) {
            packet.errorMessage = "Check packet crc error.";
            return packet;
        }

        packet.extendedChecksum = checkResult == RESULT_DOUBLE_CHECK;
        packet.setProtocol(bytes[2]);
        // Each later field needs a longer data length: 4 gives worn and battery, 6 the version, 15
        // the model and serial, 18 strength and frequency. verifyChecksum has already guaranteed
        // that the array reaches index dataLength + 5, which covers every read below.
        if (dataLength >= STATUS_MIN_LENGTH) {
            StatusInfo status = new StatusInfo();
            // Either 1 or 0xE1 in byte 6 counts as worn.
            status.worn = (bytes[6] == 1 || bytes[6] == (byte) 0xe1);
            status.battery = bytes[7] & 0xff;
            if (dataLength >= 0x06) {
                int dot3 = bytes[10] & 0xff;
                int dot2 = bytes[9] & 0xff;
                int dot1 = bytes[8] & 0xff;
                // All three parts zero means no version and is stored as an empty string; parts 1,
                // 2, 3 become H01.02.03.
                if (dot1 + dot2 + dot3 == 0) {
                    status.version = "";
                } else {
                    status.version = String.format(Locale.ENGLISH, "H%02d.%02d.%02d", dot1, dot2, dot3);
                }
            }

            if (dataLength >= 0x0f) {
                // Sign-extended, so a model byte of 0x80 or more becomes negative.
                status.model = bytes[11];
                byte[] valBytes = ByteUtils.copyBytes(bytes, 12, 6);
                status.serial = ByteUtils.bytesToHex(valBytes).toUpperCase();
            }

            if (dataLength >= 0x12) {
                status.strength = bytes[20] & 0xff;
                status.frequency = bytes[21] & 0xff;
            }

            packet.status = status;
            packet.valid = true;
        } else {
            // status stays null, so callers check isValid before getStatus, as handleStatusPacket
            // does.
            packet.errorMessage = "Check status length error.";
        }
        return packet;
    }

    /**
     * 编码负载数据包
     *
     * @param payloadPacket 数据包
     * @return 编码后的原始数据
     */
    public static byte[] encodePayload(PayloadPacket payloadPacket) {
        // Frame layout: 0x00, HEADER_1, protocol, 0x08, 0xF7, 0x03, action, six data bytes,
        // checksum; 14 bytes in all, or 15 with the split checksum.
        ByteBuffer buffer = ByteBuffer.allocate(payloadPacket.getLength());
        setBigEndian(buffer);
        buffer.put((byte) 0x00);
        buffer.put(HEADER_1);
        buffer.put(payloadPacket.getProtocol());
        buffer.put(PayloadPacket.SIZE_DEFAULT);

        buffer.put((byte) 0xF7);
        buffer.put((byte) 0x03);
        buffer.put((byte) payloadPacket.getAction());
        // Action 1 ignores data and sends a fixed six-byte pattern instead.
        if (payloadPacket.getAction() == 1) {
            buffer.put(new byte[]{-86, -86, -86, -86, -86, -86});
        } else {
            // A data array longer than the room left throws BufferOverflowException; a shorter one
            // leaves zero bytes before the checksum.
            buffer.put(payloadPacket.getData());
        }

        byte[] bytes = buffer.array();
        byte checksum = computeChecksum(bytes, PayloadPacket.SIZE_DEFAULT);
        if (payloadPacket.extendedChecksum) {
            bytes[bytes.length - 2] = (byte) ((checksum & 0xFF) >> 4);
            bytes[bytes.length - 1] = (byte) (checksum & 0x0F);
        } else {
            bytes[bytes.length - 1] = checksum;
        }
        return bytes;
    }

    /**
     * 编码状态查询包
     *
     * @return 编码后的原始数据
     */
    public static byte[] encodeQuery() {
        // Same 22-byte layout as a config frame, with every channel, strength, frequency and limit
        // byte zero and the end marker 0xEC. The packet never gets a config, so extendedChecksum
        // stays false and one checksum byte is written.
        ConfigPacket configPacket = new ConfigPacket();
        configPacket.setProtocol((byte) 0x05);
        ByteBuffer buffer = ByteBuffer.allocate(configPacket.getLength());
        setBigEndian(buffer);
        buffer.put((byte) 0x00);
        buffer.put(HEADER_1);
        buffer.put(configPacket.getProtocol());
        buffer.put(ConfigPacket.CMD_CONFIG);
        buffer.put((byte) 0xEF);

        buffer.put((byte) 0x01);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);

        // 1-5通道输出强度
        for (int i = 0; i < 5; i++) {
            buffer.put((byte) 0x00);
        }

        // 频率
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);

        // 1-5通道限值
        for (int i = 0; i < 5; i++) {
            buffer.put((byte) 0x00);
        }

        buffer.put((byte) 0xEC);
        byte[] bytes = buffer.array();
        byte checksum = computeChecksum(bytes, 0x10);
        if (configPacket.extendedChecksum) {
            bytes[bytes.length - 2] = (byte) ((checksum & 0xFF) >> 4);
            bytes[bytes.length - 1] = (byte) (checksum & 0x0F);
        } else {
            bytes[bytes.length - 1] = checksum;
        }
        return bytes;
    }

    /**
     * 编码配置包
     *
     * @param configPacket 配置数据包
     * @return 编码后的原始数据
     */
    public static byte[] encodeConfig(ConfigPacket configPacket) {
        // Requires a packet with a non-null config. The layout is the 4-byte header, 0xEF 0x01
        // 0x00, channel mask, five strengths, two power bytes, five limits and an end marker, with
        // the checksum at index 21.
        DeviceConfig deviceConfig = configPacket.getConfig();
        ByteBuffer buffer = ByteBuffer.allocate(configPacket.getLength());
        setBigEndian(buffer);
        //包起始
        buffer.put((byte) 0x00);
        buffer.put(HEADER_1);
        buffer.put(configPacket.getProtocol());
        buffer.put(ConfigPacket.CMD_CONFIG);

        //设备通道设置
        buffer.put((byte) 0xEF);
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x00);

        //各通道开关
        int channel = 0;
        // Bit i is set when channel i is on: channels 0 and 2 on give 1 + 4 = 5.
        for (int i = 0; i < 5; i++) {
            if (deviceConfig.isChannelOn(i)) {
                channel += Math.pow(2, i);
            }
        }
        buffer.put((byte) channel);

        //各通道输出强度
        for (int i = 0; i < 5; i++) {
            byte strength = deviceConfig.getOutputStrength(i);
            // An output strength above the configured one is logged but still sent unchanged.
            if (strength > deviceConfig.getStrength(i)) {
                FitnessService.writeLog("\u7b2c" + (i + 1) + "\u90e8\u5206\u5f3a\u5ea6\u8d85\u51fa\u8bbe\u5b9a\u503c\u3002"
                        + JsonUtils.toJson(deviceConfig.getMode()));
            }
            buffer.put(strength);
        }

        short power = deviceConfig.getPowerLevel();
        // Power above the mode's endLevel is logged but still sent; only the 0xFD cap below
        // changes it.
        if (deviceConfig.getMode() != null && power > deviceConfig.getMode().endLevel()) {
            FitnessService.writeLog("\u9891\u7387" + power + "\u8d85\u51fa\u4e86\u6700\u5927\u503c\u3002"
                    + JsonUtils.toJson(deviceConfig.getMode()));
        }
        byte[] bytes = ByteUtils.shortToBytes(power, true);
        // Each of the two power bytes is capped at 0xFD separately, so a byte of 0xFF is sent as
        // 0xFD.
        buffer.put((bytes[0] & 0xFF) > 0xFD ? (byte) 0xFD : bytes[0]);
        buffer.put((bytes[1] & 0xFF) > 0xFD ? (byte) 0xFD : bytes[1]);

        //各通道限值
        for (int i = 0; i < 5; i++) {
            // Limit in units of 40, rounded down and raised to at least 1: 100 gives 2, 30 gives
            // 1.
            int limit = deviceConfig.getUnitLimit(i) / 40;
            if (limit < 1) limit = 1;
            buffer.put((byte) limit);
        }

        //结束
        buffer.put((byte) (deviceConfig.isRunning() ? 0xAE : 0xEC));
        bytes = buffer.array();
        byte checksum = computeChecksum(bytes, 0x10);
        if (configPacket.extendedChecksum) {
            bytes[bytes.length - 2] = (byte) ((checksum & 0xFF) >> 4);
            bytes[bytes.length - 1] = (byte) (checksum & 0x0F);
        } else {
            bytes[bytes.length - 1] = checksum;
        }

        return bytes;
    }

    private static void setBigEndian(ByteBuffer buffer) {
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface CodecMarker {
    }
}
