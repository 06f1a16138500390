/*
 * Checks HMAC_MD5 against a known HMAC-MD5 value. The message is fed in two addData calls to show
 * that the parts are joined before sign.
 */
package com.alranix.shield.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HMAC_MD5Test {
    
    /**
     * RFC 2202, test case 2, the data added in two parts.
     */
    @Test
    public void signsAllDataAddedWithTheKey() throws Exception {
        HMAC_MD5 hm = new HMAC_MD5("Jefe".getBytes());
        // The two parts join into one message, so where it is split doesn't change the digest.
        hm.addData("what do ya want ".getBytes());
        hm.addData("for nothing?".getBytes());
        hm.sign();
        assertEquals("750c783e6ab0b503eaa86e310a5db738", hm.toString());
    }
}
