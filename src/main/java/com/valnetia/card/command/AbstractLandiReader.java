package com.valnetia.card.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;

import bluetooth.comm.CommCallback;
import bluetooth.comm.CommunicationManagerBase;
import com.cardreader.sdk.log.AppLog;
import com.common.util.data.text.hex.HexUtil;
import device.callback.DiscoveryListener;
import device.callback.ReaderCallback;
import device.protocol.CommandType;
import device.protocol.ConnectionType;
import device.protocol.EmvTag;
import device.protocol.ErrorCode;
import device.protocol.ResponseCode;
import device.reader.BaseDeviceManager;
import device.reader.DeviceChannel;
import device.reader.PinSettings;
import device.reader.ReaderApi;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Base of the Landi-based readers: holds the link to the reader (a CommunicationManagerBase of
 * connectionType), opens it, and sends raw reader commands, whose answers reach the app's
 * ReaderCallback as response maps. A session runs checkDevice(device), initialize(context,
 * handler), then sendCommand(hex, callback).
 */
public abstract class AbstractLandiReader extends BaseDeviceManager implements ReaderApi {

  public Context context;
  public DeviceStatusHandler statusHandler;
  public CommunicationManagerBase readerConnection;
  public CommunicationManagerBase.DeviceType connectionType = CommunicationManagerBase.DeviceType.BLUETOOTH;
  /**
   * The chosen device's identifier (Bluetooth address or USB device name), set by checkDevice.
   */
  public String deviceId;
  /**
   * Command timeout in seconds.
   */
  public int commandTimeout = 10;
  /**
   * Set while headsetReceiver is registered.
   */
  public boolean headsetReceiverRegistered;
  public HeadsetPlugReceiver headsetReceiver = new HeadsetPlugReceiver();

  public abstract boolean initialize(Context context, DeviceStatusHandler statusHandler);

  @Override
  public boolean initReader(Context context, DeviceStatusHandler deviceStatusHandler) {
    return initialize(context, deviceStatusHandler);
  }

  @Override
  public ReaderApi getReader() {
    return this;
  }

  /**
   * Accepts a device of this reader's model and takes its link and identifier for the next open.
   */
  @Override
  public Boolean checkDevice(Device device) {
    if (device == null || device.type != getType()) {
      return false;
    }
    this.deviceId = device.identifier;
    if (device.connectionType == ConnectionType.Bluetooth) {
      this.connectionType = CommunicationManagerBase.DeviceType.BLUETOOTH;
    } else if (device.connectionType == ConnectionType.Usb) {
      this.connectionType = CommunicationManagerBase.DeviceType.USB_TLV;
    } else {
      this.connectionType = CommunicationManagerBase.DeviceType.AUDIOJACK;
    }
    return true;
  }

  @Override
  public DeviceChannel getState() {
    return this.connection;
  }

  /**
   * Hooks for a reader's own channel and settings. The base has none, so a reader that hands them
   * out makes them on first request.
   */
  public DeviceChannel createCommChannel() {
    return null;
  }

  public PinSettings createCommFeature() {
    return null;
  }

  public boolean isDeviceOpen() {
    return this.readerConnection != null && this.readerConnection.isOpen();
  }

  public boolean supportsAudioJack() {
    return false;
  }

  public boolean supportsHeadsetMode() {
    return false;
  }

  public boolean isSecureMode() {
    return false;
  }

  /**
   * Whether a command opens the link first: audio-jack links are opened per command.
   */
  public boolean getCommandTarget() {
    return this.connectionType == CommunicationManagerBase.DeviceType.AUDIOJACK;
  }

