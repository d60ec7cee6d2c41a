/*
 * Reader model RP450c. Over a USB HID connection it opens the device right after base
 * initialization and passes a ConnectionStatusListener to watch the result. When that listener
 * receives onConnected, it sends a fixed boot command to the reader and reopens the device in TLV
 * mode on a new thread. Disconnections and errors are forwarded to the reader's own status handler
 * as disconnected states through postStatus.
 */
package com.valnetia.card.command;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;

import java.util.List;

import bluetooth.comm.CommunicationManagerBase;
import device.reader.DeviceChannel;
import device.reader.PinSettings;
import com.cardreader.sdk.log.AppLog;
import device.protocol.ReaderModel;
import com.common.util.data.text.hex.HexUtil;

public final class Rp450cDevice extends AbstractReader
{
  public static DeviceManager deviceManager;

  @Override
  public PinSettings getSettings() {
        return settings;
  }

  @Override
  public DeviceChannel getState() {
        return connection;
  }

  @Override
  public boolean initialize(Context context, DeviceStatusHandler handler)
  {
    super.initialize(context, handler);
    // Only USB HID connections open the device here; any other connection type returns after the
    // base initialization alone.
    if (this.connectionType == CommunicationManagerBase.DeviceType.USB_HID)
    {
      ConnectionStatusListener connectionStatusListener = new ConnectionStatusListener(null);
      boolean tlvMode = this.connectionType == CommunicationManagerBase.DeviceType.USB_TLV;
      openDevice(new OpenDeviceStatusAdapter(connectionStatusListener), tlvMode);
    }
    return true;
  }

  /**
   * This method and reportError both pass their arguments unchanged to postStatus; only their
   * names differ.
   */
  public static void reportDisconnected(Rp450cDevice device, DeviceStatusHandler handler, boolean connected, String message)
  {
    device.postStatus(handler, connected, message);
  }

  public static void reportError(Rp450cDevice device, DeviceStatusHandler handler, boolean connected, String message)
  {
    device.postStatus(handler, connected, message);
  }

  public static String logTag()
  {
    return "h";
  }

  @Override
  public ReaderModel getType() {
        return ReaderModel.RP450c;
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

  public class ConnectionStatusListener implements DeviceStatusHandler
  {
    /**
     * The task argument is ignored and nothing is stored.
     */
    public ConnectionStatusListener(CommandTask task)
    {
    }

    @Override
    public void onConnected()
    {
      final List bootCommand = HexUtil.parse("F6000A8044DD5AA500FF0000001903");
      // The exchange and the reopen run on a new thread, so onConnected returns without waiting
      // for them. The reopen happens only after the boot command exchange returns.
      new Thread()
      {
        @Override
        public void run()
        {
          Rp450cDevice.this.readerConnection.exchangeData3(bootCommand, 10000L);
          AppLog.log(Rp450cDevice.logTag(), "Sent boot command to force the reader to enter the user mode");
          Rp450cDevice.this.openDevice(null, true);
        }
      }
      .start();
    }

    @Override
    public void onDisconnected() {
      // Passes connected=false with no message, while onError below passes the error text.
      Rp450cDevice.reportDisconnected(Rp450cDevice.this, Rp450cDevice.this.statusHandler, false, null); }

    @Override
    public void onError(String message) {
      Rp450cDevice.reportError(Rp450cDevice.this, Rp450cDevice.this.statusHandler, false, message);
    }
  }
}
