package app.download;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -100: the end command was not sent, so the download is incomplete.
 */
public class DownloadIncompleteThread extends Thread {
   public final DeviceDownloader downloader;

   public DownloadIncompleteThread(DeviceDownloader downloader) {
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
