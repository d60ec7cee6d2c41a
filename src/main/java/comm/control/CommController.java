/*
 * Exchanges framed packets with a device over the audio path of a wired headset. enqueueFrame
 * posts stop, data, parameter and cancel frames to SendHandler on a send thread, which splits each
 * frame into packets, encodes and plays them, and resends each packet until a matching reply
 * arrives through notifyQueue. RecvThread drains packets decoded from recorded audio, reassembles
 * frames, acknowledges data packets, and feeds both notifyQueue and ListenHandler, which calls the
 * Listener on its own thread. open must succeed before frames are accepted; close and release stop
 * the threads in a fixed order, restore the music volume and detach the listener under lock.
 */
package comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.audio.stream.BlockingBuffer;
import app.audio.stream.CommProtocol;
import app.audio.stream.DecodeThread;
import app.audio.stream.Packet;
import app.audio.stream.PacketBuffer;
import app.audio.stream.RecordHandler;
import app.log.DebugLogger;
import audio.comm.setting.AudioCommParam;
import audio.comm.setting.CommSetting;
import audio.comm.setting.CommSettingFactory;
import com.common.util.data.text.hex.HexUtil;

public class CommController {

    /**
     * Log file name used by every DebugLogger call in this class.
     */
    private static final String LOG_FILE = "I-CCommController.txt";

    /**
     * Receiver of all events; within this class it is written only under lock (set in initialize,
     * cleared in release) and read by ListenHandler under the same lock.
     */
    public Listener listener = null;

    public Context context = null;
    public AudioManager audioManager = null;
    public Handler listenHandler = null;
    public HandlerThread listenThread = null;

    // plays the encoded frames through the audio output
    public CommProtocol playThread = null;

    /**
     * Supplies decoded packet bytes through its decodedQueue, which RecvThread drains; its
     * recordThread is resumed by initialize and shut down by release.
     */
    public DecodeThread decodeThread = null;

    /**
     * Settings built by CommSettingFactory for the chosen CommMode; they supply frameLength for
     * packetizing and the baud rates and voltage for sendParameter, and they create the play and
     * decode threads.
     */
    public CommSetting commSession = null;

    /**
     * CtrlRoutineHandler on the main looper, handed to commSession as its handler before the
     * protocol threads are created.
     */
    public Handler mainHandler = null;
    /**
     * True only between a successful open and the next close; written under the instance monitor,
     * and checked by ListenHandler to drop events once closed.
     */
    public boolean opened = false;
    public HandlerThread sendThread = null;
    public SendHandler sendHandler = null;
    public RecvThread recvThread = null;

    /**
     * Carries Notifications to SendHandler while it waits for a reply. RecvThread posts received
     * frames, and clearPendingMessages, release and the end of RecvThread post exit notices (kind
     * 3).
     */
    public BlockingBuffer<Notification> notifyQueue = new BlockingBuffer<Notification>();

    /**
     * Monitor guarding reads and writes of listener between ListenHandler, initialize and release.
     */
    public Object lock = new Object();
    /**
     * Music stream volume read in initialize and restored by release, because SendHandler raises
     * the volume to its maximum before every play.
     */
    public int savedVolume = 0;

    /**
     * Selects the settings factory method in initialize: PRJ_COMM_MH uses createMhSetting, and any
     * other value uses createSetting.
     */
    public static enum CommMode {
        PRJ_COMM_F2F,
        PRJ_COMM_MH
    }

    /**
     * Callbacks are delivered by ListenHandler on the listen thread, not on the caller's thread or
     * the main thread; every byte array argument is non-null because ListenHandler substitutes an
     * empty array.
     */
    public interface Listener {

        /**
         * errcode values posted in this class: -1 wrong reply after max resends, -2 reply timeout,
         * -3 audio write failure, -5 record start failure, -6 play start failure, -11 unpack
         * failure.
         */
        public void onError(int errcode, String errmsg);

        public void onMessage(byte[] data);

        public void onData(byte[] data);

        public void onDevicePlugged();

        public void onDeviceUnplugged();

        public void onCancel(byte[] data);

        /**
         * flags is the type byte of the frame that finished sending, for example 68 for data.
         */
        public void onSend(byte flags);

        public void onParameter(byte[] data);

        public void onShutDown(byte[] data);

    }

    /**
     * What codes for messages to listenHandler; each one selects a single Listener callback in
     * ListenHandler.
     */
    private static final int EVENT_LISTEN_SEND = 0;
    private static final int EVENT_LISTEN_PARAMETER = 1;
    private static final int EVENT_LISTEN_DATA = 2;
    private static final int EVENT_LISTEN_CANCEL = 3;
    private static final int EVENT_LISTEN_SHUTDOWN = 4;
    private static final int EVENT_LISTEN_MESSAGE = 5;
    private static final int EVENT_LISTEN_ERROR = 6;
    private static final int EVENT_LISTEN_DEVICE_PLUGGED = 7;
    private static final int EVENT_LISTEN_DEVICE_UNPLUGGED = 8;

