package com.quariria.customer.callback;

/**
 * Only onSuccess carries a result. onFailure and onError deliver text alone.
 */
public interface RequestCallback<T> {

    void onStart();
    void onSuccess(T object);
    void onFailure(String response);
    void onError(String type, String message);
}
