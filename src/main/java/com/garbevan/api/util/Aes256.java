/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, keyed by the SHA-256
 * digest of a secret string. encryptString draws a fresh 16-byte IV on each call and prepends it
 * to the cipher text before Base64 encoding. decryptString splits the first 16 decoded bytes off
 * again as the IV. Both build their Cipher through the shared private helper, and any failure
 * comes out as IllegalStateException.
 */
package com.garbevan.api.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC with the SHA-256 of the secret as key. The text is Base64 of a random IV followed by
 * the cipher text; the server encrypts user keys the same way.
 */
public class Aes256 {

    public static String encryptString(String secret, String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The IV is copied into a longer array and the cipher text is appended after it. For
            // "abc", 3 UTF-8 bytes pad to one 16-byte block, so out holds 32 bytes and Base64
            // gives 44 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptString(String secret, String text) {
        try {
            byte[] in = Base64.decode(text, Base64.DEFAULT);
            // Decoded input shorter than 16 bytes gives a negative length here, and the failure is
            // rethrown as IllegalStateException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, secret, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String secret, byte[] iv) throws Exception {
        // The 32-byte digest makes the key AES-256, and the same secret always gives the same key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
