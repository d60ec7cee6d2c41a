package bluetooth.comm;

/**
 * What a communication manager reports about one exchange with the reader: the frame was sent,
 * a reply (or a progress frame) arrived, the exchange timed out or failed. Managers that report
 * completion or raw data call the default methods, which callers override when they need them.
 */
public interface CommCallback {

	/** The data handed to exchangeData has been written to the reader. */
	public void onSendOk();

	/** A whole reply frame arrived; {@code data} is its payload. */
	public void onReceive(byte[] data);

	/** No reply arrived within the exchange's timeout. */
	public void onTimeout();

	/** The exchange failed; {@code errorCode} is the manager's negative code. */
	public void onError(int errorCode, String message);

	/** A progress frame (sent by the reader while a command runs) arrived. */
	public default void onProgress(byte[] progress) {
	}

	/** Raw data arrived outside any exchange. */
	public default void onData(byte[] data) {
	}

	/** The manager finished writing an exchange. */
	public default void onComplete() {
	}
}
