package com.paypal.paypalretailsdk.ui.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class RunTimePermissionUtil {
    public static boolean shouldAskPermission() {
        // The SDK level is read but runtime permissions are always requested
        int sdkInt = Build.VERSION.SDK_INT;
        return true;
    }

    /**
     * This is true only when the result of ContextCompat.checkSelfPermission differs from PackageManager.PERMISSION_GRANTED.
     */
    public static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ContextCompat.checkSelfPermission(context, permission);
            return (permissionResult != PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }
}
