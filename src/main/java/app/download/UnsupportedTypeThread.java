package app.download;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -1: the file's type is not one the reader takes.
 */
public class UnsupportedTypeThread extends Thread {
   public final DeviceDownloader downloader;

   public UnsupportedTypeThread(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      DownloadCallback listener = this.downloader.callback;
      if(listener != null) {
         listener.onDownloadError(-1);
      }

   }
}
