/*
 * Describes one reader model with fixed answers: it reports MOBY3000, says headset mode and secure
 * mode are supported and that the device is never open. It returns the settings and connection
 * held in inherited fields without creating them.
 */
package com.valnetia.card.command;

import com.valnetia.roamreaderunifiedapi.DeviceManager;

import device.reader.DeviceChannel;
import device.reader.HasDeviceType;
import device.reader.PinSettings;
import device.protocol.ReaderModel;

public class Moby3000Device extends AbstractReader implements HasDeviceType
{
  public static DeviceManager deviceManager;

  @Override
  public PinSettings getSettings() {
        return this.settings;
    }

  @Override
  public DeviceChannel getState() {
        return this.connection;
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
  public ReaderModel getType() {
        return ReaderModel.MOBY3000;
    }

  @Override
  public boolean isSecureMode() {
        return true;
    }
}
