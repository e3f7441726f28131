/*
 * Builds and parses the device's frames: a zero byte, a start marker, address, data length and its
 * bitwise complement, the data, then an XOR checksum sent either as one byte or as two nibble
 * bytes. checkFrame locates a complete frame in a receive buffer, detectChecksumMode tells which
 * checksum form it carries, and parseStatus decodes it into a StatusPacket that remembers that
 * form. The encode methods fill a ByteBuffer sized by the packet's getLength, leaving the last one
 * or two bytes zero, and then write the checksum there.
 */
package com.talronex.k23c.fitness.service;

import com.talronex.common.utils.ByteUtils;
import com.talronex.common.utils.JsonUtils;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

class FrameCodec {
    //正常工作
    final static int STATUS_OK=0x01;
    //错误状态
    final static int STATUS_ERROR=0x2;
    //帧头标识
    final static byte FRAME_START=(byte)0xf3;
    //接收帧头标识
    final static byte FRAME_HEADER=(byte)0xfc;
    //固定地址模式
    final static int ADDR_MODE_FIXED=1;
    final static int CMD_ALARM=0xa1;
    final static int ADDR_LEN=4;
    final static int FRAME_PAD=5;

    @Retention(RetentionPolicy.SOURCE)
    @interface SourceOnlyMarker {
    }

    //检查帧完整性并返回帧总长度；返回 <0 表示错误，0 表示数据不足
    public static int checkFrame(byte[] buf, int off, int len) {
        // 最小帧头要求
        if (buf == null || len < DevicePacket.HEADER_SIZE) return -2;

        // 帧头检查
        if (!(buf[off]==0 && (buf[off + 1] == FRAME_HEADER))) return -1;

        // Byte 3 is the data length and byte 4 must be its complement; ~ and the comparison both
        // work on sign-extended ints, so e.g. length 0x08 matches a byte 0xF7.
        byte dataLen = buf[off + 3];
        if(~dataLen==buf[off+4]){
            // The length byte is unsigned; e.g. length 10 gives a 16-byte frame.
            int frameLen=(dataLen&0xFF)+DevicePacket.HEADER_SIZE;
            // The total counts one checksum byte (part of HEADER_SIZE) on top of the data.
            return frameLen<=len?frameLen:0;
        }else{
            return -1;
        }
    }

    /**
     * 此属性不可靠
     * @param frameBuf 完整帧数据
     */
    @Deprecated
    public static boolean isLengthValid(byte[] frameBuf){
        if(frameBuf==null || frameBuf.length<DevicePacket.HEADER_SIZE){
            return false;
        }else{
            // Compares the signed length byte with the array size minus HEADER_SIZE, so the array
            // must be exactly one frame with a one-byte checksum.
            byte dataLen = frameBuf[3];
            return dataLen==frameBuf.length-DevicePacket.HEADER_SIZE &&
                    ~dataLen == frameBuf[4];
        }
    }

    //异或单字节校验，从地址字节到数据末尾
    private static byte xorChecksum(byte[] bb, int length) {
        int checksum=0;

        // XORs indices 2 through length+4: address, length, complement and the data starting at
        // index 5; e.g. length 8 covers 2..12 and the checksum sits at 13.
        for(int i=2;i<length+5;i++){
            checksum^=bb[i];
        }
        return (byte)checksum;
    }

    public static int detectChecksumMode(byte[] bb,int dataLen){
        // dataLen comes from byte 3 and must be non-negative, with the checksum position inside
        // bb.
        int checkIdx = dataLen + 5;
        //地址非0且校验位为1(其后无数据或为0xFF)时视为有效
        if( (bb[2]&255)>0){
            if(bb[checkIdx]==1){
                if(bb.length==checkIdx+1 || bb[checkIdx+1]==(byte)0xff){
                    return 1;
                }
            }
        }
        byte checksum = xorChecksum(bb, dataLen);

        // Nibble form requires the array to end right after two checksum bytes, high nibble first;
        // e.g. checksum 0x5A must appear as 0x05, 0x0A.
        if(bb[checkIdx]==(byte)((checksum&255)>>4)&&bb.length==checkIdx+2
                &&bb[checkIdx+1]==(byte)(checksum&15)){
            return 2;//4位校验，高位在前
        }else if(bb[checkIdx]==checksum){
            return 1;//8位校验
        }else{
            return 0;//无效
        }
    }

