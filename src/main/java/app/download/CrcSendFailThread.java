/*
 * Calls onDownloadError(-100) on the downloader's callback from its own thread once started; the
 * callback is read when run executes, and none set means no report.
 */
package app.download;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -100: the CRC command was not sent.
 */
public class CrcSendFailThread extends Thread {
   public final DeviceDownloader downloader;

   public CrcSendFailThread(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      DownloadCallback listener = this.downloader.callback;
      if(listener != null) {
         listener.onDownloadError(-100);
      }

   }
}
