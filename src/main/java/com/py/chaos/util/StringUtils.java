/*
 * Small string helpers: joining values, random uppercase alphanumeric text, hex to bytes, left
 * zero-padding and taking the text after a marker.
 */
package com.py.chaos.util;

import android.text.TextUtils;

import java.util.Random;

public class StringUtils {

    private static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Each argument goes through StringBuilder.append, so a null argument becomes the text null.
     */
    public static String concat(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            sb.append(arg);
        }
        return sb.toString();
    }

    public static String concatStrings(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(arg);
        }
        return sb.toString();
    }

    public static String randomAlphanumeric(int count) {
        int alphabetSize = ALPHABET.length();
        StringBuilder builder = new StringBuilder();
        // Each character is picked uniformly from the 36 symbols in ALPHABET; a count of zero or
        // less returns an empty string.
        Random random = new Random();
        int i = 0;
        while (i < count) {
            try {
                builder.append(ALPHABET.charAt(random.nextInt(alphabetSize)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            i += 1;
        }
        return builder.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Spaces are removed first, then every two characters become one byte. Example: "0A ff"
        // gives 0x0A and 0xFF, that is bytes 10 and -1; an odd last character is ignored.
        hex = hex.replace(" ", "");
        int max = hex.length() / 2;
        byte[] bts = new byte[max];
        for (int i = 0; i < max; i++) {
            String num = "0x" + hex.substring(2 * i, 2 * i + 1) + hex.substring(2 * i + 1, 2 * i + 2);
            bts[i] = Integer.decode(num).byteValue();
        }
        return bts;
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static String padLeftInt(int source, int size) {
        return padLeft(String.valueOf(source), size);
    }

    public static String padLeft(String source, int size) {
        StringBuffer result = new StringBuffer(size);
        if (source == null) {
            for (int j = 0; j < size; j++) {
                result.append('0');
            }
        } else {
            // Example: padLeft("42", 5) gives "00042"; a source longer than size is returned
            // whole, and null gives size zeros.
            for (int j = 0; j < size - source.length(); j++) {
                result.append('0');
            }
            result.append(source);
        }
        return result.toString();
    }

    public static String substringAfter(String source, String key) {
        int index = source.indexOf(key);
        if (index != -1) {
            return source.substring(index + key.length());
        }
        // When key is absent, the source comes back unchanged.
        return source;
    }

}