    public static StatusPacket parseStatus(byte[] bb){
        final StatusPacket packet = new StatusPacket();
        // bb must start at a frame's first byte and hold the whole frame including its checksum.
        byte dataLen = bb[3];
        int verifyType = detectChecksumMode(bb, dataLen);
        if(verifyType==0){
            packet.error="Check packet crc error.";
            return packet;
        }
        //1:byte, 2:nibble
        packet.nibbleChecksum = verifyType==2;//检测到的校验方式

        packet.setAddress(bb[2]);
        // Four data bytes cover the run flag at index 6 and the state at index 7; shorter data
        // leaves status null and ok false.
        if(dataLen>=4) {
            final DeviceStatus deviceStatus = packet.status = new DeviceStatus();
            int pos=6;
            // Only raw values 1 or 225 count as active.
            int value=bb[pos]&255;
            pos++;
            //启动标识(pos=6)
            deviceStatus.active = value==1 || value==225;
            //工作状态(pos=7)
            value = bb[pos]&255;
            deviceStatus.state=value;
            if(dataLen>=6) {
                //固件版本(pos=8,9,10)
                //major
                int major = bb[++pos]&255;
                //minor
                int minor = bb[++pos]&255;
                //patch
                int patch = bb[++pos]&255;
                // All-zero version bytes give an empty string; e.g. 1, 2, 3 gives H01.02.03.
                if(major+minor+patch==0){
                    deviceStatus.version="";
                }else{
                    deviceStatus.version = String.format(Locale.ENGLISH,"H%02d.%02d.%02d", major, minor, patch);
                }
            }
            //长度至少15
            if(dataLen>=15) {
                //device type(11)
                deviceStatus.deviceType = bb[++pos];
                // Steps past the type byte so the six serial bytes are read from indices 12
                // through 17.
                pos++;
                //sn(12-17)
                deviceStatus.serialNumber = ByteUtils.bytesToHex(ByteUtils.copyBytes(bb, pos, 6)).toUpperCase();
                // Leaves pos at 19; the next block relies on this and on the version block having
                // moved pos to 10, which holds because a length of 18 or more passes both earlier
                // checks.
                pos+=6+1;
            }
            //长度至少18
            if(dataLen>=18) {
                // Index 20 holds the sensor revision and 21 the protocol revision.
                pos++;
                //sensor rev(20)
                deviceStatus.sensorRev = bb[pos]&255;
                //protocol rev(21)
                deviceStatus.protocolRev = bb[pos+1]&255;
            }
            // ok is set even with only four data bytes; sections that are absent keep their
            // defaults.
            packet.ok = true;
        }else{
            packet.error="Check status length error.";
        }
        return packet;
    }

