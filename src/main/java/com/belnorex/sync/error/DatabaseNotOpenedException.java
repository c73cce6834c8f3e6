/*
 * Checked exception carrying a fixed message that the database is not opened.
 */
package com.belnorex.sync.error;

public class DatabaseNotOpenedException extends Exception {
    public DatabaseNotOpenedException ( ) {
        super("Database have not opened yet");
    }
}
