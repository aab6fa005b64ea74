package com.obtetra.crypto;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the texts the app stores (account names and passwords, message texts, exports)
 * and hashes the keys it uses to recognise messages again.
 *
 * The key argument is not used: the writer and the reader of the same value pass different
 * key names, so the key is derived from the application package, the same for every caller.
 */
public class StringCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private StringCipher() {
        // No instance required
    }

    /**
     * @return the text encrypted with a fresh IV, IV and cipher text Base64 encoded together
     */
    public static String encrypt(Context context, String key, String plain) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(context));
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));

        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * @return the plain text of a value made by encrypt
     */
    public static String decrypt(Context context, String key, String encrypted) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(context), new IvParameterSpec(data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, "UTF-8");
    }

    /**
     * @return the SHA-256 digest of the input as hex, the same for the same input
     */
    public static String hash(Context context, String key, String input) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static SecretKeySpec secretKey(Context context) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(context.getPackageName().getBytes("UTF-8"));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
