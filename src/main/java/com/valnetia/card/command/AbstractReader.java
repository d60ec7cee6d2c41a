/*
 * Connects a card reader over audio jack, Bluetooth or USB, finds nearby readers and runs firmware
 * updates. initialize builds the connection manager, channel and feature objects for
 * connectionType. It then opens Bluetooth and USB_TLV readers at once, or registers the headset
 * receiver for audio jack. startDiscovery picks a search mode from the capability flags and
 * registers this object with the search; devices handed to reportDetectedDevice become Device
 * objects and pass into postAvailableDevice, which keeps a deduplicated list and forwards new
 * entries to the listener. updateFirmware either opens a USB_TLV device first or runs the download
 * on a worker thread, and reports results through FirmwareDownloadCallback.
 */
package com.valnetia.card.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import com.landicorp.liu.comm.api.BluetoothLog;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;

import bluetooth.comm.CommunicationManagerBase;
import bluetooth.comm.DeviceInfo;
import bluetooth.comm.DownloadCallback;
import sdk.comm.download.BadHeaderTask;
import app.download.DeviceDownloader;
import sdk.comm.download.NotOpenTask;
import sdk.comm.download.SendFailedTask;
import sdk.comm.download.ShortReceiveTask;
import sdk.comm.download.WrongModeTask;
import app.log.LogContext;
import device.reader.DeviceChannel;
import device.reader.PinSettings;
import device.callback.DiscoveryListener;
import device.callback.ReaderCallback;
import com.cardreader.sdk.log.AppLog;
import device.protocol.CommandType;
import device.protocol.ConnectionType;
import device.protocol.EmvTag;
import device.protocol.ErrorCode;
import device.protocol.ResponseCode;
import com.support.lang.text.LogHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractReader
  extends AbstractLandiReader
  implements CommunicationManagerBase.DeviceListener
{
  /**
   * Created by initialize from createCommChannel and replaced on each initialize call.
   */
  public DeviceChannel commChannel;
  /**
   * Created by initialize from createCommFeature right after commChannel.
   */
  public PinSettings commFeature;
  /**
   * Cleared or created by startDiscovery; postAvailableDevice reads it, so discovery must have
   * started before any device is posted.
   */
  public List<Device> discoveredDevices;
  /**
   * Receives discovery callbacks; set by startDiscovery and nulled by stopDiscovery and
   * releaseResources, after which found devices are still recorded but not forwarded.
   */
  public DiscoveryListener listener;
  
  public AbstractReader()
  {
    AppLog.log("com.valnetia.card.command.AbstractReader", "Landi API version::V2.5.21.1212");
  }
  
  public static String getLogTag()
  {
    return "AbstractReader";
  }
  
  @Override
  public void stopDiscovery()
  {
    // The listener is dropped first, so any device or completion report arriving after this point
    // is no longer forwarded.
    this.listener = null;
    CommunicationManagerBase.stopSearch();
  }
  
  @Override
  public void enableFirmwareUpdateMode(ReaderCallback callback)
  {
    // The handler wraps only the caller's callback; the command runs with the reader's
    // commandTimeout against getCommandTarget().
    AbstractLandiReader.CommandResponseHandler responseHandler = new AbstractLandiReader.CommandResponseHandler(null, null, callback);
    new ReaderCommand(CommandType.EnableFirmwareUpdateMode, "FF89020000", this.commandTimeout).execute(getCommandTarget(), this, responseHandler);
  }
  
  @Override
  public boolean initialize(Context context, DeviceStatusHandler statusHandler)
  {
    // headsetReceiverRegistered is set only after the headset receiver is registered and is cleared on release,
    // so it marks that registration. A second initialize unregisters from the old context before
    // that context is replaced.
    if ((supportsAudioJack()) && (this.context != null) && (this.headsetReceiverRegistered)) {
      unregisterReceiver(this.context, this.headsetReceiver);
    }
    // The application context is kept rather than the caller's, so the reader does not hold an
    // Activity; the receiver registration below uses it.
    this.context = context.getApplicationContext();
    this.statusHandler = statusHandler;
    AppLog.log("com.valnetia.card.command.AbstractReader", LogHelper.log("initialize::communicationChannel::").append(this.connectionType.toString()).toString());
    // Any earlier manager, channel and feature are replaced; the manager is built for the current
    // connectionType before the channel and feature objects.
    this.readerConnection = CommunicationManagerBase.createManager(this.connectionType, this.context);
    this.commChannel = createCommChannel();
    this.commFeature = createCommFeature();
    // Bluetooth and USB_TLV readers are opened at once with no status adapter and the flag false;
    // other types only get the headset receiver, and only when audio jack is supported.
    if ((this.connectionType == CommunicationManagerBase.DeviceType.BLUETOOTH) || (this.connectionType == CommunicationManagerBase.DeviceType.USB_TLV)) {
      openDevice(null, false);
    } else if (supportsAudioJack()) {
      if ((this.context != null) && (this.headsetReceiver != null))
      {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.media.AUDIO_BECOMING_NOISY");
        this.context.registerReceiver(this.headsetReceiver, filter);
      }
      this.headsetReceiverRegistered = true;
    }
    // connected is set and true returned on every path, whether or not a device was opened.
    this.connected = true;
    return true;
  }
  
  @Override
  public void startDiscovery(Context context, Boolean scanBonded, DiscoveryListener discoveryListener)
  {
    // The search time limit comes from DeviceManager.a_4 and is passed unboxed to searchDevices.
    Long discoveryTimeout = DeviceManager.a_4;
    // An existing context from initialize is kept, and the passed context is stored only when none
    // is set, though the search below uses the passed one.
    if (this.context == null) {
      this.context = context.getApplicationContext();
    }
    // Results from an earlier search are dropped, so duplicates are judged only within this
    // search.
    if (this.discoveredDevices != null) {
      this.discoveredDevices.clear();
    } else {
      this.discoveredDevices = new ArrayList();
    }
    this.listener = discoveryListener;
    // scanBonded is unboxed and so must not be null.
    if (scanBonded.booleanValue()) {
      // Bonded devices are read on the thread pool alongside the live search, and their results
      // pass through the same deduplication as found devices.
      new BondedDeviceScanner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    // Headset mode adds Bluetooth, secure mode adds USB and audio jack support adds the audio
    // jack; for example audio jack and secure mode without headset mode gives AUDIOJACK_USB. With
    // none of the three flags set, AUDIOJACK is kept.
    CommunicationManagerBase.SearchMode searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK;
    if ((supportsAudioJack()) && (supportsHeadsetMode()) && (isSecureMode())) {
      searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK_BLUETOOTH_USB;
    } else if ((supportsAudioJack()) && (supportsHeadsetMode())) {
      searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK_BLUETOOTH;
    } else if ((supportsAudioJack()) && (isSecureMode())) {
      searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK_USB;
    } else if ((supportsHeadsetMode()) && (isSecureMode())) {
      searchMode = CommunicationManagerBase.SearchMode.BLUETOOTH_USB;
    } else if (supportsHeadsetMode()) {
      searchMode = CommunicationManagerBase.SearchMode.BLUETOOTH;
    } else if (isSecureMode()) {
      searchMode = CommunicationManagerBase.SearchMode.USB;
    } else if (supportsAudioJack()) {
      searchMode = CommunicationManagerBase.SearchMode.AUDIOJACK;
    }
    // This reader is passed as the DeviceListener for the search.
    CommunicationManagerBase.searchDevices(this, searchMode, context, discoveryTimeout.longValue());
  }
  
  public void postAvailableDevice(Device device)
  {
    // Null devices, such as a Bluetooth result with no key, are skipped, and a device already in
    // the list by equals is neither added nor reported again.
    if ((device != null) && (!this.discoveredDevices.contains(device)))
    {
      AppLog.log("com.valnetia.card.command.AbstractReader", LogHelper.log("postAvailableDevice::").append(device.toString()).toString());
      this.discoveredDevices.add(device);
      if (this.listener != null) {
        this.listener.onDeviceDiscovered(device);
      }
    }
  }
  
  @Override
  public boolean releaseResources()
  {
    AppLog.log("com.valnetia.card.command.AbstractReader", LogHelper.log("release::").append(this.connectionType.toString()).toString());
    // Unregisters only when the headset receiver is registered, whatever the connection type, then
    // clears the flag so a repeat call skips the unregister.
    if ((supportsAudioJack()) && (this.headsetReceiverRegistered)) {
      unregisterReceiver(this.context, this.headsetReceiver);
    }
    // The flag is cleared even when nothing was unregistered, so a later initialize skips the
    // unregister.
    this.headsetReceiverRegistered = false;
    this.listener = null;
    // The listener is released before the superclass releases the rest.
    super.releaseResources();
    return true;
  }
  
  public void notifyDiscoveryComplete()
  {
    if (this.listener != null) {
      this.listener.onDiscoveryComplete();
    }
  }
  
  public void reportDetectedDevice(DeviceInfo deviceInfo)
  {
    // Extra per-device data keyed by EmvTag, passed into the Device for the Bluetooth and USB
    // cases.
    EnumMap parameters = new EnumMap(EmvTag.class);
    Device device;
    // An audio jack result is recognised only when audio jack is supported; otherwise it falls
    // through to the USB branch, as does any type other than BLUETOOTH.
    if ((supportsAudioJack()) && (deviceInfo.type == CommunicationManagerBase.DeviceType.AUDIOJACK))
    {
      device = new Device(getType(), ConnectionType.AudioJack, "AUDIOJACK", "AUDIOJACK");
    }
    else if (deviceInfo.type == CommunicationManagerBase.DeviceType.BLUETOOTH)
    {
      // Without a key no Device is built, and the null is then dropped by postAvailableDevice.
      if (deviceInfo.key != null)
      {
        // The reserved field is stored as the RSSI; value and key take the name and address
        // positions used by the bonded scan.
        parameters.put(EmvTag.BluetoothDeviceRssi, Integer.valueOf(deviceInfo.reserved));
        device = new Device(getType(), ConnectionType.Bluetooth, deviceInfo.value, deviceInfo.key, parameters);
      }
      else
      {
        device = null;
      }
    }
    else
    {
      // value is looked up as a name in UsbManager's device list; if no device has that name, null
      // is stored as UsbDeviceInfo.
      UsbDevice usbDevice = ((UsbManager)this.context.getSystemService(Context.USB_SERVICE)).getDeviceList().get(deviceInfo.value);
      parameters.put(EmvTag.UsbDeviceInfo, usbDevice);
      device = new Device(getType(), ConnectionType.Usb, deviceInfo.value, deviceInfo.key, parameters);
    }
    postAvailableDevice(device);
  }
  
  @Override
  public void updateFirmware(final String firmwarePath, final ReaderCallback callback)
  {
    AppLog.log("com.valnetia.card.command.AbstractReader", LogHelper.log("Updating firmware via commChannel::").append(this.connectionType).toString());
    // USB_TLV readers are opened first, and FirmwareStatusHandler gets the outcome through the
    // adapter; within this branch usbTlv always ends up true.
    if (this.connectionType == CommunicationManagerBase.DeviceType.USB_TLV)
    {
      DeviceStatusHandler statusHandler = new FirmwareStatusHandler(firmwarePath, callback);
      boolean usbTlv;
      if (this.connectionType == CommunicationManagerBase.DeviceType.USB_TLV) {
        usbTlv = true;
      } else {
        usbTlv = false;
      }
      openDevice(new AbstractLandiReader.OpenDeviceStatusAdapter(statusHandler), usbTlv);
    }
    else
    {
      // Other connection types run on a new thread, because the HID path blocks on condition
      // variables and download calls.
      new Thread()
      {
        @Override
        public void run()
        {
          AbstractReader reader = AbstractReader.this;
          CommunicationManagerBase connection = reader.readerConnection;
          // With no connection manager, the caller gets a ReaderNotInitialized response for
          // UpdateFirmware.
          if (connection != null) {
            if (reader.connectionType == CommunicationManagerBase.DeviceType.USB_HID)
            {
              // USB HID: handshake with the reader here, then hand the file to the downloader.
              DeviceDownloader downloader = new DeviceDownloader();
              CommunicationManagerBase manager = AbstractReader.this.readerConnection;
              FirmwareDownloadCallback downloadCallback = new FirmwareDownloadCallback(callback);
              LogHelper.appendAndLogLine(new StringBuilder(LogContext.prefix()), "downLoad(mManager, path, dlCB) begin", "download");
              downloader.callback = downloadCallback;
              // The manager's state is saved here and restored at the end of every HID path,
              // whether the download succeeds or fails.
              downloader.receiver = manager.getState();
              // Set when the download cannot go on; started below to report the failure.
              Thread failureTask = null;
              // Checks run in order: the device must be open, then in communication mode 1, which
              // the log names duplex; each failure picks a task that is started after the
              // branches.
              if (!manager.isOpen())
              {
                BluetoothLog.e("download", new StringBuilder(LogContext.prefix()).append("device is not open").toString());
                failureTask = new NotOpenTask(downloader);
              }
              else if (manager.getCommunicationMode() != 1)
              {
                BluetoothLog.e("download", new StringBuilder(LogContext.prefix()).append("Communication Mode is not MODE_DUPLEX").toString());
                failureTask = new WrongModeTask(downloader);
              }
              else
              {
                StringBuilder timeoutLog;
                // Audio jack gets 25000 as the send timeout, and every other device type gets
                // 3000.
                if (manager.getDeviceType() == CommunicationManagerBase.DeviceType.AUDIOJACK)
                {
                  downloader.sendTimeout = 25000;
                  timeoutLog = new StringBuilder(LogContext.prefix());
                }
                else
                {
                  downloader.sendTimeout = 3000;
                  timeoutLog = new StringBuilder(LogContext.prefix());
                }
                LogHelper.appendValueAndLog(timeoutLog.append("sendTimeout="), downloader.sendTimeout, "download");
                downloader.errorCode = 0;
                // Fresh condition variables are made for each download, so no signal from an
                // earlier run is seen.
                downloader.dataReadCondition = new ConditionVariable();
                downloader.sendOkCondition = new ConditionVariable();
                BluetoothLog.e("download", new StringBuilder(LogContext.prefix()).append("creat receiveDataThread").toString());
                // The event thread is started before the handshake byte goes out.
                downloader.eventThread = downloader.new EventThread(null);
                downloader.eventThread.start();
                // When enabled is false the handshake is skipped and the old protocol download
                // runs directly.
                if (downloader.enabled)
                {
                  // The handshake is the single byte (byte)-128, that is 0x80. Clearing the
                  // receive buffer and length stops bytes from an earlier exchange from passing
                  // the header check below.
                  downloader.sendBuffer.clear();
                  downloader.sendBuffer.add(Byte.valueOf((byte)-128));
                  for (int i = 0; i < downloader.receiveBuffer.length; i++) {
                    downloader.receiveBuffer[i] = 0;
                  }
                  downloader.receiveLength = 0;
                  // A nonzero result from exchangeData counts as a failed send.
                  if (manager.exchangeData(downloader.sendBuffer, 3000L, downloader) != 0)
                  {
                    BluetoothLog.w("download", new StringBuilder(LogContext.prefix()).append("onSendOk failed...").toString());
                    downloader.release();
                    failureTask = new SendFailedTask(downloader);
                  }
                  else
                  {
                    LogHelper.appendAndLogLine(new StringBuilder(LogContext.prefix()), "mDataReadCondition block", "download");
                    // Waits up to 3000 ms for reply data, then close re-arms the condition. A
                    // timeout or nonzero errorCode does not fail the update: it falls back to the
                    // old protocol download.
                    boolean received = downloader.dataReadCondition.block(3000L);
                    downloader.dataReadCondition.close();
                    LogHelper.appendAndLogLine(new StringBuilder(LogContext.prefix()), "mDataReadCondition close", "download");
                    if ((received) && (downloader.errorCode == 0))
                    {
                      // Two bytes are needed for the header check.
                      if (downloader.receiveLength < 2)
                      {
                        BluetoothLog.e("download", new StringBuilder(LogContext.prefix()).append("downloadRcvLen<2").toString());
                        downloader.release();
                        failureTask = new ShortReceiveTask(downloader);
                      }
                      else
                      {
                        // For example, 0x80 0x05 passes on the first byte and 0x10 0x01 passes on
                        // the second; only a reply like 0x10 0x05 is rejected.
                        byte first = downloader.receiveBuffer[0];
                        byte second = downloader.receiveBuffer[1];
                        // The reply is rejected only when neither header byte matches.
                        if (((first & 0xFF) != 0x80) && (second != 1))
                        {
                          BluetoothLog.e("download", new StringBuilder(LogContext.prefix()).append("(tmprcv1!=0x80)&&(tmprcv2!=0x01)").toString());
                          downloader.release();
                          failureTask = new BadHeaderTask(downloader);
                        }
                        else
                        {
                          // An accepted header selects downloadFile with flag true instead of
                          // startDownload, and the downloader is released afterwards.
                          downloader.downloadFile(manager, firmwarePath, downloadCallback, true);
                          downloader.release();
                        }
                      }
                    }
                    else
                    {
                      LogHelper.appendAndLog(new StringBuilder(LogContext.prefix()), "old protocal", "download");
                      downloader.startDownload(manager, firmwarePath, downloadCallback);
                      downloader.release();
                    }
                  }
                }
                else
                {
                  LogHelper.appendAndLogLine(new StringBuilder(LogContext.prefix()), "bAbroadVersion=false,old protocal", "download");
                  downloader.startDownload(manager, firmwarePath, downloadCallback);
                  downloader.release();
                }
              }
              // Failure tasks are threads built around the downloader and start only after the
              // handshake work ends.
              if (failureTask != null) {
                failureTask.start();
              }
              manager.restoreState(downloader.receiver);
            }
            else
            {
              // Non-HID connections hand the path and a new callback wrapper to the manager's
              // setParameter.
              connection.setParameter(firmwarePath, new FirmwareDownloadCallback(callback));
            }
          } else {
            reader.notifyResponse(callback, reader.buildResponse(CommandType.UpdateFirmware, ErrorCode.ReaderNotInitialized));
          }
        }
      }.start();
    }
  }
  
  /**
   * Lists bonded Bluetooth devices on a background thread, then posts each one through
   * postAvailableDevice on the main thread in onPostExecute.
   */
  public class BondedDeviceScanner
    extends AsyncTask<Void, Void, List<Device>>
  {
    public BondedDeviceScanner() {}
    
    @Override
    public List<Device> doInBackground(Void... params)
    {
      List<Device> devices = new ArrayList();
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      // With no Bluetooth adapter the list stays empty, and devices without an address are
      // skipped.
      if (adapter != null)
      {
        Iterator<BluetoothDevice> iterator = adapter.getBondedDevices().iterator();
        while (iterator.hasNext())
        {
          BluetoothDevice bluetoothDevice = iterator.next();
          if (bluetoothDevice.getAddress() != null) {
            devices.add(new Device(AbstractReader.this.getType(), ConnectionType.Bluetooth, bluetoothDevice.getName(), bluetoothDevice.getAddress()));
          }
        }
      }
      return devices;
    }
    
    @Override
    public void onPostExecute(List<Device> devices)
    {
      Iterator<Device> iterator = devices.iterator();
      while (iterator.hasNext()) {
        AbstractReader.this.postAvailableDevice(iterator.next());
      }
    }
  }
  
  /**
   * Turns download events into UpdateFirmware responses for the stored callback.
   */
  public class FirmwareDownloadCallback
    implements DownloadCallback
  {
    public ReaderCallback callback;
    
    public FirmwareDownloadCallback(ReaderCallback callback)
    {
      this.callback = callback;
    }
    
    public void onDownloadComplete()
    {
      AppLog.log(AbstractReader.getLogTag(), "onDownloadComplete");
      EnumMap responseMap = new EnumMap(EmvTag.class);
      responseMap.put(EmvTag.Command, CommandType.UpdateFirmware);
      responseMap.put(EmvTag.ResponseCode, ResponseCode.Success);
      notifyResponse(this.callback, responseMap);
      // The callback is dropped after the success response, so later progress or error events
      // reach a null callback; postStatus is then called with false.
      this.callback = null;
      postStatus(AbstractReader.this.statusHandler, false, null);
    }
    
    public void onDownloadError(int code)
    {
      AppLog.log(AbstractReader.getLogTag(), new StringBuilder("onDownloadError::").append(code).toString());
      ErrorCode errorCode;
      // Maps download error codes to ErrorCode values; for example -6 becomes
      // DOWNLOAD_ERROR_DEVICE_NOT_OPEN, and any unlisted code such as -20 becomes
      // DOWNLOAD_ERROR_UNKNOWN_ERROR.
      switch (code)
      {
      case -6: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
        break;
      default: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
        break;
      case -1: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
        break;
      case -2: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
        break;
      case -3: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
        break;
      case -4: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
        break;
      case -5: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
        break;
      case -9: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
        break;
      case -10: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
        break;
      case -11: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
        // Only the Bluetooth disconnect code also posts a status change besides the error
        // response.
        postStatus(AbstractReader.this.statusHandler, false, null);
        break;
      case -12: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
        break;
      case -13: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
        break;
      case -14: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
        break;
      case -15: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
        break;
      case -7: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
        break;
      case -8: 
        errorCode = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
      }
      EnumMap responseMap = new EnumMap(EmvTag.class);
      responseMap.put(EmvTag.Command, CommandType.UpdateFirmware);
      responseMap.put(EmvTag.ResponseCode, ResponseCode.Error);
      responseMap.put(EmvTag.ErrorCode, errorCode);
      notifyResponse(this.callback, responseMap);
      // As on success, the callback is cleared after this one response.
      this.callback = null;
    }
    
    public void onDownloadProgress(int current, int total)
    {
      AppLog.log(AbstractReader.getLogTag(), new StringBuilder("onDownloadProgress::").append(current).append("/").append(total).toString());
      // Progress text is current/total, so 3 and 10 give "3/10".
      reportProgress(this.callback, ProgressMessage.UpdatingFirmware, new StringBuilder(String.valueOf(current)).append("/").append(total).toString());
    }
  }
  
  /**
   * Holds the firmware path and callback while a device opens for an update. onConnected resumes
   * updateFirmware only when connectionType is USB_HID and otherwise answers ReaderNotInitialized;
   * a disconnect or error, whose message is ignored, answers CardReaderNotConnected.
   */
  public class FirmwareStatusHandler
    implements DeviceStatusHandler
  {
    public ReaderCallback callback;
    public String firmwarePath;
    
    public FirmwareStatusHandler(String firmwarePath, ReaderCallback callback)
    {
      this.firmwarePath = firmwarePath;
      this.callback = callback;
    }
    
    @Override
    public void onConnected()
    {
      if (AbstractReader.this.connectionType == CommunicationManagerBase.DeviceType.USB_HID) {
        AbstractReader.this.updateFirmware(this.firmwarePath, this.callback);
      } else {
        AbstractReader.this.notifyResponse(this.callback, AbstractReader.this.buildResponse(CommandType.UpdateFirmware, ErrorCode.ReaderNotInitialized));
      }
    }
    
    @Override
    public void onDisconnected()
    {
      AbstractReader.this.notifyResponse(this.callback, AbstractReader.this.buildResponse(CommandType.UpdateFirmware, ErrorCode.CardReaderNotConnected));
    }
    
    @Override
    public void onError(String message)
    {
      AbstractReader.this.notifyResponse(this.callback, AbstractReader.this.buildResponse(CommandType.UpdateFirmware, ErrorCode.CardReaderNotConnected));
    }
  }
}
