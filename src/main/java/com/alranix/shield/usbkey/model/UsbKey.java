/*
 * A plain holder for the lock data a login posts: four user-id strings and the client digest. Each
 * is null until set, and the setters check nothing.
 */
package com.alranix.shield.usbkey.model;

/**
 * USB加密锁信息，由登录页面填写
 */
public class UsbKey {
    
    private String userId1;
    private String userId2;
    private String userId3;
    /**
     * ShieldContextTest puts the cached type_d parameter in userId3 and a literal in userId4 for a
     * lock that gets past the version check.
     */
    private String userId4;
    /**
     * Hex text, 32 characters in the tests, the length of an HMAC-MD5 digest in hex.
     */
    private String clientDigest;
    
    public String getUserId1() {
        return userId1;
    }
    
    public void setUserId1(String userId1) {
        this.userId1 = userId1;
    }
    
    public String getUserId2() {
        return userId2;
    }
    
    public void setUserId2(String userId2) {
        this.userId2 = userId2;
    }
    
    public String getUserId3() {
        return userId3;
    }
    
    public void setUserId3(String userId3) {
        this.userId3 = userId3;
    }
    
    public String getUserId4() {
        return userId4;
    }
    
    public void setUserId4(String userId4) {
        this.userId4 = userId4;
    }
    
    public String getClientDigest() {
        return clientDigest;
    }
    
    public void setClientDigest(String clientDigest) {
        this.clientDigest = clientDigest;
    }
}
