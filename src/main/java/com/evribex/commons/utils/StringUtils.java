package com.evribex.commons.utils;

public class StringUtils {

    /**
     * Two lower-case hex digits per byte, e.g. {0x0a, -1} gives "0aff". Null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
        }
        return sb.toString();
    }
}
