package com.quariria.customer.callback;

/**
 * Button callbacks of DialogUtil.showConfirmDialog: onStart for the positive button, onComplete
 * for the neutral one and onReset for the negative one.
 */
public interface LoadListener<T> {
    void onStart();
    void onComplete();
    void onReset();
}
