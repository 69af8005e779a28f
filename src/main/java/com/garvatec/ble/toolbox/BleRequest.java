/*
 * Request that writes fixed bytes and turns the response into T through a pluggable parser, then
 * passes the result to a listener. If no parser is set, parsing fails and the failure comes back
 * as ParseError.
 */
package com.garvatec.ble.toolbox;

import com.garvatec.ble.NetworkResponse;
import com.garvatec.ble.ParseError;
import com.garvatec.ble.Request;
import com.garvatec.ble.Response;

/**
 * ble请求包。
 */
public class BleRequest<T> extends Request<T> {
    private Response.Listener<T> mListener;
    private ResponseDataParser<T> mResponseDataParser;

    /**
     * Bytes that BasicBle writes when the method is 1.
     */
    private final byte[] mWriteValue;

    public BleRequest(int method, String url, byte[] writeValue, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mWriteValue = writeValue;
        mListener = listener;
    }

    public void setResponseDataParser(ResponseDataParser<T> responseDataParser) {
        this.mResponseDataParser = responseDataParser;
    }

    @Override
    protected Response<T> parseBleResponse(NetworkResponse response) {
        try {
            // Any exception from the parser becomes an error response instead of propagating.
            return Response.success(mResponseDataParser.parse(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }

    }

    @Override
    protected void deliverResponse(T response) {
        Response.Listener<T> listener = mListener;
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public byte[] getWriteValue() {
        return mWriteValue;
    }
}
