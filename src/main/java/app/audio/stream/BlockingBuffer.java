package app.audio.stream;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Monitor-guarded queue; with capacity Integer.MAX_VALUE, offer never waits.
 */
public class BlockingBuffer<T> {
	
	public Queue<T> queue = new LinkedList<T>();
	
	public int capacity = Integer.MAX_VALUE;
	
	public synchronized T poll(long timeout) {

		while (queue.size() <= 0) {
			try {
				// wait for a time
				// either forever or untill timed out
				long startTime = System.currentTimeMillis();
				// Timeout 0 waits forever; otherwise the timeout restarts after each wakeup that
				// finds the queue still empty.
				this.wait(timeout);
				
				// If we waited long enough, leave
				// Otherwise the loop will refresh us
				if (timeout != 0 && ((System.currentTimeMillis() - startTime) >= timeout)) {
					return null;
				}
			}
			catch (InterruptedException e) {
				// interrupted but not notified
				if (queue.size() <= 0) {
					// An interrupt returns null only when nothing is queued.
					return null;
				}
				else {
					break;
				}
			}
		}

		T result = queue.poll();
		
		notify();
		
		return result;
	}
	
	public synchronized void clear() {
		queue.clear();
		// Wakes one waiter after clearing; a poll that has not timed out keeps waiting.
		notify();
	}
	
	public synchronized boolean offer(T data, long timeout) {

		while (queue.size() >= capacity) {
			try {
				// wait for a time
				long startTime = System.currentTimeMillis();
				this.wait(timeout);

				// If we waited long enough, then leave
				if (timeout != 0 && ((System.currentTimeMillis() - startTime) >= timeout)) {
					return false;
				}
			}
			catch (InterruptedException e) {
				// interrupted but not notified
				if (queue.size() >= capacity) {
					return false;
				}
				else {
					break;
				}
			}
		}

		// Attempt to offer()
		if (!queue.offer(data)) {
			return false;
		}
		
		notify();
		return true;
	}
	
	public synchronized int size() {
		return queue.size();
	}
}
