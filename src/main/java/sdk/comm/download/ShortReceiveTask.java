/*
 * Thread that, when run, sends one fixed download error code to the downloader's callback.
 */
package sdk.comm.download;

import app.download.DeviceDownloader;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -3: the handshake reply is shorter than two bytes.
 */
public class ShortReceiveTask extends Thread {
   public final DeviceDownloader downloader;

   public ShortReceiveTask(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      DownloadCallback listener = this.downloader.callback;
      if(listener != null) {
         // Shares -3 with the bad-header and send-failed tasks.
         listener.onDownloadError(-3);
      }

   }
}