    /**
     * Events dispatched to the main routine handler
     */
    private static final int EVENT_PLAY_WRITE_COMPLETE = 0;
    /**
     * These share values with the listen codes (0 is also EVENT_LISTEN_SEND) but are handled only
     * by CtrlRoutineHandler.
     */
    private static final int EVENT_PLAY_WRITE_FAIL = -1;
    private static final int EVENT_PLAY_INIT_FAIL = -4;
    private static final int EVENT_RECORD_INIT_FAIL = -2;

    // kind: 0 = frame received, 1 = write failure, 3 = exit request
    public class Notification {
        /**
         * type is the received packet's type byte, seq is that packet's own sequence, and data is
         * the reassembled payload or null.
         */
        public int type;
        public int seq = 0;
        public int kind = 3;
        public byte[] data = null;

        public Notification(int kind, int type, int seq, byte[] data) {
            this.kind = kind;
            this.type = type;
            this.seq = seq;
            this.data = data;
        }
    }

    /**
     * Runs on sendThread and handles one queued frame at a time, so each frame is fully sent or
     * abandoned before the next one starts; its looper stays blocked while it waits for replies.
     */
    public class SendHandler extends Handler {

        /**
         * Set by release; once true, every later message is dropped and a waiting send returns.
         */
        public boolean exiting = false;
        /**
         * All three buffer references point to the same spareQueue object, so settings written
         * through pendingQueue are the ones activeQueue packetizes with.
         */
        public PacketBuffer activeQueue;
        public PacketBuffer spareQueue = new PacketBuffer();
        public PacketBuffer pendingQueue;

        public SendHandler(Looper looper) {
            super(looper);
            activeQueue = spareQueue;
            pendingQueue = spareQueue;
        }

        /**
         * Starting sequence for the next frame; after each packetize it is advanced to 8 beyond
         * the buffer's sequence, wrapping as a short.
         */
        public short sequence = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] data = null;
            byte flags = 0;
            short seq = 0;

            // Checked first so that messages still queued when release runs are discarded without
            // touching the audio threads.
            if (exiting) {
                DebugLogger.getInstance().log(LOG_FILE, "SendHandler - mExit is true,return and loss all msgs");
                return;
            }

            // Number of packets the frame was split into, as returned by packetize.
            int nsubData = 1;

            data = (byte[]) msg.obj;
            // msg.what is the frame type posted by enqueueFrame; only stop, data, parameter and
            // cancel frames are sent, and any other value is ignored.
            switch (msg.what) {
                case 83:         //'S' -- Stop
                case 68:         //'D' -- DATA
                case 80:         //'P' -- Parameters
                case 67:         //'C' -- Cancel
                    flags = (byte) msg.what;

                    // Empties the shared buffer and sets its packet size to the session frame
                    // length and its starting sequence from this handler's counter, before the
                    // data is split.
                    pendingQueue.packets.clear();
                    pendingQueue.sequence = 0;
                    pendingQueue.packetSize = commSession.frameLength;
                    pendingQueue.sequence = this.sequence;
                    nsubData = activeQueue.packetize((byte) flags, data);
                    // Example: if the buffer holds sequence 10 after packetizing, the next frame
                    // starts at 18; the cast keeps the counter in short range.
                    this.sequence = (short) (pendingQueue.sequence + 8);
                    break;
                default:
                    return;
            }
            // Without a wired headset nothing is played and no onSend is reported; the frame is
            // simply dropped.
            if (false == isHeadsetConnected()) {
                DebugLogger.getInstance().log(LOG_FILE, "SendHandler - Ready send but isDevicePresent = false,return");
                return;
            }
            // clear send notify queue
            DebugLogger.getInstance().log(LOG_FILE, "ready clear NotifyQueue.");
            // Discarding old notifications here keeps two things from ending this frame's wait: a
            // reply to an earlier frame, and an exit notice that cancelPending posted while no
            // send was waiting.
            notifyQueue.clear();
            DebugLogger.getInstance().log(LOG_FILE, "clear NotifyQueue complete.");

