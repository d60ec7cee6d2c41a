/*
 * Forwards each logged event and its properties to every registered tracking service through one
 * shared router. The service list is static and is created only inside getInstance, so getInstance
 * must run before any add, remove or log call. The instance itself comes from the nested holder
 * class.
 */
package com.paypal.instrumentation.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackingRouterImpl implements InstrumentationTrackingRouter {
  // List of services to subscribe to.
  public static List<InstrumentationTrackingService> trackingServiceList;

  public static class Lazy {
    public static final TrackingRouterImpl INSTANCE = new TrackingRouterImpl();
  }

  public static TrackingRouterImpl getInstance() {
    if (trackingServiceList == null) {
      trackingServiceList = new ArrayList<>();
    }
    return TrackingRouterImpl.Lazy.INSTANCE;
  }

  @Override public void addTrackingService(InstrumentationTrackingService trackingService) {
    if (trackingService != null) {
      // Duplicates are skipped, so a service added twice still receives each event once.
      if (!trackingServiceList.contains(trackingService)) {
        trackingServiceList.add(trackingService);
      }
    }
  }

  @Override public void logEvent(String event, Map<String, String> properties) {
    for (InstrumentationTrackingService trackingService : trackingServiceList) {
      trackingService.logEvent(event, properties);
    }
  }

  @Override public void removeTrackingService(InstrumentationTrackingService trackingService) {
    if (trackingService != null) {
      if (trackingServiceList.contains(trackingService)) {
        trackingServiceList.remove(trackingService);
      }
    }
  }
}
