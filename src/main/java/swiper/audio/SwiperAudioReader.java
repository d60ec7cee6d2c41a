/*
 * Runs one command exchange with a card-reading peripheral over the headphone jack. runTransaction
 * raises the media volume, opens the microphone and builds the audio for the command. It plays
 * that audio, either once on a static track or looped by a PlaybackTask on its own thread, and
 * records fixed-size blocks for a warm-up period. decodeResponse then feeds further blocks to the
 * SignalDetector until a frame completes or time runs out, and decodes the frame with FrameDecoder
 * into a firmware version, battery voltage, KSN or card fields. finish always comes last: it stops
 * playback, releases the recorder, restores the volume and then posts the final status to the
 * Handler. The worker and playback threads share audioTrack, and the running flag stops both
 * loops.
 */
package swiper.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bbpos.swiper.SwiperController.DecodeResult;

import com.common.util.data.text.hex.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Low-level interface for reading signals from an audio peripheral device.
 * This class plays audio and processes signals from the device.
 */

public final class SwiperAudioReader implements Runnable {
    /**
     * Sets how many recording blocks make up one second: 10 for one specific device model and one
     * manufacturer, 50 for all others. Every time value in this class is converted to a block
     * count by multiplying seconds by this number.
     */
    public static final int blockDivisor = (android.os.Build.MODEL.equalsIgnoreCase("XT702") || android.os.Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) ? 10 : 50;
    /**
     * At 44100 Hz this gives 882 samples per block (20 ms) when the divisor is 50, and 4410
     * samples (100 ms) when it is 10.
     */
    public static final int samplesPerBlock  = 44100/blockDivisor;
    /**
     * Counts blocks, not samples, so with a divisor of 50 this is 1 block, and with a divisor of
     * 10 it truncates to 0.
     */
    public static final int silenceSamples   = (int)(blockDivisor * 0.02);   // 20 ms
    /**
     * With a divisor of 50 this is (int)32.5 = 32 blocks; with a divisor of 10 it is 6 blocks.
     */
    public static final int tailSamples      = (int)(blockDivisor * 0.65);   // 650 ms