            byte[] response = null;
            // Packets are sent strictly in order, and each must get its reply before the next one
            // is played.
            for (int index = 0; index < nsubData; ++index) {
                // Each packet is encoded once, and the same samples are replayed on every resend.
                short[] stm = playThread.encode(activeQueue.getPacket(index).toBytes());
                // The wait bound for a reply is the encoded signal's duration plus 2000, passed as
                // the poll timeout.
                int interval = playThread.getDuration(stm) + 2000;

                DebugLogger.getInstance().log(LOG_FILE,
                        "SendHandler - sub frame data [" + index + "]:" + HexUtil.toHexString(activeQueue.getPacket(index).toBytes(), true));

                // Retry loop: each pass plays the packet and waits once. With maxResends at 3, a
                // packet is played at most four times, because resendTimes reaches 4 only after
                // the fourth failed wait.
                for (int resendTimes = 0; ; ) {
                    if (audioManager != null) {
                        // The volume is forced to the music stream maximum before every play;
                        // release restores savedVolume.
                        setMediaVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                        DebugLogger.getInstance().log(LOG_FILE, "initSysMediaVolumn complete.");
                    }

                    // Rechecked on each attempt because the headset can be unplugged during
                    // retries; the frame is then abandoned with no error callback.
                    if (false == isHeadsetConnected()) {
                        DebugLogger.getInstance().log(LOG_FILE,
                                "SendHandler - Sending but isDevicePresent = false,return");
                        return;
                    }

                    DebugLogger.getInstance().log(LOG_FILE, "ready play [" + index + "]" + activeQueue.getPacket(index));
                    playThread.play(stm, flags, activeQueue.getPacket(index).seq);
                    DebugLogger.getInstance().log(LOG_FILE, "play ok to queue");

                    if (flags == 65 || flags == 78)
                        break;

                    // wait for a notification from the receive side
                    Notification hns = notifyQueue.poll(interval);
                    // Read once so that this check and the later branches see the same value.
                    boolean exitRequested = exiting;

                    if (exitRequested) {
                        DebugLogger.getInstance().log(LOG_FILE, "SendHandler - mExit is true,return");
                        return;
                    }

                    if (hns != null) {
                        // An exit notice from cancelPending, release or the end of RecvThread
                        // abandons the frame silently.
                        if (hns.kind == 3) {
                            DebugLogger.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_EXIT");
                            return;
                        }
                        // A data packet succeeds on an acknowledgement whose sequence is this
                        // packet's plus one, compared as a short, so seq 7 expects 8 and seq 32767
                        // expects -32768.
                        if (hns.kind == 0) {
                            if (flags == 68 && hns.type == 65
                                    && hns.seq == (short) (activeQueue.getPacket(index).seq + 1)) {
                                DebugLogger.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_SUCC recv ACK");
                                break;
                            } else if (flags != 68 && flags == hns.type) {
                                // Other frames complete when a received frame has the same type;
                                // its reassembled payload becomes the response passed to the
                                // listener.
                                response = hns.data;
                                DebugLogger.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_SUCC recv " + flags);
                                break;
                            } else if (flags == 68 && (hns.type == 68 || hns.type == 77)
                                    && (nsubData - index <= 1)) {
                                // On the last packet of a data frame, an incoming data or message
                                // frame also counts as completion; for example, with 3 packets
                                // this applies only at index 2.
                                DebugLogger.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_SUCC recv D/M " + hns.type);
                                break;
                            }
                        } else if (hns.kind == 1) {
                            // A write failure on the play side ends the frame with listener error
                            // -3.
                            listenHandler.obtainMessage(
                                    EVENT_LISTEN_ERROR,
                                    -3,
                                    0,
                                    "AudioTrack write data fail.").sendToTarget();
                            DebugLogger.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_WRITE_FAIL");
                            return;
                        } else {
                            // Any other kind is only logged and counts as a failed attempt.
                            DebugLogger.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.FAIL");
                        }
                    } else {
                        if (exitRequested) {
                            DebugLogger.getInstance().log(LOG_FILE,
                                    "SendHandler - mHandoutNotifyQueue." + "decrease null but mExit = true");
                            return;
                        } else {
                            // A timeout counts as a failed attempt and leads to a resend.
                            DebugLogger.getInstance().log(LOG_FILE,
                                    "SendHandler - mHandoutNotifyQueue." + "decrease null but mExit = false");
                        }
                    }

                    // give up once the resend limit is reached
                    ++resendTimes;
                    // After the last attempt, the error reflects only the final wait: no reply
                    // gives -2, and an unmatched reply gives -1.
                    if (resendTimes > this.maxResends) {
                        if (hns == null) {
                            DebugLogger.getInstance().log(LOG_FILE,
                                    "SendHandler - resend max times - timeout");
                            listenHandler
                                    .obtainMessage(
                                            EVENT_LISTEN_ERROR,
                                            -2,
                                            0,
                                            "Wait ack of sended sub data timeout.").sendToTarget();
                        } else {
                            DebugLogger.getInstance().log(LOG_FILE,
                                    "SendHandler - resend max times - ACK ERROR");
                            listenHandler.obtainMessage(
                                    EVENT_LISTEN_ERROR,
                                    -1,
                                    0,
                                    "Deal with ACK of sended sub data wrong.").sendToTarget();
                        }
                        // Giving up abandons the frame's remaining packets and skips onSend.
                        return;
                    }

                    DebugLogger.getInstance().log(LOG_FILE, "SendHandler - resend - " + resendTimes);
                }
            }
            // All packets were answered, so onSend reports the frame type, with arg1 carrying the
            // flags byte.
            listenHandler.obtainMessage(EVENT_LISTEN_SEND, flags, 0).sendToTarget();

