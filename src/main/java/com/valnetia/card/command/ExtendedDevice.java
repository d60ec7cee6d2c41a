/*
 * Base for readers whose settings and channel objects are built on first request and then reused.
 * getSettings and getState each create a DeviceSession or ReaderChannel for this reader once, keep
 * it in a field and return that same instance on later calls.
 */
package com.valnetia.card.command;

import device.reader.DeviceChannel;
import device.reader.PinSettings;

public abstract class ExtendedDevice extends AbstractReader
{
  @Override
  public PinSettings getSettings() {
        if (commFeature == null){
                commFeature = new DeviceSession(this);
            }
        return commFeature;
    }

  @Override
  public DeviceChannel getState() {
        if (commChannel == null){
                commChannel = new ReaderChannel(this);
            }
        return commChannel;
    }

  public class DeviceSession extends PinSettings
  {
    /**
     * The reader argument is not stored.
     */
    public DeviceSession(AbstractLandiReader reader)
    {
    }
  }

  public class ReaderChannel implements DeviceChannel
  {
    public ReaderChannel(AbstractLandiReader reader)
    {
    }
  }
}
