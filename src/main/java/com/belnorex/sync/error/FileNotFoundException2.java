package com.belnorex.sync.error;

/**
 * Checked exception whose message embeds the given path; a null path yields the text "null".
 */
public class FileNotFoundException2 extends Exception {
    public FileNotFoundException2(String filePath) {
        super("Do not find the file " + filePath);
    }
}
