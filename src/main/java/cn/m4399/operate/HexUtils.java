/*
 * Encodes a byte array as hex text.
 */
package cn.m4399.operate;

class HexUtils {
    /**
     * Lower-case hex, two digits a byte.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The 0xF masks drop the sign bits, so byte 0xAB gives "ab", not a negative digit.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
