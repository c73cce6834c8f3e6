package com.belnorex.fingerprint;

/**
 * Carries a numeric error code alongside the message. getErrorCode returns exactly the value
 * passed to the constructor.
 */
public class FingerprintException extends Exception {
    private int errorCode = 0;

    public FingerprintException(int errorCode, String message){
        super(message);

        this.errorCode = errorCode;
    }

    public int getErrorCode(){
        return errorCode;
    }
}
