/*
 * Thread whose run passes one fixed download error code to the downloader's callback.
 */
package sdk.comm.download;

import app.download.DeviceDownloader;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -3: the handshake reply has neither header byte.
 */
public class BadHeaderTask extends Thread {
   public final DeviceDownloader downloader;

   public BadHeaderTask(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      DownloadCallback listener = this.downloader.callback;
      if(listener != null) {
         // SendFailedTask and ShortReceiveTask also report -3, so the code alone does not tell
         // these causes apart.
         listener.onDownloadError(-3);
      }

   }
}
