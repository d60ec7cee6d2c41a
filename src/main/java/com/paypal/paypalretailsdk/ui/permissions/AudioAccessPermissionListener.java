package com.paypal.paypalretailsdk.ui.permissions;

import android.app.Activity;

import com.paypal.paypalretailsdk.RetailSDK;

/**
 * Callbacks reporting the state of the audio access permission request.
 */
public interface AudioAccessPermissionListener {
    void onNeedPermission();

    void onPermissionPreviouslyDenied(boolean isPreviouslyDenied);

    void onPermissionDisabled();

    void onPermissionGranted();

    /**
     * Notify that Audio Card Reader was plugged and needs to ask permission.
     * By default it asks permission from the current activity.
     * You can override this method to delay the permission ask, for example on the onResume callback.
     */
    default void onAudioDevicePlugged(Permission permission) {
        // The default continues asking at once. An override that delays takes over calling
        // continueAsking itself.
        permission.continueAsking(getCurrentActivity());
    }

    /**
     * Returns the current activity to perform the permission ask.
     */
    @Deprecated
    default Activity getCurrentActivity() {
        return RetailSDK.getCurrentActivity();
    }
}
