package com.braneto.android.stream;

import com.braneto.android.util.BublUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A background thread continuously enqueues incoming packets from the connection.
 * Dequeuing returns null when no packet is available.
 */
public class BublRTPQueue {
	protected Deque<BublRTPPacket> queue = new ArrayDeque<BublRTPPacket>();
	protected Lock lock = new ReentrantLock();

	/**
	 * this packet should never change data once it is enqueued
	 */
	public void queuePacket(BublRTPPacket packet) {
		if (packet != null) {
			lock.lock();
			queue.add(packet);
			lock.unlock();
		}
	}

	public BublRTPPacket dequeuePacket() {
		lock.lock();
		BublRTPPacket packet = queue.poll();
		lock.unlock();
		return packet;
	}

	public void clear() {
		lock.lock();
		queue.clear();
		lock.unlock();
	}

	/**
	 * Waits up to 10 ms for the lock; returns null if it could not be acquired or the queue is empty.
	 */
	public BublRTPPacket tryDequeuePacket() throws InterruptedException {
		BublRTPPacket packet = null;
		if (lock.tryLock(10, TimeUnit.MILLISECONDS)) {
			packet = queue.poll();
			lock.unlock();
		}
		return packet;
	}

	/**
	 *
	 * @return the number of packets currently in the queue
	 */
	public int getSize() {
		lock.lock();
		int ret = queue.size();
		lock.unlock();
		return ret;
	}

	/**
	 *
	 * @return the length of the queue in RTP timestamp units
	 */
	public long getLength() {
		lock.lock();
		long length = queue.size() == 0 ? 0 : queue.peekLast().getTimestamp() - queue.peek().getTimestamp();
		lock.unlock();
		return length;
	}

	/**
	 * A datagram shorter than the RTP header is no packet and is dropped.
	 */
	public void run(BublRTPConnection connection) throws IOException {
		while (!Thread.interrupted()) {
			byte[] data = connection.receive();
			if (data.length >= BublRTPPacket.HEADER_SIZE) {
				queuePacket(new BublRTPPacket(data));
			}
		}
	}

	public Thread thread(BublRTPConnection connection, BublUtil.Method1<Boolean> callback) {
		return new Thread(() -> {
			try {
				run(connection);

				if (callback != null) {
					callback.invoke(true);
				}
			} catch (IOException  ex) {
				ex.printStackTrace();

				if (callback != null) {
					callback.invoke(false);
				}
			}
		});
	}
}