  /**
   * Opens the link to deviceId and reports the result to listener, or, for a null listener, to
   * the status handler. With switchLink a USB link changes over between HID (firmware mode) and
   * TLV (user mode) before it opens.
   */
  public void openDevice(OpenDeviceListener listener, boolean switchLink) {
    if (listener == null) {
      listener = new OpenDeviceStatusAdapter(this.statusHandler);
    }
    if (switchLink) {
      if (this.readerConnection != null) {
        this.readerConnection.closeDevice();
      }
      this.connectionType = (this.connectionType == CommunicationManagerBase.DeviceType.USB_HID)
          ? CommunicationManagerBase.DeviceType.USB_TLV : CommunicationManagerBase.DeviceType.USB_HID;
      this.readerConnection = CommunicationManagerBase.createManager(this.connectionType, this.context);
    }
    if (this.readerConnection == null) {
      listener.onOpenResult(OpenDeviceResult.OPEN_DEVICE_FAILED);
      return;
    }
    int code = this.readerConnection.openDevice2(this.deviceId, new LinkCallback(), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
    OpenDeviceResult result = OpenDeviceResult.UNKNOWN;
    for (OpenDeviceResult r : OpenDeviceResult.values()) {
      if (r.code == code) {
        result = r;
      }
    }
    AppLog.log("AbstractLandiReader", "openDevice::" + this.connectionType + "::" + result);
    listener.onOpenResult(result);
  }

  @Override
  public void sendCommand(String command, ReaderCallback readerCallback) {
    CommandHolder holder = new CommandHolder(command, this.commandTimeout);
    new CommandResponseHandler(holder, this.statusHandler, readerCallback);
    holder.command.execute(getCommandTarget(), this, new ResponseForwarder(holder));
  }

  @Override
  public void discoverDevices(Context context, Boolean debugMode, DiscoveryListener discoveryListener) {
    startDiscovery(context, debugMode, discoveryListener);
  }

  /**
   * The base knows no way to search, so discovery completes at once.
   */
  public void startDiscovery(Context context, Boolean scanBonded, DiscoveryListener discoveryListener) {
    if (discoveryListener != null) {
      discoveryListener.onDiscoveryComplete();
    }
  }

  public void stopDiscovery() {
  }

  @Override
  public void updateFirmware(String firmwarePath, ReaderCallback callback) {
    sendError(CommandType.UpdateFirmware, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
  }

  @Override
  public void enableFirmwareUpdateMode(ReaderCallback callback) {
    sendError(CommandType.EnableFirmwareUpdateMode, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
  }

  /**
   * Closes the link; responses are no longer delivered.
   */
  public boolean releaseResources() {
    if (this.readerConnection != null) {
      this.readerConnection.closeDevice();
    }
    this.connected = false;
    return true;
  }

  @Override
  public void release(ReleaseHandler cb) {
    releaseResources();
    if (cb != null) {
      cb.done();
    }
  }

  @Override
  public void reset() {
  }

  @Override
  public void resume() {
  }

  /**
   * BER-TLV entries of a reader answer as CardInfo (tag and value in hex), templates opened into
   * their entries. Data that is not TLV through to its last byte gives an empty list.
   */
  public static List<CardInfo> parseTlv(byte[] data, int offset, int end) {
    List<CardInfo> entries = new ArrayList<>();
    int i = offset;
    while (i < end) {
      int tagStart = i;
      boolean constructed = (data[i] & 0x20) != 0;
      if ((data[i++] & 0x1F) == 0x1F) {
        while (i < end && (data[i] & 0x80) != 0) {
          i++;
        }
        i++;
      }
      String tag = HexUtil.toHex(data, tagStart, Math.min(i, end) - tagStart);
      if (i >= end) {
        return new ArrayList<>();
      }
      int length = data[i++] & 0xFF;
      if (length >= 0x80) {
        int count = length & 0x7F;
        if (count == 0 || count > 3 || count > end - i) {
          return new ArrayList<>();
        }
        length = 0;
        for (int k = 0; k < count; k++) {
          length = (length << 8) | (data[i++] & 0xFF);
        }
      }
      if (length > end - i) {
        return new ArrayList<>();
      }
      if (constructed) {
        List<CardInfo> inner = parseTlv(data, i, i + length);
        if (inner.isEmpty() && length > 0) {
          return inner;
        }
        entries.addAll(inner);
      } else {
        entries.add(new CardInfo(tag, HexUtil.toHex(data, i, length)));
      }
      i += length;
    }
    return entries;
  }

  /**
   * Card data in a reader answer: track 1 (tag 56) and track 2 (tag 9F6B) as the stripe holds
   * them, the chip's track 2 equivalent (tag 57) and its cardholder name (tag 5F20). Puts the
   * masked account number, the name and the expiry (YYMM) into the response.
   */
  public static void putCardData(List<CardInfo> entries, EnumMap<EmvTag, Object> response) {
    TrackData track = null;
    String name = null;
    for (CardInfo info : entries) {
      if (!info.hasValue()) {
        continue;
      }
      if (info.key.equals("56")) {
        track = Track1Data.parse(info.value);
        name = track.cardholderName;
      } else if (info.key.equals("9F6B") && track == null) {
        track = Track2Data.parse(info.value);
      } else if (info.key.equals("57") && track == null) {
        track = Track2AltData.parse(info.value);
      } else if (info.key.equals("5F20") && name == null) {
        name = HexUtil.hexToString(info.value).trim();
      }
    }
    if (track != null && track.accountNumber != null && !track.accountNumber.isEmpty()) {
      response.put(EmvTag.PAN, track.getMaskedAccountNumber());
      response.put(EmvTag.CardExpDate, track.expiryDate);
      if (name != null) {
        response.put(EmvTag.CardHolderName, name.trim());
      }
    }
  }

  /**
   * Turns a command's answers into response maps for the app's callback: the data bytes in hex
   * under RawResponse, plus any card data they carry; errors and timeouts as error responses. When
   * a command fails because the reader is not connected, statusHandler (if any) hears of the
   * disconnect. Given a holder, the handler becomes its listener.
   */
  public class CommandResponseHandler implements ResponseListener {
    public final DeviceStatusHandler statusHandler;
    public final ReaderCallback callback;

    public CommandResponseHandler(CommandHolder holder, DeviceStatusHandler statusHandler, ReaderCallback callback) {
      this.statusHandler = statusHandler;
      this.callback = callback;
      if (holder != null) {
        holder.listener = this;
      }
    }

    @Override
    public void onResponse(CommandType commandType, byte[] data) {
      EnumMap<EmvTag, Object> response = new EnumMap<>(EmvTag.class);
      response.put(EmvTag.Command, commandType);
      response.put(EmvTag.ResponseCode, ResponseCode.Success);
      if (data != null) {
        response.put(EmvTag.RawResponse, HexUtil.bytesToHex(data));
        putCardData(parseTlv(data, 0, data.length), response);
      }
      notifyResponse(this.callback, response);
    }

    @Override
    public void onError(CommandType commandType, ErrorCode errorCode, String message, byte[] data) {
      AppLog.log("AbstractLandiReader", "onError::" + commandType + "::" + errorCode + "::" + message);
      if (errorCode == ErrorCode.CardReaderNotConnected && this.statusHandler != null) {
        postStatus(this.statusHandler, false, null);
      }
      sendError(commandType, errorCode, this.callback);
    }

    @Override
    public void onTimeout(CommandType commandType, String message) {
      sendError(commandType, ErrorCode.ReaderTimeout, this.callback);
    }

    @Override
    public void onCommandSent(CommandType commandType, String message) {
      AppLog.log("AbstractLandiReader", "onCommandSent::" + commandType + "::" + message);
    }

    @Override
    public void onProgress(CommandType commandType, ProgressMessage progressMessage, String message) {
      reportProgress(this.callback, progressMessage, message);
    }
  }

  /**
   * Result of openDevice.
   */
  public interface OpenDeviceListener {
    void onOpenResult(OpenDeviceResult openDeviceResult);
  }

  /**
   * Reports an open result to a status handler: connected on success, otherwise disconnected with
   * the result as the error.
   */
  public class OpenDeviceStatusAdapter implements OpenDeviceListener {
    public final DeviceStatusHandler handler;

    public OpenDeviceStatusAdapter(DeviceStatusHandler handler) {
      this.handler = handler;
    }

    @Override
    public void onOpenResult(OpenDeviceResult openDeviceResult) {
      if (openDeviceResult == OpenDeviceResult.OPEN_DEVICE_SUCCESS) {
        postStatus(this.handler, true, null);
      } else {
        postStatus(this.handler, false, "open device failed::" + openDeviceResult);
      }
    }
  }

  /**
   * The link's own callback: answers arrive through each command's exchange, so only a link
   * failure is reported here, as a disconnect.
   */
  public class LinkCallback implements CommCallback {
    @Override
    public void onSendOk() {
    }

    @Override
    public void onReceive(byte[] data) {
    }

    @Override
    public void onTimeout() {
    }

    @Override
    public void onError(int errorCode, String message) {
      postStatus(AbstractLandiReader.this.statusHandler, false, message);
    }
  }

  /**
   * Headset plug and noisy-audio broadcasts: a plugged reader is connected, an unplugged one
   * disconnected.
   */
  public class HeadsetPlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean plugged = "android.intent.action.HEADSET_PLUG".equals(intent.getAction())
          && intent.getIntExtra("state", 0) == 1;
      postStatus(AbstractLandiReader.this.statusHandler, plugged, null);
    }
  }
}
