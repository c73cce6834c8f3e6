/*
 * Checked exception that carries only the message supplied by the caller.
 */
package com.belnorex.sync.error;

public class ProcessException extends Exception{
    public ProcessException(String message) {
        super(message);
    }
}
