/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS5 padding, carrying ciphertext
 * as Base64 text. The caller supplies the key and a 16-byte IV, and must pass the same pair to
 * decrypt that was used to encrypt.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Returns the Base64 ciphertext, or null after printing the stack trace if the key or IV size
     * is invalid or encryption fails.
     */
    public static String encrypt(byte[] key, String value, byte[] iv) {
        try {
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            byte[] bytes = cipher.doFinal(value.getBytes("utf-8"));
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a fresh 16-byte IV, one AES block, from SecureRandom.
     */
    public static byte[] randomIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * Reverses encrypt: Base64-decodes, then decrypts and reads the bytes as UTF-8.
     */
    public static String decrypt(byte[] key, String base64, byte[] iv) {
        try {
            byte[] value = Base64.decode(base64, Base64.DEFAULT);
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] plaintext = cipher.doFinal(value);
            return new String(plaintext, "utf-8");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Reached when decoding, a key/IV mismatch or bad padding throws.
        return null;
    }
}
