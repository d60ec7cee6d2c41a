/*
 * Callback receiving progress messages with text, and responses as maps keyed by EmvTag.
 */
package device.callback;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import device.protocol.EmvTag;

import java.util.Map;

/**
 * interface to receive callback
 */
public interface ReaderCallback {
  void onProgress(ProgressMessage progress, String data);
  void onResponse(Map<EmvTag, Object> responseValues);
}
