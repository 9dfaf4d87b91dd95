package com.valtarel.sdk.core.crypto;

import android.util.Base64;

import javax.crypto.Cipher;

/**
 * Gives back the text that Encryptor.encrypt made with the same key.
 */
public class Decryptor {

    public static String decrypt(String text, String key) throws Exception {
        byte[] decrypted = Encryptor.cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(decrypted, "UTF-8");
    }
}
