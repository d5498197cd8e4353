package PelveBex;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes that a listener received and sent.
 */
final class Statistics {

	private final AtomicLong receivedBytes = new AtomicLong();
	private final AtomicLong sentBytes = new AtomicLong();

	final void addReceivedBytes(int count) {
		receivedBytes.addAndGet(count);
	}

	final void addSentBytes(int count) {
		sentBytes.addAndGet(count);
	}

}
