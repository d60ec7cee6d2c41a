/*
 * Captures mono 16-bit PCM from AudioRecord, one frame of minBufferSize samples at a time, and
 * queues each full frame in pcmQueue. The thread starts paused and waits on its own monitor.
 * resumeRecording starts the recorder, retrying up to timeoutMs, then clears paused and wakes the
 * loop. pause and shutdown set flags and then enter the monitor, which run gives up only while
 * waiting or after it ends. So they return only once the loop has reached its wait or finished.
 */
package app.audio.stream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import audio.comm.setting.CommSetting;
import app.log.DebugLogger;

import java.util.Date;

public class RecordThread extends Thread {
	public int sampleRate = 44100;
	/**
	 * Used as a multiplier on the AudioRecord buffer size, not as a channel mask; recording always
	 * uses CHANNEL_IN_MONO.
	 */
	public int channelConfig = 4;
	public int bufferSize = 0;
	public AudioRecord audioRecord = null;
	/**
	 * Copied from bufferSize and used as the sample count of each queued frame.
	 */
	public int minBufferSize = 0;

	public BlockingBuffer<short[]> pcmQueue = new BlockingBuffer<short[]>();

	// signal for stop
	public boolean stopRequested = false;
	public volatile boolean paused = true;
	
	// timeout is 3 seconds by default
	public long timeoutMs = 3000;

	public Handler handler = null;

	/**
	 * Only releaseAudioRecord synchronizes on this lock.
	 */
	public Object audioLock = new Object();
	public Object pauseLock = new Object();
	
	// configure audio source
	public int audioSource = MediaRecorder.AudioSource.MIC;

	public RecordThread(CommSetting config) {
		this.sampleRate = config.recvSampleRate;
		this.channelConfig = config.recvAudioChannel;
		this.handler = config.handler;
		
		// configure audio source
		int source = config.audioSource;
		
		// Any source not listed falls back to MIC.
		switch (source) {
		case MediaRecorder.AudioSource.DEFAULT:
		case MediaRecorder.AudioSource.MIC:
		case MediaRecorder.AudioSource.VOICE_UPLINK:
		case MediaRecorder.AudioSource.VOICE_DOWNLINK:
		case MediaRecorder.AudioSource.VOICE_CALL:
		case MediaRecorder.AudioSource.CAMCORDER:
		case MediaRecorder.AudioSource.VOICE_RECOGNITION:
			// valid sources
			this.audioSource = source;
			break;
		default:
			this.audioSource = MediaRecorder.AudioSource.MIC;
			break;
		}
	}

