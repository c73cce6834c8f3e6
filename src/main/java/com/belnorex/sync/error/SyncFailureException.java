/*
 * Checked exception for sync failures, carrying the caller-supplied message.
 */
package com.belnorex.sync.error;

public class SyncFailureException extends Exception{
    public SyncFailureException(String message)
    {
        super(message);
    }
}
