package com.crypto.core;

import java.security.MessageDigest;

/**
 * Obfuscates an identifier before it is stored: the stored value is only compared, never
 * turned back into the identifier, so a one-way digest is enough.
 */
public class Encryptor {

    private Encryptor() {
        // No instance required
    }

    /**
     * @return the SHA-256 digest of the text as hex
     */
    public static String encrypt(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
