/*
 * Gives the MD5 of a string's UTF-8 bytes or of a file's contents, as 32 lower-case hex
 * characters.
 */
package com.dalsaria.ad.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * Gets a new MessageDigest on each call, so no digest state is shared between callers. Every
     * Java platform has MD5.
     */
    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each byte becomes two hex digits. Masking with 0xff makes a byte of -1 print as "ff" rather
     * than a sign-extended value.
     */
    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** MD5 of the string's UTF-8 bytes, as lower-case hex. */
    public static String hash(String text) {
        return hex(md5().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** MD5 of the file, as lower-case hex; null when it cannot be read. */
    public static String fileMd5(String path) {
        MessageDigest digest = md5();
        // A file that is missing or cannot be read gives null rather than an exception.
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        } catch (Exception e) {
            return null;
        }
        return hex(digest.digest());
    }
}