    /**
     * The platform's minimum buffer for 44.1 kHz stereo 8-bit output. It sizes the streaming track
     * in runTransaction and sets the chunk size PlaybackTask writes in.
     */
    public static int trackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);

    static {
        android.os.Build.MANUFACTURER.toUpperCase(Locale.US);
    }

    /**
     * Upper-cased with a fixed locale so that model comparisons do not depend on the user's
     * language settings.
     */
    public static final String deviceModel = android.os.Build.MODEL.toUpperCase(Locale.US);

    /**
     * The initial state handed to the SignalDetector; it is final, so every reader starts its
     * detector in SILENCE.
     */
    public final SignalDetector.DetectorState txState = SignalDetector.DetectorState.SILENCE;

    // Signal detector configuration
    public SignalDetector.Sensitivity sensitivity = SignalDetector.Sensitivity.NORMAL;
    /**
     * Overwritten by the constructor from the ReaderConfig before the detector is built.
     */
    public int signalLevel = 0;

    // High-level swiper reader states
    public enum ReaderStatus {
        // General
        IDLE,
        /**
         * Receivers get these constants as their ordinals through notifyState, so inserting or
         * reordering a constant changes the numbers handlers see; IDLE is 0 and FAIL_TO_START is
         * 1.
         */
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,

        // SDK-detectable errors
        NO_DEVICES_DETECTED,
        NO_FIRMWARE_VERSION_DETECTED,
        NO_BATTERY_VOLTAGE_DETECTED,
        NO_KSN_DETECTED,
        NO_SWIPER_DETECTED,
        SET_FID_FAILED,

        // Recording states
        RECORDING_INFO,
        RECORDING_KSN,
        RECORDING_CARD,
        CARD_SWIPE_DETECTED,
        SWIPER_OUTPUT_DETECTED,

        // Decoding succeeds
        DECODE_SET_FID_ACK_SUCCESS,
        DECODE_FIRMWARE_VERSION_SUCCESS,
        DECODE_BATTERY_VOLTAGE_SUCCESS,
        DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS,

        // Decoding fails
        DECODE_SET_FID_ACK_FAIL,
        DECODE_FIRMWARE_VERSION_FAIL,
        DECODE_BATTERY_VOLTAGE_FAIL,
        DECODE_KSN_FAIL,
        DECODE_CARD_FAIL,
    }

    // Context
    public Context context;
    /**
     * Receives every status message, each with what = 2 and the status ordinal as arg1 and arg2.
     */
    public Handler handler;
    /**
     * Used to push STREAM_MUSIC to maxVolume before playing and to restore originalVolume in
     * finish.
     */
    public AudioManager audioManager;

    // Audio player
    public AudioTrack audioTrack;
    /**
     * Created on the first startPlayback call and cleared by stopPlayback; later startPlayback
     * calls retarget this task instead of making a new one.
     */
    public PlaybackTask playbackTask;
    /**
     * At most one playback thread exists at a time; stopPlayback joins it before clearing it.
     */
    public Thread playbackThread;

    // Audio recorder
    public AudioRecord audioRecord;

    // Command & configuration
    public ToneEncoder.Command command;
    /**
     * In fast mode no stop tone follows a decoded swipe, and decodeResponse does not wait for
     * playback to drain.
     */
    public boolean fastMode;
    /**
     * Despite the name, this is a count of blocks: minTime 1.0 with a divisor of 50 gives 50. It
     * sets the lead-tone length and the recording warm-up.
     */
    public int minSamples;
    /**
     * Block count after which decodeResponse gives up if no signal has started. decodeResponse
     * replaces it for every command except ENABLE_SWIPE.
     */
    public int timeoutSamples;
    /**
     * Sent as the second payload byte of the SET_FORMAT_ID frame.
     */
    public int sourceIndex;
    /**
     * Captured at construction so finish can put the media volume back.
     */
    public int originalVolume;
    /**
     * The stream maximum plus the configured boost; runTransaction requires the stream to accept
     * exactly this value.
     */
    public int maxVolume;
    /**
     * Chooses 7 packets instead of 5 when building command audio.
     */
    public boolean useAlternateSource;

    // Status & control
    public boolean running;
    /**
     * The last status sent through notifyState; decodeResponse reads it to give INTERRUPTED
     * precedence.
     */
    public ReaderStatus state;

    // Signal detector
    public SignalDetector signalDetector = null;
    /**
     * Latches true once the detector reports a pending frame, which switches decodeResponse from
     * the no-signal timeout to the signal-ended check.
     */
    public boolean signalStarted;

    // Playback audio data
    public byte[] setFormatAudio;
    /**
     * Lead tone plus packets for the KSN-family commands; its length in bytes also sets their
     * timeout.
     */
    public byte[] ksnAudio;
    /**
     * Looped by PlaybackTask while the signal is SWIPE.
     */
    public byte[] commandAudio;
    /**
     * Played by PlaybackTask when the signal switches to STOP_FSK.
     */
    public byte[] stopAudio;

    // Decoding results
    public DecodeResult decodeResult;
    public String decodeResultMessage;
    public String firmwareVersion = "";
    /**
     * -1 means no voltage was decoded.
     */
    public double batteryVoltage = -1;
    public String formatIdAck = "";
    public String ksn = "";
    /**
     * Filled with string fields during a card decode and passed to the handler as the results
     * object itself.
     */
    public HashMap<String, String> cardData = new HashMap<String, String>();

    /**
     * Constructor.  Initializes the signal detector.
     *
     * @param context        Android application context
     * @param handler        the target of the communication messages
     * @param cmd            the command to run
     * @param fast           true if "fast mode"; fast mode sends no stop tone after a swipe
     * @param minTime        minimum time to wait for a response
     * @param maxTime        maximum time to wait for a response
     * @param src            audio source index
     * @param params         signal detector calibration parameters
     */
    public SwiperAudioReader(Context context, Handler handler, ToneEncoder.Command cmd, boolean fast, double minTime, double maxTime, String src, ReaderConfig params) {
        // Only stores configuration and reads the current volume; no audio object is opened until
        // runTransaction.
        this.context = context;
        this.handler = handler;
        this.command = cmd;
        this.fastMode = fast;
        // Seconds become blocks here, for example minTime 1.5 with a divisor of 50 gives 75
        // blocks. The cast truncates, so 0.01 s gives 0 blocks.
        this.minSamples = (int)(minTime * blockDivisor);
        this.timeoutSamples = (int)(maxTime * blockDivisor);
        // An empty source string means index 0; any other text must parse as an integer, or the
        // constructor throws NumberFormatException.
        this.sourceIndex = src.isEmpty() ? 0 : Integer.parseInt(src);
        // Must be true before runTransaction starts, since every loop exits when it turns false.
        running = true;
        state = ReaderStatus.IDLE;

        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // With a stream maximum of 15 and a boost of 0 the target is 15.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + params.volumeBoost;

        this.useAlternateSource = params.useAlternateSource;
        this.sensitivity = params.sensitivity;
        // These values are read only once, by the SignalDetector constructor that follows.
        this.signalLevel = params.signalLevel;

        // Configure the signal detector.
        signalDetector = new SignalDetector(txState, 2000, sensitivity, signalLevel);
    }

    /**
     * Feeds audio samples to the signal detector.
     *
     * @param data array of 16-bit mono samples
     * @return frame data, or an empty array if no frame is complete yet
     */
    public final byte[] processSamples(short[] data) {
        // Feeds one sample at a time. As soon as a frame completes it returns, so any samples
        // after that point in this block are never fed to the detector.
        for (int i = 0; i < data.length; i++) {
            if (signalDetector.feed(data[i])) {
                // Copies only the detector's filled length, not the whole backing array, so the
                // frame is exactly the received bytes.
                int bufferLength = signalDetector.buffer.length;
                byte[] frame = new byte[bufferLength];
                System.arraycopy(signalDetector.buffer.data, 0, frame, 0, bufferLength);
                // Clearing both flags lets the detector start collecting the next frame; without
                // this the same frame would be reported again.
                signalDetector.buffer.complete = false;
                signalDetector.buffer.pending = false;
                return frame;
            } else if (!signalStarted && signalDetector.buffer.pending) {
                // During a card read the swipe-detected status is sent as soon as a signal begins.
                // For one device model it is sent instead after the frame has been received.
                if (state == ReaderStatus.RECORDING_CARD && !android.os.Build.MODEL.contains("Nexus 9")) {
                    // Signal detected
                    notifyState(ReaderStatus.CARD_SWIPE_DETECTED, "");
                }
                // Set once and never cleared here; decodeResponse resets it before its read loop.
                signalStarted = true;
            }
        }
        // An empty array, never null, so callers can simply test its length.
        return new byte[0];
    }

    /**
     * Starts a tone, repeated the specified number of times (-1 repeats until stopped).
     *
     * @param data  tone to play
     * @param count number of times to repeat
     * @return true on success
     */
    public final boolean startPlayback(ToneEncoder.Signal data, int count) {
        // Needs a track that has already been created and initialized; runTransaction builds the
        // streaming track before the first call.
        if (audioTrack == null) { return false; }
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) { return false; }
        // If a task already exists, it is retargeted. Its run loop sees the new signal, reloads
        // the audio and restarts the repeat count.
        if (playbackTask == null) {
            playbackTask = new PlaybackTask(data, count);
        } else {
            // repeatCount is written before changed and signal, so the task reads the new count
            // when it notices the signal has changed.
            playbackTask.repeatCount = count;
            playbackTask.changed = true;
            playbackTask.signal = data;
        }
        // Only the first call starts a thread; later calls rely on the running task picking up the
        // new signal.
        if (playbackThread == null) {
            playbackThread = new Thread(playbackTask);
            playbackThread.start();
        }
        return true;
    }

    /**
     * Records the device response and decodes it.
     */
    public final void decodeResponse() {
        // Holds the last seen playback head position for the drain wait at the end; starting at 0
        // means a track still at position 0 ends that wait at once.
        int headPosition = 0;
        short[] data = new short[samplesPerBlock];
        // For ENABLE_SWIPE the constructor's maxTime value stays in force. A value of 0 or less
        // disables the no-signal timeout, leaving only the running flag to end the wait.
        int timeoutCount = timeoutSamples;

        // Allow enough time for the command tone and the expected response frame
        if (this.command == ToneEncoder.Command.SET_FORMAT_ID) {
            // The frame's bit count is its data length plus 18 bytes, times 8. Its time is that
            // count divided by 2000, plus the command audio's duration at 88200 bytes per second
            // (44100 Hz x 2 channels x 1 byte), plus silenceSamples. For example, a 10-byte length
            // gives 224 bits, or 0.112. Adding 88200 bytes of audio (1.0 s) and 1 gives 2.112,
            // which times 50 is 105 blocks.
            int formatIdLength = (FrameDecoder.FormatId.FORMAT_ID_SET_FID.dataLength + 17 + 1) * 8;
            timeoutCount = (int)((formatIdLength / 2000.0 + setFormatAudio.length / 88200.0 + silenceSamples) * blockDivisor);
        } else if (this.command == ToneEncoder.Command.GET_KSN || this.command == ToneEncoder.Command.IS_SWIPER_HERE ||
                    this.command == ToneEncoder.Command.GET_FIRMWARE_VERSION || this.command == ToneEncoder.Command.GET_BATTERY_VOLTAGE) {
            // Same formula as above, sized for the largest KSN response format.
            int ksnLength = (FrameDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.dataLength + 17 + 1) * 8;
            timeoutCount = (int)((ksnLength / 2000.0 + ksnAudio.length / 88200.0 + silenceSamples) * blockDivisor);
        }

        // Sends the recording status that matches the command; IS_SWIPER_HERE sends none here.
        if (this.command == ToneEncoder.Command.SET_FORMAT_ID || this.command == ToneEncoder.Command.GET_FIRMWARE_VERSION || this.command == ToneEncoder.Command.GET_BATTERY_VOLTAGE) {
            notifyState(ReaderStatus.RECORDING_INFO, "");
        } else if (this.command == ToneEncoder.Command.GET_KSN) {
            notifyState(ReaderStatus.RECORDING_KSN, "");
        } else if (this.command == ToneEncoder.Command.ENABLE_SWIPE) {
            notifyState(ReaderStatus.RECORDING_CARD, "");
        }
        // Reset so that this loop's timeout rule starts in no-signal mode, even if the warm-up saw
        // a signal begin.
        signalStarted = false;
        // Counts blocks read, not bytes, and is compared against timeoutCount.
        int bytesRead = 0;
        byte[] frame = null;
        boolean timedOut;
        do {
            // Checked before each read, so clearing running stops the loop within one block.
            if (!running) { finish(ReaderStatus.INTERRUPTED, "Interrupted."); return; }
            // A read of zero or fewer samples ends the transaction with ERROR.
            if (audioRecord.read(data, 0, samplesPerBlock) <= 0) {
                finish(ReaderStatus.ERROR, "Record failed."); return;
            } else {
                ++bytesRead;
                frame = processSamples(data);
                // A timeout has two cases. Either a signal began but the detector went back to
                // IDLE without completing a frame, or no signal began within timeoutCount blocks.
                // With timeoutCount 105 and silence throughout, the loop ends on the 105th block.
                timedOut = (signalStarted && frame.length == 0 && signalDetector.buffer.state == FrameBuffer.FrameState.IDLE) || (!signalStarted && timeoutCount > 0 && bytesRead >= timeoutCount);
                if (timedOut) {
                    // Each command maps a timeout to its own status; only ENABLE_SWIPE gets the
                    // generic TIMEOUT.
                    if (this.command == ToneEncoder.Command.SET_FORMAT_ID) {
                        finish(ReaderStatus.SET_FID_FAILED, "");
                    } else if (this.command == ToneEncoder.Command.GET_FIRMWARE_VERSION) {
                        finish(ReaderStatus.NO_FIRMWARE_VERSION_DETECTED, "");
                    } else if (this.command == ToneEncoder.Command.GET_BATTERY_VOLTAGE) {
                        finish(ReaderStatus.NO_BATTERY_VOLTAGE_DETECTED, "");
                    } else if (this.command == ToneEncoder.Command.IS_SWIPER_HERE) {
                        finish(ReaderStatus.NO_SWIPER_DETECTED, "");
                    } else if (this.command == ToneEncoder.Command.GET_KSN) {
                        finish(ReaderStatus.NO_KSN_DETECTED, "");
                    } else {
                        finish(ReaderStatus.TIMEOUT, "Timeout.");
                    }
                    return;
                }
                // Only a non-empty frame leaves the loop; every other exit returns through finish.
                if (frame.length > 0) { break; }
            }
        } while (true);

        // Frame received.  Cancel playing the command tone and process the response...

        if (this.command == ToneEncoder.Command.ENABLE_SWIPE) {
            // This model's swipe-detected status is sent here, because processSamples skips it for
            // this model.
            if (Build.MODEL.contains("Nexus 9")) {
                notifyState(ReaderStatus.CARD_SWIPE_DETECTED, "");
            }
            // Retargets the looping swipe playback to the stop tone, played twice; the track keeps
            // running until the task finishes. In fast mode the swipe tone keeps looping until
            // finish stops it.
            if (!fastMode) {
                // Send the stop tone twice
                startPlayback(ToneEncoder.Signal.STOP_FSK, 2);
            }
        } else {
            // Other commands use a static track, so playback is stopped and released right away.
            stopPlayback();
        }

        byte[] plain = FrameDecoder.decodeFrame(frame);
        // The defaults hold unless a branch below sets a specific result.
        decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
        decodeResultMessage = "";

        ReaderStatus newState = null;
        // Every outcome sets newState and breaks out of this block to the single dispatch below.
        decoding: {
            // A missing or one-byte result is a status from the decoder rather than data, so its
            // result and message come from FrameDecoder.
            if (plain == null || plain.length <= 1) {
                decodeResult = FrameDecoder.decodeResult(plain);
                decodeResultMessage = FrameDecoder.decodeResultMessage(plain);
                // For commands other than ENABLE_SWIPE, an empty result reports DECODE_CARD_FAIL
                // whatever the command was.
                if (this.command != ToneEncoder.Command.ENABLE_SWIPE) {
                    if (plain == null || plain.length == 0) {
                        newState = ReaderStatus.DECODE_CARD_FAIL;
                        break decoding;
                    }
                    // Communication, truncation or malformed frames override the decoder's result
                    // with DECODE_COMM_ERROR.
                    if (FrameDecoder.hasCommError(plain) || FrameDecoder.isTruncated(plain) || FrameDecoder.isMalformed(plain)) {
                        decodeResult = DecodeResult.DECODE_COMM_ERROR;
                    }
                }
                if (this.command == ToneEncoder.Command.GET_FIRMWARE_VERSION) {
                    newState = ReaderStatus.DECODE_FIRMWARE_VERSION_FAIL;
                    break decoding;
                }
                if (this.command == ToneEncoder.Command.GET_BATTERY_VOLTAGE) {
                    newState = ReaderStatus.DECODE_BATTERY_VOLTAGE_FAIL;
                    break decoding;
                }
                if (this.command == ToneEncoder.Command.SET_FORMAT_ID) {
                    newState = ReaderStatus.DECODE_SET_FID_ACK_FAIL;
                    break decoding;
                }
                if (this.command == ToneEncoder.Command.GET_KSN || this.command == ToneEncoder.Command.IS_SWIPER_HERE) {
                    newState = ReaderStatus.DECODE_KSN_FAIL;
                    break decoding;
                }
                // When runTransaction is the caller, only these six commands reach this method,
                // and each path above breaks out. Code past this block therefore sees at least two
                // bytes.
                if (this.command == ToneEncoder.Command.ENABLE_SWIPE) {
                    newState = ReaderStatus.DECODE_CARD_FAIL;
                    break decoding;
                }
            }

            // Parsed as ENABLE_SWIPE-not-requested OR (no comm error AND not truncated), so the
            // other commands always take the success path here. A swipe frame with errors goes to
            // the failure branch at the end.
            if (this.command != ToneEncoder.Command.ENABLE_SWIPE || !FrameDecoder.hasCommError(plain) && !FrameDecoder.isTruncated(plain)) {
                decodeResult = DecodeResult.DECODE_SUCCESS;
                if (this.command == ToneEncoder.Command.GET_FIRMWARE_VERSION) {
                    // The first byte selects the frame layout; masking with 0xff turns it into 0
                    // to 255.
                    int formatId = plain[0] & 0xff;
                    String versionString[];
                    if (formatId == FrameDecoder.FormatId.FORMAT_ID_KSN.code) {
                        // KSN-only frames carry no version field
                        versionString = new String[] {"3", "7", "0"};
                    } else if (formatId != FrameDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.code &&
                            formatId != FrameDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.code) {
                        versionString = new String[0];
                    } else if (plain.length < 14) {
                        versionString = new String[0];
                    } else {
                        // Version parts come from bytes 11, 12 and 13, which is why at least 14
                        // bytes are required.
                        versionString = new String[] {Integer.toString(plain[11]), Integer.toString(plain[12]), Integer.toString(plain[13])};
                    }
                    // An empty version array means this format has no version field or the frame
                    // was too short.
                    if (versionString.length == 0) {
                        decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        newState = ReaderStatus.DECODE_FIRMWARE_VERSION_FAIL;
                    } else {
                        // For example, bytes 1, 2 and 5 give "1.2.5".
                        firmwareVersion = new String(versionString[0] + "." + versionString[1] + "." + versionString[2]);
                        newState = ReaderStatus.DECODE_FIRMWARE_VERSION_SUCCESS;
                    }
                } else if (this.command == ToneEncoder.Command.GET_BATTERY_VOLTAGE) {
                    // Battery voltage is a big-endian millivolt value
                    if ((plain[0] & 0xff) == FrameDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.code && plain.length >= 16) {
                        // For example, bytes 0x0F and 0xA0 give 4000, which divided by 1000 gives
                        // 4.0 volts. Other formats, or frames shorter than 16 bytes, give no
                        // reading.
                        batteryVoltage = (((plain[14] & 0xff) << 8) | (plain[15] & 0xff)) / 1000.0;
                    } else {
                        // -1 marks a missing reading; the check below turns it into a failure.
                        batteryVoltage = -1;
                    }
                    if (batteryVoltage == -1) {
                        decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        newState = ReaderStatus.DECODE_BATTERY_VOLTAGE_FAIL;
                    } else {
                        newState = ReaderStatus.DECODE_BATTERY_VOLTAGE_SUCCESS;
                    }
                } else if (this.command == ToneEncoder.Command.SET_FORMAT_ID) {
                    // No acknowledgement data is parsed, so this always reports a failure
                    formatIdAck = "";
                    if (formatIdAck == "") {
                        decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        newState = ReaderStatus.DECODE_SET_FID_ACK_FAIL;
                    } else {
                        newState = ReaderStatus.DECODE_SET_FID_ACK_SUCCESS;
                    }
                } else if (this.command == ToneEncoder.Command.GET_KSN || this.command == ToneEncoder.Command.IS_SWIPER_HERE) {
                    // An empty KSN string counts as a failure.
                    ksn = FrameDecoder.ksn(plain);
                    if (ksn == "") {
                        decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        newState = ReaderStatus.DECODE_KSN_FAIL;
                    } else {
                        newState = ReaderStatus.DECODE_KSN_SUCCESS;
                    }
                } else {
                    // A swipe request answered with a KSN-type frame is reported as a KSN result
                    // rather than as card data.
                    boolean isKsnResponse = (plain[0] & 0xff) == FrameDecoder.FormatId.FORMAT_ID_KSN.code || (plain[0] & 0xff) == FrameDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.code || (plain[0] & 0xff) == FrameDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.code;
                    if (isKsnResponse) {
                        ksn = FrameDecoder.ksn(plain);
                        if (ksn != "") {
                            newState = ReaderStatus.DECODE_KSN_SUCCESS;
                        } else {
                            decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                            newState = ReaderStatus.DECODE_KSN_FAIL;
                        }
                    } else {
                        if (plain != null && plain.length != 0) {
                            int formatId;
                            formatId = plain[0] & 0xff;
                            // The format ID is stored as a decimal string so that every value in
                            // cardData is a string.
                            cardData.put("formatID", Integer.toString(formatId));

                            // Format 12 frames carry a pattern byte at index 1 that decides which
                            // fields are present.
                            if (formatId == FrameDecoder.FormatId.FORMAT_ID_12.code) {                      // TCARD format ID
                                int tcardPatternID = plain[1] & 0xff;
                                cardData.put("tcardPattern", Integer.toString(tcardPatternID));
                                // Patterns 1 and 3 share a field set, 4 and 6 share a smaller one,
                                // and 5 adds cardholder name and expiry. Any other pattern stores
                                // only the format ID and the pattern.
                                switch (tcardPatternID) {
                                    case (1):
                                    case (3):
                                        cardData.put("encTrack", FrameDecoder.encryptedTrack(plain));
                                        cardData.put("maskedPAN", FrameDecoder.maskedPan(plain));
                                        cardData.put("expiryDate", FrameDecoder.expiryDate(plain));
                                        cardData.put("tcardMembershipID", FrameDecoder.tcardMembershipId(plain));
                                        cardData.put("partialTrack", FrameDecoder.partialTrack(plain));
                                        cardData.put("ksn", FrameDecoder.ksn(plain));
                                        break;
                                    case (4):
                                        cardData.put("encTrack", FrameDecoder.encryptedTrack(plain));
                                        cardData.put("tcardMembershipID", FrameDecoder.tcardMembershipId(plain));
                                        cardData.put("partialTrack", FrameDecoder.partialTrack(plain));
                                        cardData.put("ksn", FrameDecoder.ksn(plain));
                                        break;
                                    case (5):
                                        cardData.put("encTrack", FrameDecoder.encryptedTrack(plain));
                                        cardData.put("expiryDate", FrameDecoder.expiryDate(plain));
                                        cardData.put("tcardMembershipID", FrameDecoder.tcardMembershipId(plain));
                                        cardData.put("cardholderName", FrameDecoder.cardholderName(plain));
                                        cardData.put("partialTrack", FrameDecoder.partialTrack(plain));
                                        cardData.put("ksn", FrameDecoder.ksn(plain));
                                        break;
                                    case (6):
                                        cardData.put("encTrack", FrameDecoder.encryptedTrack(plain));
                                        cardData.put("tcardMembershipID", FrameDecoder.tcardMembershipId(plain));
                                        cardData.put("partialTrack", FrameDecoder.partialTrack(plain));
                                        cardData.put("ksn", FrameDecoder.ksn(plain));
                                        break;
                                }

                            } else {
                                // The cMAC is 8 bytes starting at offset 169, stored as hex text.
                                if (formatId == FrameDecoder.FormatId.FORMAT_ID_28.code) {
                                    String CMAC = "";
                                    int formatID = (plain[0] & 0xFF);
                                    if(formatID == FrameDecoder.FormatId.FORMAT_ID_28.code){
                                        CMAC = HexUtil.toHex(plain, 169, 8);
                                    }
                                    else {
                                        CMAC = "";
                                    }
                                    cardData.put("cMAC", CMAC);
                                }

                                // Track status bytes exist only for format codes at or above
                                // format 28's code. Each format puts track 1's byte at a fixed
                                // index: 108 for 29, 45 for 28/30/31, 44 for 32 and 109 for 33.
                                if (formatId >= FrameDecoder.FormatId.FORMAT_ID_28.code) {
                                    int track1Pos = 0;
                                    int indicator1Pos = 0;
                                    int formatID1 = plain[0] & 0xff;
                                    if (formatID1 == FrameDecoder.FormatId.FORMAT_ID_29.code) {
                                        indicator1Pos = 108;
                                    } else if (formatID1 == FrameDecoder.FormatId.FORMAT_ID_28.code ||
                                            formatID1 == FrameDecoder.FormatId.FORMAT_ID_30.code ||
                                            formatID1 == FrameDecoder.FormatId.FORMAT_ID_31.code) {
                                        indicator1Pos = 45;
                                    } else if (formatID1 == FrameDecoder.FormatId.FORMAT_ID_32.code) {
                                        indicator1Pos = 44;
                                    } else if (formatID1 == FrameDecoder.FormatId.FORMAT_ID_33.code) {
                                        indicator1Pos = 109;
                                    }
                                    // Unknown formats have no status byte and report 0
                                    if (indicator1Pos != 0 && (indicator1Pos + 1) <= plain.length) {
                                        track1Pos = plain[indicator1Pos] & 0xff;
                                    }
                                    cardData.put("track1Status", Integer.toString(track1Pos));
                                    int track2Pos = 0;
                                    int indicator2Pos = 0;
                                    int formatID2 = plain[0] & 0xff;
                                    // Track 2's status byte always follows track 1's by one
                                    // position.
                                    if (formatID2 == FrameDecoder.FormatId.FORMAT_ID_29.code) {
                                        indicator2Pos = 109;
                                    } else if (formatID2 == FrameDecoder.FormatId.FORMAT_ID_28.code ||
                                            formatID2 == FrameDecoder.FormatId.FORMAT_ID_30.code ||
                                            formatID2 == FrameDecoder.FormatId.FORMAT_ID_31.code) {
                                        indicator2Pos = 46;
                                    } else if (formatID2 == FrameDecoder.FormatId.FORMAT_ID_32.code) {
                                        indicator2Pos = 45;
                                    } else if (formatID2 == FrameDecoder.FormatId.FORMAT_ID_33.code) {
                                        indicator2Pos = 110;
                                    }
                                    // For that same 46-byte format-28 frame, index 46 is out of
                                    // range, so track2Status stays 0.
                                    if (indicator2Pos != 0 && (indicator2Pos + 1) <= plain.length) {
                                        track2Pos = plain[indicator2Pos] & 0xff;
                                    }
                                    cardData.put("track2Status", Integer.toString(track2Pos));

                                }

                                // These five fields are stored for every format other than 12;
                                // FrameDecoder extracts each one from the frame.
                                cardData.put("ksn", FrameDecoder.ksn(plain));
                                cardData.put("encTrack", FrameDecoder.encryptedTrack(plain));
                                cardData.put("maskedPAN", FrameDecoder.maskedPan(plain));
                                cardData.put("expiryDate", FrameDecoder.expiryDate(plain));
                                cardData.put("cardholderName", FrameDecoder.cardholderName(plain));

                                // Formats 28, 30, 31 and 32 get no partialTrack entry.
                                if (formatId != FrameDecoder.FormatId.FORMAT_ID_28.code &&
                                        formatId != FrameDecoder.FormatId.FORMAT_ID_30.code &&
                                        formatId != FrameDecoder.FormatId.FORMAT_ID_31.code &&
                                        formatId != FrameDecoder.FormatId.FORMAT_ID_32.code) {
                                    cardData.put("partialTrack", FrameDecoder.partialTrack(plain));
                                }
                            }
                        }
                        if ((plain[0] & 0xff) == FrameDecoder.FormatId.FORMAT_ID_12.code) {
                            newState = ReaderStatus.DECODE_CARD_SUCCESS;
                        } else {
                            newState = ReaderStatus.DECODE_CARD_SUCCESS;
                        }
                    }
                }
            } else {
                // A swipe frame with a communication error or truncation takes the decoder's own
                // result and message.
                decodeResult = FrameDecoder.decodeResult(plain);
                decodeResultMessage = FrameDecoder.decodeResultMessage(plain);
                newState = ReaderStatus.DECODE_CARD_FAIL;
            }
        }

        // An INTERRUPTED status recorded earlier takes precedence over any decoded result.
        if (state == ReaderStatus.INTERRUPTED) {
            finish(ReaderStatus.INTERRUPTED, "Interrupted.");
        } else if (command == ToneEncoder.Command.IS_SWIPER_HERE && newState == ReaderStatus.DECODE_KSN_SUCCESS) {
            finish(ReaderStatus.SWIPER_OUTPUT_DETECTED, "");
        } else if (command == ToneEncoder.Command.IS_SWIPER_HERE && newState != ReaderStatus.DECODE_KSN_SUCCESS) {
            finish(ReaderStatus.NO_SWIPER_DETECTED, "");
        } else if (this.command == ToneEncoder.Command.ENABLE_SWIPE && (decodeResult == DecodeResult.DECODE_SWIPE_FAIL ||
                                                                        decodeResult == DecodeResult.DECODE_TAP_FAIL ||
                                                                        decodeResult == DecodeResult.DECODE_CARD_NOT_SUPPORTED)) {
            // Swipe, tap and unsupported-card failures finish at once with the message and result,
            // without waiting for the stop tone to drain.
            Object results = new HashMap<String,Object>();
            ((HashMap<String,Object>) results).put("decodeResultString", decodeResultMessage);
            ((HashMap<String,Object>) results).put("decoderResult", decodeResult);
            finish(newState, results);
        } else {
            // Notify the client of the decoding result (use specific data for successes)
            Object results = null;
            // These successes send null, so receivers must read the values from firmwareVersion,
            // batteryVoltage or formatIdAck.
            if (newState == ReaderStatus.DECODE_FIRMWARE_VERSION_SUCCESS || newState == ReaderStatus.DECODE_BATTERY_VOLTAGE_SUCCESS || newState == ReaderStatus.DECODE_SET_FID_ACK_SUCCESS) {
                results = null;
            } else if (newState == ReaderStatus.DECODE_KSN_SUCCESS) {
                results = (Object)ksn;
            } else if (newState == ReaderStatus.DECODE_CARD_SUCCESS) {
                // Sends the cardData field itself, not a copy.
                results = (Object)cardData;
            } else {
                // Every remaining failure gets a map keyed "decodeResultString" and
                // "decoderResult".
                results = new HashMap<String,Object>();
                ((HashMap<String,Object>) results).put("decodeResultString", decodeResultMessage);
                ((HashMap<String,Object>) results).put("decoderResult", decodeResult);
            }

            // Wait until the stop tone has finished playing
            if (this.command == ToneEncoder.Command.ENABLE_SWIPE && !fastMode) {
                // Polls the head position every 100 ms and stops once it no longer advances. The
                // loop also ends when the playback thread releases the track and audioTrack
                // becomes null. Any exception simply ends the wait.
                try {
                    while (audioTrack != null) {
                        int position = audioTrack.getPlaybackHeadPosition();
                        if (position == headPosition) { break; }
                        Thread.sleep(100);
                        headPosition = position;
                    }
                } catch (Exception e) { }
            }
            // finish releases audio and restores volume before the message goes out.
            finish(newState, results);
        }
    }

    /**
     * Initializes and starts playing a tone.
     *
     * @param data tone to play
     */
    public final boolean playAudio(byte[] data) {
        // A null buffer fails at once, before any existing track is touched.
        if (data == null) { return false; }
        // Any earlier track is stopped and released first, so only one track is held at a time.
        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }
        int streamType = AudioManager.STREAM_MUSIC;
        // One device model plays on the voice-call stream instead of the music stream.
        if (deviceModel.equalsIgnoreCase("SM-T530NU")) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        }
        // A static track sized to the data, so the whole tone is written once before play and
        // played once.
        audioTrack = new AudioTrack(streamType, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, data.length, AudioTrack.MODE_STATIC);
        audioTrack.write(data, 0, data.length);
        // Sets the track's own gain to its maximum, separate from the stream volume raised in
        // runTransaction.
        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        if (audioTrack == null) { return false; }
        // An uninitialized track is released and cleared, so failure leaves audioTrack null.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.release();
            audioTrack = null;
            return false;
        }
        audioTrack.play();
        // Succeeds only if the track actually entered the playing state.
        return (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    /**
     * Ends every transaction path and may run more than once.
     */
    public final void finish(ReaderStatus newState, Object results) {
        // Cleared first so that the recording loops and the playback task stop before their
        // resources are released.
        running = false;
        // Joins the playback thread, so the track is no longer in use when the recorder is
        // released.
        stopPlayback();
        if (audioRecord != null) {
            if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
        // Only restores the volume if it differs from the value saved at construction.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);
        }
        // The status is posted last, after all audio resources are released.
        notifyState(newState, results);
    }

    /**
     * Signals the task, waits for its thread to end, then releases whatever track remains,
     * including static tracks that have no thread.
     */
    public final void stopPlayback() {
        if (playbackTask != null) {
            playbackTask.running = false;
        }
        if (playbackThread != null) {
            // An interrupted join is ignored, and the task and thread are cleared either way.
            try { playbackThread.join(); } catch (InterruptedException e) {}
            playbackTask = null;
            playbackThread = null;
        }
        releaseTrack();
    }

    /**
     * Records the status and posts it. The results object may be null, a String, or a HashMap,
     * depending on the caller.
     */
    public final void notifyState(ReaderStatus newState, Object results) {
        state = newState;
        // Message code 2 carries the status ordinal in both arg1 and arg2.
        Message message = handler.obtainMessage(2, state.ordinal(), state.ordinal(), results);
        handler.sendMessage(message);
    }

    /**
     * Safe to call repeatedly; stop is called only on an initialized track, and the field is
     * always cleared.
     */
    public final void releaseTrack() {
        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Handles the transaction on a worker thread.  Sets up audio, initiates the transaction,
     * decodes any information that was read, and stores and relays the results.
     */
    public final void runTransaction() {
        // Raises the calling worker thread's scheduling priority for the real-time audio loops
        // that follow.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        String reason = "";
        boolean volumeSucceeded = true;
        // If the stream does not accept maxVolume, the retry shows the system volume panel.
        // volumeSucceeded stays false, and the transaction ends with FAIL_TO_START.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
            volumeSucceeded = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume);
            if (!volumeSucceeded) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
            }
        }
        if (!volumeSucceeded) {
            finish(ReaderStatus.FAIL_TO_START, "Volume warning not accepted");
            return;
        }
        // A recorder left from an earlier run is stopped and released before a new one is made.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
        // Mono 16-bit microphone input at 44.1 kHz, with a 220500-byte buffer: 2.5 s at 88200
        // bytes per second.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 44100 * 5);
        // A recorder that fails to initialize is released, and the transaction fails to start.
        boolean audioRecorderInitialized = (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED);
        if (!audioRecorderInitialized) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            finish(ReaderStatus.FAIL_TO_START, "Failed to create audio recorder");
            return;
        }

        if (command == ToneEncoder.Command.SET_FORMAT_ID) {
            // Converts the block count back to seconds for the lead tone, so minTime 1.5 with a
            // divisor of 50 gives 75 / 50 = 1.5 s.
            double tone = this.minSamples / (double)blockDivisor;
            // The payload is a fixed first byte followed by the source index.
            char[] payload = {0x01, (char) sourceIndex};
            byte[] leadTone = ToneEncoder.generateTone(1.0, tone);
            // Sized from the payload length: for 2 bytes, ((2+1)*8 + 272 + 8) * 44.1 = 13406.4,
            // truncated to 13406 and doubled to 26812 bytes.
            byte[] frameAudio = new byte[(int)(((payload.length + 1) * 8 + 272 + 8) * 44.1) * 2];
            int offset = 0;
            // Leading zero bytes, start byte and payload
            for (int count = 0; count < 16; count++) {
                // encodeByte returns the offset just past the written audio, and each call resumes
                // from there.
                offset = ToneEncoder.encodeByte(frameAudio, offset, (char) 0x00, 1000.0);
            }
            offset = ToneEncoder.encodeByte(frameAudio, offset, (char) 0x8a, 1000.0);
            for (int index = 0; index < payload.length; index++) {
                offset = ToneEncoder.encodeByte(frameAudio, offset, payload[index], 1000.0);
            }
            // CRC-8 lookup table (polynomial 0x07)
            char[] crcTable = {
                0x00, 0x07, 0x0e, 0x09, 0x1c, 0x1b, 0x12, 0x15, 0x38, 0x3f, 0x36, 0x31, 0x24, 0x23, 0x2a, 0x2d,
                0x70, 0x77, 0x7e, 0x79, 0x6c, 0x6b, 0x62, 0x65, 0x48, 0x4f, 0x46, 0x41, 0x54, 0x53, 0x5a, 0x5d,
                0xe0, 0xe7, 0xee, 0xe9, 0xfc, 0xfb, 0xf2, 0xf5, 0xd8, 0xdf, 0xd6, 0xd1, 0xc4, 0xc3, 0xca, 0xcd,
                0x90, 0x97, 0x9e, 0x99, 0x8c, 0x8b, 0x82, 0x85, 0xa8, 0xaf, 0xa6, 0xa1, 0xb4, 0xb3, 0xba, 0xbd,
                0xc7, 0xc0, 0xc9, 0xce, 0xdb, 0xdc, 0xd5, 0xd2, 0xff, 0xf8, 0xf1, 0xf6, 0xe3, 0xe4, 0xed, 0xea,
                0xb7, 0xb0, 0xb9, 0xbe, 0xab, 0xac, 0xa5, 0xa2, 0x8f, 0x88, 0x81, 0x86, 0x93, 0x94, 0x9d, 0x9a,
                0x27, 0x20, 0x29, 0x2e, 0x3b, 0x3c, 0x35, 0x32, 0x1f, 0x18, 0x11, 0x16, 0x03, 0x04, 0x0d, 0x0a,
                0x57, 0x50, 0x59, 0x5e, 0x4b, 0x4c, 0x45, 0x42, 0x6f, 0x68, 0x61, 0x66, 0x73, 0x74, 0x7d, 0x7a,
                0x89, 0x8e, 0x87, 0x80, 0x95, 0x92, 0x9b, 0x9c, 0xb1, 0xb6, 0xbf, 0xb8, 0xad, 0xaa, 0xa3, 0xa4,
                0xf9, 0xfe, 0xf7, 0xf0, 0xe5, 0xe2, 0xeb, 0xec, 0xc1, 0xc6, 0xcf, 0xc8, 0xdd, 0xda, 0xd3, 0xd4,
                0x69, 0x6e, 0x67, 0x60, 0x75, 0x72, 0x7b, 0x7c, 0x51, 0x56, 0x5f, 0x58, 0x4d, 0x4a, 0x43, 0x44,
                0x19, 0x1e, 0x17, 0x10, 0x05, 0x02, 0x0b, 0x0c, 0x21, 0x26, 0x2f, 0x28, 0x3d, 0x3a, 0x33, 0x34,
                0x4e, 0x49, 0x40, 0x47, 0x52, 0x55, 0x5c, 0x5b, 0x76, 0x71, 0x78, 0x7f, 0x6a, 0x6d, 0x64, 0x63,
                0x3e, 0x39, 0x30, 0x37, 0x22, 0x25, 0x2c, 0x2b, 0x06, 0x01, 0x08, 0x0f, 0x1a, 0x1d, 0x14, 0x13,
                0xae, 0xa9, 0xa0, 0xa7, 0xb2, 0xb5, 0xbc, 0xbb, 0x96, 0x91, 0x98, 0x9f, 0x8a, 0x8d, 0x84, 0x83,
                0xde, 0xd9, 0xd0, 0xd7, 0xc2, 0xc5, 0xcc, 0xcb, 0xe6, 0xe1, 0xe8, 0xef, 0xfa, 0xfd, 0xf4, 0xf3
            };
            // Table-driven checksum over the payload bytes only, starting from 0; the start byte
            // and zero padding are not included.
            char crc = 0x00;
            for (int index = 0; index < payload.length; index++) {
                crc = crcTable[(char) (crc ^ payload[index])];
            }
            // Checksum, a zero byte and trailing zero bytes
            offset = ToneEncoder.encodeByte(frameAudio, ToneEncoder.encodeByte(frameAudio, offset, crc, 1000.0), (char) 0x00, 1000.0);
            for (int count = 0; count < 16; count++) {
                offset = ToneEncoder.encodeByte(frameAudio, offset, (char) 0x00, 1000.0);
            }
            // The lead tone and the encoded frame are concatenated into one buffer for a single
            // static playback.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                stream.write(leadTone);
                stream.write(frameAudio);
                setFormatAudio = stream.toByteArray();
            } catch (IOException e) {
                // Falls back to an empty buffer if writing fails.
                setFormatAudio = new byte[0];
            }
        } else if (command == ToneEncoder.Command.GET_KSN || this.command == ToneEncoder.Command.IS_SWIPER_HERE ||
                    this.command == ToneEncoder.Command.GET_FIRMWARE_VERSION || this.command == ToneEncoder.Command.GET_BATTERY_VOLTAGE) {
            // The lead tone lasts minTime plus the tail silence. For example, 50 + 32 blocks at a
            // divisor of 50 gives 1.64 s.
            double tone = this.minSamples / (double)blockDivisor;
            double silence = tailSamples / (double)blockDivisor;
            int packets = useAlternateSource ? 7 : 5;
            byte[] leadTone = ToneEncoder.generateTone(9.0, tone + silence);
            byte[] packetAudio = ToneEncoder.generatePackets(packets, silence);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                stream.write(leadTone);
                stream.write(packetAudio);
                ksnAudio = stream.toByteArray();
            } catch (IOException e) {
                ksnAudio = new byte[0];
            }
        } else {
            // Swipe mode only prepares buffers here; PlaybackTask streams commandAudio in a loop
            // and switches to stopAudio on request.
            int packets = useAlternateSource ? 7 : 5;
            commandAudio = ToneEncoder.generatePackets(packets, 0.1);
            stopAudio = ToneEncoder.generateTone(3.0, 0.1);
        }

        // Recording starts only on an initialized recorder; otherwise the transaction fails to
        // start.
        boolean audioRecorderStarted = (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED);
        if (audioRecorderStarted) {
            audioRecord.startRecording();
        }
        if (!audioRecorderStarted) {
            finish(ReaderStatus.FAIL_TO_START, "Failed to start audio recorder");
            return;
        }

        // The number of warm-up blocks to record before decodeResponse starts looking for a frame.
        int maxSamples = 0;
        if (this.command == ToneEncoder.Command.GET_KSN || this.command == ToneEncoder.Command.IS_SWIPER_HERE ||
                this.command == ToneEncoder.Command.GET_FIRMWARE_VERSION || this.command == ToneEncoder.Command.GET_BATTERY_VOLTAGE) {
            if (!playAudio(ksnAudio)) {
                finish(ReaderStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            // This equals the lead tone's duration in blocks, so the warm-up covers the whole lead
            // tone and its tail silence.
            maxSamples = minSamples + tailSamples;
        } else if (this.command == ToneEncoder.Command.SET_FORMAT_ID) {
            if (!playAudio(setFormatAudio)) {
                finish(ReaderStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            maxSamples = minSamples;
        } else if (this.command == ToneEncoder.Command.ENABLE_SWIPE) {
            // Swipe uses a streaming track fed by PlaybackTask, so any existing track is released
            // before a new one is created.
            releaseTrack();
            int streamType = AudioManager.STREAM_MUSIC;
            if (deviceModel.equalsIgnoreCase("SM-T530NU")) {
                streamType = AudioManager.STREAM_VOICE_CALL;
            }
            audioTrack = new AudioTrack(streamType, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, trackBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
            // A track that fails to initialize is released, and the transaction fails to start.
            boolean audioPlayerCreated = (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED);
            if (!audioPlayerCreated) {
                if (audioTrack != null) {
                    audioTrack.release();
                    audioTrack = null;
                }
                finish(ReaderStatus.FAIL_TO_START, "Failed to create audio player");
                return;
            }
            // A count of -1 loops the swipe audio until the signal changes or playback is stopped.
            if (!startPlayback(ToneEncoder.Signal.SWIPE, -1)) {
                finish(ReaderStatus.FAIL_TO_START, "Failed to start audio track");
                return;
            }
            maxSamples = minSamples;
        } else {
            // Any other command fails before recording continues, which is why decodeResponse sees
            // only the six handled commands.
            finish(ReaderStatus.FAIL_TO_START, "Unknown command");
            return;
        }

        short[] data;
        boolean recordSucceeded = true;
        // A count of 0 skips the warm-up entirely.
        if (maxSamples != 0) {
            data = new short[samplesPerBlock];
            int sampleCount = 0;
            do {
                if (sampleCount >= maxSamples) { break; }
                // A read of zero or fewer samples ends the warm-up with ERROR.
                int samplesRead = audioRecord.read(data, 0, samplesPerBlock);
                if (samplesRead <= 0) {
                    recordSucceeded = false;
                    state = ReaderStatus.ERROR;
                    break;
                } else {
                    // Checked after each successful read, so a stop request ends the warm-up
                    // within one block.
                    if (!running) {
                        recordSucceeded = false;
                        state = ReaderStatus.INTERRUPTED;
                        break;
                    } else {
                        // The frame this returns is not kept, but the call can still set
                        // signalStarted and send the swipe-detected status.
                        processSamples(data);
                        ++sampleCount;
                    }
                }
            } while (true);
        }
        if (recordSucceeded) {
            // decodeResponse finishes the transaction itself on every path.
            this.decodeResponse();
        } else {
            if (state == ReaderStatus.INTERRUPTED) {
                reason = "Interrupted";
            } else {
                reason = "Record failed";
            }
            // Passes the recorded ERROR or INTERRUPTED status, together with a text reason.
            ReaderStatus newState = state;
            finish(newState, reason);
        }
    }

    /**
     * Thread entry point; the whole transaction runs on the thread that calls run.
     */
    @Override
    public final void run() { runTransaction(); }

    // Plays audio data repeatedly on a separate thread
    public final class PlaybackTask implements Runnable {
        /**
         * These flags are written by the worker thread and read by the playback loop, so they are
         * volatile. repeatCount is not volatile.
         */
        public volatile boolean running;
        public volatile ToneEncoder.Signal signal;
        public int repeatCount;
        public volatile boolean changed;
        /**
         * The enclosing reader; audioTrack is read through it on every write, so the task uses
         * whatever track the reader currently holds.
         */
        public SwiperAudioReader owner;

        public PlaybackTask(ToneEncoder.Signal signal, int repeatCount) {
            this.running = true;
            this.changed = false;
            this.owner = SwiperAudioReader.this;
            this.signal = signal;
            this.repeatCount = repeatCount;
        }

        @Override
        public final void run() {
            // The streaming track must be playing before writes are queued to it.
            owner.audioTrack.play();

            int remainingRepeats = repeatCount;
            ToneEncoder.Signal currentSignal = null;
            byte[] data = null;
            int dataLength = 0;
            // A count of -1 never counts down, so the loop runs until running is cleared.
            while (running && (remainingRepeats == -1 || remainingRepeats > 0)) {
                // The first pass always loads data, because currentSignal starts as null.
                if (currentSignal != signal) {
                    if (signal == ToneEncoder.Signal.SWIPE) {
                        data = owner.commandAudio;
                    } else if (signal == ToneEncoder.Signal.STOP_FSK) {
                        data = owner.stopAudio;
                    }
                    currentSignal = signal;
                    dataLength = data.length;
                    // Restarts the count for the new signal. When swipe is looping and
                    // startPlayback(STOP_FSK, 2) arrives, the count stays -1 until this reload,
                    // then plays the stop tone twice and exits.
                    remainingRepeats = repeatCount;
                    changed = false;
                }

                // Writes in chunks of trackBufferSize. If that were 4096, a 10000-byte tone would
                // go out as 4096, 4096 and 1808 bytes.
                for (int index = 0; index < dataLength; index += trackBufferSize) {
                    int writeLength = trackBufferSize;
                    if (index + trackBufferSize >= dataLength)
                        writeLength = dataLength - index;
                    owner.audioTrack.write(data, index, writeLength);
                    // On a signal change, flush is called and the rest of this buffer is skipped,
                    // so the next pass loads the new audio.
                    if (changed) {
                        owner.audioTrack.flush();
                        break;
                    } else if (!running) {
                        break;
                    }
                }

                if (remainingRepeats != -1) { --remainingRepeats; }
            }
            // Releases the track on exit, which sets audioTrack to null and ends decodeResponse's
            // drain wait.
            owner.releaseTrack();
        }
    }

}   // end of SwiperAudioReader class
