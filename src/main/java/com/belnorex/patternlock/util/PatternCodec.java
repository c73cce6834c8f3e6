package com.belnorex.patternlock.util;

import android.util.Base64;

import com.belnorex.patternlock.PatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * Helps to encode and decode lock patterns.
 */
public class PatternCodec {

    private static byte[] fromBase64(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }

    private static String toBase64(byte[] bytes) {
        // NO_WRAP keeps the result on one line, and the DEFAULT decode above reads it back.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Save the pattern as a string in Base64.
     *
     * @param pattern The pattern to be encoded.
     * @return The encoded string, in Base64.
     */
    public static String encodePattern(List<PatternView.Cell> pattern) {
        return toBase64(toBytes(pattern));
    }

    public static byte[] toBytes(List<PatternView.Cell> pattern) {
        byte[] res = new byte[pattern.size()];
        for (int i = 0; i < res.length; i++) {
            PatternView.Cell cell = pattern.get(i);
            // Cells are numbered row by row on three columns, so row 2, column 1 becomes 2 * 3 + 1
            // = 7.
            res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        return res;
    }

    public static String encodeDigits(List<PatternView.Cell> pattern) {
        byte[] bytes = toBytes(pattern);
        StringBuilder res = new StringBuilder();
        for (byte b : bytes) {
            // One-based digits, one per cell: cells 0, 4, 8 give "159".
            res.append(b + 1);
        }
        return res.toString();
    }

    /**
     * Decode a pattern from a Base64 String
     *
     * @param string The Base64-encoded string representing the Pattern
     * @return The pattern represented by the string.
     */
    public static List<PatternView.Cell> decodePattern(String string) {
        byte[] bytes = fromBase64(string);
        return toPattern(bytes);
    }

    public static List<PatternView.Cell> toPattern(byte[] bytes) {
        List<PatternView.Cell> res = new ArrayList<PatternView.Cell>();
        for (byte aByte : bytes) {
            // Inverse of toBytes: byte 7 gives row 7 / 3 = 2 and column 7 % 3 = 1.
            res.add(PatternView.Cell.of(aByte / 3, aByte % 3));
        }
        return res;
    }

}
