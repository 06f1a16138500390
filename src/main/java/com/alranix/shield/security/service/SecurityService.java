/*
 * Service contract: one method stores a new password, another returns a password listing.
 */
package com.alranix.shield.security.service;

public interface SecurityService {
    
    int changePassword();
    
    String getPassword(boolean isPrintInConsole);
    
}
