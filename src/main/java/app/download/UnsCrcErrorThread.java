package app.download;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -13: the uns package's CRC or file table is wrong.
 */
public class UnsCrcErrorThread extends Thread {
   public final DeviceDownloader downloader;

   public UnsCrcErrorThread(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      DownloadCallback listener = this.downloader.callback;
      if(listener != null) {
         listener.onDownloadError(-13);
      }

   }
}
