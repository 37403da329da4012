package com.welnebex.digitalpublishingguide.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encoding used for the device id and the request signatures. Strings are read as
 * UTF-8 and digests are returned as lower-case hex.
 */
public class CryptoUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String SHA1(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * RFC 3986 encoding: letters, digits and "-", ".", "_", "~" stay as they are, every other
     * UTF-8 byte becomes %XX with upper-case hex. So "a/b c" gives "a%2Fb%20c".
     */
    public static String percentEncode(String text) {
        StringBuilder builder = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                builder.append(c);
            } else {
                builder.append(String.format("%%%02X", b & 0xff));
            }
        }
        return builder.toString();
    }

    public static String encodeIntoHmacSHA256(String secret, String data)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
