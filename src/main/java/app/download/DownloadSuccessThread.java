/*
 * Calls onDownloadComplete on the downloader's callback from its own thread once started; the
 * field is read when run executes, and a null callback means nothing is reported.
 */
package app.download;

import bluetooth.comm.DownloadCallback;

/**
 * Reports a finished download: the end command was sent.
 */
public class DownloadSuccessThread extends Thread {
   public final DeviceDownloader downloader;

   public DownloadSuccessThread(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      DownloadCallback listener = this.downloader.callback;
      if(listener != null) {
         listener.onDownloadComplete();
      }

   }
}