	@Override
	public void run() {
		synchronized (this) {
		super.run();

		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			
			// The recorder is created here but not started; blockForStart starts it when
			// resumeRecording is called.
			initAudioRecord();
						
			while (true) {
				
				// When paused, stop recording and wait to be resumed
				if (paused) {
					// Stopping and clearing on pause keeps frames recorded before the pause from
					// reaching the decoder after resume.
					stopAudioRecord();
					
					if (pcmQueue != null) {
						pcmQueue.clear();
					}
					
					// Woken by notify from resumeRecording or by the interrupt from shutdown; wait
					// releases the monitor that pause and shutdown are waiting for.
					try {
						// wait on this itself
						this.wait();
					}
					catch (InterruptedException e) {
						// check if we are stopping
						if (stopRequested) {
							break;
						}
					}
				}
				
				if (stopRequested) {
					break;
				}
				
				int loadFrame = minBufferSize;
				short[] nextFrame = new short[loadFrame];
				
				int readCount;
				int bufOffset = 0;
				
				// Fill a whole frame unless reading fails
				do {
					// Reads continue until the frame is full. Example: with 1024 samples wanted,
					// reads of 600 then 424 move loadFrame 1024 to 424 to 0 and bufOffset 0 to 600
					// to 1024.
					readCount = audioRecord.read(
							nextFrame, 
							bufOffset, 
							loadFrame);

					if (readCount == AudioRecord.ERROR_INVALID_OPERATION
							|| readCount == AudioRecord.ERROR_BAD_VALUE
							|| readCount == 0) {
						break;
					}
					
					loadFrame -= readCount;
					// After the loop readCount is the last read's result, so a frame is queued
					// only when that read returned samples; a frame cut off by an error or a zero
					// read is dropped.
					bufOffset += readCount;
				} while (loadFrame > 0);

				// Check what to do
				if (readCount > 0) {
					// Wait forever on queue
					this.pcmQueue.offer(nextFrame, Long.MAX_VALUE);
				}
				else if (!paused && !stopRequested) {
					// Report the failed read
					if (handler != null) {
						// Reached only when reading failed while recording should continue; the
						// handler gets ERROR_INVALID_OPERATION as the message code before the
						// recorder is rebuilt.
						handler.obtainMessage(AudioRecord.ERROR_INVALID_OPERATION, 
								0, 0, (Object) null).sendToTarget();
					}
					
					// Restart audio record
					releaseAudioRecord();
					// releaseAudioRecord sets audioRecord to null, so this start returns false and
					// the recorder is rebuilt by initAudioRecord before starting again.
					if (!startAudioRecord()) {
						releaseAudioRecord();
						initAudioRecord();
						startAudioRecord();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// When we are done, we are cleaning
			cleanup();
		}
		}
	}

	public boolean resumeRecording() {
		synchronized (this.pauseLock) {
			
			if (this.paused) {
				// Getting the monitor means the loop is in its wait, so the notify below reaches
				// it.
				synchronized (this) {	
					if (blockForStart(timeoutMs)) {
						this.paused = false;
						this.notify();

						// give a little time for recording to start
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
						return true;
					}
					else {
						// Report that recording could not be started
						if (handler != null) {
							// ERROR_BAD_VALUE is used as the message code for a start that timed
							// out or was stopped.
							handler.obtainMessage(AudioRecord.ERROR_BAD_VALUE, 
								0, 0, (Object) null).sendToTarget();
						}
					}
					
				}
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Tries the current recorder once, then rebuilds and retries until it starts, timeoutMs
	 * passes, or a stop is requested; for example, with 3000 it gives up after about three seconds
	 * of failures.
	 */
	public boolean blockForStart(long timeoutMs) {
		
		if (!startAudioRecord()) {
			releaseAudioRecord();
			Date now = new Date();
			// We will still timeout
			// AND still return false if the thread is killed
			
			do {
				releaseAudioRecord();
				initAudioRecord();
				
				if (startAudioRecord()) {
					return true;
				}
				
				long elapsed = (new Date()).getTime() - now.getTime();
				if (elapsed >= timeoutMs) {
					DebugLogger.getInstance().log("I-RecordThread.txt", 
							"blockForStartAudioRecord Timeout :" + timeoutMs);
					return false;
				}
			} while (!stopRequested);
			
			return false;
		}
		
		return true;
	}

	// kill the whole thread
	public void shutdown() {
		// Pausing first makes the loop stop recording; the interrupt then wakes its wait so it can
		// see stopRequested.
		this.pause();
		
		stopRequested = true;
		interrupt();
		
		// Wait until the recording loop releases the monitor
		synchronized (this) {
			return;
		}
	}

	public boolean pause() {
		synchronized (this.pauseLock) {
			if (!this.paused) {
				// The flag only takes effect at the loop's next pass; a read in progress finishes
				// first.
				this.paused = true;
			}
			
			synchronized (this) {
				// Wait until the recording loop releases the monitor
			}
			
			return true;
		}
	}
	
	public void initAudioRecord() {
		try {
			// The buffer is the platform minimum times channelConfig, so a value of 4 gives four
			// times the minimum. On an exception audioRecord keeps its previous value.
			bufferSize = AudioRecord.getMinBufferSize(
				this.sampleRate, 
				AudioFormat.CHANNEL_IN_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
			minBufferSize = bufferSize;
			audioRecord = new AudioRecord(
					audioSource, sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 
					bufferSize * this.channelConfig);
		}
		catch (Exception e) {
			DebugLogger.getInstance().log("I-RecordThread.txt", 
					"RecordThread : initForAudioRecord exception :" + e.toString());
			e.printStackTrace();
		}
	}
	
	public void cleanup() {
		releaseAudioRecord();

		if (pcmQueue != null) {
			pcmQueue.clear();
		}
	}

	public void releaseAudioRecord() {
		synchronized (this.audioLock) {
		try {
					if (audioRecord != null) {
						stopAudioRecord();
						audioRecord.release();
						// Set to null so later startAudioRecord calls return false until
						// initAudioRecord runs.
						audioRecord = null;
					}
			} catch (Exception e) {
				DebugLogger.getInstance().log("I-RecordThread.txt", 
					"RecordThread : releaseAudioRecord exception:" + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public boolean startAudioRecord() {
		try {
			// Returns true if already recording or if startRecording took effect; returns false
			// for a null or uninitialized recorder or any exception.
			if (audioRecord != null) {
				// Already recording
				if (audioRecord.getRecordingState() 
						== AudioRecord.RECORDSTATE_RECORDING) {
					return true;
				}

				try {
					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						audioRecord.startRecording();
					
						// Check if recording started
						if (audioRecord.getRecordingState() 
								== AudioRecord.RECORDSTATE_RECORDING) {
							return true;
						}
					}
				}
				catch (IllegalStateException e) {
					DebugLogger.getInstance().log("I-RecordThread.txt", 
						"startForAudioRecord start Exception:" + e.toString());
					e.printStackTrace();
				}
				
				return false;
			}
		}
		catch (Exception e) {
			DebugLogger.getInstance().log("I-RecordThread.txt", 
					"RecordThread : startForAudioRecord exception :" + e.toString());
			e.printStackTrace();
		}
		return false;
	}

	public void stopAudioRecord() {
		try {
			// stop is only called on an initialized recorder; a state error is logged and ignored.
			if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
				try {
					audioRecord.stop();
				}
				catch (IllegalStateException e) {
					DebugLogger.getInstance().log("I-RecordThread.txt", 
							"audioRecord stop fail,state is wrong :" + e.toString());
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			DebugLogger.getInstance().log("I-RecordThread.txt", 
					"RecordThread : stopAudioRecord exception :" + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void start() {
		// Paused is set before starting so the loop goes straight to its wait until
		// resumeRecording.
		this.stopRequested = false;
		// Start in paused mode
		this.paused = true;

		super.start();
	}
}
