package com.paypal.heresdk.verifone.broadcasters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.paypal.heresdk.verifone.common.VerifoneConstants;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * The one receiver for USB permission results and attach/detach broadcasts. It hands what it hears
 * to {@link #deviceAttachmentHandler}'s channels: a granted device, an attached device, or null for
 * a detach. Each hand-over runs in a coroutine of its own, since a channel waits for its reader.
 */
public final class VerifoneUsbBroadcastReceiver {
    public static final DeviceAttachmentHandler<UsbDevice> deviceAttachmentHandler = new DeviceAttachmentHandler<>();

    public static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            final String action = intent.getAction();
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> {
                if (VerifoneConstants.ACTION_USB_PERMISSION.equals(action) && device != null
                        && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    return deviceAttachmentHandler.permissionsGranted$library_release(device, continuation);
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && device != null) {
                    return deviceAttachmentHandler.onAttach$library_release(device, continuation);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    return deviceAttachmentHandler.onDetach$library_release(continuation);
                }
                return kotlin.Unit.INSTANCE;
            });
        }
    };

    private VerifoneUsbBroadcastReceiver() {
    }
}
