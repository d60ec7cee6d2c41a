/*
 * Reader model RP45BT with fixed answers: headset mode and secure mode are supported and the
 * device is never open. getState and getSettings both return null, so callers get no channel or
 * settings object from this reader.
 */
package com.valnetia.card.command;

import com.valnetia.roamreaderunifiedapi.DeviceManager;

import device.reader.DeviceChannel;
import device.reader.PinSettings;
import device.protocol.ReaderModel;

public final class Rp45BtDevice extends AbstractReader
{
  public static DeviceManager deviceManager;

  @Override
  public ReaderModel getType() {
        return ReaderModel.RP45BT;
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


  @Override
  public DeviceChannel getState() {
    return null;
  }

  @Override
  public PinSettings getSettings() {
    return null;
  }
}
