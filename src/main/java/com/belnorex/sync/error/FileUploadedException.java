/*
 * Checked exception whose message names the given file as already uploaded.
 */
package com.belnorex.sync.error;

public class FileUploadedException extends Exception
{
    public FileUploadedException(String fileName)
    {
        super("This file is uploaded: " + fileName);
    }
}
