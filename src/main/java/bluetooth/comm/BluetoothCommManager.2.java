package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import com.support.lang.text.LogHelper;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

  public enum FrameState {
    STX,
    FRAMETYPE,
    FRAMENUMBER_HI,
    FRAMENUMBER_LO,
    FRAMELENGTH_HI,
    FRAMELENGTH_LO,
    FRAMEDATA,
    FRAMELRC,
    FRAMEETX
  }

  public enum DownloadState {
    DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
  }

  public static Handler commHandler = null;

  public int state;
  public Lock lock = null;
  public boolean calibrating = false;
  public static BluetoothDevice connectedDevice = null;
  public static boolean aclConnected = false;

  public ConditionVariable connectCondition = null;

  public long ackTimeout = 1000L;
  public long dataTimeout = 5000L;


  public short errorCode = -32768;
  public short maxRssi = 32767;

  public boolean aborted = false;

  public boolean cancelled = false;

  public String pinCode = "0000";
  public boolean pairing = false;
  public boolean defaultNeedSetPin = false;

  public BluetoothDevice remoteDevice = null;
  public int bondState2;
  public int createBondCount = 0;
  public static int errorCount = 0;
  public static ProgressListener passkeyCallback;

  public int dataCount = 0;
  public List<Byte> responseData = new ArrayList<>();
  public ConditionVariable responseCondition = null;
  public byte[] readBuffer = new byte[512];
  public int readLength = 0;
  public boolean reading = false;
  public boolean writing = false;
  public CommTask firstTask = null;
  public CommTask secondTask = null;
  public int downloadOffset = 0;
  public int downloadLength = 0;
  public boolean downloading = false;
  public int sendCount = 0;
  public int receiveCount = 0;
  public boolean sendDone = false;
  public boolean receiveDone = false;
  public byte[] syncBytes = {96, 85, 85, 85, 85};
  public DownloadState downloadState = DownloadState.DOWNLOAD_START;
  public short frameLength = 0;
  public int frameNumber = 0;
  public boolean finished = false;

  public static int getState(BluetoothCommManager manager) {
    return manager.state;
  }

  public static void setState(BluetoothCommManager manager, int state) {
    manager.state = state;
  }

  public static void reset(BluetoothCommManager manager) {
    manager.ackTimeout = 1000L;
    manager.dataTimeout = 5000L;
    manager.state = 2;
    manager.calibrating = false;
    BluetoothCommManager.aclConnected = true;
  }

  public boolean userBreak = false;
  public boolean pairingInProgress = false;

  /**
   * Answers pairing requests from the device being connected and tracks its bond state.
   */
  @SuppressLint("DefaultLocale")
  public BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
    @SuppressLint("DefaultLocale")
    @Override
    public void onReceive(Context context, Intent intent) {
      BluetoothLog.e("BluetoothCommManager", "receive PairingRequest Broadcast:"
          + intent.getAction());
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

      if (device == null) {
        BluetoothLog.w("BluetoothCommManager", "device is null");
        return;
      }

      BluetoothLog.e("BluetoothCommManager", "BluetoothDevice=" + device);
      BluetoothLog.e("BluetoothCommManager", "btDeviceCmp=" + connectedDevice);
      if (connectedDevice == null) {
        BluetoothLog.e("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
        return;
      }

      if (!connectedDevice.equals(device)) {
        BluetoothLog.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
        return;
      }

      BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");

      if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
        BluetoothLog.w("BluetoothCommManager", "PairingRequest");
        pairingInProgress = true;
        int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
        BluetoothLog.w("BluetoothCommManager", "Pair type=" + type);
        if (type == 2 || type == 4) {
          int confirmPasskey = intent.getIntExtra(
              "android.bluetooth.device.extra.PASSKEY", Integer.MIN_VALUE);
          if (confirmPasskey == Integer.MIN_VALUE) {
            BluetoothLog
                .w(
                    "BluetoothCommManager",
                    "android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
            int strPasskey = intent.getIntExtra(
                BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
            if (strPasskey == Integer.MIN_VALUE) {
              BluetoothLog
                  .w("BluetoothCommManager",
                      "android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
            } else {
              BluetoothLog.w("BluetoothCommManager", "strPasskey=" + String.format("%06d", strPasskey));
              if(null == passkeyCallback){
                BluetoothLog.w("BluetoothCommManager", "passkeyCb=null");
              }else{
                errorCount = strPasskey;
                Thread t = new Thread(){
                  @Override
                  public void run(){
                    passkeyCallback.onProgress(errorCount);
                  }
                };
                t.start();
              }
            }

          } else {
            BluetoothLog.w("BluetoothCommManager", "strPasskey=" + String.format("%06d", confirmPasskey));
            if(null == passkeyCallback){
              BluetoothLog.w("BluetoothCommManager", "passkeyCb=null");
            }else{
              errorCount = confirmPasskey;
              Thread t = new Thread(){
                @Override
                public void run(){
                  passkeyCallback.onProgress(errorCount);
                }
              };
              t.start();
            }
          }

        }

        try {
          String mPin;
          if (!pairing) {
            if (!defaultNeedSetPin) {
              BluetoothLog.w("BluetoothCommManager", "defaultNeedSetpin=false--not setpin");
              return;
            }
            mPin = device.getName().substring(device.getName().length() - 4);
            BluetoothLog.w("BluetoothCommManager", "defaultNeedSetpin=true--ready setpin");
          } else {
            mPin = pinCode;
            BluetoothLog.w("BluetoothCommManager", "needSetpin=true--user ready setpin");
          }

          if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
            if (!ClsUtils.setPin(device.getClass(), device, mPin)) {
              BluetoothLog.e("BluetoothCommManager", "setPin fail");
            }

          } else if (type == 1) {
            if (!ClsUtils.setPasskey(device.getClass(), device, mPin)) {
              BluetoothLog.e("BluetoothCommManager", "setPasskey fail");
            }

          } else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
            if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
              BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
            }
          } else if (type == 3) {
            if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
              BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
            }
          } else if (type == 4) {
            // the passkey is only displayed, nothing to set
          } else if (type == 5) {
            if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, mPin)) {
              BluetoothLog.e("BluetoothCommManager", "setRemoteOutOfBandData fail");
            }
          } else {
            BluetoothLog.e("BluetoothCommManager", "Incorrect pairing type received");
          }
        } catch (Exception e) {
          BluetoothLog.w("BluetoothCommManager", "PAIRING failed");
          e.printStackTrace();
        }
      }

      else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
        BluetoothLog.w("BluetoothCommManager", "ACTION_BOND_STATE_CHANGED--device.getBondState()="
            + device.getBondState());
        switch (device.getBondState()) {
          case BluetoothDevice.BOND_BONDING:
            BluetoothLog.w("BluetoothCommManager", "BOND_BONDING--is bonding......");
            bondState2 = BluetoothDevice.BOND_BONDING;
            break;
          case BluetoothDevice.BOND_BONDED:
            BluetoothLog.w("BluetoothCommManager", "BOND_BONDED--finish bonding");
            bondState2 = BluetoothDevice.BOND_BONDED;
            if (connectCondition != null) {
              connectCondition.open();
              BluetoothLog.w("BluetoothCommManager", "BOND_BONDED--mSetupBondCondition.open");
            }
            break;
          case BluetoothDevice.BOND_NONE:
            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded");
            bondState2 = BluetoothDevice.BOND_NONE;
            if (userBreak) {
              BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess="
                  + userBreak);
              if (connectCondition != null) {
                connectCondition.open();
                BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
              }
              return;
            }
            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess=" + userBreak);
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--pairing=" + pairingInProgress);
            if (!pairingInProgress) {
              LogHelper.logValue(new StringBuilder("BOND_NONE--no bonded--creatBondCount="), createBondCount,
                  "BluetoothCommManager");
              if (createBondCount < 6) {
                try {
                  BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--createBond again...");
                  createBondCount++;
                  if (!ClsUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
                    BluetoothLog
                        .e("BluetoothCommManager",
                            "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  BluetoothLog.e("BluetoothCommManager", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                  return;
                }
              } else {
                if (connectCondition != null) {
                  connectCondition.open();
                  BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                }
              }
            } else {
              BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--pairing, no createBond again");
              if (connectCondition != null) {
                connectCondition.open();
                BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
              }
            }
            break;
          default:
            break;
        }
      }
    }
  };

  // unpack frame
  public BluetoothCommManager.FrameState frameState = BluetoothCommManager.FrameState.STX;
  public ArrayList<Byte> frameBytes = new ArrayList<Byte>();
  public ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
  public CommFrame currentFrame2 = null;
  public byte frameChecksum = 0x00;
  public Object frameLock = new Object();

  public void unpackFrame(byte[] data, int length) {
    try {
      synchronized (frameLock) {
        for (int i = 0; i < length; i++) {
          frameBytes.add(data[i]);
        }

        BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame, rawDataList.size=" + frameBytes.size()
            + ",curUnpackState=" + frameState);

        while (frameBytes.size() != 0) {
          switch (frameState) {
            case STX:
              BluetoothLog.w("BluetoothCommManager", "STX");

              if (((Byte) (frameBytes.get(0))).byteValue() == 0x02) {
                currentFrame2.setSTX((frameBytes.get(0)).byteValue());
                frameBytes.remove(0);
                frameState = BluetoothCommManager.FrameState.FRAMETYPE;
              } else {
                BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
                FrameParseException fe = new FrameParseException("STX is wrong!");
                fe.setErrorType(-1);
                throw fe;
              }
              break;

            case FRAMETYPE:
              BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
              BluetoothLog.w("BluetoothCommManager", "FRAMETYPE=" + String.valueOf(frameBytes.get(0)));
              if ((frameBytes.get(0)).byteValue() == 0x50 || (frameBytes.get(0)).byteValue() == 0x53
                   || (frameBytes.get(0)).byteValue() == 0x41 || (frameBytes.get(0)).byteValue() == 0x4E
                   || (frameBytes.get(0)).byteValue() == 0x4D || (frameBytes.get(0)).byteValue() == 0x44
                   || (frameBytes.get(0)).byteValue() == 0x43 ) {
                frameChecksum ^= (frameBytes.get(0)).byteValue();
                currentFrame2.setFrameType((frameBytes.get(0)).byteValue());
                frameBytes.remove(0);
                frameState = BluetoothCommManager.FrameState.FRAMENUMBER_HI;
              } else {
                BluetoothLog.w("BluetoothCommManager", "FrameType is wrong!");
                FrameParseException fe = new FrameParseException("FrameType is wrong!");
                fe.setErrorType(-3);
                throw fe;
              }
              break;

            case FRAMENUMBER_HI:
              BluetoothLog.w("BluetoothCommManager", "FRAMENUMBER_HI,FRAMENUMBER_HI="
                  + (((Byte) frameBytes.get(0)).byteValue() & 0xff));
              frameChecksum ^= (frameBytes.get(0)).byteValue();
              frameNumber = 0;
              frameNumber = (frameBytes.get(0)).byteValue() << 8 & 0xFF00;
              frameBytes.remove(0);
              frameState = BluetoothCommManager.FrameState.FRAMENUMBER_LO;
              break;

            case FRAMENUMBER_LO:
              BluetoothLog.w("BluetoothCommManager", "FRAMENUMBER_LO,FRAMENUMBER_LO="
                  + (((Byte) frameBytes.get(0)).byteValue() & 0xff));
              frameNumber |= (frameBytes.get(0)).byteValue() & 0xff;
              BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber=" + frameNumber);
              frameChecksum ^= (frameBytes.get(0)).byteValue();
              frameBytes.remove(0);
              currentFrame2.setFrameNumber(frameNumber);
              frameState = BluetoothCommManager.FrameState.FRAMELENGTH_HI;
              break;

            case FRAMELENGTH_HI:
              BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
              frameChecksum ^= (frameBytes.get(0)).byteValue();
              frameLength = 0;
              frameLength = (short) ((frameBytes.get(0)).byteValue() << 8);
              frameBytes.remove(0);
              frameState = BluetoothCommManager.FrameState.FRAMELENGTH_LO;
              break;

            case FRAMELENGTH_LO:
              BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");
              frameLength |= (frameBytes.get(0)).byteValue() & 0xff;
              BluetoothLog.w("BluetoothCommManager", "frameLength=" + frameLength);
              if (frameLength < 0 || frameLength > 65534) {
                BluetoothLog.w("BluetoothCommManager", "FrameLength is wrong!");
                FrameParseException fe = new FrameParseException("FrameLength is wrong!");
                fe.setErrorType(-2);
                throw fe;
              }
              frameChecksum ^= (frameBytes.get(0)).byteValue();
              frameBytes.remove(0);
              currentFrame2.setFrameLength(frameLength);
              frameState = BluetoothCommManager.FrameState.FRAMEDATA;
              break;

            case FRAMEDATA:
              if (frameBuffer.size() < currentFrame2.getFrameLength()) {
                frameChecksum ^= (frameBytes.get(0)).byteValue();
                frameBuffer.add(frameBytes.get(0));
                frameBytes.remove(0);
              }

              if (frameBuffer.size() == currentFrame2.getFrameLength()) {
                BluetoothLog.w("BluetoothCommManager", "FRAMEDATA--read all data=" + frameBuffer.size());
                currentFrame2.setFrameData(frameBuffer);
                frameState = BluetoothCommManager.FrameState.FRAMELRC;
              }

              break;

            case FRAMELRC:
              BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
              byte rcvLRC = ((Byte) frameBytes.get(0)).byteValue();
              frameBytes.remove(0);
              int calcLRC = frameChecksum & 0xff;
              int compareLRC = rcvLRC & 0xff;
              BluetoothLog.w("BluetoothCommManager", " calcLRC:" + calcLRC + " compareLRC:" + compareLRC);
              if (frameChecksum == rcvLRC) {
                currentFrame2.setFrameLRC(rcvLRC);
                // 解析ETX
                frameChecksum = 0x00;
                frameState = BluetoothCommManager.FrameState.FRAMEETX;
              } else {
                FrameParseException fe = new FrameParseException("FrameLRC is wrong!" + " calcLRC:"
                    + (frameChecksum & 0xff) + " compareLRC:" + compareLRC);

                lock.lock();
                aborted = true;
                lock.unlock();

                fe.setErrorType(-4);
                throw fe;
              }
              break;

            case FRAMEETX:
              BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
              if (((Byte) (frameBytes.get(0))).byteValue() == 0x03) {
                currentFrame2.setETX((frameBytes.get(0)).byteValue());
                frameBytes.remove(0);
              } else {
                BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
                FrameParseException fe = new FrameParseException("ETX is wrong!");
                fe.setErrorType(-5);
                throw fe;
              }

              BluetoothLog.w("BluetoothCommManager", "rawDataList size=" + frameBytes.size());

              ArrayList<Byte> frameData = new ArrayList<Byte>();
              for (int i = 0; i < frameBuffer.size(); ++i) {
                frameData.add(frameBuffer.get(i));
              }
              CommData packetData = new CommData(currentFrame2.getFrameType(), frameData);
              packetData.setFrameNum(currentFrame2.getFrameNumber());
              // put out an event
              frameBuffer.clear();
              frameState = BluetoothCommManager.FrameState.STX;
              currentFrame2 = new CommFrame();

              lock.lock();
              if (commHandler != null) {
                if (state == 2) {
                  state = 4;
                  cancelled = true;
                }
                BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame-send data handle event");
                Message msg = commHandler.obtainMessage();
                msg.arg1 = 0;
                msg.obj = packetData;
                msg.sendToTarget();
              }
              lock.unlock();
              break;

            default:
              break;
          }
        }
      }
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

}
