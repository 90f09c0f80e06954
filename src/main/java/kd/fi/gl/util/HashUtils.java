/*
 * Hashes UTF-8 text with a MessageDigest algorithm named by the caller and returns the digest as
 * lowercase hex.
 */
package kd.fi.gl.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class HashUtils {

    /**
     * 文本（UTF-8）按指定算法（如 SHA-256）求摘要，以小写十六进制返回
     */
    public static String computeStringHashAsHex(String text, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // "%02x" turns each byte into exactly two digits, so 0x0a becomes "0a" and byte -1
                // becomes "ff". The result is twice as long as the digest.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is reported as an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
