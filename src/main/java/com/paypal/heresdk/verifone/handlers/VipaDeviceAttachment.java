package com.paypal.heresdk.verifone.handlers;

import kotlin.Metadata;

import com.paypal.heresdk.verifone.VipaDevice;

@Metadata(
        bv = {1, 0, 3},
        d1 = {"\u0000\u0018\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0000\n\u0002\u0010\u0002\n\u0000\n\u0002\u0018\u0002\n\u0002\b\u0002\bf\u0018\u00002\u00020\u0001J\u0010\u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u0005H&J\b\u0010\u0006\u001a\u00020\u0003H&¨\u0006\u0007"},
        d2 = {"Lcom/paypal/heresdk/verifone/handlers/VipaDeviceAttachment;", "", "deviceAttached", "", "currentDevice", "Lcom/paypal/heresdk/verifone/VipaDevice;", "deviceDetached", "library_release"},
        k = 1,
        mv = {1, 1, 16}
)
public interface VipaDeviceAttachment {
   void deviceAttached(VipaDevice currentDevice);

   void deviceDetached();
}
