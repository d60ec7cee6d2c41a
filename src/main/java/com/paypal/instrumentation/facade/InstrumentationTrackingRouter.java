package com.paypal.instrumentation.facade;

import java.util.Map;

/**
 * Routes the SDK's instrumentation events to every tracking service added to it.
 */
public interface InstrumentationTrackingRouter {
    void addTrackingService(InstrumentationTrackingService trackingService);

    void logEvent(String event, Map<String, String> properties);

    void removeTrackingService(InstrumentationTrackingService trackingService);
}
