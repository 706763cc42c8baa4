/*
 * Converts between byte arrays and hexadecimal text. encodeHex maps each byte to two lowercase
 * digits, and decodeHex turns digit pairs back into bytes through decodeHexInto and digitValue.
 * Decoding errors are thrown internally as UnsupportedEncodingException and caught in decodeHex,
 * so the public decode methods never throw for bad digits.
 */
package cn.m4399.operate;

import java.io.UnsupportedEncodingException;

public class HexUtils {
    private static final char[] LOWER_HEX_DIGITS =
            new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] UPPER_HEX_DIGITS =
            new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static byte[] decodeHex(char[] data) {
        // The output is half the input length. If the length is odd or a character is not a hex
        // digit, the result is replaced by the raw characters encoded with the platform default
        // charset.
        byte[] out = new byte[data.length >> 1];
        try {
            decodeHexInto(data, out);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            out = new String(data).getBytes();
        }
        return out;
    }

    public static byte[] decodeHex(String data) {
        return decodeHex(data.toCharArray());
    }

    private static void decodeHexInto(char[] data, byte[] out) throws UnsupportedEncodingException {
        int len = data.length;
        if ((len & 1) != 0) {
            throw new UnsupportedEncodingException("Odd number of characters.");
        } else if (out.length < len >> 1) {
            throw new UnsupportedEncodingException("Output array is not large enough to accommodate decoded data.");
        } else {
            int i = 0;

            int j;
            // j moves two characters per pass and i one byte; for example "a1" gives (10 << 4) | 1
            // = 161, which is stored as the byte -95.
            for (j = 0; j < len; ++i) {
                int f = digitValue(data[j], j) << 4;
                ++j;
                f |= digitValue(data[j], j);
                ++j;
                out[i] = (byte) (f & 255);
            }

        }
    }

    protected static int digitValue(char c, int index) throws UnsupportedEncodingException {
        int digit = Character.digit(c, 16);
        if (digit == -1) {
            throw new UnsupportedEncodingException("Illegal hexadecimal character " + c + " at index " + index);
        } else {
            return digit;
        }
    }

    public static char[] encodeHex(byte[] data) {
        char[] toDigits = HexUtils.LOWER_HEX_DIGITS;
        char[] out = new char[data.length << 1];
        int i = 0;

        for (int j = 0; i < data.length; ++i) {
            // The byte is sign-extended to int, then masked and shifted unsigned. For -95 this
            // gives 160 >>> 4 = 10, so 'a' is written, followed by '1' from the low nibble.
            out[j++] = toDigits[(240 & data[i]) >>> 4];
            out[j++] = toDigits[15 & data[i]];
        }

        return out;
    }
}
