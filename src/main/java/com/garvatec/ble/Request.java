package com.garvatec.ble;

/**
 * One BLE request in the queue, in the manner of an HTTP request: method is the channel
 * (0 read, 1 write, else only wait for a notification), the url is the target built by
 * BleAddressBuilder. The queue takes higher priority first, then lower sequence.
 * cancel() only sets a flag; the dispatcher or the delivery finishes the request.
 */
public abstract class Request<T> implements Comparable<Request<T>> {

    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    private final int mMethod;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;
    private Integer mSequence;
    private RequestQueue mRequestQueue;
    private volatile boolean mCanceled = false;
    private volatile boolean mResponseDelivered = false;
    private RetryPolicy mRetryPolicy;
    private AuthCodeCreator mAuthCodeCreator;

    public Request(int method, String url, Response.ErrorListener listener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = listener;
        setRetryPolicy(new DefaultRetryPolicy());
    }

    public int getMethod() {
        return mMethod;
    }

    public String getTarget() {
        return mUrl;
    }

    /**
     * Bytes written for method 1; a plain request writes nothing.
     */
    public byte[] getWriteValue() {
        return null;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /**
     * Requests here carry no tag.
     */
    public Object getTag() {
        return null;
    }

    public void setRequestQueue(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    public final void setSequence(int sequence) {
        mSequence = sequence;
    }

    public void addMarker(String tag) {
        if (BleLog.isDEBUG()) {
            BleLog.d("%s %s", tag, mUrl);
        }
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public final int getTimeoutMs() {
        return mRetryPolicy.getCurrentTimeout();
    }

    public AuthCodeCreator getAuthCodeCreator() {
        return mAuthCodeCreator;
    }

    public void setAuthCodeCreator(AuthCodeCreator authCodeCreator) {
        mAuthCodeCreator = authCodeCreator;
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void markDelivered() {
        mResponseDelivered = true;
    }

    public boolean hasHadResponseDelivered() {
        return mResponseDelivered;
    }

    protected abstract Response<T> parseBleResponse(NetworkResponse response);

    protected abstract void deliverResponse(T response);

    public void deliverError(BleError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }

    /**
     * Takes the request out of its queue's current set.
     */
    void finish(final String tag) {
        addMarker(tag);
        if (mRequestQueue != null) {
            mRequestQueue.finish(this);
        }
    }

    @Override
    public int compareTo(Request<T> other) {
        Priority left = this.getPriority();
        Priority right = other.getPriority();
        return left == right ? this.mSequence - other.mSequence : right.ordinal() - left.ordinal();
    }
}
