/*
 * Pulls PCM frames from a RecordThread's queue, runs each through the config's decoder, and pushes
 * every decoded byte array into decodedQueue for readers. start creates the recorder if needed and
 * starts it before this thread. When the loop ends, releaseResources shuts the recorder down and
 * clears the decoded queue.
 */
package app.audio.stream;

import audio.comm.setting.CommSetting;
import audio.comm.signal.Decoder;
import app.log.DebugLogger;
import app.log.ExternalLogWriter;
import com.common.util.data.text.hex.HexUtil;

import java.util.LinkedList;
import java.util.Queue;

// Decode is always running
// We just take whatever we get and decode it
public class DecodeThread extends Thread {

	public CommSetting config;
	
	public RecordThread recordThread = null;
	public boolean stopped = false;

	public BlockingBuffer<byte[]> decodedQueue = new BlockingBuffer<byte[]>();

	public Decoder decoder = null;

	/**
	 * dumpPcm writes this queue's frames to a file, or discards them when PCM logging is off.
	 */
	public Queue<short[]> pcmQueue = new LinkedList<short[]>();

	public DecodeThread(CommSetting config) {
		// store config locally
		this.config = config;

		this.decoder = config.createSignalDecoder();
	}
	
	/**
	 * Release our buffers
	 */
	public void releaseBuffers() {

		if (recordThread != null) {
			if (recordThread.pcmQueue != null) {
				recordThread.pcmQueue.clear();
			}
		}

		if(this.decodedQueue!=null) {
			this.decodedQueue.clear();
		}

		if (decoder != null) {
			decoder.setConfig(config);
		}
	}

	@Override
	public void run() {
		// The monitor is held for the whole run, so other code synchronizing on this object,
		// including start, waits until decoding ends.
		synchronized (this) {
			super.run();
			try {
				// Clears stale frames and decoded output and resets the decoder to the config
				// before the first read.
				releaseBuffers();
				while (!stopped) {
					// wait for recordThread
					short[] pcm = recordThread.pcmQueue.poll(Long.MAX_VALUE);

					// A null frame comes from a poll that was interrupted while the queue was
					// empty; the loop then re-checks stopped.
					if (pcm != null) {
						DebugLogger.getInstance().logBytes(
								"DecodeThread_RecordFile.pcm", 
								HexUtil.toBytes(pcm), true);

						int decoded = decoder.decode(pcm);
						
						if (decoded > 0) {
							// There is a decode event
							// attempt to read from decoder
							byte[] data;
							
							// One decode call can finish more than one block, so results are
							// drained until the decoder returns null.
							while ((data = decoder.getDecodedData()) != null) {
								// The queue's capacity stays at Integer.MAX_VALUE unless changed
								// elsewhere, so this offer does not wait.
								decodedQueue.offer(data, Long.MAX_VALUE);
								
								DebugLogger.getInstance().log(
									"I-DecodeThread.txt", "Decode complete,length:" + data.length);
								DebugLogger.getInstance().log(
									"I-DecodeThread.txt", 
									"Decode Stream:"
										+ HexUtil.toHexString(data, true));

								dumpPcm(pcmQueue, "SUCCESS");
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				releaseResources();
			}
		}
	}

	public void dumpPcm(Queue<short[]> pcmQueue, String tag) {

		// Only care if we are logging pcm data
		if ((DebugLogger.getInstance().getFlags() & 6) == 0) {
			// When neither flag bit in mask 6 is set, the frames are discarded instead of written.
			this.pcmQueue.clear();
			return;
		}

		// We dump each one
		String filename = "DecodeThread_RecordFile_" + tag + "_"
				+ System.currentTimeMillis() + ".pcm";
		
		// The file name is fixed before the loop, so all frames from one call go into one file.
		while (pcmQueue.size() > 0) {
			// Need to get bytes
			byte[] pcm = HexUtil.toBytes(pcmQueue.poll());
			
			ExternalLogWriter.writeBytes(filename, pcm);
		}
	}

	public final void releaseResources() {
		if (recordThread != null) {
			// shutdown pauses the recorder, sets its stop flag and interrupts its wait.
			recordThread.shutdown();
		}

		if (decodedQueue != null) {
			decodedQueue.clear();
		}
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public synchronized void start() {
		// Set stopped to "false"
		this.stopped = false;

		if (recordThread == null) {
			recordThread = new RecordThread(config);
			// Daemon, so the recorder does not keep the process alive on its own.
			recordThread.setDaemon(true);
		}

		// The RecordThread must be started
		recordThread.start();
		super.start();
	}
}
