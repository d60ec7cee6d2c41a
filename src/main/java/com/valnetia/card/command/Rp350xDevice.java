/*
 * Drives an audio-jack reader. initialize switches to the application context, raises the music
 * stream to its maximum, creates an audio-jack communication manager and registers the headset
 * receiver for plug and audio-becoming-noisy broadcasts. releaseResources unregisters that
 * receiver and then runs the base class release. The headsetReceiverRegistered flag links the two,
 * so a repeated initialize first removes the earlier registration. Discovery does no scanning and
 * reports one fixed device.
 */
package com.valnetia.card.command;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.data.Device;

import bluetooth.comm.CommunicationManagerBase;
import device.reader.HasDeviceType;
import device.reader.PinSettings;
import device.callback.DiscoveryListener;
import com.cardreader.sdk.log.AppLog;
import device.protocol.ConnectionType;
import device.protocol.ReaderModel;

/**
 * Audio-jack reader. The headsetReceiverRegistered flag records whether the headset receiver is currently
 * registered.
 */
public final class Rp350xDevice extends AbstractLandiReader implements HasDeviceType
{
  public static DeviceManager deviceManager;

  @Override
  public PinSettings getSettings() {
        return this.settings;
    }

  @Override
  public boolean initialize(Context ctx, DeviceStatusHandler callback)
  {
        AppLog.log("RP350XDeviceManager", "initialize");
        // Unregisters with the previous context before switching to the new one, so repeated
        // initialize calls do not leave the receiver registered twice.
        if (this.context != null && headsetReceiverRegistered)
            unregisterReceiver(this.context, headsetReceiver);

        // The application context outlives the caller's context, so the receiver and the manager
        // are not bound to an activity's lifetime.
        this.context = ctx.getApplicationContext();
        this.statusHandler = callback;
        // The audio jack reader needs the media stream at full volume
        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // The loop count is the gap to the maximum: with a maximum of 15 and a current volume of
        // 10 it makes 5 single-step raises, and at full volume it runs zero times.
        for (int i = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - am.getStreamVolume(AudioManager.STREAM_MUSIC); i > 0; --i)
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);

        this.readerConnection = CommunicationManagerBase.createManager(CommunicationManagerBase.DeviceType.AUDIOJACK, this.context);

       Context appContext = this.context;
       AbstractLandiReader.HeadsetPlugReceiver receiver = headsetReceiver;
       if (appContext != null && receiver != null) {
           IntentFilter filter = new IntentFilter();
           filter.addAction("android.intent.action.HEADSET_PLUG");
           filter.addAction("android.media.AUDIO_BECOMING_NOISY");
           appContext.registerReceiver(receiver, filter);
       }
       headsetReceiverRegistered = true;
       connected = true;
       return true;
    }

  @Override
  public ReaderModel getType() {
        return ReaderModel.RP350x;
    }

  @Override
  public void discoverDevices(Context ctx, Boolean reqPerms, DiscoveryListener callback) {
        // Reports the one fixed audio-jack device and signals completion before returning.
        callback.onDeviceDiscovered(new Device(ReaderModel.RP350x, ConnectionType.AudioJack, "RP350x", "Audio Jack"));
        callback.onDiscoveryComplete();
    }

  @Override
  public boolean releaseResources()
  {
       AppLog.log("RP350XDeviceManager", "release");
       // Unregisters only while the flag says the receiver is registered, then clears the flag so
       // a second release does not try again.
       if (headsetReceiverRegistered)
            unregisterReceiver(this.context, headsetReceiver);
       headsetReceiverRegistered = false;
    super.releaseResources();
    return true;
  }

  public Rp350xDevice()
  {
    AppLog.log("RP350XDeviceManager", "RP350x API version::" + "V2.5.21.1212");
  }
}
