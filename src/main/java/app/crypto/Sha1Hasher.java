/*
 * Hashes a string with SHA-1 over its UTF-8 bytes and returns the 20-byte digest as 40 lowercase
 * hex characters.
 */
package app.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hex SHA-1 of a string's UTF-8 bytes. */
public class Sha1Hasher {
    public static String sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hash = digest.digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // Each byte gives two hex digits; Formatter prints a negative Byte as its unsigned value,
        // so -1 gives "ff".
        for (byte b : hash) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
