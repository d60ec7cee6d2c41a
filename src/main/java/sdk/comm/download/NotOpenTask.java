/*
 * Thread whose run reports a fixed error code to the downloader's callback, if one is set.
 */
package sdk.comm.download;

import app.download.DeviceDownloader;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -6: the device is not open.
 */
public class NotOpenTask extends Thread {
   public final DeviceDownloader downloader;

   public NotOpenTask(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      // Read when run, so whichever callback is set at that moment receives the error.
      DownloadCallback listener = this.downloader.callback;
      if(listener != null) {
         listener.onDownloadError(-6);
      }

   }
}
