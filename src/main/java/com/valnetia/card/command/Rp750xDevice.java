/*
 * Reader model RP750x, which uses ExtendedDevice's lazily created settings and channel. It reports
 * the device as open and says headset mode and secure mode are supported.
 */
package com.valnetia.card.command;

import com.valnetia.roamreaderunifiedapi.DeviceManager;

import device.protocol.ReaderModel;

public final class Rp750xDevice extends ExtendedDevice
{
  public static DeviceManager deviceManager;

  @Override
  public ReaderModel getType() {
        return ReaderModel.RP750x;
    }

  @Override
  public boolean isDeviceOpen() {
        return true;
    }

  @Override
  public boolean supportsHeadsetMode() {
        return true;
    }

  @Override
  public boolean isSecureMode() {
        return true;
    }
}
