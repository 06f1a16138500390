package com.alranix.steed.util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's framework class: DES (ECB, PKCS5 padding) under the key's first 8
 * bytes, over UTF-8 text, the cipher text as hex.
 */
public class Des {
    
    private final String key;
    
    public Des(String key) {
        this.key = key;
    }
    
    /**
     * @return the cipher text as upper-case hex, or null when it can't be made
     */
    public String encrypt(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes("UTF-8")))
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * @param code the cipher text as hex, upper or lower case
     * @return the plain text, or null when key or code is wrong
     */
    public String decrypt(String code) {
        try {
            byte[] bytes = new byte[(code.length() + 1) / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
    
    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 8), "DES"));
        return cipher;
    }
}
