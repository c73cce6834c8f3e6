package com.belnorex.license;

import android.content.Context;

import com.belnorex.BigDApp;
import com.belnorex.crypto.AppUtils;
import com.belnorex.crypto.DigestUtils;

public class LicenseChecker {

    /**
     * Returns false whenever the context is null, or the selected check fails or throws.
     */
    public static boolean isLicensed() {
        Context context = BigDApp.getAppContext();
        if (context != null) {
            // The primary check takes precedence over the secondary one. The package-name path
            // runs only when neither applies.
            if (AppUtils.usesPrimaryCheck()) {
                return DigestUtils.checkPrimary(BigDApp.getLicenseSource());
            }
            else if (AppUtils.usesSecondaryCheck()) {
                try {
                    return DigestUtils.checkSecondary(BigDApp.getLicenseSource());
                } catch (Exception e) {
                    // An exception from the secondary check is treated as unlicensed.
                    e.printStackTrace();
                }
            }
            else {
                final String myPackageName = context.getPackageName();
                // Requires an exact package name match and a non-blank installer name.
                if ((myPackageName != null) && myPackageName.equals("example.rarzip7ziptarpro") && hasInstallerPackage(context)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true if this app has an installer package
     */
    private static boolean hasInstallerPackage(Context context) {
        boolean result = false;

        // Any exception from the package manager leaves the result false.
        try {
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            // A blank or whitespace-only installer name counts as having no installer.
            if (installerPackageName != null && installerPackageName.trim().length() > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
