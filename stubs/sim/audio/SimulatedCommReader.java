package sim.audio;

import com.landicorp.robert.comm.decode.SquareDecode;

import app.audio.stream.Packet;
import app.audio.stream.PacketBuffer;
import audio.comm.decoder.Encoder;
import audio.comm.setting.AudioCommParam;
import audio.comm.setting.CommSetting;

import java.util.Arrays;

/**
 * A simulated audio-jack reader speaking the framed protocol of comm.control.CommController. It
 * decodes what the app plays with SquareDecode, reassembles packets with the project's
 * PacketBuffer, acknowledges data frames ('A', sequence + 1) and answers them, and answers
 * parameter, cancel and stop frames with a frame of the same type; its replies are packetized with
 * PacketBuffer and encoded with the project's encoder (CommSetting.createAudioDecoder).
 * <p>
 * Its firmware answers from its own state; commands are CLA INS [data]:
 * 00 01 version text; 00 02 exchange counter (4 bytes); 00 03 data: XOR of the data;
 * otherwise status 6D 00. Answers end with status 90 00. mute makes it hear but not answer;
 * corrupt damages the data frames it sends.
 */
public class SimulatedCommReader extends AudioJackDevice {

    public static final String VERSION = "SIM-AJ 1.0";

    public final CommSetting listenSetting;
    public final CommSetting talkSetting;
    public final SquareDecode decoder = new SquareDecode();
    public final Encoder encoder;
    public final PacketBuffer received = new PacketBuffer();
    public final PacketBuffer outgoing = new PacketBuffer();
    public int exchanges = 0;
    public volatile boolean mute = false;
    public volatile boolean corrupt = false;
    public byte[] lastCommand;

    /** param: the parameters the app opens the channel with (null for the defaults). */
    public SimulatedCommReader(AudioCommParam param) {
        listenSetting = new CommSetting(param);
        // it receives at the app's send rate and sends at the app's receive rate
        listenSetting.recvBaudrate = listenSetting.sendBaudrate;
        listenSetting.recvSampleRate = listenSetting.sendSampleRate;
        decoder.setConfig(listenSetting);
        talkSetting = new CommSetting(param);
        talkSetting.sendBaudrate = talkSetting.recvBaudrate;
        talkSetting.sendSampleRate = talkSetting.recvSampleRate;
        encoder = talkSetting.createAudioDecoder();
        outgoing.sequence = 100;
        received.sequence = -1;
    }

    @Override
    protected synchronized void onAudio(short[] samples) {
        if (decoder.decode(samples) <= 0) {
            return;
        }
        byte[] bytes;
        while ((bytes = decoder.getDecodedData()) != null) {
            onPacket(new Packet(bytes));
        }
    }

    public void onPacket(Packet packet) {
        if (packet.type == Packet.TYPE_ACK || packet.type == Packet.TYPE_NACK) {
            return;
        }
        int rc = received.addPacket(packet);
        if (rc != Packet.PACKET_NOERROR) {
            return;
        }
        byte[] data = joined();
        if (mute) {
            return;
        }
        if (packet.type == Packet.TYPE_DATA) {
            send(Packet.TYPE_ACK, (short) (packet.seq + 1), null);
            lastCommand = data;
            send(Packet.TYPE_DATA, outgoing.sequence, firmware(data));
        } else {
            send(packet.type, outgoing.sequence, data.length == 0 ? null : data);
        }
    }

    public byte[] joined() {
        int total = 0;
        for (Packet p : received.packets) {
            total += p.data == null ? 0 : p.data.length;
        }
        byte[] out = new byte[total];
        int offset = 0;
        for (Packet p : received.packets) {
            if (p.data != null) {
                System.arraycopy(p.data, 0, out, offset, p.data.length);
                offset += p.data.length;
            }
        }
        received.packets.clear();
        return out;
    }

    public byte[] firmware(byte[] command) {
        exchanges++;
        byte[] body;
        if (command.length >= 2 && command[0] == 0 && command[1] == 1) {
            body = VERSION.getBytes();
        } else if (command.length >= 2 && command[0] == 0 && command[1] == 2) {
            body = new byte[] {(byte) (exchanges >> 24), (byte) (exchanges >> 16), (byte) (exchanges >> 8), (byte) exchanges};
        } else if (command.length >= 2 && command[0] == 0 && command[1] == 3) {
            body = new byte[] {Packet.xorChecksum(command, 2, command.length - 2)};
        } else {
            return new byte[] {0x6D, 0x00};
        }
        byte[] out = Arrays.copyOf(body, body.length + 2);
        out[body.length] = (byte) 0x90;
        return out;
    }

    public void send(byte type, short seq, byte[] data) {
        short own = outgoing.sequence;
        outgoing.packetSize = talkSetting.frameLength;
        outgoing.sequence = seq;
        int count = outgoing.packetize(type, data);
        for (int i = 0; i < count; i++) {
            byte[] raw = outgoing.getPacket(i).toBytes().clone();
            if (corrupt && type == Packet.TYPE_DATA && raw.length > 8) {
                // a damaged line: the first data byte is flipped after the checksum was made
                raw[6] ^= 0x01;
            }
            short[] samples = new short[encoder.getEncodedLength(raw)];
            encoder.encode(samples, 0, raw, raw.length);
            answer(samples);
        }
        if (type == Packet.TYPE_ACK) {
            // an acknowledgement carries the app's sequence and leaves the reader's own
            outgoing.sequence = own;
        } else if (data == null) {
            outgoing.sequence = (short) (seq + 1);
        }
    }
}
