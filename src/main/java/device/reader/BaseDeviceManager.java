/*
 * Shared plumbing for device managers: it builds error response maps, keeps a list of registered
 * progress handlers, and delivers progress, responses and connection status to callbacks. When
 * Setting.IS_API_MODE is set and the caller is off the main looper, delivery is posted to the main
 * thread instead of running inline. The connected flag gates progress and response delivery, but
 * not status posts or sendError.
 */
package device.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ProgressHandler;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import device.callback.ReaderCallback;
import com.cardreader.sdk.log.AppLog;
import device.protocol.EmvTag;
import device.protocol.ErrorCode;
import device.protocol.ResponseCode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Common base for DeviceManager implementations.
 */
public abstract class BaseDeviceManager implements DeviceManager {

  /**
   * While false, reportProgress and notifyResponse return without calling anyone; the check runs
   * at call time, not when a posted task runs.
   */
  public boolean connected;
  /**
   * Filled by b and emptied by a; b skips duplicates by equals, so each handler is called at most
   * once per progress event.
   */
  public final List<ProgressHandler> progressHandlers = new ArrayList<>();
  public DeviceChannel connection = new DeviceChannel() {};
  public PinSettings settings = new PinSettings() {};

  /**
   * Every map built here carries ResponseCode.Error; EnumMap keeps its entries in EmvTag
   * declaration order.
   */
  public EnumMap<EmvTag, Object> buildResponse(Object command, ErrorCode errorCode) {
    EnumMap<EmvTag, Object> response = new EnumMap<>(EmvTag.class);
    response.put(EmvTag.Command, command);
    response.put(EmvTag.ResponseCode, ResponseCode.Error);
    response.put(EmvTag.ErrorCode, errorCode);
    return response;
  }

  /**
   * Calls onResponse synchronously on the current thread, without the connected check and
   * main-thread posting that notifyResponse applies; a null callback is only logged.
   */
  public void sendError(Object command, final ErrorCode err,
                           final ReaderCallback callbackHandler) {
    if (null != callbackHandler) {
      callbackHandler.onResponse(buildResponse(command, err));
    } else {
      AppLog.error(BaseDeviceManager.class.getSimpleName(), "failed to notify handler of error:" + err.toString() + " for cmd: " + command);
    }
  }

  @Override
  public void b(ProgressHandler handler) {
    if (!progressHandlers.contains(handler)) {
      progressHandlers.add(handler);
    }
  }

  @Override
  public void a(ProgressHandler handler) {
    if (progressHandlers.contains(handler)) {
      progressHandlers.remove(handler);
    }
  }

  public boolean isMainThread() {
    return (Looper.myLooper() == Looper.getMainLooper());
  }

  /**
   * A new Handler on the main looper queues r, so r runs later and this call returns at once.
   */
  public void runOnMainThread(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  public void unregisterReceiver(final Context ctx, final BroadcastReceiver receiver) {
    if (null != ctx && null != receiver) {
      try {
        // Context.unregisterReceiver throws when the receiver is not registered; that exception,
        // and any other, is logged and not rethrown.
        ctx.unregisterReceiver(receiver);
      } catch (Exception e) {
        AppLog.logException("unregisterAudioJackListener", e);
      }
    }
  }

  public final void notifyProgressHandlers(ProgressMessage progress, String message) {
    if (!progressHandlers.isEmpty()) {
      for (ProgressHandler handler : progressHandlers) {
        handler.onProgress(progress, message);
      }
    }
  }

  /**
   * The per-call callback runs before the registered handlers, and both run in one posted task
   * when switching threads, so the order is the same either way.
   */
  public void reportProgress(final ReaderCallback progressHandler, final ProgressMessage progress,
                                final String message) {
    if (!connected) {
      return;
    }
    if (Setting.IS_API_MODE && !isMainThread()) {
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          if (null != progressHandler) {
            progressHandler.onProgress(progress, message);
          }
          notifyProgressHandlers(progress, message);
        }
      });
    } else {
      if (null != progressHandler) {
        progressHandler.onProgress(progress, message);
      }
      notifyProgressHandlers(progress, message);
    }
  }

  public void notifyResponse(final ReaderCallback callbackHandler,
                                final EnumMap<EmvTag, Object> response) {
    if (null == callbackHandler) {
      return;
    }
    if (!connected) {
      return;
    }
    if (Setting.IS_API_MODE && !isMainThread()) {
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          callbackHandler.onResponse(response);
        }
      });
    } else {
      callbackHandler.onResponse(response);
    }
  }

  /**
   * Requires a non-null handler; with a message, onError follows the connect event, so (false,
   * "x") gives onDisconnected and then onError("x").
   */
  public void notifyStatus(DeviceStatusHandler deviceHandler, boolean status, String message) {
    if (status) {
      deviceHandler.onConnected();
    } else {
      deviceHandler.onDisconnected();
    }
    if (null != message) {
      deviceHandler.onError(message);
    }
  }

  /**
   * A null handler is logged and dropped; this path does not look at the connected flag.
   */
  public void postStatus(final DeviceStatusHandler handler, final boolean status, final String message) {
    if (null == handler) {
      AppLog.error("a", "null status handler cannot post status::" + status + "::error::" + message);
      return;
    }
    if (Setting.IS_API_MODE && !isMainThread()) {
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          notifyStatus(handler, status, message);
        }
      });
    } else {
      notifyStatus(handler, status, message);
    }
  }
}
