/*
 * Maps the five PKCS#11 session state codes, 0 through 4, to named constants.
 */
package ru.meldator.pkcs11.api;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public enum SessionState {
    
    RO_PUBLIC_SESSION   (0x00000000L),
    RO_USER_FUNCTIONS   (0x00000001L),
    RW_PUBLIC_SESSION   (0x00000002L),
    RW_USER_FUNCTIONS   (0x00000003L),
    RW_SO_FUNCTIONS     (0x00000004L);
    
    private final long code;
    
    private SessionState(long code) {
        this.code = code;       
    }
    
    /**
     * Linear scan of the constants: code 3 yields RW_USER_FUNCTIONS, and any value outside 0 to 4
     * throws IllegalArgumentException.
     */
    static SessionState getState(int code) {
        for (SessionState sessionState : SessionState.values()) {
            if (sessionState.code == code) {
                return sessionState;
            }
        }
        
        throw new IllegalArgumentException("Unknown session state code: " + code);
    }
    
}
