/*
 * Encrypts text with AesHexCipher's transformation and key and returns two lowercase hex digits
 * per ciphertext byte, which AesHexCipher.decrypt reads back one pair at a time.
 */
package com.velvotor.matrixvpn.Splash_Feature;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/**
 * Encrypts the server-list key for storage, as hex text; AesHexCipher.decrypt reverses it.
 */
public class KeyEncryptor {

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance(AesHexCipher.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, AesHexCipher.APP_KEY);
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))) {
            // %02x pads each byte to two digits (10 gives "0a") and prints a negative byte as its
            // unsigned value (-1 gives "ff").
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
