package app.download;

import bluetooth.comm.DownloadCallback;

/**
 * Reports -2: a file inside a uns package has a type the reader does not take.
 */
public class SubFileTypeErrorThread extends Thread {
   public final DeviceDownloader downloader;

   public SubFileTypeErrorThread(DeviceDownloader downloader) {
      this.downloader = downloader;
   }

   @Override
   public void run() {
      DownloadCallback listener = this.downloader.callback;
      if(listener != null) {
         listener.onDownloadError(-2);
      }

   }
}
