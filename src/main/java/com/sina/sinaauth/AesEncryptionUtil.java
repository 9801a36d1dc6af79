/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding. Encrypt returns a single
 * unwrapped Base64 line and decrypt reads Base64 back. Both build a new Cipher through cipher() on
 * each call, and both turn any Exception into a printed stack trace and a null result.
 */
package com.sina.sinaauth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding，密钥与IV取UTF-8字节，密文为Base64文本
 */
public class AesEncryptionUtil {

    public static String encrypt(String content, String password, String iv) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String content, String password, String iv) {
        try {
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, password, iv).doFinal(Base64.decode(content, Base64.DEFAULT));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The key and IV are the raw UTF-8 bytes of the strings. A 16-character ASCII password gives a
     * 16-byte AES-128 key, and the IV must also come to 16 bytes. Otherwise init throws, and the
     * calling method returns null.
     */
    private static Cipher cipher(int mode, String password, String iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
