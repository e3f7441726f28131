/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters.
 */
package com.talronex.common.utils;

import java.security.MessageDigest;

@Deprecated
public class Md5Utils {
    private static final String HEX_TABLE = "0123456789abcdef";

    public static String md5(String key) {
        String value = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset; any exception, including one from a
            // null key, is printed and leaves the initial empty value as the result.
            byte[] data = messageDigest.digest(key.getBytes());
            StringBuilder stringBuilder = new StringBuilder(data.length * 2);
            for (byte entry : data) {
                stringBuilder.append(HEX_TABLE.charAt((entry >> 4) & 0xf)).append(HEX_TABLE.charAt(entry & 0xf));
            }
            value = stringBuilder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }
}
