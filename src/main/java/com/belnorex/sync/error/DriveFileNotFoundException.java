package com.belnorex.sync.error;

/**
 * A Drive file, folder or upload session that is not found; the message embeds the given path
 * (a null path yields the text "null").
 */
public class DriveFileNotFoundException extends Exception {
    public DriveFileNotFoundException(String filePath) {
        super("Do not find the file " + filePath);
    }
}
