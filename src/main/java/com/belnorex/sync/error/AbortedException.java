/*
 * Checked exception with a fixed message signalling that an operation was aborted.
 */
package com.belnorex.sync.error;

public class AbortedException extends Exception {
    public AbortedException()
    {
        super("Aborted!");
    }
}
