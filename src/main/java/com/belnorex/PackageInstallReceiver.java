package com.belnorex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Follows the APKs the archive viewer hands to the installer: when a package is added, it is no
 * longer pending.
 */
public class PackageInstallReceiver extends BroadcastReceiver {
    public static String pendingInstall;
    public static final Set<String> pendingInstalls = new HashSet<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null) {
            String packageName = intent.getData().getSchemeSpecificPart();
            pendingInstalls.remove(packageName);
            if (packageName.equals(pendingInstall)) {
                pendingInstall = null;
            }
        }
    }
}