    public static byte[] encodeAddressPacket(AddressPacket packet){
        // HEADER_SIZE+8, plus one in nibble form, so the puts below stop before the checksum slot.
        final int length = packet.getLength();
        ByteBuffer b = ByteBuffer.allocate(length);
        setBigEndian(b);
        b.put((byte) 0);
        b.put(FRAME_START);
        b.put(packet.getAddress());
        b.put((byte) 8);//数据长度
        b.put((byte) ~8);//数据长度取反
        // Eight data bytes from index 5: a constant 3, the address type, then six address bytes.
        b.put((byte) 3);
        b.put((byte) packet.getAddressType());
        // Type 1 sends a fixed six-byte pattern and ignores addressBytes; other types expect six
        // bytes there, and more than the remaining room throws BufferOverflowException while null
        // throws NullPointerException.
        if(packet.getAddressType()==1){
            b.put(new byte[]{(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0xaa});
        }else{
            b.put(packet.getAddressBytes());
        }
        byte[] bb = b.array();
        // In nibble form the high nibble goes in the second-last byte; e.g. 0xB7 becomes 0x0B,
        // 0x07.
        byte checksum = xorChecksum(bb, 8);
        if(packet.nibbleChecksum){
            //4位校验方式-高位在前-
            bb[bb.length-2] = (byte)((checksum & 255)>>4);
            bb[bb.length-1] = (byte)(checksum&0xf);
        }else{
            bb[bb.length-1] = checksum;//8位校验
        }
        return bb;
    }

    public static byte[] encodeResetPacket(){
        // A fresh ConfigPacket has no config, so nibbleChecksum stays false and the frame is 22
        // bytes with the checksum at index 21.
        final ConfigPacket config = new ConfigPacket();
        config.setAddress((byte) 0x5);
        final int length = config.getLength();
        ByteBuffer b = ByteBuffer.allocate(length);
        setBigEndian(b);
        b.put((byte) 0);
        b.put(FRAME_START);
        b.put(config.getAddress());
        b.put(ConfigPacket.CMD_CONFIG);
        // 0xef is the byte complement of CMD_CONFIG (0x10), and 0x10 matches the sixteen data
        // bytes written here, so the pair passes the length check checkFrame applies.
        b.put((byte) 0xef);
        //以下值均设0
        b.put((byte) 1);
        b.put((byte) 0);
        b.put((byte) 0);//通道开关位
        for (int i = 0; i < 5; i++) {
            b.put((byte) 0);//各通道强度
        }
        b.put((byte) 0);//频率高字节
        b.put((byte) 0);//频率低字节
        for (int i = 0; i < 5; i++) {
            b.put((byte) 0);
        }
        b.put((byte) 0xec);//输出状态:关闭
        byte[] bb = b.array();
        byte checksum = xorChecksum(bb, 16);
        if(config.nibbleChecksum){
            //4位校验方式-高位在前-
            bb[bb.length-2] = (byte)((checksum & 255)>>4);
            bb[bb.length-1] = (byte)(checksum&0xf);
        }else{
            bb[bb.length-1] = checksum;//8位校验
        }
        return bb;
    }

    public static byte[] encodeConfigPacket(ConfigPacket config){
        // The packet must carry a non-null DeviceConfig, since its methods are called
        // unconditionally below.
        final DeviceConfig conf = config.getConfig();
        final int length = config.getLength();
        ByteBuffer b = ByteBuffer.allocate(length);
        setBigEndian(b);
        b.put((byte) 0);
        b.put(FRAME_START);
        b.put(config.getAddress());
        b.put(ConfigPacket.CMD_CONFIG);
        b.put((byte) 0xef);
        b.put((byte) 1);
        b.put((byte) 0);
        // Bit i is set when channel i is on; e.g. channels 0 and 2 give 1 + 4 = 5, and the
        // compound assignment narrows Math.pow's double back to int.
        int switchBits=0;
        for (int i = 0; i < 5; i++) {
            switchBits+=(conf.isChannelOn(i)? Math.pow(2,i): 0);
        }
        b.put((byte) switchBits);//7 通道开关位
        for (int i = 0; i < 5; i++) {
            byte strength = conf.getScaledStrength(i);
            // An over-limit strength is only logged; the scaled value is still sent.
            if(strength>conf.getStrength(i)){
                FitnessService.writeLog("第"+(i+1)+"部分强度超出设定值。"+JsonUtils.toJson(conf.getMode()));
            }
            b.put(strength);//8～12
        }
        short modeCode = conf.getModeCode();
        // An over-limit mode code is likewise only logged and is still encoded, subject to the
        // byte cap below.
        if (conf.getMode()!=null && modeCode>conf.getMode().getTargetLevel()){
            FitnessService.writeLog("频率"+modeCode+"超出了最大值。"+JsonUtils.toJson(conf.getMode()));
        }
        // The flag passed to ByteUtils sets the byte order; each of the two bytes is then capped
        // separately, e.g. 0xFF becomes 0xFD.
        byte[] shortBytes = ByteUtils.shortToBytes(modeCode,true);
        //每字节不超过0xfd
        b.put((shortBytes[0]&0xff)>0xfd?(byte)0xfd:shortBytes[0]);
        b.put((shortBytes[1]&0xff)>0xfd?(byte)0xfd:shortBytes[1]);

        for (int i = 0; i < 5; i++) {
            int unitValue = conf.getUnitValue(i);
            // Integer division by 40 with a floor of 1; e.g. 100 gives 2 and 30 gives 1.
            int time = unitValue/40;
            if(time<1){
                time=1;
            }
            b.put((byte) time);
        }
        b.put((byte)(conf.isOutputting()?0xae:0xec));//输出状态:0xae,0xec
        byte[] bb = b.array();
        // Data spans indices 5 to 20; the checksum goes at 21, or at 21 and 22 in nibble form.
        byte checksum = xorChecksum(bb, 16);
        if(config.nibbleChecksum){
            //4位校验方式-高位在前-
            bb[bb.length-2] = (byte)((checksum & 255)>>4);
            bb[bb.length-1] = (byte)(checksum&0xf);
        }else{
            bb[bb.length-1] = checksum;//8位校验
        }
        return bb;
    }

    private static void setBigEndian(ByteBuffer b){
        b.order(ByteOrder.BIG_ENDIAN);
    }

}
