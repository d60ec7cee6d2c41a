/*
 * Thread whose run hands one fixed download error code to the downloader's callback.
 */
package sdk.comm.download;

import app.download.DeviceDownloader;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -10: the manager is not in duplex mode.
 */
public class WrongModeTask extends Thread {
   public final DeviceDownloader downloader;

   public WrongModeTask(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      // Taken at run time rather than at construction; a null callback drops the error.
      DownloadCallback listener = this.downloader.callback;
      if(listener != null) {
         listener.onDownloadError(-10);
      }

   }
}
