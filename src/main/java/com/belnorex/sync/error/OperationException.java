/*
 * Checked exception carrying only the caller-supplied message about an operation.
 */
package com.belnorex.sync.error;

public class OperationException extends Exception
{
    public OperationException(String message){
        super(message);
    }
}
