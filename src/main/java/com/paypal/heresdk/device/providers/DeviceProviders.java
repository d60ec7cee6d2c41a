package com.paypal.heresdk.device.providers;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class. See {@link #providers} for a list of registered {@link DeviceProvider}s.
 * <p></p>
 * {@link #providers} is a {@link Map} that holds every {@link DeviceProvider} added by
 * {@link #register(DeviceProvider)}, keyed by its identifier.
 */
public class DeviceProviders {

    /**
     * Shared by the whole process and keyed by getIdentifier(). A HashMap keeps no registration
     * order.
     */
    public static final Map<String, DeviceProvider> providers = new HashMap<>();

    /**
     * Statically retrieves a {@link DeviceProvider} registered previously.
     *
     * @param identifier {@link DeviceProvider} identifier
     * @return returns a {@link DeviceProvider} if previously registered, null otherwise.
     */
    public static final DeviceProvider get(String identifier) {
        return providers.get(identifier);
    }

    /**
     * Statically retrieves all the {@link DeviceProvider}s registered previously.
     *
     * @return a list of all {@link DeviceProvider}s
     */
    public static final Collection<DeviceProvider> providers() {
        // Returns the map's live values view, so later registrations show up in it, and removing
        // from it unregisters the provider.
        return providers.values();
    }

    /**
     * Registers a {@link DeviceProvider}
     *
     * @param deviceProvider
     */
    public static final void register(DeviceProvider deviceProvider) {
        // A provider with an identifier that is already registered replaces the earlier one. The
        // identifier is read once, at registration.
        providers.put(deviceProvider.getIdentifier(), deviceProvider);
    }
}
