/*
 * Tests the BBPOS reader against a simulated swiper behind an audio-jack rig. Each test connects
 * through initReader and waits for the status handler to report "connected", since initReader
 * returns before the link is up. Commands are driven the way the reader runs them: the test sets a
 * handler field, adds a CommandType to commandQueue and calls processNextCommand. Results are read
 * from that handler once the reader has answered. The swiper singleton is cleared before each test
 * and the reader is released after it, so no swiper carries over from one test to the next.
 */
package app.reader.bbpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import device.callback.ReaderCallback;
import device.protocol.CommandType;
import device.protocol.EmvTag;
import device.protocol.ErrorCode;
import device.protocol.ResponseCode;
import sim.audio.AudioJackRig;
import sim.audio.SimulatedSwiper;

/** The BBPOS audio-jack swiper: KSN, card swipe, stop, errors and release on a simulated swiper. */
@RunWith(RobolectricTestRunner.class)
public class BbposReaderTest {

    static final String TRACK1 = "%B4111111111111111^DOE/JANE^2512101?";
    static final String TRACK2 = "4111111111111111=25121010000000000000";

    SimulatedSwiper swiper = new SimulatedSwiper();
    AudioJackRig rig;
    BbposReader reader = new BbposReader();
    /**
     * Holds, in arrival order, the events the status handler receives: "connected", "disconnected"
     * or "error " followed by the message.
     */
    final List<String> status = new ArrayList<>();
    final DeviceStatusHandler statusHandler = new DeviceStatusHandler() {
        public void onConnected() { status.add("connected"); }
        public void onDisconnected() { status.add("disconnected"); }
        public void onError(String message) { status.add("error " + message); }
    };

    static class Answer implements ReaderCallback {
        final List<ProgressMessage> progress = new ArrayList<>();
        /**
         * Volatile because the reader stores the answer on its own thread while the test thread
         * polls it in await.
         */
        volatile Map<EmvTag, Object> response;
        public void onProgress(ProgressMessage p, String data) { progress.add(p); }
        public void onResponse(Map<EmvTag, Object> values) { response = values; }
    }

    @Before
    public void setUp() {
        // Clears the static controller so that this test's initReader does not reuse a swiper left
        // over from an earlier test.
        SwiperController.instance = null;
        rig = new AudioJackRig(swiper);
    }

    @After
    public void tearDown() {
        // Tests that never connect leave swiper null, and releaseDisconnects has already released
        // the reader, so release runs only when a swiper is still held.
        if (reader.swiper != null) {
            reader.release(() -> { });
        }
        rig.detach();
    }

    void connect() {
        assertTrue(reader.initReader(rig.context, statusHandler));
        // The connection arrives asynchronously through the status handler, so the test polls for
        // up to 20 s instead of relying on initReader's return value.
        assertTrue(AudioJackRig.await(() -> status.contains("connected"), 20000));
    }

    Answer waitForSwipe() {
        Answer answer = new Answer();
        reader.swipeHandler = answer;
        reader.commandQueue.add(CommandType.WaitForMagneticCardSwipe);
        reader.processNextCommand();
        // Waits until the simulated swiper is armed and the handler has seen WaitingforCardSwipe,
        // so a swipe made after this returns is not lost.
        assertTrue(AudioJackRig.await(() -> swiper.armed && answer.progress.contains(ProgressMessage.WaitingforCardSwipe), 20000));
        return answer;
    }

    @Test
    public void initReaderFindsTheSwiperAndReadsItsKsn() {
        Answer ksn = new Answer();
        // Both fields are set before connecting, and no command is queued afterwards, so the KSN
        // answer is expected to reach ksn as a result of connecting alone.
        reader.currentCommand = CommandType.RetrieveKSN;
        reader.ksnHandler = ksn;
        connect();
        assertTrue(AudioJackRig.await(() -> ksn.response != null, 5000));
        assertEquals(ResponseCode.Success, ksn.response.get(EmvTag.ResponseCode));
        assertEquals("FFFF9876543210E00001", ksn.response.get(EmvTag.KSN));
    }

