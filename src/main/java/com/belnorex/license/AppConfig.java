package com.belnorex.license;

import android.os.Environment;

public class AppConfig {
    /**
     * Resolved once when the class loads, from the external storage root plus a fixed folder. The
     * trailing slash lets file names be appended directly.
     */
    public final static String dataDirectory = Environment.getExternalStorageDirectory()
            .getAbsolutePath().concat("/Android/data/RarZip7ZipTar/");
    public final static Boolean enabled = true;
}
