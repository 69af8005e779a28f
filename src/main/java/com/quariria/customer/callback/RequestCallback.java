package com.quariria.customer.callback;

/**
 * Only onSuccess carries a result. onFailure and onError deliver text alone.
 * <p>
 * onStart is the last call, not the first: the models make it once the request has ended (from
 * xUtils' onFinished, or after a cached reply), after onSuccess, onFailure or onError. That is why
 * the presenters hide their loading there.
 */
public interface RequestCallback<T> {

    void onStart();
    void onSuccess(T object);
    void onFailure(String response);
    void onError(String type, String message);
}