    @Test
    public void cardSwipeIsDecoded() {
        connect();
        Answer answer = waitForSwipe();
        assertTrue(swiper.swipe(TRACK1, TRACK2));
        assertTrue(AudioJackRig.await(() -> answer.response != null, 20000));
        Map<EmvTag, Object> card = answer.response;
        assertEquals(ResponseCode.Success, card.get(EmvTag.ResponseCode));
        // The PAN comes back masked, keeping the first six and last four digits of the track's
        // 4111111111111111.
        assertEquals("411111XXXXXX1111", card.get(EmvTag.PAN));
        assertEquals("2512", card.get(EmvTag.CardExpDate));
        assertEquals("DOE/JANE", card.get(EmvTag.CardHolderName));
        // This is one past the KSN read at connect (…00001 there, …00002 here).
        assertEquals("FFFF9876543210E00002", card.get(EmvTag.KSN));
        assertTrue(answer.progress.contains(ProgressMessage.SwipeDetected));
    }

    @Test
    public void stopEndsTheWait() {
        connect();
        Answer answer = waitForSwipe();
        reader.commandQueue.add(CommandType.StopWaitingForMagneticCardSwipe);
        reader.processNextCommand();
        assertTrue(AudioJackRig.await(() -> answer.response != null, 20000));
        assertEquals(ErrorCode.ReaderInterrupted, answer.response.get(EmvTag.ErrorCode));
    }

    @Test
    public void unreadableSwipeIsADecodeError() {
        connect();
        Answer answer = waitForSwipe();
        assertTrue(swiper.swipe(null, "4111;damaged"));
        assertTrue(AudioJackRig.await(() -> answer.response != null, 20000));
        assertEquals(ErrorCode.G4X_DECODE_SWIPE_FAIL, answer.response.get(EmvTag.ErrorCode));
    }

    @Test
    public void swipeWaitTimesOut() {
        connect();
        reader.swiper.c(0.5);
        Answer answer = new Answer();
        reader.swipeHandler = answer;
        reader.commandQueue.add(CommandType.WaitForMagneticCardSwipe);
        reader.processNextCommand();
        // No swipe is made, so the answer is expected to carry ReaderTimeout.
        assertTrue(AudioJackRig.await(() -> answer.response != null, 20000));
        assertEquals(ErrorCode.ReaderTimeout, answer.response.get(EmvTag.ErrorCode));
    }

    @Test
    public void silentJackIsNotASwiper() {
        swiper.plugged = false;
        assertTrue(reader.initReader(rig.context, statusHandler));
        assertTrue(AudioJackRig.await(() -> status.contains("error Connected Device is not G4x"), 20000));
        // The first status event is "disconnected"; the "not G4x" error follows it.
        assertEquals("disconnected", status.get(0));
    }

    @Test
    public void commandWithoutSwiperFails() {
        Answer answer = new Answer();
        reader.swipeHandler = answer;
        reader.commandQueue.add(CommandType.WaitForMagneticCardSwipe);
        reader.processNextCommand();
        // No await is needed here: with no swiper, the error answer is already present when
        // processNextCommand returns.
        assertEquals(ErrorCode.ReaderNotInitialized, answer.response.get(EmvTag.ErrorCode));
    }

    @Test
    public void unplugDisconnectsAndDropsQueuedCommands() {
        connect();
        waitForSwipe();
        reader.commandQueue.add(CommandType.WaitForMagneticCardSwipe);
        // A second wait is queued behind the active one, and the expected empty queue after
        // unplugging shows that it was dropped.
        rig.unplug();
        assertTrue(AudioJackRig.await(() -> status.contains("disconnected"), 5000));
        assertTrue(reader.commandQueue.isEmpty());
    }

    @Test
    public void releaseDisconnects() {
        connect();
        boolean[] done = {false};
        // The assertion right after release shows that release runs its callback before returning;
        // the one-element array lets the lambda change the flag.
        reader.release(() -> done[0] = true);
        assertTrue(done[0]);
        assertNull(reader.swiper);
        assertEquals("disconnected", status.get(status.size() - 1));
    }
}
