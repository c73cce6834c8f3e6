/*
 * Holds the password and file rows changed by one direction of a sync.
 */
package com.belnorex.sync;

import com.belnorex.model.PasswordRow;
import com.belnorex.model.SyncedFile;

import java.util.List;

public class SyncResult {
    public List<PasswordRow> passwords;
    public List<SyncedFile> files;

    public SyncResult() {
    }
}
