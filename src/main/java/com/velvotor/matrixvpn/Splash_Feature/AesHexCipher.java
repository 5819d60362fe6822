package com.velvotor.matrixvpn.Splash_Feature;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns the hex text that KeyEncryptor stores back into the plain key.
 */
public class AesHexCipher {
    // The app's own key for the stored server-list key; KeyEncryptor uses the same one.
    static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    static final SecretKeySpec APP_KEY = new SecretKeySpec("Splash_Feature.k".getBytes(StandardCharsets.UTF_8), "AES");

    public static String decrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, APP_KEY);
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
