/*
 * Runs one worker loop that blocks on the queue, drops cancelled requests and performs the rest
 * one at a time, so requests on one dispatcher never overlap. The loop goes on until mQuit is set;
 * stop() sets it and interrupts the thread to wake a blocked take().
 */
package com.garvatec.ble;

import java.util.concurrent.BlockingQueue;

/**
 * Owns one thread that takes requests from the queue in priority order, runs each through the
 * HttpStack and posts the parsed result or the error to the delivery. stop() ends the loop.
 */
public class NetworkDispatcher implements Runnable {

    private final BlockingQueue<Request<?>> mQueue;
    private final HttpStack mNetwork;
    private final ResponseDelivery mDelivery;
    /**
     * volatile because stop() writes it on another thread than the one the loop reads it on.
     */
    private volatile boolean mQuit = false;
    private Thread mThread;

    public NetworkDispatcher(BlockingQueue<Request<?>> queue, HttpStack network, ResponseDelivery delivery) {
        mQueue = queue;
        mNetwork = network;
        mDelivery = delivery;
    }

    public void start() {
        mThread = new Thread(this, "BleNetworkDispatcher");
        mThread.start();
    }

    public void stop() {
        mQuit = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    @Override
    public void run() {
        while (!mQuit) {
            Request<?> request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                // An interrupt from stop() lands here; continue returns to the loop test, which
                // then sees mQuit and exits.
                continue;
            }

            try {
                request.addMarker("network-queue-take");

                if (request.isCanceled()) {
                    request.finish("network-discard-cancelled");
                    continue;
                }

                NetworkResponse networkResponse = mNetwork.performRequest(request);
                request.addMarker("network-complete");

                Response<?> response = request.parseBleResponse(networkResponse);
                request.addMarker("network-parse-complete");

                request.markDelivered();
                mDelivery.postResponse(request, response);
            } catch (BleError e) {
                mDelivery.postError(request, e);
            } catch (Exception e) {
                // Any other exception, such as a runtime one from parseBleResponse, is wrapped so
                // the error listener still gets a BleError.
                mDelivery.postError(request, new BleError(e));
            }
        }
    }
}
