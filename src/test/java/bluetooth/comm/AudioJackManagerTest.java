package bluetooth.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import sim.audio.AudioJackRig;
import sim.audio.SimulatedCommReader;

/** The audio-jack manager that createManager(AUDIOJACK) hands out, against a simulated reader. */
@RunWith(RobolectricTestRunner.class)
public class AudioJackManagerTest {

    SimulatedCommReader reader = new SimulatedCommReader(null);
    AudioJackRig rig;
    CommunicationManagerBase manager;
    volatile byte[] received;

    final CommCallback callback = new CommCallback() {
        public void onSendOk() { }
        public void onReceive(byte[] data) { received = data; }
        public void onTimeout() { }
        public void onError(int errorCode, String message) { }
    };

    static final List<Byte> VERSION = Arrays.asList((byte) 0x00, (byte) 0x01);

    @Before
    public void setUp() {
        AudioJackManager.instance = null;
        rig = new AudioJackRig(reader);
        manager = CommunicationManagerBase.createManager(CommunicationManagerBase.DeviceType.AUDIOJACK, rig.context);
    }

    @After
    public void tearDown() {
        manager.release();
        rig.detach();
    }

    @Test
    public void opensAndExchangesACommand() {
        assertEquals(0, manager.openDevice2(null, callback, CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE));
        assertTrue(manager.isConnected());
        assertEquals(0, manager.exchangeData(VERSION, 10000, callback));
        assertTrue(AudioJackRig.await(() -> received != null, 20000));
        assertArrayEquals("SIM-AJ 1.0\u0090\u0000".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), received);
        manager.release();
        assertFalse(manager.isConnected());
        assertEquals(-7, manager.exchangeData(VERSION, 1000, callback));
    }
}
