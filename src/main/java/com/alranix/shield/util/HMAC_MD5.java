/*
 * Wraps a javax.crypto HmacMD5 Mac that is keyed once in the constructor. Calls go in order:
 * addData any number of times, then sign, then toString.
 */
package com.alranix.shield.util;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-MD5 over all data added; the digest is compared with the client lock's as hex.
 */
public class HMAC_MD5 {
    
    private final Mac mac;
    
    /**
     * Null until the first sign(), so toString before that throws NullPointerException.
     */
    private byte[] digest;
    
    public HMAC_MD5(byte[] key) throws GeneralSecurityException {
        mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
    }
    
    public void addData(byte[] data) {
        mac.update(data);
    }
    
    public void sign() {
        // doFinal also resets the Mac, so later addData calls start a new message under the same
        // key.
        digest = mac.doFinal();
    }
    
    /**
     * @return the digest of the last sign() as lower-case hex
     */
    public String toString() {
        StringBuilder hex = new StringBuilder();
        // Formatter treats a negative byte as unsigned, so each byte gives exactly two digits (-1
        // gives ff), and 16 digest bytes give 32 characters.
        for (byte b : digest)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
