package com.dravanex.qnble.utils;

public class ParserUtils {

    /**
     * "A1B2" gives bytes A1 B2; an odd last digit is dropped.
     */
    public static byte[] Hex2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
