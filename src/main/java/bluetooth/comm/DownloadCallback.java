package bluetooth.comm;

/**
 * Result of a firmware download: progress in frames, then either completion or a negative error
 * code (-1 file type not supported ... -15 suspend failed, see AbstractReader).
 */
public interface DownloadCallback {

	public void onDownloadComplete();

	public void onDownloadError(int errorCode);

	public void onDownloadProgress(int current, int total);
}
