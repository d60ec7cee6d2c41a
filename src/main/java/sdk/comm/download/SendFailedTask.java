/*
 * Thread that, when run, delivers one fixed download error code to the downloader's callback.
 */
package sdk.comm.download;

import app.download.DeviceDownloader;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -3: the handshake probe was not sent.
 */
public class SendFailedTask extends Thread {
   public final DeviceDownloader downloader;

   public SendFailedTask(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      DownloadCallback listener = this.downloader.callback;
      // Without a callback the failure goes unreported.
      if(listener != null) {
         listener.onDownloadError(-3);
      }

   }
}
