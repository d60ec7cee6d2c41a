/*
 * Receives each parsed reply from the parser thread: a command id, an int value and the payload
 * bytes.
 */
package usb.api;

/**
 * 接收命令返回的回调
 */
public interface DataCallback {
	void onData(byte cmdId, int state, byte[] data);
}
