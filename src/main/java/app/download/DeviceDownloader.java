/*
 * Pushes a file to a connected device over a CommunicationManagerBase, cutting it into 4096-byte
 * frames and reporting progress, completion or a negative error code through a DownloadCallback.
 * startDownload reads the file and hands the bytes to processFile, which classifies it by its
 * 16-byte header, unpacks LANDI-UNS containers and calls sendFileData once per part; downloadFile
 * is a separate path for UNS files with optional buffer clearing, USB packet framing and
 * suspension. Each exchange calls exchangeData2 with this object as callback, then blocks on
 * sendOkCondition and dataReadCondition. The callbacks post messages to eventHandler, whose
 * EventThread fills receiveBuffer, records errorCode and opens the conditions, so EventThread must
 * be running and both conditions assigned before any download starts.
 */
package app.download;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.LogContext;
import com.support.lang.text.LogHelper;

import bluetooth.comm.CommCallback;
import bluetooth.comm.CommunicationManagerBase;
import bluetooth.comm.DownloadCallback;

import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DeviceDownloader implements CommCallback {
   public boolean enabled = true;
   /**
    * 0 selects header-based type detection in processFile; startDownload sets 1 for paths ending
    * in NLP or nlp, which processFile maps to type 50.
    */
   public int fileMode = 0;
   /**
    * Read at the moment each notifier thread runs, not when the thread is created, so replacing it
    * mid-download redirects later callbacks.
    */
   public DownloadCallback callback = null;
   public CommCallback receiver = null;
   /**
    * Reused for every outgoing command; each exchange clears and refills it, so its contents are
    * only meaningful until the next exchangeData2 call.
    */
   public List<Byte> sendBuffer = new ArrayList<>();
   /**
    * Filled by the handler from the latest reply, truncated to 512 bytes; the download methods
    * zero it before several requests so a timed-out read leaves zeros rather than an older reply.
    */
   public byte[] receiveBuffer = new byte[512];
   /**
    * Opened by the handler when a reply arrives or an error is reported; each waiter closes it
    * right after block() so the next exchange starts waiting from the closed state.
    */
   public ConditionVariable dataReadCondition = null;
   /**
    * Opened by the handler when a send is acknowledged or an error is reported; closed after every
    * wait for the same reason as dataReadCondition.
    */
   public ConditionVariable sendOkCondition = null;
   public DeviceDownloader.EventThread eventThread = null;
   /**
    * Created by EventThread.run on that thread's looper; while it is null, onSendOk, onReceive and
    * onError drop their events and the waiting steps end by timeout.
    */
   public Handler eventHandler = null;
   /**
    * Written only by the handler from onError; every step treats a nonzero value as failure of the
    * current exchange even when the condition it waited on was opened.
    */
   public int errorCode = 0;
   /**
    * Set by the handler to the reply length carried in the message, which can exceed the 512 bytes
    * actually kept in receiveBuffer.
    */
   public int receiveLength = 0;
   /**
    * When true, downloadFile asks the device to clear its buffer before the handshake; a failed
    * clear resets it to false, a successful one leaves it set.
    */
   public boolean clearDeviceBuffer = false;
   /**
    * Polled by downloadFile before each packet; when set, the transfer stops after a suspend
    * exchange and the flag is reset.
    */
   public boolean suspendRequested = false;
   /**
    * currentFrame and totalFrames mirror the last progress report: the zero-based frame just sent
    * and the frame total used for it.
    */
   public int currentFrame = 0;
   public int totalFrames = 0;
   /**
    * Sent once after all frames; downloadFile expects a reply whose first two bytes are 96 and 5,
    * while processFile only waits for the send acknowledgement.
    */
   public byte[] endCommand = new byte[]{(byte)96, (byte)85, (byte)85, (byte)85, (byte)85};
   /**
    * Set by processFile for UNS containers so sendFileData reports progress across all parts
    * instead of per part; cleared for single files.
    */
   public boolean unsFile = false;
   /**
    * Sum of the frame counts of all parts of the current download, used as the denominator of UNS
    * progress reports.
    */
   public int totalFrameCount = 0;
   /**
    * Frames already sent by earlier parts of a UNS container, added to each later part's frame
    * number in progress reports.
    */
   public int frameCount = 0;
   /**
    * Milliseconds allowed for a data packet's exchange and send acknowledgement; handshake steps
    * use a fixed 3000.
    */
   public int sendTimeout = 3000;

   /**
    * Entry point for the header-classified path: reads the whole file, maps read failures to error
    * -4 (not found) or -5 (I/O) and files shorter than 16 bytes to -1, and otherwise runs
    * processFile on the calling thread. Since processFile blocks on the conditions, calling this
    * on the EventThread would stall the handler and every wait would time out.
    */
   public final void startDownload(CommunicationManagerBase com, String filePath, DownloadCallback cb) {
      BluetoothLog.w("download", LogContext.prefix() + "filePath=" + filePath);
      this.fileMode = 0;
      this.callback = cb;
      // Only the extension is checked, for exactly these two spellings; such files skip header
      // parsing and are sent as type 50.
      if(filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "newLand download--0", "download");
         this.fileMode = 1;
      }

      BluetoothLog.w("download", LogContext.prefix() + "filePath=" + filePath);
      // a one-byte result marks a read failure: 1 = file not found, 2 = I/O error
      byte[] rawFileData;
      // The labeled block lets each failure set a marker array and jump straight to the length
      // check below, closing the stream on every path that opened it.
      readFile: {
         FileInputStream is;
         try {
            is = new FileInputStream(filePath);
         } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "downLoad FileNotFoundException--1", "download");
            rawFileData = new byte[]{1};
            break readFile;
         }

         int fileSize;
         try {
            // The array is sized from available(), so the single read below must fill it
            // completely or the file counts as an I/O failure.
            fileSize = is.available();
         } catch (IOException e) {
            e.printStackTrace();
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "downLoad IOException--1", "download");

            try {
               is.close();
            } catch (IOException closeError) {
               closeError.printStackTrace();
            }

            rawFileData = new byte[]{2};
            break readFile;
         }

         rawFileData = new byte[fileSize];

         int readLen;
         try {
            readLen = is.read(rawFileData);
         } catch (IOException e) {
            e.printStackTrace();
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "is.read failed--IOException--", "download");

            try {
               is.close();
            } catch (IOException closeError) {
               closeError.printStackTrace();
            }

            rawFileData = new byte[]{2};
            break readFile;
         }

         // Any shortfall between the bytes read and the size from available() yields marker 2,
         // which becomes error -5.
         if(readLen != fileSize) {
            BluetoothLog.e("download", LogContext.prefix() + " file size!=readLen,size=" + fileSize + ",readLen=" + readLen);

            try {
               is.close();
            } catch (IOException closeError) {
               closeError.printStackTrace();
            }

            rawFileData = new byte[]{2};
         } else {
            try {
               is.close();
            } catch (IOException e) {
               e.printStackTrace();
               LogHelper.logError((new StringBuilder(LogContext.prefix())), " is.close() failed--IOException--", "download");
               rawFileData = new byte[]{2};
            }
         }
      }

      int fileLen = rawFileData.length;
      // The marker value picks the error code; errors are delivered from a fresh thread so the
      // listener never runs on the caller's stack.
      if(fileLen == 1) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "downLoad FileNotFoundException", "download");
         byte readError = rawFileData[0];
         Thread notifier;
         if(readError != 1) {
            if(readError != 2) {
               return;
            }

            notifier = new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-5);
                  }

               }
            };
         } else {
            notifier = new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-4);
                  }

               }
            };
         }

         notifier.start();
         return;
      }

      // processFile classifies by a 16-byte header, so shorter files are refused with -1 before
      // any device traffic.
      if(fileLen < 16) {
         BluetoothLog.e("download", LogContext.prefix() + "fileLen<16, no surport this file");
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-1);
               }

            }
         }).start();
         return;
      }

      // Runs synchronously: the whole download, with all its blocking waits, happens inside this
      // call.
      this.processFile(com, rawFileData);
   }

   /**
    * Forwards a reply to the handler as message 2, with the length in arg1 and a copy of the bytes
    * as the object. The log renders bytes in hex, so {0x06, 0x05} appears as "0x6 5 ".
    */
   @Override
   public void onReceive(byte[] data) {
      StringBuilder sb = new StringBuilder("onReceive-data=");
      boolean hexMode = true;
      StringBuilder hex = new StringBuilder();
      String text;
      if(data == null) {
         text = "";
      } else if(hexMode) {
         for(int index = 0; index < data.length; ++index) {
            hex.append(Integer.toHexString(data[index] & 255) + " ");
         }

         text = "0x" + new String(hex.toString());
      } else {
         text = new String(data, 0, data.length);
      }

      LogHelper.logWarn(sb, text, "download");
      // The copy is what reaches the handler, so later changes to the passed array do not affect
      // the queued reply; receiveBuffer itself is only written on the EventThread.
      byte[] receiveData = new byte[data.length];

      for(int i = 0; i < receiveData.length; ++i) {
         receiveData[i] = data[i];
      }

      Handler handler = this.eventHandler;
      if(handler != null) {
         // Without a handler the reply is dropped and the waiting download step ends by timeout.
         handler.obtainMessage(2, receiveData.length, -1, receiveData).sendToTarget();
      }

   }

   /**
    * XOR of the bytes from offset up to offset + length; for {0x01, 0x02, 0x04} with offset 0 and
    * length 3 the result is 0x07. downloadFile uses it to fill the checksum byte that closes each
    * USB packet.
    */
   public static byte xorChecksum(byte[] bytes, int offset, int length) {
      int end = length + offset;
      byte checksum = 0;

      // Bounding by bytes.length means an over-long length just shortens the range instead of
      // throwing.
      for(int i = offset; i < bytes.length && i < end; ++i) {
         checksum = (byte)(checksum ^ bytes[i]);
      }

      return checksum;
   }

   /**
    * Asks the device to pause a transfer and returns 0 only when it acknowledges, or -1 on send
    * failure, reply timeout or a wrong reply. It reports nothing to the callback itself;
    * downloadFile's packet loop turns its result into error -14 or -15.
    */
   public final int suspend(CommunicationManagerBase com) {
      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "download suspend", "download");
      byte[] sendData = new byte[20];
      sendData[0] = (byte)-1;
      sendData[1] = (byte)-1;
      sendData[2] = (byte)-1;
      sendData[3] = (byte)-1;
      sendData[4] = (byte)83;
      // Only the first five of the 20 prepared bytes go out: four bytes of -1 followed by 83.
      this.sendBuffer.clear();

      for(int i = 0; i < 5; ++i) {
         this.sendBuffer.add(Byte.valueOf(sendData[i]));
      }

      // Clearing the reply buffer first means a timed-out read leaves zeros, which fail the reply
      // check below.
      this.receiveLength = 0;

      for(int i = 0; i < this.receiveBuffer.length; ++i) {
         this.receiveBuffer[i] = 0;
      }

      // This object is passed as the callback, so the acknowledgement and reply come back through
      // onSendOk and onReceive and then through the handler.
      com.exchangeData2(this.sendBuffer, 3000L, this);
      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
      // Up to 3 seconds for the send acknowledgement, then up to 10 seconds for the reply; each
      // condition is closed right after its wait so it is shut again before the next exchange
      // blocks on it.
      boolean sendOk = this.sendOkCondition.block(3000L);
      this.sendOkCondition.close();
      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
      if(sendOk && this.errorCode == 0) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition block", "download");
         boolean dataRead = this.dataReadCondition.block(10000L);
         this.dataReadCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition close", "download");
         if(dataRead && this.errorCode == 0) {
            // The reply must begin with 6 then 83; any other first two bytes count as a refusal.
            if(this.receiveBuffer[0] == 6 && this.receiveBuffer[1] == 83) {
               return 0;
            }

            LogHelper.logError((new StringBuilder(LogContext.prefix())), "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'", "download");
            return -1;
         }

         LogHelper.logError((new StringBuilder(LogContext.prefix())), "read data timeout", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         return -1;
      }

      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed", "download");
      this.sendBuffer.clear();
      this.receiveLength = 0;
      return -1;
   }

   /**
    * Sends one file or UNS part in three steps: a two-byte handshake whose second byte encodes
    * fileType, a 7-byte CRC and size header, then the data as 2048-byte packets grouped into
    * 4096-byte frames. Returns 0 when every frame was sent or skipped, -1 otherwise; each -1 path
    * has already started a thread reporting -1 for an unsupported type, -3 for handshake failures
    * or -100 for an interrupted pause or failed packet. Packets wait only for the send
    * acknowledgement, not for a per-packet device reply.
    */
   public final int sendFileData(CommunicationManagerBase com, byte[] data, int fileType, int fileSize) {
      LogHelper.logField((new StringBuilder(LogContext.prefix())), "begin,type=", fileType, "download");
      this.receiveLength = 0;

      for(int i = 0; i < this.receiveBuffer.length; ++i) {
         this.receiveBuffer[i] = 0;
      }

      this.sendBuffer.clear();
      // Every handshake starts with 80, and the device's answer must also start with 80.
      this.sendBuffer.add(Byte.valueOf((byte)80));
      Thread notifier;
      // Each supported type has its own second byte; type 3 has none, so a UNS container passed
      // whole would be rejected, and processFile sends its parts instead.
      if(fileType == 0) {
         this.sendBuffer.add(Byte.valueOf((byte)67));
      } else if(fileType == 1) {
         this.sendBuffer.add(Byte.valueOf((byte)85));
      } else if(fileType == 2) {
         this.sendBuffer.add(Byte.valueOf((byte)80));
      } else if(fileType == 4) {
         this.sendBuffer.add(Byte.valueOf((byte)68));
      } else if(fileType == 5) {
         this.sendBuffer.add(Byte.valueOf((byte)71));
      } else if(fileType == 6) {
         this.sendBuffer.add(Byte.valueOf((byte)72));
      } else if(fileType == 7) {
         this.sendBuffer.add(Byte.valueOf((byte)79));
      } else if(fileType == 8) {
         this.sendBuffer.add(Byte.valueOf((byte)81));
      } else if(fileType == 9) {
         this.sendBuffer.add(Byte.valueOf((byte)73));
      } else {
         // Any other type, including -1 from a failed header decode, ends here with error -1
         // before anything is sent.
         if(fileType != 50) {
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "no surport type", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            notifier = new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-1);
                  }

               }
            };
            notifier.start();
            return -1;
         }

         this.sendBuffer.add(Byte.valueOf((byte)78));
      }

      com.exchangeData2(this.sendBuffer, 3000L, this);
      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
      // Handshake waits allow 3 seconds for the acknowledgement and 10 seconds for the reply; an
      // error delivered through onError fails the step even though it also opens the conditions.
      boolean sendOk = this.sendOkCondition.block(3000L);
      this.sendOkCondition.close();
      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
      if(sendOk && this.errorCode == 0) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition block", "download");
         boolean dataRead = this.dataReadCondition.block(10000L);
         this.dataReadCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition close", "download");
         if(!dataRead) {
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "read data timeout", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-3);
                  }

               }
            }).start();
            return -1;
         }

         // A timed-out read and a wrong first byte both report -3.
         if(this.receiveBuffer[0] != 80) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "hand shake failed,tmprcv!=0x50", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-3);
                  }

               }
            }).start();
            return -1;
         }

         // Reply bytes 1 and 2 are the CRC the device holds, bytes 3 and 4 a big-endian frame
         // number; receiveBuffer[3] = 0x01 and receiveBuffer[4] = 0x02 give 258.
         byte rcv_CRC16_hi = this.receiveBuffer[1];
         byte rcv_CRC16_low = this.receiveBuffer[2];
         // Masking with 0xff00 removes sign extension: a byte of -1 gives -256 & 0xff00 = 65280.
         int rcvFrameHigh = this.receiveBuffer[3] * 256 & '\uff00';
         int rcvFrameno = (this.receiveBuffer[4] & 255) + rcvFrameHigh;
         // 65535 is taken as no stored frame, so even a matching CRC then resends from frame 0.
         if(rcvFrameno == 65535) {
            rcvFrameno = 0;
         }

         StringBuilder crcLog = new StringBuilder(LogContext.prefix());
         LogHelper.appendFields(crcLog, " rcv_CRC16_hi = ", rcv_CRC16_hi, ",rcv_CRC16_low=", rcv_CRC16_low);
         LogHelper.logField(crcLog, ",rcvFrameno=", rcvFrameno, "download");
         this.sendBuffer.clear();
         byte[] sendData = new byte[20];
         sendData[0] = 6;
         // CRC of exactly the bytes passed in, which for a capped PAR part is the truncated
         // 8192-byte copy, not the whole sub-file.
         short data_CRC16 = (new CRC16()).getCrc(data);
         byte data_CRC16_low = (byte)(data_CRC16 & 255);
         byte data_CRC16_hi = (byte)(data_CRC16 >> 8 & 255);
         LogHelper.logValue((new StringBuilder(LogContext.prefix())).append("data_CRC16 = ").append(data_CRC16 & '\uffff').append(",data_CRC16_hi=").append(data_CRC16_hi & 255).append(",data_CRC16_low="), data_CRC16_low & 255, "download");
         // when the device already holds this CRC, frames below rcvFrameno are skipped
         int needSendNewData;
         if(data_CRC16_hi == rcv_CRC16_hi && data_CRC16_low == rcv_CRC16_low) {
            needSendNewData = 0;
         } else {
            needSendNewData = 1;
         }

         // Header layout: 6, CRC high, CRC low, then fileSize as four big-endian bytes; a size of
         // 10000 becomes 0, 0, 39, 16.
         sendData[1] = data_CRC16_hi;
         sendData[2] = data_CRC16_low;
         // Ceiling division into 4096-byte frames: 10000 bytes give (10000 + 4095) / 4096 = 3
         // frames, while exactly 4096 bytes give 1.
         int totalFrame = (fileSize + 4096 - 1) / 4096;
         StringBuilder sizeLog = new StringBuilder(LogContext.prefix());
         LogHelper.appendFields(sizeLog, " size = ", fileSize, ",totalframe=", totalFrame);
         LogHelper.logField(sizeLog, ",rcvFrameno=", rcvFrameno, "download");
         sendData[3] = (byte)(fileSize >> 24 & 255);
         sendData[4] = (byte)(fileSize >> 16 & 255);
         sendData[5] = (byte)(fileSize >> 8 & 255);
         sendData[6] = (byte)(fileSize & 255);

         for(int i = 0; i < 7; ++i) {
            this.sendBuffer.add(Byte.valueOf(sendData[i]));
         }

         // The size header goes through the same acknowledgement-then-reply sequence as the
         // handshake, with the same 3 and 10 second limits.
         com.exchangeData2(this.sendBuffer, 3000L, this);
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
         boolean sizeSendOk = this.sendOkCondition.block(3000L);
         this.sendOkCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
         if(sizeSendOk && this.errorCode == 0) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition block", "download");
            boolean shakeOk = this.dataReadCondition.block(10000L);
            this.dataReadCondition.close();
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition close", "download");
            if(!shakeOk) {
               LogHelper.logError((new StringBuilder(LogContext.prefix())), "read data timeout", "download");
               this.sendBuffer.clear();
               this.receiveLength = 0;
               notifier = new Thread() {
                  @Override
                  public void run() {
                     DownloadCallback listener = DeviceDownloader.this.callback;
                     if(listener != null) {
                        listener.onDownloadError(-3);
                     }

                  }
               };
            } else {
               // Only a first reply byte of 6 lets the transfer start; anything else falls through
               // to error -3.
               if(this.receiveBuffer[0] == 6) {
                  try {
                     // A 100 ms pause separates the header reply from the first data packet; an
                     // interrupt here aborts with -100.
                     Thread.sleep(100L);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                     LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "downLoad IOException", "download");
                     this.sendBuffer.clear();
                     this.receiveLength = 0;
                     notifier = new Thread() {
                        @Override
                        public void run() {
                           DownloadCallback listener = DeviceDownloader.this.callback;
                           if(listener != null) {
                              listener.onDownloadError(-100);
                           }

                        }
                     };
                     notifier.start();
                     return -1;
                  }

                  // packet holds a 4-byte header plus up to 2048 data bytes, matching the
                  // half-frame size.
                  byte[] frameData = new byte[2048];
                  byte[] packet = new byte[2052];
                  int frame = 0;
                  int sendCount = 0;
                  // sendCount is the file offset of the next unread byte and advances for skipped
                  // frames too, so a resumed transfer still takes frame N from offset N * 4096.
                  int sendLeft = fileSize;

                  for(; frame < totalFrame; ++frame) {
                     StringBuilder frameLog = new StringBuilder(LogContext.prefix());
                     LogHelper.appendFields(frameLog, "totalFrame=", totalFrame, ",rcvFrameno=", rcvFrameno);
                     LogHelper.logField(frameLog, ",i=", frame, "download");

                     // Two halves per frame; for 10000 bytes, frame 2 carries 1808 bytes in its
                     // first half and its second half is empty and not sent.
                     for(int h = 0; h < 4096; h += 2048) {
                        int realSendSize;
                        // Never more than 2048, and 0 once the data is exhausted.
                        if(sendLeft > 2048) {
                           realSendSize = 2048;
                        } else {
                           realSendSize = sendLeft;
                        }

                        StringBuilder sendLog = new StringBuilder(LogContext.prefix());
                        LogHelper.appendFields(sendLog, " h=", 0, ",sendLen=", sendCount);
                        LogHelper.logField(sendLog, ",sendLeft=", sendLeft, "download");

                        int sendTotal;
                        for(sendTotal = 0; sendTotal < realSendSize; ++sendTotal) {
                           frameData[sendTotal] = data[sendTotal + sendCount];
                        }

                        sendCount += sendTotal;
                        sendLeft = fileSize - sendCount;
                        // A packet goes out when the device's CRC differs, or when it matches and
                        // this frame is at or past the device's stored frame number; empty halves
                        // never go out.
                        if((needSendNewData != 0 || frame >= rcvFrameno) && sendTotal > 0) {
                           // Frame number as two big-endian bytes.
                           packet[0] = (byte)(frame / 256);
                           packet[1] = (byte)(frame % 256);
                           // 1 marks the last packet of a frame
                           if(h != 2048 && sendTotal >= 2048 && sendLeft >= 1) {
                              // 0 only for a full first half with data still left after it; with
                              // 10000 bytes, frame 0 sends flags 0 then 1, and frame 2's single
                              // 1808-byte half gets 1.
                              packet[2] = 0;
                           } else {
                              packet[2] = 1;
                           }

                           // Byte 3 is always 0 on this path; only downloadFile's USB framing puts
                           // a length there.
                           packet[3] = 0;
                           System.arraycopy(frameData, 0, packet, 4, sendTotal);
                           this.sendBuffer.clear();

                           for(int i = 0; i < sendTotal + 4; ++i) {
                              this.sendBuffer.add(Byte.valueOf(packet[i]));
                           }

                           // Packet sends use sendTimeout both for exchangeData2 and for the
                           // acknowledgement wait below.
                           com.exchangeData2(this.sendBuffer, (long)this.sendTimeout, this);
                           LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
                           boolean packetSendOk = this.sendOkCondition.block((long)this.sendTimeout);
                           this.sendOkCondition.close();
                           LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
                           // Any failed packet aborts the part with -100; no retry is made.
                           if(!packetSendOk || this.errorCode != 0) {
                              LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called,failed", "download");
                              this.sendBuffer.clear();
                              this.receiveLength = 0;
                              notifier = new Thread() {
                                 @Override
                                 public void run() {
                                    DownloadCallback listener = DeviceDownloader.this.callback;
                                    if(listener != null) {
                                       listener.onDownloadError(-100);
                                    }

                                 }
                              };
                              notifier.start();
                              return -1;
                           }

                           LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDownLoadCondition block", "download");
                        }
                     }

                     // Progress is reported only for frames actually sent, so a resumed transfer
                     // begins its reports at the device's stored frame.
                     if(needSendNewData != 0 || frame >= rcvFrameno) {
                        boolean uns = this.unsFile;
                        this.currentFrame = frame;
                        final int progressFrame = frame;
                        // Final copies freeze the values for the notifier thread, since frame and
                        // frameCount change after it is started.
                        final int progressPrevious = this.frameCount;
                        final int progressTotal = totalFrame;
                        Thread progress;
                        // UNS parts report frame + 1 + earlier frames against totalFrameCount read
                        // when the thread runs; with 3 frames from earlier parts, frame 0 of the
                        // next part reports 4.
                        if(uns) {
                           this.totalFrames = this.frameCount;
                           progress = new Thread() {
                              @Override
                              public void run() {
                                 DeviceDownloader self = DeviceDownloader.this;
                                 DownloadCallback listener = self.callback;
                                 if(listener != null) {
                                    int current = progressFrame;
                                    int previous = progressPrevious;
                                    int total = self.totalFrameCount;
                                    listener.onDownloadProgress(current + 1 + previous, total);
                                 }

                              }
                           };
                        } else {
                           // For a single file, progress is frame + 1 out of this file's own frame
                           // total.
                           this.totalFrames = totalFrame;
                           progress = new Thread() {
                              @Override
                              public void run() {
                                 DeviceDownloader self = DeviceDownloader.this;
                                 DownloadCallback listener = self.callback;
                                 if(listener != null) {
                                    int current = progressFrame;
                                    int total = progressTotal;
                                    listener.onDownloadProgress(current + 1, total);
                                 }

                              }
                           };
                        }

                        progress.start();
                     }
                  }

                  // Reaching this point with frame equal to totalFrame means every frame was sent
                  // or skipped.
                  if(frame == totalFrame) {
                     return 0;
                  }

                  return -1;
               }

               LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "hand shake failed,tmprcv!=0x06", "download");
               this.sendBuffer.clear();
               this.receiveLength = 0;
               notifier = new Thread() {
                  @Override
                  public void run() {
                     DownloadCallback listener = DeviceDownloader.this.callback;
                     if(listener != null) {
                        listener.onDownloadError(-3);
                     }

                  }
               };
            }
         } else {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called,failed", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            notifier = new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-3);
                  }

               }
            };
         }
      } else {
         LogHelper.logError((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         notifier = new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-3);
               }

            }
         };
      }

      // The notifier chosen by whichever handshake branch failed is started here, and -1 is
      // returned.
      notifier.start();
      return -1;
   }

   /**
    * Posts message 1 so the EventThread opens sendOkCondition; with no handler the acknowledgement
    * is lost and the waiting step times out.
    */
   @Override
   public void onSendOk() {
      BluetoothLog.w("download", "onSendOK");
      Handler handler = this.eventHandler;
      if(handler != null) {
         handler.obtainMessage(1, -1, -1, (Object)null).sendToTarget();
      }

   }

   /**
    * Posts message 3 carrying the code in arg1; the handler stores it and opens both conditions,
    * so a step blocked on either wakes at once and fails its errorCode check.
    */
   @Override
   public void onError(int errorCode, String errorMsg) {
      BluetoothLog.w("download", "onError-code=" + errorCode + ",msg=" + errorMsg);
      Handler handler = this.eventHandler;
      if(handler != null) {
         handler.obtainMessage(3, errorCode, -1, (Object)null).sendToTarget();
      }

   }

   /**
    * Sends a LANDI-UNS image whole: optional buffer clear, a 7-byte CRC and size handshake, a
    * length query in USB mode, a begin command, frames acknowledged packet by packet, then
    * endCommand with a 60-second wait. In usbMode, acknowledgements come from exchangeData2's
    * return value instead of sendOkCondition, and each frame is one 4096-byte packet with a length
    * field and XOR checksum. Outcomes reach the callback on a new thread: -4, -5 or -1 for file
    * problems, -16 for the clear and length steps, -3 for handshakes, -100 for transfer failures,
    * -14 or -15 after a suspend, or onDownloadComplete.
    */
   public final void downloadFile(CommunicationManagerBase com, String filePath, DownloadCallback cb, boolean usbMode) {
      // The callback is stored before any check so even file errors reach it.
      this.callback = cb;
      this.receiveLength = 0;

      for(int i = 0; i < this.receiveBuffer.length; ++i) {
         this.receiveBuffer[i] = 0;
      }

      BluetoothLog.w("download", LogContext.prefix() + "filePath=" + filePath);
      FileInputStream is;

      try {
         is = new FileInputStream(filePath);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "downLoad FileNotFoundException--1", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-4);
               }

            }
         }).start();
         return;
      }

      int fileSize;
      try {
         // As in startDownload, available() sizes the buffer and one read() must fill it.
         fileSize = is.available();
      } catch (IOException e) {
         e.printStackTrace();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "downLoad IOException--1", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;

         try {
            is.close();
         } catch (IOException closeError) {
            closeError.printStackTrace();
         }

         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-5);
               }

            }
         }).start();
         return;
      }

      byte[] rawFileData = new byte[fileSize];

      int readLen;
      try {
         readLen = is.read(rawFileData);
      } catch (IOException e) {
         e.printStackTrace();
         LogHelper.logError((new StringBuilder(LogContext.prefix())), "is.read failed--IOException--", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;

         try {
            is.close();
         } catch (IOException closeError) {
            closeError.printStackTrace();
         }

         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-5);
               }

            }
         }).start();
         return;
      }

      if(readLen != fileSize) {
         BluetoothLog.e("download", LogContext.prefix() + "file size!=readLen,size=" + fileSize + ",readLen=" + readLen);
         this.sendBuffer.clear();
         this.receiveLength = 0;

         try {
            is.close();
         } catch (IOException closeError) {
            closeError.printStackTrace();
         }

         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-5);
               }

            }
         }).start();
         return;
      }

      // Files under 16 bytes cannot hold the header checked below, so they are rejected with -1.
      if(readLen < 16) {
         LogHelper.logError((new StringBuilder(LogContext.prefix())), "fileLen<16, no surport this file", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;

         try {
            is.close();
         } catch (IOException closeError) {
            closeError.printStackTrace();
         }

         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-1);
               }

            }
         }).start();
         return;
      }

      try {
         is.close();
      } catch (IOException e) {
         e.printStackTrace();
         LogHelper.logError((new StringBuilder(LogContext.prefix())), "is.close() failed--IOException--11--", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-5);
               }

            }
         }).start();
         return;
      }

      // Only the first 16 bytes are examined; unless they contain LANDI-UNS the download stops
      // with -1.
      byte[] header = new byte[16];

      for(int i = 0; i < 16; ++i) {
         header[i] = rawFileData[i];
      }

      try {
         String fileTypeString = new String(header, new String("UTF-8"));
         BluetoothLog.w("download", LogContext.prefix() + "fileTypeString=" + fileTypeString);
         if(!fileTypeString.contains("LANDI-UNS")) {
            BluetoothLog.e("download", LogContext.prefix() + "no surport type");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-1);
                  }

               }
            }).start();
            return;
         }

         BluetoothLog.w("download", LogContext.prefix() + "file is UNS file");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         LogHelper.logError((new StringBuilder(LogContext.prefix())), "UnsupportedEncodingException", "download");
      }

      // Buffer clear sends 48, 67 and expects 48, 5; any failure reports -16.
      if(this.clearDeviceBuffer) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "clear device buffer", "download");
         this.sendBuffer.clear();
         this.sendBuffer.add(Byte.valueOf((byte)48));
         this.sendBuffer.add(Byte.valueOf((byte)67));
         this.receiveLength = 0;

         for(int i = 0; i < this.receiveBuffer.length; ++i) {
            this.receiveBuffer[i] = 0;
         }

         int sendResult = com.exchangeData2(this.sendBuffer, 3000L, this);
         // In USB mode there is no onSendOk wait; a nonzero exchangeData2 result is the failure
         // signal instead. The reply wait that follows is the same in both modes.
         if(!usbMode) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
            boolean sendOk = this.sendOkCondition.block(3000L);
            this.sendOkCondition.close();
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
            if(!sendOk || this.errorCode != 0) {
               LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed", "download");
               this.sendBuffer.clear();
               this.receiveLength = 0;
               this.clearDeviceBuffer = false;
               (new Thread() {
                  @Override
                  public void run() {
                     DownloadCallback listener = DeviceDownloader.this.callback;
                     if(listener != null) {
                        listener.onDownloadError(-16);
                     }

                  }
               }).start();
               return;
            }
         } else if(sendResult != 0) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk failed", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            this.clearDeviceBuffer = false;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-16);
                  }

               }
            }).start();
            return;
         }

         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition block", "download");
         boolean dataRead = this.dataReadCondition.block(10000L);
         this.dataReadCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition close", "download");
         if(!dataRead || this.errorCode != 0) {
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "read data timeout", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            this.clearDeviceBuffer = false;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-16);
                  }

               }
            }).start();
            return;
         }

         // A reply of 48, 5 confirms the clear; anything else stops the download.
         if(this.receiveBuffer[0] == 48 && this.receiveBuffer[1] == 5) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "clear device buf successful", "download");
         } else {
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "clear device buf failed", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            this.clearDeviceBuffer = false;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-16);
                  }

               }
            }).start();
            return;
         }
      }

      // Unlike processFile's UNS path, this CRC covers the entire file including its header.
      short crc = (new CRC16()).getCrc(rawFileData);
      byte crcLow = (byte)(crc & 255);
      byte crcHigh = (byte)(crc >> 8 & 255);
      BluetoothLog.w("download", LogContext.prefix() + "cac_uns_CRC16_hi=" + (crcHigh & 255) + ",cac_uns_CRC16_low=" + (crcLow & 255) + ",cac_uns_CRC16=" + (crc & '\uffff'));
      // Same ceiling division as sendFileData: 8193 bytes give 3 frames.
      int totalFrame = (fileSize + 4096 - 1) / 4096;
      byte[] sendData = new byte[20];
      // Handshake: 112, CRC high, CRC low, then fileSize big-endian; 10000 bytes gives size bytes
      // 0, 0, 39, 16.
      sendData[0] = (byte)112;
      sendData[1] = crcHigh;
      sendData[2] = crcLow;
      sendData[3] = (byte)(fileSize >> 24 & 255);
      sendData[4] = (byte)(fileSize >> 16 & 255);
      sendData[5] = (byte)(fileSize >> 8 & 255);
      sendData[6] = (byte)(fileSize & 255);
      LogHelper.logValue((new StringBuilder(LogContext.prefix())).append("size=").append(fileSize).append(",data[3]=").append(sendData[3] & 255).append(",data[4]=").append(sendData[4] & 255).append(",data[5]=").append(sendData[5] & 255).append(",data[6]="), sendData[6] & 255, "download");
      this.sendBuffer.clear();

      for(int i = 0; i < 7; ++i) {
         this.sendBuffer.add(Byte.valueOf(sendData[i]));
      }

      this.receiveLength = 0;

      for(int i = 0; i < this.receiveBuffer.length; ++i) {
         this.receiveBuffer[i] = 0;
      }

      int sendResult = com.exchangeData2(this.sendBuffer, 3000L, this);
      if(!usbMode) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
         boolean sendOk = this.sendOkCondition.block(3000L);
         this.sendOkCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
         if(!sendOk || this.errorCode != 0) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called,failed", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-3);
                  }

               }
            }).start();
            return;
         }
      } else if(sendResult != 0) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk failed", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-3);
               }

            }
         }).start();
         return;
      }

      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition block", "download");
      boolean dataRead = this.dataReadCondition.block(10000L);
      this.dataReadCondition.close();
      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition close", "download");
      if(!dataRead || this.errorCode != 0) {
         LogHelper.logError((new StringBuilder(LogContext.prefix())), "read data timeout", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-3);
               }

            }
         }).start();
         return;
      }

      // The reply must start with 112; bytes 1 to 4 then carry the device's CRC and stored frame
      // number, decoded as in sendFileData.
      if(this.receiveBuffer[0] != 112) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "hand shake failed,tmprcv!=0x70", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-3);
               }

            }
         }).start();
         return;
      }

      byte rcv_CRC16_hi = this.receiveBuffer[1];
      byte rcv_CRC16_low = this.receiveBuffer[2];
      int rcvFrameHigh = this.receiveBuffer[3] * 256 & '\uff00';
      int rcvFrameno = (this.receiveBuffer[4] & 255) + rcvFrameHigh;
      // 65535 means no stored frame, so the transfer restarts at frame 0.
      if(rcvFrameno == 65535) {
         rcvFrameno = 0;
      }

      StringBuilder crcLog = new StringBuilder(LogContext.prefix());
      LogHelper.appendFields(crcLog, " rcv_CRC16_hi = ", rcv_CRC16_hi, ",rcv_CRC16_low=", rcv_CRC16_low);
      LogHelper.logField(crcLog, ",rcvFrameno=", rcvFrameno, "download");
      // when the device already holds this CRC, frames below rcvFrameno are skipped
      int needSendNewData;
      if(crcHigh == rcv_CRC16_hi && crcLow == rcv_CRC16_low) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), " receive crc==send crc", "download");
         needSendNewData = 0;
      } else {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), " receive crc!=send crc", "download");
         needSendNewData = 1;
      }

      // USB only: the query sends 6, 70, 16, 4 and expects 6, 70, 5; every failure in this step
      // reports -16.
      if(usbMode) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "get usb max length", "download");
         this.sendBuffer.clear();
         this.sendBuffer.add(Byte.valueOf((byte)6));
         this.sendBuffer.add(Byte.valueOf((byte)70));
         this.sendBuffer.add(Byte.valueOf((byte)16));
         this.sendBuffer.add(Byte.valueOf((byte)4));
         this.receiveLength = 0;

         for(int i = 0; i < this.receiveBuffer.length; ++i) {
            this.receiveBuffer[i] = 0;
         }

         int usbResult = com.exchangeData2(this.sendBuffer, 3000L, this);
         // Inside this block usbMode is true, so only the exchangeData2 result decides whether the
         // send succeeded.
         if(!usbMode) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
            boolean sendOk = this.sendOkCondition.block(3000L);
            this.sendOkCondition.close();
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
            if(!sendOk || this.errorCode != 0) {
               LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed", "download");
               this.sendBuffer.clear();
               this.receiveLength = 0;
               this.clearDeviceBuffer = false;
               (new Thread() {
                  @Override
                  public void run() {
                     DownloadCallback listener = DeviceDownloader.this.callback;
                     if(listener != null) {
                        listener.onDownloadError(-16);
                     }

                  }
               }).start();
               return;
            }
         } else if(usbResult != 0) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk failed", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            this.clearDeviceBuffer = false;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-16);
                  }

               }
            }).start();
            return;
         }

         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition block", "download");
         boolean usbRead = this.dataReadCondition.block(10000L);
         this.dataReadCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition close", "download");
         if(!usbRead || this.errorCode != 0) {
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "read data timeout", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            this.clearDeviceBuffer = false;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-16);
                  }

               }
            }).start();
            return;
         }

         if(this.receiveBuffer[0] == 6 && this.receiveBuffer[1] == 70 && this.receiveBuffer[2] == 5) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "get usb max length successful", "download");
         } else {
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "get usb max length failed", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            this.clearDeviceBuffer = false;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-16);
                  }

               }
            }).start();
            return;
         }
      }

      // Begin command 6, 66; the device must echo 6, 66 before any data flows, otherwise -3.
      this.sendBuffer.clear();
      this.sendBuffer.add(Byte.valueOf((byte)6));
      this.sendBuffer.add(Byte.valueOf((byte)66));
      this.receiveLength = 0;

      for(int i = 0; i < this.receiveBuffer.length; ++i) {
         this.receiveBuffer[i] = 0;
      }

      int beginResult = com.exchangeData2(this.sendBuffer, 3000L, this);
      if(!usbMode) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
         boolean sendOk = this.sendOkCondition.block(3000L);
         this.sendOkCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
         if(!sendOk || this.errorCode != 0) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-3);
                  }

               }
            }).start();
            return;
         }
      } else if(beginResult != 0) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk failed", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-3);
               }

            }
         }).start();
         return;
      }

      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition block", "download");
      boolean beginRead = this.dataReadCondition.block(10000L);
      this.dataReadCondition.close();
      LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDataReadCondition close", "download");
      if(!beginRead || this.errorCode != 0) {
         LogHelper.logError((new StringBuilder(LogContext.prefix())), "read data timeout", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-3);
               }

            }
         }).start();
         return;
      }

      if(this.receiveBuffer[0] != 6 || this.receiveBuffer[1] != 66) {
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-3);
               }

            }
         }).start();
         return;
      }

      // 100 ms pause before the first packet, as in sendFileData; an interrupt reports -100.
      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
         e.printStackTrace();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "downLoad IOException", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-100);
               }

            }
         }).start();
         return;
      }

      int packageSize;
      // USB sends each 4096-byte frame as one packet, the other link as two 2048-byte packets.
      if(usbMode) {
         packageSize = 4096;
      } else {
         packageSize = 2048;
      }

      byte[] packageData = new byte[packageSize];
      // Five bytes beyond the data: four header bytes plus the USB checksum byte.
      byte[] packet = new byte[packageSize + 5];
      int frame = 0;
      int sendCount = 0;
      int sendLeft = fileSize;

      for(; frame < totalFrame; ++frame) {
         StringBuilder frameLog = new StringBuilder(LogContext.prefix());
         LogHelper.appendFields(frameLog, "totalFrame=", totalFrame, ",rcvFrameno=", rcvFrameno);
         LogHelper.logField(frameLog, ",i=", frame, "download");

         // h steps once per frame on USB and twice otherwise, so one frame always covers 4096 file
         // bytes.
         for(int h = 0; h < 4096; h += packageSize) {
            // Checked before every packet, so a request takes effect at the next packet boundary,
            // even mid-frame on the two-packet link.
            if(this.suspendRequested) {
               Thread notifier;
               // suspend() performs its own exchange; 0 maps to -14, anything else to -15, and the
               // flag is cleared either way so the next download is not stopped at once.
               if(this.suspend(com) == 0) {
                  BluetoothLog.w("download", LogContext.prefix() + " downLoadSuspend ok");
                  notifier = new Thread() {
                     @Override
                     public void run() {
                        DownloadCallback listener = DeviceDownloader.this.callback;
                        if(listener != null) {
                           listener.onDownloadError(-14);
                        }

                     }
                  };
               } else {
                  BluetoothLog.e("download", LogContext.prefix() + "downLoadSuspend failed");
                  notifier = new Thread() {
                     @Override
                     public void run() {
                        DownloadCallback listener = DeviceDownloader.this.callback;
                        if(listener != null) {
                           listener.onDownloadError(-15);
                        }

                     }
                  };
               }

               notifier.start();
               this.sendBuffer.clear();
               this.receiveLength = 0;
               this.suspendRequested = false;
               return;
            }

            int realSendSize;
            // packageSize bytes at most, the remainder for the final packet, 0 once the data is
            // exhausted.
            if(sendLeft > packageSize) {
               realSendSize = packageSize;
            } else {
               realSendSize = sendLeft;
            }

            StringBuilder sendLog = new StringBuilder(LogContext.prefix());
            LogHelper.appendFields(sendLog, "h=", 0, ",sendLen=", sendCount);
            LogHelper.logField(sendLog, ",sendLeft=", sendLeft, "download");

            for(int i = 0; i < realSendSize; ++i) {
               packageData[i] = rawFileData[i + sendCount];
            }

            // USB packets carry one trailing XOR checksum byte
            int packetLen = usbMode ? realSendSize + 5 : realSendSize + 4;
            sendCount += realSendSize;
            sendLeft = fileSize - sendCount;
            // sendCount has already moved past this packet's bytes, so skipped frames keep the
            // file offset in step with the frame number. A half with no bytes left is not sent.
            if((needSendNewData != 0 || frame >= rcvFrameno) && realSendSize > 0) {
               // Big-endian frame number, as in sendFileData.
               packet[0] = (byte)(frame / 256);
               packet[1] = (byte)(frame % 256);
               // 128 marks the last packet of a frame
               int lastFlag;
               // With packageSize 4096, 4096 - packageSize is 0 and h is always 0, so every USB
               // packet carries the last flag 128. On the 2048-byte link the rule matches
               // sendFileData's, with 128 instead of 1.
               if(h != 4096 - packageSize && realSendSize >= packageSize && sendLeft >= 1) {
                  lastFlag = 0;
               } else {
                  lastFlag = 128;
               }

               if(usbMode) {
                  // The length field counts header and data but not the checksum: a full 4096-byte
                  // packet has packetLen 4101 and field 4100, so byte 2 is 16 + 128 = 144 and byte
                  // 3 is 4.
                  int lengthField = packetLen - 1;
                  packet[2] = (byte)(lengthField / 256 + lastFlag);
                  packet[3] = (byte)(lengthField % 256);
               } else {
                  packet[2] = (byte)lastFlag;
                  packet[3] = 0;
               }

               BluetoothLog.w("download", LogContext.prefix() + "sendData[2]=" + packet[2] + ",sendData[3]=" + packet[3] + ",realsize=" + packetLen);
               System.arraycopy(packageData, 0, packet, 4, realSendSize);
               if(usbMode) {
                  // The checksum is the XOR of every byte before it, header included.
                  int checksumPos = packetLen - 1;
                  packet[checksumPos] = xorChecksum(packet, 0, checksumPos);
               }

               this.sendBuffer.clear();

               for(int i = 0; i < packetLen; ++i) {
                  this.sendBuffer.add(Byte.valueOf(packet[i]));
               }

               // Returns 0 on success; only the USB branch inspects the value.
               int packetResult = com.exchangeData2(this.sendBuffer, (long)this.sendTimeout, this);
               if(!usbMode) {
                  LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
                  boolean sendOk = this.sendOkCondition.block((long)this.sendTimeout);
                  this.sendOkCondition.close();
                  LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
                  if(!sendOk || this.errorCode != 0) {
                     LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed", "download");
                     this.sendBuffer.clear();
                     this.receiveLength = 0;
                     (new Thread() {
                        @Override
                        public void run() {
                           DownloadCallback listener = DeviceDownloader.this.callback;
                           if(listener != null) {
                              listener.onDownloadError(-100);
                           }

                        }
                     }).start();
                     return;
                  }
               } else if(packetResult != 0) {
                  LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk failed", "download");
                  this.sendBuffer.clear();
                  this.receiveLength = 0;
                  (new Thread() {
                     @Override
                     public void run() {
                        DownloadCallback listener = DeviceDownloader.this.callback;
                        if(listener != null) {
                           listener.onDownloadError(-100);
                        }

                     }
                  }).start();
                  return;
               }

               LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDownLoadCondition block", "download");
               // Every packet also needs a device reply within 10 seconds, unlike sendFileData
               // which only waits for the acknowledgement.
               boolean packetRead = this.dataReadCondition.block(10000L);
               this.dataReadCondition.close();
               LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDownLoadCondition close", "download");
               if(packetRead && this.errorCode == 0) {
                  // A reply of 6, 5 accepts the packet, and after a 30 ms pause continue moves on
                  // to the next packet; any other reply reports -100.
                  if(this.receiveBuffer[0] == 6 && this.receiveBuffer[1] == 5) {
                     try {
                        Thread.sleep(30L);
                        continue;
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                        LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "downLoad IOException", "download");
                        this.sendBuffer.clear();
                        this.receiveLength = 0;
                        (new Thread() {
                           @Override
                           public void run() {
                              DownloadCallback listener = DeviceDownloader.this.callback;
                              if(listener != null) {
                                 listener.onDownloadError(-100);
                              }

                           }
                        }).start();
                        return;
                     }
                  }

                  LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "download failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=0x05", "download");
                  this.sendBuffer.clear();
                  this.receiveLength = 0;
                  (new Thread() {
                     @Override
                     public void run() {
                        DownloadCallback listener = DeviceDownloader.this.callback;
                        if(listener != null) {
                           listener.onDownloadError(-100);
                        }

                     }
                  }).start();
                  return;
               }

               LogHelper.logError((new StringBuilder(LogContext.prefix())), "DOWNLOAD_TIMEOUT", "download");
               this.sendBuffer.clear();
               this.receiveLength = 0;
               (new Thread() {
                  @Override
                  public void run() {
                     DownloadCallback listener = DeviceDownloader.this.callback;
                     if(listener != null) {
                        listener.onDownloadError(-100);
                     }

                  }
               }).start();
               return;
            }
         }

         // Progress counts only frames actually sent, reporting frame + 1 out of totalFrame.
         if(needSendNewData != 0 || frame >= rcvFrameno) {
            this.currentFrame = frame;
            this.totalFrames = totalFrame;
            final int progressFrame = frame;
            final int progressTotal = totalFrame;
            (new Thread() {
               @Override
               public void run() {
                  DeviceDownloader self = DeviceDownloader.this;
                  DownloadCallback listener = self.callback;
                  if(listener != null) {
                     int current = progressFrame;
                     int total = progressTotal;
                     listener.onDownloadProgress(current + 1, total);
                  }

               }
            }).start();
         }
      }

      // Only after every frame was sent or skipped is endCommand sent.
      if(frame == totalFrame) {
         this.sendBuffer.clear();

         for(int i = 0; i < this.endCommand.length; ++i) {
            this.sendBuffer.add(Byte.valueOf(this.endCommand[i]));
         }

         this.receiveLength = 0;

         for(int i = 0; i < this.receiveBuffer.length; ++i) {
            this.receiveBuffer[i] = 0;
         }

         BluetoothLog.w("download", LogContext.prefix() + "size=" + fileSize + ",timeout=" + 60000L);
         // The send step keeps the usual 3-second limit; only the reply wait below is extended.
         int endResult = com.exchangeData2(this.sendBuffer, 3000L, this);
         if(!usbMode) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
            boolean sendOk = this.sendOkCondition.block(3000L);
            this.sendOkCondition.close();
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
            if(!sendOk || this.errorCode != 0) {
               LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed", "download");
               this.sendBuffer.clear();
               this.receiveLength = 0;
               (new Thread() {
                  @Override
                  public void run() {
                     DownloadCallback listener = DeviceDownloader.this.callback;
                     if(listener != null) {
                        listener.onDownloadError(-100);
                     }

                  }
               }).start();
               return;
            }
         } else if(endResult != 0) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk failed", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-100);
                  }

               }
            }).start();
            return;
         }

         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDownLoadCondition block", "download");
         // The final reply may take up to 60005 ms, far longer than the 10 seconds allowed per
         // packet.
         boolean endRead = this.dataReadCondition.block(60005L);
         this.dataReadCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDownLoadCondition close", "download");
         if(endRead && this.errorCode == 0) {
            // Success requires 96, 5; only then is onDownloadComplete started and the connection
            // released.
            if(this.receiveBuffer[0] == 96 && this.receiveBuffer[1] == 5) {
               LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "Download successful", "download");
               this.sendBuffer.clear();
               this.receiveLength = 0;
               (new Thread() {
                  @Override
                  public void run() {
                     DownloadCallback listener = DeviceDownloader.this.callback;
                     if(listener != null) {
                        listener.onDownloadComplete();
                     }

                  }
               }).start();
               com.release();
               return;
            }

            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new Thread() {
               @Override
               public void run() {
                  DownloadCallback listener = DeviceDownloader.this.callback;
                  if(listener != null) {
                     listener.onDownloadError(-100);
                  }

               }
            }).start();
            return;
         }

         LogHelper.logError((new StringBuilder(LogContext.prefix())), "DOWNLOAD_TIMEOUT", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new Thread() {
            @Override
            public void run() {
               DownloadCallback listener = DeviceDownloader.this.callback;
               if(listener != null) {
                  listener.onDownloadError(-100);
               }

            }
         }).start();
         return;
      }

      BluetoothLog.w("download", LogContext.prefix() + "Download failed--" + frame + " files downloaded");
      this.sendBuffer.clear();
      this.receiveLength = 0;
      (new Thread() {
         @Override
         public void run() {
            DownloadCallback listener = DeviceDownloader.this.callback;
            if(listener != null) {
               listener.onDownloadError(-100);
            }

         }
      }).start();
   }

   /**
    * Classifies rawFileData, which must hold at least 16 bytes, and sends it. A plain file gets
    * one CRC announcement and one sendFileData call; a LANDI-UNS container has its CRC checked,
    * its part table validated in full, its CRC announced, and its parts sent in table order until
    * one fails. When every part succeeds endCommand is sent. Failures before any part is sent
    * start a dedicated error thread; a failed part relies on sendFileData's own report and this
    * method only logs.
    */
   public final void processFile(CommunicationManagerBase com, byte[] rawFileData) {
      int fileLen = rawFileData.length;
      this.receiveLength = 0;

      for(int i = 0; i < this.receiveBuffer.length; ++i) {
         this.receiveBuffer[i] = 0;
      }

      byte[] header = new byte[16];
      // fileMode 0 classifies by header, 1 forces type 50, and anything else yields -1, which
      // sendFileData later rejects as unsupported.
      int mode = this.fileMode;
      int fileType;
      if(mode == 0) {
         for(int i = 0; i < 16; ++i) {
            header[i] = rawFileData[i];
         }

         try {
            String fileTypeString = new String(header, new String("UTF-8"));
            BluetoothLog.w("download", LogContext.prefix() + "fileTypeString=" + fileTypeString);
            // Matching is by substring in this fixed order, so a header containing several
            // keywords takes the first one tested.
            if(fileTypeString.contains("CTRL")) {
               BluetoothLog.w("download", LogContext.prefix() + "file is CTRL file");
               fileType = 0;
            } else if(fileTypeString.contains("USER")) {
               BluetoothLog.w("download", LogContext.prefix() + "file is USER file");
               fileType = 1;
            } else if(fileTypeString.contains("PAR")) {
               BluetoothLog.w("download", LogContext.prefix() + "file is PARA file");
               fileType = 2;
            } else if(fileTypeString.contains("LANDI-UNS")) {
               BluetoothLog.w("download", LogContext.prefix() + "file is UNS file");
               fileType = 3;
            } else if(fileTypeString.contains("FONT")) {
               BluetoothLog.w("download", LogContext.prefix() + "file is FONT file");
               fileType = 4;
            } else if(fileTypeString.contains("USCFG")) {
               BluetoothLog.w("download", LogContext.prefix() + "file is USCFG file");
               fileType = 5;
            } else if(fileTypeString.contains("DBCFG")) {
               BluetoothLog.w("download", LogContext.prefix() + "file is DBCFG file");
               fileType = 6;
            } else if(fileTypeString.contains("PMPT")) {
               BluetoothLog.w("download", LogContext.prefix() + "file is PROMPT file");
               fileType = 7;
            } else if(fileTypeString.contains("BTFW")) {
               BluetoothLog.w("download", LogContext.prefix() + "file is BTFW file");
               fileType = 8;
            } else {
               // A header with none of the keywords stops here before any device traffic.
               if(!fileTypeString.contains("GM")) {
                  BluetoothLog.e("download", LogContext.prefix() + "no surport type");
                  this.sendBuffer.clear();
                  this.receiveLength = 0;
                  (new UnsupportedTypeThread(this)).start();
                  return;
               }

               BluetoothLog.w("download", LogContext.prefix() + "file is GM file");
               fileType = 9;
            }
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "download:UnsupportedEncodingException", "download");
            fileType = -1;
         }
      } else if(mode == 1) {
         fileType = 50;
      } else {
         fileType = -1;
      }

      int fileNum;
      int done;
      // Only type 3 is unpacked; every other type, including -1 and 50, goes to the single-file
      // branch.
      if(fileType == 3) {
         this.unsFile = true;
         // The UNS header needs bytes 16 to 19 for its CRC and part count.
         if(fileLen < 20) {
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "uns header too short", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new UnsCrcErrorThread(this)).start();
            return;
         }

         // The CRC is stored low byte first at 16, while the announcement below sends it high byte
         // first.
         byte uns_CRC16_low = rawFileData[16];
         byte uns_CRC16_hi = rawFileData[17];
         // The part count is little-endian in bytes 18 and 19: 0x02, 0x00 gives 2.
         int fileNumHigh = rawFileData[19] * 256 & '\uff00';
         fileNum = (rawFileData[18] & 255) + fileNumHigh;
         BluetoothLog.w("download", LogContext.prefix() + "rawFileData[16]=" + rawFileData[16] + ",rawFileData[17]=" + rawFileData[17] + ",rawFileData[18]=" + rawFileData[18] + ",rawFileData[19]=" + rawFileData[19]);
         BluetoothLog.w("download", LogContext.prefix() + "((int)rawFileData[18])&0xff=" + (rawFileData[18] & 255));
         BluetoothLog.w("download", LogContext.prefix() + "fileNum=" + fileNum);
         BluetoothLog.w("download", LogContext.prefix() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);
         // The CRC covers everything from byte 18 on, so the part count and table are covered but
         // the CRC bytes themselves are not.
         byte[] unsBody = new byte[fileLen - 18];

         for(int i = 18; i < fileLen; ++i) {
            unsBody[i - 18] = rawFileData[i];
         }

         short crc = (new CRC16()).getCrc(unsBody);
         byte crcLow = (byte)(crc & 255);
         byte crcHigh = (byte)(crc >> 8 & 255);
         LogHelper.logValue((new StringBuilder(LogContext.prefix())).append("cac_uns_CRC16_hi=").append(crcHigh & 255).append(",cac_uns_CRC16_low=").append(crcLow & 255).append(",cac_uns_CRC16="), crc & '\uffff', "download");
         if(crcLow != uns_CRC16_low || crcHigh != uns_CRC16_hi) {
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "uns CRC wrong", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new UnsCrcErrorThread(this)).start();
            return;
         }

         // The table starts at 128 with 32 bytes per entry, so 2 parts need a file of at least 128
         // + 64 = 192 bytes.
         if(fileNum > 0 && 128 + fileNum * 32 > fileLen) {
            LogHelper.logError((new StringBuilder(LogContext.prefix())), "uns file table exceeds file size", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new UnsCrcErrorThread(this)).start();
            return;
         }

         // Both counters restart for each container before the table is summed.
         this.totalFrameCount = 0;
         this.frameCount = 0;

         // each 32-byte entry from offset 128 holds a sub-file offset and length, little endian
         for(int index = 0; index < fileNum; ++index) {
            // This first pass validates and sizes every part before any byte is sent, so a bad
            // entry ends the download with nothing transmitted.
            int entry = index * 32;
            // Each entry's first 8 bytes hold offset then length, little-endian; masks keep each
            // shifted byte in place regardless of sign, so 0x00, 0x10, 0x00, 0x00 at 128..131 give
            // offset 4096.
            int fileOffSet = (rawFileData[entry + 131] * 256 * 256 * 256 & -16777216) + (rawFileData[entry + 130] * 256 * 256 & 16711680) + (rawFileData[entry + 129] * 256 & '\uff00') + (rawFileData[entry + 128] & 255);
            int fileDataLen = (rawFileData[entry + 135] * 256 * 256 * 256 & -16777216) + (rawFileData[entry + 134] * 256 * 256 & 16711680) + (rawFileData[entry + 133] * 256 & '\uff00') + (rawFileData[entry + 132] & 255);
            StringBuilder entryLog = new StringBuilder(LogContext.prefix());
            LogHelper.appendFields(entryLog, "k=", index, ",fileOffSet=", fileOffSet);
            LogHelper.logField(entryLog, ",fileLen=", fileDataLen, "download");
            // Widening to long keeps offset + length from overflowing; a part must also be at
            // least 16 bytes so its own header can be read.
            if(fileOffSet < 0 || fileDataLen < 16 || (long)fileOffSet + (long)fileDataLen > (long)fileLen) {
               BluetoothLog.e("download", LogContext.prefix() + "k=" + index + ",sub file out of range");
               this.sendBuffer.clear();
               this.receiveLength = 0;
               (new SubFileTypeErrorThread(this)).start();
               return;
            }

            for(int i = 0; i < 16; ++i) {
               header[i] = rawFileData[i + fileOffSet];
            }

            try {
               String k = new String(header, new String("UTF-8"));
               BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",fileTypeString=" + k);
               if(k.contains("CTRL")) {
                  BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",file is CTRL file");
               } else if(k.contains("USER")) {
                  BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",file is USER file");
               } else if(k.contains("PAR")) {
                  BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",file is PARA file");
                  // PAR parts are counted as at most 8192 bytes, matching the truncation applied
                  // when they are sent.
                  if(fileDataLen > 8192) {
                     BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",PARA file--fileLen=" + fileDataLen + ",set it to 8192");
                     fileDataLen = 8192;
                  } else {
                     BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",PARA file--fileLen=" + fileDataLen);
                  }
               } else if(k.contains("FONT")) {
                  BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",file is FONT file");
               } else if(k.contains("USCFG")) {
                  BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",file is USCFG file");
               } else if(k.contains("DBCFG")) {
                  BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",file is DBCFG file");
               } else if(k.contains("PMPT")) {
                  BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",file is PROMPT file");
               } else if(k.contains("BTFW")) {
                  BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",file is BTFW file");
               } else {
                  if(!k.contains("GM")) {
                     BluetoothLog.e("download", LogContext.prefix() + "k=" + index + ",no surport type--0");
                     this.sendBuffer.clear();
                     this.receiveLength = 0;
                     (new SubFileTypeErrorThread(this)).start();
                     return;
                  }

                  BluetoothLog.w("download", LogContext.prefix() + "k=" + index + ",file is GM file");
               }
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
               BluetoothLog.e("download", LogContext.prefix() + "i=" + 0 + ",UnsupportedEncodingException--11");
            }

            // For 5000 bytes, (5000 + 4095) / 4096 = 2 frames are added to totalFrameCount.
            int singleFileTotalFrame = (fileDataLen + 4096 - 1) / 4096;
            this.totalFrameCount += singleFileTotalFrame;
            StringBuilder frameLog = new StringBuilder(LogContext.prefix());
            LogHelper.appendFields(frameLog, "k=", index, ",fileLen=", fileDataLen);
            BluetoothLog.w("download", frameLog.append(",singleFileTotalFrame=").append(singleFileTotalFrame).toString());
         }

         LogHelper.logValue((new StringBuilder(LogContext.prefix())).append("AllFileTotalFrame="), this.totalFrameCount, "download");
         // Announces the container CRC as 112, high, low and waits only for the send
         // acknowledgement; no reply is read before the first part's handshake.
         this.sendBuffer.clear();
         this.sendBuffer.add(Byte.valueOf((byte)112));
         this.sendBuffer.add(Byte.valueOf(uns_CRC16_hi));
         this.sendBuffer.add(Byte.valueOf(uns_CRC16_low));
         com.exchangeData2(this.sendBuffer, 3000L, this);
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
         boolean sendOk = this.sendOkCondition.block(3000L);
         this.sendOkCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
         if(!sendOk || this.errorCode != 0) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new FileSubTypeErrorThread(this)).start();
            return;
         }

         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDownLoadCondition block", "download");

         // Second pass: re-reads each entry already validated above and sends the part; done
         // counts parts sent successfully.
         for(done = 0; done < fileNum; ++done) {
            int entry = done * 32;
            int fileOffSet = (rawFileData[entry + 131] * 256 * 256 * 256 & -16777216) + (rawFileData[entry + 130] * 256 * 256 & 16711680) + (rawFileData[entry + 129] * 256 & '\uff00') + (rawFileData[entry + 128] & 255);
            int fileDataLen = (rawFileData[entry + 135] * 256 * 256 * 256 & -16777216) + (rawFileData[entry + 134] * 256 * 256 & 16711680) + (rawFileData[entry + 133] * 256 & '\uff00') + (rawFileData[entry + 132] & 255);
            StringBuilder entryLog = new StringBuilder(LogContext.prefix());
            LogHelper.appendFields(entryLog, "i=", done, ",fileOffSet=", fileOffSet);
            LogHelper.logField(entryLog, ",fileLen=", fileDataLen, "download");
            // fileDataLen is still the full table length here; the PAR cap is applied after
            // classification.
            byte[] subFileData = new byte[fileDataLen];

            for(int i = fileOffSet; i < fileOffSet + fileDataLen; ++i) {
               subFileData[i - fileOffSet] = rawFileData[i];
            }

            for(int i = 0; i < 16; ++i) {
               header[i] = subFileData[i];
            }

            // Stays -1 if decoding fails, which sendFileData turns into an unsupported-type error.
            int subFileType = -1;

            try {
               String k = new String(header, new String("UTF-8"));
               BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",fileTypeString=" + k);
               if(k.contains("CTRL")) {
                  BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",file is CTRL file");
                  subFileType = 0;
               } else if(k.contains("USER")) {
                  BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",file is USER file");
                  subFileType = 1;
               } else if(k.contains("PAR")) {
                  BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",file is PARA file");
                  if(fileDataLen > 8192) {
                     BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",PARA file--fileLen=" + fileDataLen + ",set it to 8192");
                     subFileType = 2;
                     fileDataLen = 8192;
                  } else {
                     BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",PARA file--fileLen=" + fileDataLen);
                     subFileType = 2;
                  }
               } else if(k.contains("FONT")) {
                  BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",file is FONT file");
                  subFileType = 4;
               } else if(k.contains("USCFG")) {
                  BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",file is USCFG file");
                  subFileType = 5;
               } else if(k.contains("DBCFG")) {
                  BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",file is DBCFG file");
                  subFileType = 6;
               } else if(k.contains("PMPT")) {
                  BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",file is PROMPT file");
                  subFileType = 7;
               } else if(k.contains("BTFW")) {
                  BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",file is BTFW file");
                  subFileType = 8;
               } else {
                  if(!k.contains("GM")) {
                     BluetoothLog.e("download", LogContext.prefix() + "i=" + done + ",no surport type--0");
                     this.sendBuffer.clear();
                     this.receiveLength = 0;
                     (new SendFileTypeErrorThread(this)).start();
                     return;
                  }

                  BluetoothLog.w("download", LogContext.prefix() + "i=" + done + ",file is GM file");
                  subFileType = 9;
               }
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
               BluetoothLog.e("download", LogContext.prefix() + "i=" + done + ",UnsupportedEncodingException--11");
            }

            // Only the first 8192 bytes of a PAR part are copied and sent, and sendFileData
            // computes the CRC over that shortened copy.
            if(subFileType == 2) {
               byte[] paraData = new byte[fileDataLen];

               for(int i = 0; i < fileDataLen; ++i) {
                  paraData[i] = subFileData[i];
               }

               if(this.sendFileData(com, paraData, subFileType, fileDataLen) != 0) {
                  // A failed part stops the loop, leaving done below fileNum so endCommand is not
                  // sent.
                  break;
               }
            } else if(this.sendFileData(com, subFileData, subFileType, fileDataLen) != 0) {
               break;
            }

            // Adds this part's frames to frameCount using the possibly capped length: a 5000-byte
            // part adds (9096 - 1) / 4096 = 2.
            int previousFrames = this.frameCount;
            fileDataLen += 4096;
            this.frameCount = (fileDataLen - 1) / 4096 + previousFrames;
         }
      } else {
         BluetoothLog.w("download", LogContext.prefix() + "not uns file");
         // For single files the CRC covers the whole file, including its 16-byte header.
         short crc = (new CRC16()).getCrc(rawFileData);
         byte crcLow = (byte)(crc & 255);
         byte crcHigh = (byte)(crc >> 8 & 255);
         LogHelper.logValue((new StringBuilder(LogContext.prefix())).append("0x70+crc-- data_CRC16 = ").append(crc & '\uffff').append(",data_CRC16_hi=").append(crcHigh & 255).append(",data_CRC16_low="), crcLow & 255, "download");
         this.sendBuffer.clear();
         this.sendBuffer.add(Byte.valueOf((byte)112));
         this.sendBuffer.add(Byte.valueOf(crcHigh));
         this.sendBuffer.add(Byte.valueOf(crcLow));
         com.exchangeData2(this.sendBuffer, 3000L, this);
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
         boolean sendOk = this.sendOkCondition.block(3000L);
         this.sendOkCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
         if(!sendOk || this.errorCode != 0) {
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed-", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new CrcSendFailThread(this)).start();
            return;
         }

         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mDownLoadCondition block", "download");
         // Resetting these makes sendFileData report progress for this file alone, even after an
         // earlier UNS download.
         this.frameCount = 0;
         this.unsFile = false;
         // A PAR file is cut to its first 8192 bytes for both the frame count and the data sent.
         if(fileType == 2) {
            int paraLen = 8192;
            StringBuilder paraLog = new StringBuilder(LogContext.prefix());
            if(fileLen > 8192) {
               BluetoothLog.w("download", paraLog.append("PARA file--size=").append(fileLen).append(",set it to 8192").toString());
            } else {
               LogHelper.logField(paraLog, "PARA file--fileLen=", fileLen, "download");
               paraLen = fileLen;
            }

            this.totalFrameCount = (paraLen + 4096 - 1) / 4096;
            LogHelper.logValue((new StringBuilder(LogContext.prefix())).append("AllFileTotalFrame="), this.totalFrameCount, "download");
            byte[] paraData = new byte[paraLen];

            for(int i = 0; i < paraLen; ++i) {
               paraData[i] = rawFileData[i];
            }

            // done and fileNum are set so the common tail below treats one successful file like a
            // fully sent container.
            if(this.sendFileData(com, paraData, fileType, paraLen) == 0) {
               done = 1;
               fileNum = 1;
            } else {
               fileNum = 1;
               done = 0;
            }
         } else {
            this.totalFrameCount = (fileLen + 4096 - 1) / 4096;
            LogHelper.logValue((new StringBuilder(LogContext.prefix())).append("AllFileTotalFrame="), this.totalFrameCount, "download");
            if(this.sendFileData(com, rawFileData, fileType, fileLen) == 0) {
               done = 1;
               fileNum = 1;
            } else {
               fileNum = 1;
               done = 0;
            }
         }
      }

      BluetoothLog.w("download", LogContext.prefix() + "fileNum=" + fileNum + ",i=" + done);
      // For a container with zero parts, done and fileNum are both 0, so endCommand is sent with
      // no data transferred.
      if(done == fileNum) {
         this.sendBuffer.clear();

         for(int i = 0; i < this.endCommand.length; ++i) {
            this.sendBuffer.add(Byte.valueOf(this.endCommand[i]));
         }

         // Only the send acknowledgement is awaited here, unlike downloadFile which also waits for
         // the device's reply.
         com.exchangeData2(this.sendBuffer, 3000L, this);
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition block", "download");
         boolean endSendOk = this.sendOkCondition.block(3000L);
         this.sendOkCondition.close();
         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "mSendOkCondition close", "download");
         if(endSendOk && this.errorCode == 0) {
            BluetoothLog.w("download", LogContext.prefix() + "mDownLoadCondition block");
            LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "Download successful", "download");
            this.sendBuffer.clear();
            this.receiveLength = 0;
            (new DownloadSuccessThread(this)).start();
            // The connection is released only on this success path; failures leave it open.
            com.release();
            return;
         }

         LogHelper.logWarn((new StringBuilder(LogContext.prefix())), "onSendOk not called, failed", "download");
         this.sendBuffer.clear();
         this.receiveLength = 0;
         (new DownloadIncompleteThread(this)).start();
         return;
      }

      // No callback here: the failing sendFileData call has already started its error thread.
      BluetoothLog.w("download", LogContext.prefix() + "Download failed--" + done + " files downloaded");
      this.sendBuffer.clear();
      this.receiveLength = 0;
   }

   /**
    * Data arriving through this callback is ignored; replies are handled through onReceive.
    */
   @Override
   public void onData(byte[] data) {
   }

   /**
    * Stops the EventThread's looper and drops the handler; afterwards link events are discarded,
    * so a new EventThread is needed before the next download.
    */
   public final void release() {
      Handler handler = this.eventHandler;
      if(handler != null) {
         handler.removeMessages(0);
         // Quitting the looper ends Looper.loop() in EventThread.run, letting that thread finish.
         this.eventHandler.getLooper().quit();
         this.eventHandler = null;
         this.eventThread = null;
      }

   }

   /**
    * Only logged: a timeout reported here wakes no waiting step, which ends when its own block()
    * limit expires.
    */
   @Override
   public void onTimeout() {
      BluetoothLog.w("download", "onTimeout");
   }

   /**
    * Runs the looper on which all link events become condition signals, keeping the writes to
    * receiveBuffer, receiveLength and errorCode on one thread. The constructor ignores its
    * argument.
    */
   public class EventThread extends Thread {
      public EventThread(EventThread other) {
      }

      @Override
      public void run() {
         // Looper.prepare must come before the Handler so the no-argument Handler binds to this
         // thread's looper.
         Looper.prepare();
         // eventHandler is only published once run() executes, so events arriving before this
         // assignment are dropped.
         DeviceDownloader.this.eventHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
               LogHelper.logValue((new StringBuilder("NotifyEventHandler--handle event=:")), msg.what, "download");
               // Messages 1, 2 and 3 come from onSendOk, onReceive and onError; other values are
               // ignored.
               switch(msg.what) {
               case 1:
                  BluetoothLog.w("download", "NotifyEventHandler--send ok");
                  // Message 1 is the send acknowledgement that the download steps wait for.
                  DeviceDownloader.this.sendOkCondition.open();
                  break;
               case 2:
                  LogHelper.logValue((new StringBuilder("NotifyEventHandler--received data, len=:")), msg.arg1, "download");
                  byte[] d = (byte[])msg.obj;

                  // Copies at most 512 bytes; positions beyond a shorter reply keep their previous
                  // contents, which the download methods often zero beforehand.
                  for(int i = 0; i < d.length && i < DeviceDownloader.this.receiveBuffer.length; ++i) {
                     DeviceDownloader.this.receiveBuffer[i] = d[i];
                  }

                  DeviceDownloader.this.receiveLength = msg.arg1;
                  DeviceDownloader.this.dataReadCondition.open();
                  break;
               case 3:
                  LogHelper.logValue((new StringBuilder("NotifyEventHandler--error happen,errorCode=")), msg.arg1, "download");
                  // errorCode is written before the conditions open, so the woken step sees the
                  // code when it checks.
                  DeviceDownloader.this.errorCode = msg.arg1;
                  DeviceDownloader.this.sendOkCondition.open();
                  DeviceDownloader.this.dataReadCondition.open();
                  break;
               default:
                  break;
               }
            }
         };
         // Blocks here dispatching messages until release() quits the looper.
         Looper.loop();
      }
   }
}
