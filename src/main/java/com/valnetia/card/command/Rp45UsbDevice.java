/*
 * Reader model RP45USB with fixed answers: secure mode is supported, headset mode is not, and the
 * device is never open. getState and getSettings both return null, so callers get no channel or
 * settings object from this reader.
 */
package com.valnetia.card.command;

import com.valnetia.roamreaderunifiedapi.DeviceManager;

import device.reader.DeviceChannel;
import device.reader.PinSettings;
import device.protocol.ReaderModel;

public final class Rp45UsbDevice extends AbstractReader
{
  public static DeviceManager deviceManager;

  @Override
  public ReaderModel getType() {
        return ReaderModel.RP45USB;
    }

  @Override
  public boolean isDeviceOpen() {
        return false;
    }

  @Override
  public boolean supportsHeadsetMode() {
        return false;
    }

  @Override
  public boolean isSecureMode() {
        return true;
    }

  @Override
  public DeviceChannel getState() {
    return null;
  }

  @Override
  public PinSettings getSettings() {
    return null;
  }
}
