package com.quariria.customer.callback;

/**
 * Reports when a load starts, completes, or is reset to its initial state.
 */
public interface LoadListener<T> {
    void onStart();
    void onComplete();
    void onReset();
}
