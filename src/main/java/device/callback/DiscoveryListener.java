package device.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * interface to receive discovery messages
 */
public interface DiscoveryListener {

  /**
   * callback method for device is discovered
   * @param device
   */
  void onDeviceDiscovered(Device device);

  /**
   * callback method for discovery complete
   */
  void onDiscoveryComplete();
}
