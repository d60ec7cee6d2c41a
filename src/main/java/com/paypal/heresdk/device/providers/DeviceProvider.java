package com.paypal.heresdk.device.providers;

import com.paypal.heresdk.device.providers.events.DeviceActions;
import com.paypal.heresdk.device.providers.events.DeviceSubscriber;

/**
 * Abstract base class to all supported {@link DeviceProvider}s
 */
public abstract class DeviceProvider implements DeviceActions {

    /**
     * {@link DeviceSubscriber} used to communicate back on device states and events.
     */
    public DeviceSubscriber scanEventSubscriber;

    /**
     * Gets a string based identifier for this {@link DeviceProvider}.
     *
     * @return a string based identifier
     */
    public abstract String getIdentifier();

    /**
     * Subscribes a {@link DeviceSubscriber} given by the caller.
     *
     * @param deviceSubscriber
     */
    @Override
    public final void subscribe(DeviceSubscriber deviceSubscriber) {
        // Only one subscriber is kept. A later call replaces the earlier one, and passing null
        // clears it.
        this.scanEventSubscriber = deviceSubscriber;
    }
}
