/*
 * Moves each outcome from the dispatcher thread onto the handler's thread, so listeners run there
 * and not where the BLE work happened. Every post wraps the request, a Response and an optional
 * follow-up Runnable in one ResponseDeliveryRunnable, and errors become Response.error so one path
 * serves both. On that thread the request is finished after its callback, except for intermediate
 * responses.
 */
package com.garvatec.ble;

import android.os.Handler;

/**
 * Hands results and errors to the request on the handler's thread (the main thread for the
 * client), then finishes the request unless the response is intermediate.
 */
public class ExecutorDelivery implements ResponseDelivery {

    private final Handler mResponsePoster;

    public ExecutorDelivery(Handler handler) {
        mResponsePoster = handler;
    }

    @Override
    public void postResponse(Request<?> request, Response<?> response) {
        postResponse(request, response, null);
    }

    @Override
    public void postResponse(Request<?> request, Response<?> response, Runnable runnable) {
        request.addMarker("post-response");
        mResponsePoster.post(new ResponseDeliveryRunnable(request, response, runnable));
    }

    @Override
    public void postError(Request<?> request, BleError error) {
        request.addMarker("post-error");
        // Wrapping the error as a Response lets run() choose deliverError through isSuccess(),
        // with no separate error runnable.
        mResponsePoster.post(new ResponseDeliveryRunnable(request, Response.error(error), null));
    }

    @SuppressWarnings("rawtypes")
    private static class ResponseDeliveryRunnable implements Runnable {
        private final Request mRequest;
        private final Response mResponse;
        private final Runnable mRunnable;

        ResponseDeliveryRunnable(Request request, Response response, Runnable runnable) {
            mRequest = request;
            mResponse = response;
            mRunnable = runnable;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // A cancelled request gets no callback.
            if (mRequest.isCanceled()) {
                mRequest.finish("canceled-at-delivery");
                return;
            }

            if (mResponse.isSuccess()) {
                mRequest.deliverResponse(mResponse.result);
            } else {
                mRequest.deliverError(mResponse.error);
            }

            // An intermediate response skips finish(), so the request stays in its queue's current
            // set and can receive later responses.
            if (mResponse.intermediate) {
                mRequest.addMarker("intermediate-response");
            } else {
                mRequest.finish("done");
            }

            if (mRunnable != null) {
                mRunnable.run();
            }
        }
    }
}
