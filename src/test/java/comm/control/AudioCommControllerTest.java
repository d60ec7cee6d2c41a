/*
 * Drives AudioCommController's audio channel against SimulatedCommReader through AudioJackRig,
 * which routes the app's AudioTrack writes to the simulated reader and feeds its replies into
 * AudioRecord reads. Listener callbacks land in blocking queues that each test polls with a
 * timeout. The reader's mute and corrupt flags produce the error paths.
 */
package comm.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sim.audio.AudioJackRig;
import sim.audio.SimulatedCommReader;

/** The audio channel of CommController / AudioCommController against a simulated reader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCommControllerTest {

    /**
     * The reader records the last command it received and can be set to stay silent or to damage
     * its replies.
     */
    SimulatedCommReader reader = new SimulatedCommReader(null);
    AudioJackRig rig;
    AudioCommController controller = new AudioCommController();
    final LinkedBlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Only errors, data, plug events and send notifications are queued; the other callbacks are
     * ignored.
     */
    final CommController.Listener listener = new CommController.Listener() {
        public void onError(int errcode, String errmsg) { errors.add(errcode); }
        public void onMessage(byte[] d) { }
        public void onData(byte[] d) { data.add(d); }
        public void onDevicePlugged() { events.add("plugged"); }
        public void onDeviceUnplugged() { events.add("unplugged"); }
        public void onCancel(byte[] d) { }
        public void onSend(byte flags) { events.add("sent " + (char) flags); }
        public void onParameter(byte[] d) { }
        public void onShutDown(byte[] d) { }
    };

    @Before
    public void setUp() {
        // A new rig per test installs the audio shadows and turns the wired headset on, which
        // sendData needs in order to send.
        rig = new AudioJackRig(reader);
        assertEquals(0, controller.open(null, rig.context, listener, CommController.CommMode.PRJ_COMM_F2F));
    }

    @After
    public void tearDown() {
        controller.close();
        // Detaching removes the track listener and the record source, so the next test's rig
        // starts from nothing.
        rig.detach();
    }

    @Test
    public void exchangesACommandWithTheReader() throws Exception {
        assertEquals(0, controller.sendData(new byte[] {0x00, 0x03, 0x11, 0x22, 0x47}));
        byte[] reply = data.poll(20, TimeUnit.SECONDS);
        // The simulated reader answers with the XOR of the command's last three bytes, 0x11 ^ 0x22
        // ^ 0x47 = 0x74, followed by 0x90, 0x00.
        assertArrayEquals(new byte[] {0x11 ^ 0x22 ^ 0x47, (byte) 0x90, 0x00}, reply);
        assertArrayEquals(new byte[] {0x00, 0x03, 0x11, 0x22, 0x47}, reader.lastCommand);
        // onSend reports its flags byte as a character, so the frame was sent with flags 'D'
        // (0x44).
        assertEquals("sent D", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void withoutHeadsetNothingIsSent() {
        // Only the headset state changes, with no broadcast, so sendData refuses at once with -10.
        rig.setHeadset(false);
        assertEquals(-10, controller.sendData(new byte[] {0x00, 0x01}));
    }

    @Test
    public void unplugReportsNoDevice() throws Exception {
        rig.unplug();
        assertEquals(Integer.valueOf(-10), errors.poll(5, TimeUnit.SECONDS));
        assertEquals("unplugged", events.poll(5, TimeUnit.SECONDS));
        assertEquals(-10, controller.sendData(new byte[] {0x00, 0x01}));
    }

    @Test
    public void unansweredFrameTimesOut() throws Exception {
        reader.mute = true;
        // With no resends allowed, the first unanswered frame ends the exchange and -2 is reported
        // through onError.
        controller.sendHandler.maxResends = 0;
        assertEquals(0, controller.sendData(new byte[] {0x00, 0x01}));
        assertEquals(Integer.valueOf(-2), errors.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void damagedReplyIsADecodeError() throws Exception {
        reader.corrupt = true;
        assertEquals(0, controller.sendData(new byte[] {0x00, 0x01}));
        assertEquals(Integer.valueOf(-11), errors.poll(20, TimeUnit.SECONDS));
        assertTrue(data.isEmpty());
    }

    @Test
    public void releaseClosesTheChannel() {
        controller.close();
        assertFalse(controller.isOpen());
        assertEquals(-7, controller.sendData(new byte[] {0x00, 0x01}));
        // Reopening after close returns 0, so close leaves the controller reusable; tearDown then
        // closes it again.
        assertEquals(0, controller.open(null, rig.context, listener, CommController.CommMode.PRJ_COMM_F2F));
    }
}
