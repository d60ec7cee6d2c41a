package com.paypal.paypalretailsdk.ui.permissions;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * A runtime permission the SDK still has to ask for (e.g. RECORD_AUDIO once an audio card reader
 * is plugged in); continueAsking asks it from the given activity, when it is not granted already.
 */
public class Permission {
    public final String name;
    public final int requestCode;

    public Permission(String name, int requestCode) {
        this.name = name;
        this.requestCode = requestCode;
    }

    public void continueAsking(Activity activity) {
        if (activity != null && RunTimePermissionUtil.shouldAskPermission(activity, name)) {
            ActivityCompat.requestPermissions(activity, new String[]{name}, requestCode);
        }
    }
}
