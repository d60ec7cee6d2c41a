/*
 * Calls onDownloadError(-100) on the downloader's callback from its own thread once started; the
 * code matches CrcSendFailThread's, so a listener cannot tell these failures apart by code.
 */
package app.download;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -100: the package's frame-count command was not sent.
 */
public class FileSubTypeErrorThread extends Thread {
   public final DeviceDownloader downloader;

   public FileSubTypeErrorThread(DeviceDownloader downloader) {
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
