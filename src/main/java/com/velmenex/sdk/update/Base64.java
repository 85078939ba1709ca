package com.velmenex.sdk.update;

/**
 * Base64 decoding of the data:// download locations.
 */
public class Base64 {
    public static byte[] decode(String text) {
        // DEFAULT accepts line breaks; malformed input throws IllegalArgumentException.
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