            // Stop, parameter and cancel frames also deliver the matched reply's payload to
            // onShutDown, onParameter or onCancel, while data frames end with onSend only; seq is
            // reused here as the listen event code.
            switch (flags) {
                case 67:
                    seq = EVENT_LISTEN_CANCEL;
                    break;
                case 80:
                    seq = EVENT_LISTEN_PARAMETER;
                    break;
                case 83:
                    seq = EVENT_LISTEN_SHUTDOWN;
                    break;
                default:
                    return;
            }
            listenHandler.obtainMessage(seq, response).sendToTarget();
            DebugLogger.getInstance().log(LOG_FILE, "SendHandler - send to ListenHandler - " + seq);
        }

        public int maxResends = 3;
    }

    /**
     * Runs on listenThread, so all Listener callbacks are serialized on that one thread.
     */
    public class ListenHandler extends Handler {
        public ListenHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] data = null;
            Listener l = null;
            // The listener is read under lock and called outside it; events that arrive after
            // close, or before any listener is set, are dropped.
            synchronized (lock) {
                if (listener == null || opened == false)
                    return;
                else
                    l = listener;
            }
            if (l == null) {
                return;
            }
            switch (msg.what) {
                case EVENT_LISTEN_SEND:
                    DebugLogger.getInstance().log(LOG_FILE, "ListenCallback - onSend - ");
                    l.onSend((byte) msg.arg1);
                    break;
                case EVENT_LISTEN_DATA:
                    data = (byte[]) msg.obj;
                    // Null payloads become empty arrays so that callbacks always receive non-null
                    // data.
                    if (data == null) {
                        data = new byte[0];
                    }
                    DebugLogger.getInstance().log(LOG_FILE, "ListenCallback - onData - " + data.length + " " + data);
                    l.onData(data);
                    break;
                case EVENT_LISTEN_CANCEL:
                    data = (byte[]) msg.obj;
                    if (data == null) {
                        data = new byte[0];
                    }
                    DebugLogger.getInstance().log(LOG_FILE, "ListenCallback - onCancel - " + data.length + " " + data);
                    l.onCancel(data);
                    break;
                case EVENT_LISTEN_SHUTDOWN:
                    data = (byte[]) msg.obj;
                    if (data == null) {
                        data = new byte[0];
                    }
                    DebugLogger.getInstance().log(LOG_FILE, "ListenCallback - onShutDown - " + data.length + " " + data);
                    l.onShutDown(data);
                    break;
                case EVENT_LISTEN_MESSAGE:
                    data = (byte[]) msg.obj;
                    if (data == null) {
                        data = new byte[0];
                    }
                    DebugLogger.getInstance().log(LOG_FILE, "ListenCallback - onMessage - " + data.length + " " + data);
                    l.onMessage(data);
                    break;
                case EVENT_LISTEN_PARAMETER:
                    data = (byte[]) msg.obj;
                    if (data == null) {
                        data = new byte[0];
                    }
                    DebugLogger.getInstance().log(LOG_FILE,
                            "ListenCallback - onParameter - " + data.length + " " + data);
                    l.onParameter(data);
                    break;
                case EVENT_LISTEN_ERROR:
                    // arg1 carries the error code and obj the text, with a default text when obj
                    // is absent.
                    String es = (String) (msg.obj == null ? new String("Unknow error.") : msg.obj);
                    DebugLogger.getInstance().log(LOG_FILE, "ListenCallback - onError - " + es);
                    l.onError(msg.arg1, es);
                    break;
                case EVENT_LISTEN_DEVICE_PLUGGED:
                    DebugLogger.getInstance().log(LOG_FILE, "ListenCallback - devicePlugged");
                    l.onDevicePlugged();
                    break;
                case EVENT_LISTEN_DEVICE_UNPLUGGED:
                    DebugLogger.getInstance().log(LOG_FILE, "ListenCallback - deviceUnplugged");
                    l.onDeviceUnplugged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the main looper and handles play and record status messages from the session,
     * turning start failures into listener errors.
     */
    public class CtrlRoutineHandler extends RecordHandler {
        public CtrlRoutineHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_PLAY_WRITE_COMPLETE:
                    DebugLogger.getInstance().log(LOG_FILE, "CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");

                    // Completion is only logged here; a frame's success reaches the listener from
                    // SendHandler once its reply is matched.
                    if (msg.arg1 != -1 && msg.arg1 != 65 && msg.arg1 != 78) {
                        DebugLogger.getInstance().log(LOG_FILE,
                                "EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
                    }
                    break;
                case EVENT_PLAY_WRITE_FAIL:
                    DebugLogger.getInstance().log(LOG_FILE, "CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
                    break;
                case EVENT_PLAY_INIT_FAIL:
                    DebugLogger.getInstance().log(LOG_FILE,
                            "CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:Initial or start AudioTrack occur error.");
                    // -6 matches the code initialize returns when the player is not ready.
                    listenHandler.obtainMessage(EVENT_LISTEN_ERROR, -6, 0,
                            "Initial or start AudioTrack occur error.").sendToTarget();
                    break;
                case EVENT_RECORD_INIT_FAIL:
                    DebugLogger.getInstance().log(LOG_FILE,
                            "CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:Initial or start AudioRecord occur error.");
                    // -5 matches the code initialize returns when recording cannot start.
                    listenHandler.obtainMessage(EVENT_LISTEN_ERROR, -5, 0,
                            "Initial or start AudioRecord occur error.").sendToTarget();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receive loop: drains decoded packets into recvQueue and, on a completed frame, notifies
     * SendHandler and the listener; it also plays ACK and NAK packets directly in answer to
     * incoming data.
     */
    public class RecvThread extends Thread {
        public PacketBuffer firstQueue = new PacketBuffer();
        public PacketBuffer secondQueue = new PacketBuffer();

        /**
         * recvQueue collects incoming packets; writeQueue and spareQueue are the same buffer, used
         * only by sendDataWithoutAck.
         */
        public PacketBuffer recvQueue = firstQueue;
        public PacketBuffer spareQueue = secondQueue;
        public PacketBuffer writeQueue = secondQueue;

        /**
         * Set by release; the loop checks it at the end of every pass.
         */
        public boolean exiting = false;

        @Override
        public void run() {
            super.run();
            decodeThread.releaseBuffers();

            do {
                byte[] stm = decodeThread.decodedQueue.poll((long) 0);
                if (stm != null) {
                    Packet packet = new Packet(stm);

                    // rc 0 means the packet completed a frame, -10 or -11 (per the log text) a
                    // frame still open or a repeated packet, and any other value a failure.
                    int rc = recvQueue.addPacket(packet);
                    byte type = packet.type;
                    int seq = packet.seq;
                    byte[] data = packet.data;
                    int length = packet.length;

                    Message msg = null;
                    if (rc == 0) {
                        // rd stays null unless the last stored packet has etx 3, so such a frame
                        // is reported with no payload.
                        byte[] rd = null;
                        // the last packet closes the frame
                        if (recvQueue.packets.size() > 0
                                && recvQueue.packets.get(recvQueue.packets.size() - 1).etx == 3) {
                            // An acknowledgement frame uses only its own packet: that packet's
                            // data is copied and the packet removed, leaving any earlier packets
                            // in recvQueue.
                            if (65 == recvQueue.packets.get(recvQueue.packets.size() - 1).type
                                    || 78 == recvQueue.packets.get(recvQueue.packets.size() - 1).type) {
                                rd = recvQueue.packets.get(recvQueue.packets.size() - 1).data;
                                if (rd != null)
                                    rd = rd.clone();
                                recvQueue.packets.remove(recvQueue.packets.size() - 1);
                            } else {
                                // Other frames are joined in order and the buffer is then cleared;
                                // for example, parts of 4, 4 and 2 bytes give a 10-byte rd filled
                                // at offsets 0, 4 and 8, with null parts skipped.
                                int total = 0;
                                for (int i = 0; i < recvQueue.packets.size(); ++i) {
                                    byte[] part = recvQueue.packets.get(i).data;
                                    if (part != null) {
                                        total += part.length;
                                    }
                                }
                                rd = new byte[total];
                                int offset = 0;
                                for (int i = 0; i < recvQueue.packets.size(); ++i) {
                                    byte[] part = recvQueue.packets.get(i).data;
                                    if (part == null) {
                                        continue;
                                    }
                                    System.arraycopy(part, 0, rd, offset, part.length);
                                    offset += part.length;
                                }
                                recvQueue.packets.clear();
                            }
                        }

                        DebugLogger.getInstance().log(LOG_FILE, "RecvThread - FRAME_SUCCESS - " + type);
                        // Every completed frame, acknowledgements included, is offered to
                        // SendHandler with the packet's own seq so it can match replies against
                        // the packet it sent.
                        notifyQueue.offer(new Notification(0, (int) type, seq, rd), Long.MAX_VALUE);
                        // Message frames go to onMessage; data frames are first acknowledged with
                        // seq plus one and then go to onData.
                        if (type == 77) {
                            msg = listenHandler.obtainMessage((int) EVENT_LISTEN_MESSAGE, rd);
                        } else if (type == 68) {
                            ++seq;
                            sendDataWithoutAck((byte) 65, (short) seq, null);
                            msg = listenHandler.obtainMessage((int) EVENT_LISTEN_DATA, rd);

                        } else {
                            // Other types, such as ACK, NAK or replies to stop, parameter and
                            // cancel frames, reach SendHandler only and produce no listener event.
                            DebugLogger.getInstance().log(LOG_FILE, "RecvThread - FRAME_SUCCESS - ??? " + type);
                            continue;
                        }
                    } else if (-10 == rc || -11 == rc) {
                        DebugLogger.getInstance().log(LOG_FILE,
                                "RecvThread - FRAME_NOT_OVER or REPEAT " + rc);
                        // acknowledge data packets immediately
                        if (type == 68) {
                            // Data packets of an unfinished or repeated frame are still
                            // acknowledged with seq plus one, which is what SendHandler expects of
                            // an ACK.
                            ++seq;
                            sendDataWithoutAck((byte) 65, (short) seq, null);
                        }
                        continue;
                    } else {

                        // The ++seq inside this log text is what advances seq, so the NAK below
                        // carries the failed packet's seq plus one.
                        DebugLogger.getInstance().log(LOG_FILE,
                                "RecvThread - FRAME_FAIL " + rc + " and SEND NAK " + ++seq);
                        // send NAK
                        if (type == 68)
                            sendDataWithoutAck((byte) 78, (short) seq, null);

                        // The failure is reported to the listener as -11, whatever the packet
                        // type.
                        msg = listenHandler.obtainMessage(EVENT_LISTEN_ERROR, -11, 0,
                                "Unpack data failure.");
                    }
                    msg.sendToTarget();
                }
            } while (!exiting);
            // After the loop ends, an exit notice wakes any SendHandler still waiting for a reply.
            notifyQueue.offer(new Notification(3, -1, -1, null), Long.MAX_VALUE);
        }

        /**
         * Plays a reply frame at once from the receive thread, bypassing SendHandler's queue and
         * waits, so acknowledgements are not held up by a send in progress; no reply is awaited.
         */
        public final void sendDataWithoutAck(byte flags, short seq, byte[] data) {
            DebugLogger.getInstance().log(LOG_FILE,
                    "RecvThread SendDataWithoutACK [" + flags + "][" + seq + "]");
            // writeQueue is the same object as spareQueue, so this prepares the buffer that
            // spareQueue packetizes into.
            writeQueue.packets.clear();
            writeQueue.sequence = 0;
            writeQueue.packetSize = commSession.frameLength;
            writeQueue.sequence = seq;

            int nsubData = spareQueue.packetize(flags, data);

            for (int index = 0; index < nsubData; ++index) {
                playThread.playBytes(spareQueue.getPacket(index).toBytes());
            }
        }

    }

    /**
     * Each sender method goes through sendFrame, which first cancels pending and in-flight frames.
     */
    public synchronized int sendStop() {
        return sendFrame((byte) 83, null);
    }

    public synchronized int sendData(byte[] buffer) {
        return sendFrame((byte) 68, buffer);
    }

    /**
     * Sending requires a wired headset as reported by AudioManager; without a manager this returns
     * false.
     */
    public boolean isHeadsetConnected() {
        DebugLogger.getInstance().log(LOG_FILE, "checkDeviceExist");
        if (audioManager != null)
            return audioManager.isWiredHeadsetOn();
        else
            return false;
    }

    /**
     * Drops queued frames of every type enqueueFrame accepts, then posts an exit notice so that a
     * frame already waiting for its reply is abandoned.
     */
    public void clearPendingMessages() {
        if (opened == false) {
            return;
        }
        // ACK and NAK codes are skipped because enqueueFrame never queues them.
        for (byte code : Packet.TYPE_CODES) {
            if (code == 65 || code == 78) {
                continue;
            }
            if (sendHandler != null) {
                sendHandler.removeMessages(code);
            }
        }
        // wake up a send handler waiting for a reply
        if (notifyQueue != null) {
            int type = 3;
            notifyQueue.offer(new Notification(type, -1, -1, null), Long.MAX_VALUE);
        }
    }

    /**
     * Stops the threads in order: decoder, sender, receiver, player, then the listen looper. Each
     * join waits at most 10 seconds, and an interrupt during a join is only printed.
     */
    public void release() {
        if (decodeThread != null) {
            DebugLogger.getInstance().log(LOG_FILE, "ready release decodeThread");

            DecodeThread decode = decodeThread;
            if (decode.recordThread != null) {
                decode.recordThread.shutdown();
            }
            decode.stopped = true;
            decode.interrupt();
            try {
                decodeThread.join(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (sendThread != null) {
            DebugLogger.getInstance().log(LOG_FILE, "ready release sendThread");
            // Quitting the looper discards its pending messages, and exiting makes the message
            // being handled return once its wait ends.
            sendHandler.getLooper().quit();
            sendHandler.exiting = true;
            sendHandler.getLooper().getThread().interrupt();
            // wake up the send handler so that the send thread can exit
            notifyQueue.offer(new Notification(3, -1, -1, null), Long.MAX_VALUE);
            DebugLogger.getInstance().log(
                    LOG_FILE,
                    "curThreadID = " + sendHandler.getLooper().getThread().getId() + " name:"
                            + sendHandler.getLooper().getThread().getName());
            try {
                sendThread.join(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (recvThread != null) {
            DebugLogger.getInstance().log(LOG_FILE, "ready release recvThread");
            // The receive loop exits at its next check of exiting; its final exit notice goes to
            // notifyQueue after the send thread has already been stopped.
            recvThread.exiting = true;
            recvThread.interrupt();
            try {
                recvThread.join(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (playThread != null) {
            DebugLogger.getInstance().log(LOG_FILE, "ready release playThread");
            playThread.stopPlaying();
            playThread.shutdown();

            try {
                playThread.join(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The listen looper is quit without a join.
        if (listenThread != null) {
            DebugLogger.getInstance().log(LOG_FILE, "ready release listenThread");
            listenThread.getLooper().quit();
        }

        // Cleared so that a repeated release skips the already stopped decode, send, receive and
        // play threads.
        playThread = null;
        decodeThread = null;

        sendHandler = null;
        sendThread = null;
        recvThread = null;

        // Restores the music volume captured in initialize.
        if (audioManager != null)
            setMediaVolume(savedVolume);

        context = null;

        DebugLogger.getInstance().log(LOG_FILE, "ready wait listenThread quit");

        // decouple protocol listener with Interface listener
        synchronized (lock) {
            listener = null;
        }

        DebugLogger.getInstance().log(LOG_FILE, "release complete.");
    }

    /**
     * Builds the session and starts all threads; open calls release on any non-zero result, since
     * threads are already running by then.
     */
    public int initialize(AudioCommParam param, Context cx, Listener listener, CommMode mode) {

        context = cx;
        // The context must be non-null; open checks this before calling.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null)
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        synchronized (lock) {
            this.listener = listener;
        }

        if (CommMode.PRJ_COMM_MH == mode)
            commSession = CommSettingFactory.createMhSetting(param);
        else
            commSession = CommSettingFactory.createSetting(param);

        // Set before createProtocol and createProtocolHelper are called on the session.
        mainHandler = new CtrlRoutineHandler(Looper.getMainLooper());
        commSession.handler = mainHandler;

        playThread = commSession.createProtocol();

        decodeThread = commSession.createProtocolHelper();

        // Daemon threads do not keep the process alive.
        playThread.setDaemon(true);
        decodeThread.setDaemon(true);

        listenThread = new HandlerThread("Morgan.CCommController.ListenThread");
        listenThread.setDaemon(true);
        listenThread.start();
        // listenHandler exists before recvThread starts, since the receive loop posts to it.
        listenHandler = new ListenHandler(listenThread.getLooper());

        sendThread = new HandlerThread("Morgan.CCommController.SendThread");
        sendThread.setDaemon(true);
        sendThread.start();
        sendHandler = new SendHandler(sendThread.getLooper());
        // Thread priority -1 is slightly more favorable than the default of 0.
        android.os.Process.setThreadPriority(sendThread.getThreadId(), -1);

        recvThread = new RecvThread();
        recvThread.setDaemon(true);
        recvThread.start();

        playThread.prepare();

        playThread.start();
        decodeThread.start();

        // Returns -6 if the player did not become ready, -5 if there is no record thread or
        // recording could not resume, and 0 otherwise.
        if (false == playThread.isReady()) {
            return -6;
        }

        if (decodeThread.recordThread != null ? !decodeThread.recordThread.resumeRecording() : true) {
            return -5;
        }

        return 0;
    }

    /**
     * Throws IllegalArgumentException for a null listener or context. An already open controller
     * is closed first, and a failed initialize is released so that opened stays false.
     */
    public synchronized int open(AudioCommParam param, Context cx, Listener listener,
                                 CommMode mode) {
        if (listener == null || cx == null) {
            throw new IllegalArgumentException("CCommController : Open arguments are invalid ; listener=" + listener + " cx="
                    + cx);
        }
        if (opened) {
            // Force release the resources that were previous creaded if forget call close.
            close();
        }
        int code = initialize(param, cx, listener, mode);
        if (code == 0) {
            opened = true;
        } else {
            release();
            opened = false;
        }
        return code;
    }

    public synchronized void close() {
        if (!opened) {
            return;
        }
        release();
        opened = false;
    }

    public synchronized boolean isOpen() {
        return opened;
    }

    /**
     * Queues a frame for SendHandler and returns at once: 0 only means queued, -7 means not open,
     * -10 no headset, and -8 a type outside Packet.TYPE_CODES or ACK/NAK. Results arrive through
     * the listener.
     */
    public synchronized int enqueueFrame(byte mType, byte[] mData) {
        if (!isOpen()) {
            return -7;
        }

        if (isHeadsetConnected() == false) {
            return -10;
        }

        boolean itemReceived = false;
        for (byte code : Packet.TYPE_CODES) {
            if (code == mType && code != 65 && code != 78) {
                itemReceived = true;
                break;
            }
        }

        if (!itemReceived) {
            return -8;
        }

        byte[] ad = null;
        // The data is cloned so the caller may reuse its array while the frame waits in the queue.
        if (mData != null)
            ad = mData.clone();
        sendHandler.obtainMessage(mType, ad).sendToTarget();
        return 0;
    }

    /**
     * Cancels queued and in-flight frames before queuing, so only the newest frame is sent.
     */
    public synchronized int sendFrame(byte mType, byte[] mData) {
        cancelPending();
        return enqueueFrame(mType, mData);
    }

    /**
     * Builds the parameter frame: 10 fixed octets plus the device model name, capped at 64 octets
     * in total.
     */
    public synchronized int sendParameter() {
        byte[] ts = Build.MODEL.getBytes();
        int modelLen = ts.length;
        // The 10 fixed octets are the serial (1), four two-octet fields (send baud, receive baud,
        // voltage, frame length) and the CRC flag (1).
        int msgLen = 1/*SN*/ + 2 * 4 + 1/*Use CRC*/ + ts.length/*Model*/;
        // the whole message is limited to 64 octets
        if (msgLen > 64) {
            // Example: a 60-byte model gives msgLen 70 and downLen 6, so the name is cut to 54
            // bytes and msgLen becomes 64.
            int downLen = msgLen - 64;
            modelLen -= downLen;

            if (modelLen < 0) {
                DebugLogger.getInstance().log(LOG_FILE,
                        "SendParameter model len is negative!");
                return -3000;
            }
            msgLen -= downLen;
        }
        byte[] msg = new byte[msgLen];
        int messageIndex = 0;
        /*
         * Serial Number (1 octet) = 0, Send Baud Rate (2 octets), Recv Baud Rate (2
         * octets), Operating Voltage (2 octets), Use CRC (1 octet), Frame Length
         * (2 octets), Mobile Device Model Name (remaining octets)
         */
        // Serial Number(SN) for protocol --------------------
        msg[messageIndex++] = 0x00;

        // Send Baud Rate --------------------
        msg[messageIndex++] = (byte) ((commSession.sendBaudrate >> 8) & 0xFF);
        // Each 16-bit field is written high byte first; any higher bits are dropped.
        msg[messageIndex++] = (byte) (commSession.sendBaudrate & 0xFF);

        // Recv Baud Rate --------------------
        msg[messageIndex++] = (byte) ((commSession.recvBaudrate >> 8) & 0xFF);
        msg[messageIndex++] = (byte) (commSession.recvBaudrate & 0xFF);

        // Operating Voltage --------------------
        msg[messageIndex++] = (byte) ((commSession.voltage >> 8) & 0xFF);
        msg[messageIndex++] = (byte) (commSession.voltage & 0xFF);

        // Use CRC? --------------------
        msg[messageIndex++] = 1;

        // Frame Length --------------------
        msg[messageIndex++] = (byte) ((commSession.frameLength >> 8) & 0xFF);
        msg[messageIndex++] = (byte) (commSession.frameLength & 0xFF);

        // Mobile Model Name --------------------
        System.arraycopy(ts, 0, msg, messageIndex, modelLen);

        // Sent as type 80; the matched reply's payload reaches onParameter.
        return sendFrame((byte) 80, msg);
    }

    /**
     * Delegates to clearPendingMessages, which does nothing unless the controller is open.
     */
    public synchronized void cancelPending() {
        clearPendingMessages();
    }

    /**
     * Sets the music stream volume, falling back to single-step adjustments when the direct set
     * does not land; for example, a target of 15 read back as 12 gives three ADJUST_RAISE steps.
     * Flags 0 show no volume UI.
     */
    public final void setMediaVolume(int volumn) {
        if (audioManager == null)
            return;

        int successVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int count = 0;
        if (volumn == successVolumn) {
            return;
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumn, 0);

        successVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (successVolumn != volumn) {
            count = Math.abs(successVolumn - volumn);
            int dir = (successVolumn < volumn) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
            for (int i = 0; i < count; ++i) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, /* flag */0);
            }
        }

        // A remaining mismatch is only logged; callers get no result.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volumn) {
            DebugLogger.getInstance().log(LOG_FILE, "setMediaStreamVolumn fail." + volumn);
        }
    }

}
