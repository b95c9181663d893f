/*
 * Provides logging shortcuts that all write under one tag, plus a nested helper that encrypts
 * short strings with AES and writes the result as hex.
 */
package com.lorroza.android.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Log;

import com.lorroza.android.BuildConfig;

public class AppUtils {

    private static final String TAG = "Lorroza";

    public static void logI(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.i(TAG, String.valueOf(message));
    }

    public static void logI(String message, Throwable t) {
        Log.i(TAG, String.valueOf(message), t);
    }

    public static void logD(String message) {
        // Debug messages are written only in debug builds; the other levels always log.
        if (BuildConfig.DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void logE(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logE(String message, Throwable t) {
        Log.e(TAG, String.valueOf(message), t);
    }

    /**
     * Reversible AES encryption of short texts (the stored passwords), keyed by the SHA-256 of the
     * seed and written as hex. Null stays null.
     */
    public static class SimpleCrypto {

        public static String encrypt(String seed, String cleartext) throws Exception {
            if (cleartext == null) {
                return null;
            }
            // The text is encoded as UTF-8 and padded to whole 16-byte blocks. Each output byte
            // becomes two lowercase hex digits, so a 5-byte text gives one block, which is 32 hex
            // characters.
            byte[] result = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(result.length * 2);
            for (byte b : result) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }

        public static String decrypt(String seed, String encrypted) throws Exception {
            if (encrypted == null) {
                return null;
            }
            // Reverses the hex step, turning each pair of characters into one byte. With an odd
            // length, integer division drops the last character.
            byte[] bytes = new byte[encrypted.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(bytes), "UTF-8");
        }

        private static Cipher cipher(int mode, String seed) throws Exception {
            // The key is the first 16 bytes of the seed's SHA-256 digest, so it is an AES-128 key.
            // The same seed gives the same key for both encrypting and decrypting.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
            return cipher;
        }
    }
}
