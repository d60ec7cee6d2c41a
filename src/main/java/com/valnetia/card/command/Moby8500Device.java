/*
 * Reader model MOBY8500, which uses ExtendedDevice's lazily created settings and channel. It says
 * headset mode and secure mode are supported and that the device is never open.
 */
package com.valnetia.card.command;

import com.valnetia.roamreaderunifiedapi.DeviceManager;

import device.protocol.ReaderModel;

public final class Moby8500Device extends ExtendedDevice
{
  public static DeviceManager deviceManager;

  @Override
  public ReaderModel getType() {
        return ReaderModel.MOBY8500;
    }

  @Override
  public boolean isDeviceOpen() {
        return false;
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
