/*
 * Checked exception carrying a fixed message that a token is null.
 */
package com.belnorex.sync.error;

public class NullTokenException extends Exception {
    public NullTokenException(){
        super("Token is null");
    }
}
