/*
 * Checked exception carrying a fixed message that the password changed.
 */
package com.belnorex.sync.error;

public class PasswordChangedException extends Exception {
    public PasswordChangedException(){
        super("Password was changed!!!");
    }
}
