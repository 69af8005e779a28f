/*
 * Holds pending requests in a priority queue that a fixed number of NetworkDispatcher threads
 * consume; each dispatcher gets the shared queue, the HttpStack and the ResponseDelivery. By
 * default that delivery is an ExecutorDelivery on the main looper. add registers a request in
 * currentRequests, stamps it with the next sequence number and enqueues it, while finish removes
 * it and notifies every finished listener. Nothing is dispatched until start is called.
 */
package com.garvatec.ble;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {

	//默认的分派线程数
	private static final int DEFAULT_THREAD_POOL_SIZE = 1;

	/**
	 * Upper bound enforced by setQueueSize, which accepts only sizes from 1 to 5.
	 */
	public static final int MAX_QUEUE_SIZE = 5;

	/**
	 * incrementAndGet on a fresh counter means the first request gets sequence 1.
	 */
	private AtomicInteger sequenceGenerator = new AtomicInteger();

	/**用于跟踪所有尚未完成的请求*/
	private final Set<Request<?>> currentRequests = new HashSet<Request<?>>();

	/**
	 * No comparator is given, so requests are ordered by Request's natural ordering.
	 */
	private final PriorityBlockingQueue<Request<?>> networkQueue = new PriorityBlockingQueue<Request<?>>();

	/**交给分派器执行请求*/
	private final HttpStack network;

	/**响应传递机制 */
	private final ResponseDelivery delivery;

	/**网络分派器*/
	private NetworkDispatcher[] dispatchers;

	private List<RequestFinishedListener> finishedListeners = new ArrayList<RequestQueue.RequestFinishedListener>();
	
	//可通过setQueueSize配置的队列大小
	public static int queueSize = 3;

	public RequestQueue(HttpStack network, int threadPoolSize) {
		this(network, threadPoolSize, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
	}


	public RequestQueue(HttpStack network, int threadPoolSize, ResponseDelivery delivery) {
		this.network = network;
		// Slots stay null until start fills them; a pool size of 0 means start creates no
		// dispatcher at all.
		this.dispatchers = new NetworkDispatcher[threadPoolSize];
		this.delivery = delivery;
	}

	public RequestQueue(HttpStack network) {
		this(network, DEFAULT_THREAD_POOL_SIZE);
	}


	public void start() {
		// Stopping first means a second start call replaces the existing dispatchers instead of
		// leaving two sets running on the same queue.
		stop();  


		for (int i = 0; i < dispatchers.length; i++) {
			NetworkDispatcher networkDispatcher = new NetworkDispatcher(networkQueue, network, delivery);
			dispatchers[i] = networkDispatcher;
			networkDispatcher.start();
		}
	}


	public void stop() {
		for (int i = 0; i < dispatchers.length; i++) {
			if (dispatchers[i] != null) {
				dispatchers[i].stop();
			}
		}
	}


	public int getSequenceNumber() {
		return sequenceGenerator.incrementAndGet();
	}

	public static interface RequestFilter {
		public boolean apply(Request<?> request);
	}


	/**
	 * The currentRequests lock is held for the whole scan, so add and finish on other threads wait
	 * until it ends.
	 */
	public void cancelAll(RequestFilter filter) {
		synchronized (currentRequests) {
			for (Request<?> request : currentRequests) {
				if (filter.apply(request)) {
					request.cancel();
				}
			}
		}
	}

	public void cancelAll(final Object tag) {
		if (tag == null) {
			throw new IllegalArgumentException("Cannot cancelAll with a null tag");
		}
		cancelAll(new RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				// Tags are compared by identity, so an equal but distinct tag object does not
				// match.
				return request.getTag() == tag;
			}
		});
	}

	public int getQueueSize() {
		return networkQueue.size();
	}
	
	/**
	 * Rejects 0 or 6, for example; the value is static, so it applies across every RequestQueue
	 * instance, and it is distinct from getQueueSize, which counts what is actually waiting.
	 */
	public void setQueueSize(int size) throws QueueSizeOutOfBoundError {
		if (size <=0 || size > MAX_QUEUE_SIZE) {
			throw new QueueSizeOutOfBoundError();
		}
		queueSize = size;
	}


	public <T> Request<T> add(Request<T> request) {


		// The back-reference is set before the request becomes visible to any dispatcher through
		// networkQueue.
		request.setRequestQueue(this);
		synchronized (currentRequests) {
			currentRequests.add(request);
		}


		// The sequence is assigned before networkQueue.add, so it is already set when the priority
		// queue orders the request.
		request.setSequence(getSequenceNumber());


		request.addMarker("add-to-queue");


		networkQueue.add(request);
		return request;
	}


	<T> void finish(Request<T> request) {

		synchronized (currentRequests) {
			currentRequests.remove(request);
		}

		// Listeners run while the list lock is held, so a callback must not add or remove
		// listeners itself.
		synchronized (finishedListeners) {
			for (RequestFinishedListener<T> listener : finishedListeners) {
				listener.onRequestFinished(request);
			}
		}
	}

	public <T> void addFinishedListener(RequestFinishedListener<T> listener) {
		synchronized (finishedListeners) {
			finishedListeners.add(listener);
		}
	}


	public <T> void removeFinishedListener(RequestFinishedListener<T> listener) {
		synchronized (finishedListeners) {
			finishedListeners.remove(listener);
		}
	}


	public static interface RequestFinishedListener<T> {

		public void onRequestFinished(Request<T> request);
	}

	/**
	 * 清空网络队列
	 */
	public void clear() {
		// Only waiting requests are dropped; they stay in currentRequests and are neither
		// cancelled nor finished.
		networkQueue.clear();
	}

}
