package com.quariria.customer.callback;

/**
 * Receives progress updates as a single integer value per call.
 */
public interface ProgressListener<T> {

    void onProgress(int progress);
}
