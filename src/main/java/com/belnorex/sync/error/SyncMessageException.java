/*
 * Checked exception carrying a caller-supplied message for sync code.
 */
package com.belnorex.sync.error;

public class SyncMessageException extends Exception {
    public SyncMessageException(String message)
    {
        super(message);
    }
}
