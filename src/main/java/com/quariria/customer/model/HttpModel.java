/*
 * Wraps an xUtils RequestParams for one HTTP request behind chained setters that log each value
 * and return the model. setUrl must run first, because it creates the params and applies the
 * stored timeout, and every other setter writes into that object. Header, query and body setters
 * skip null or empty values. Subclasses override the request methods to send getParams() and
 * report results through a RequestCallback typed by T.
 */
package com.quariria.customer.model;

import android.os.Build;
import android.text.TextUtils;

import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.config.TlsSocketFactory;
import com.quariria.customer.util.LogUtil;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.xutils.http.RequestParams;

/**
 * 请求数据基类实现
 */
public abstract class HttpModel<T> {

    /**
     * Created only by setUrl, so calling any other setter before it throws NullPointerException.
     */
    private RequestParams params;
    private int type;
    /**
     * Applied by setUrl as a 15 second default; setConnectTimeout overwrites both this field and
     * the params.
     */
    private int connectTimeout = 15000;

    public HttpModel setUrl(String url) {
        LogUtil.log("接口URL地址", url);
        params = new RequestParams(url);
        params.setConnectTimeout(connectTimeout);
        // Below API 21 only, the params get a socket factory from a TLS context initialised with
        // the default key and trust managers, wrapped twice in TlsSocketFactory; if that setup
        // throws, the default factory stays.
        if (Build.VERSION.SDK_INT < 21) {
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                TlsSocketFactory tlsSocketFactory1 = new TlsSocketFactory(sslContext.getSocketFactory());
                TlsSocketFactory tlsSocketFactory2 = new TlsSocketFactory(tlsSocketFactory1);
                params.setSslSocketFactory(tlsSocketFactory2);
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
            }
        }
        return this;
    }

    public HttpModel setConnectTimeout(int mills) {
        this.connectTimeout = mills;
        params.setConnectTimeout(connectTimeout);
        return this;
    }

    public HttpModel addHeader(String key, String value) {
        // TextUtils.isEmpty is true for null or "", so such headers are dropped without notice;
        // query and body parameters follow the same rule.
        if (TextUtils.isEmpty(value)) {
            return this;
        }
        // header values may carry tokens, so only the key is logged
        LogUtil.log("Header参数", key + ":***");
        params.addHeader(key, value);
        return this;
    }

    public HttpModel addQueryStringParameter(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return this;
        }
        LogUtil.log("GET参数", key + ":" + value);
        params.addQueryStringParameter(key, value);
        return this;
    }

    public HttpModel addBodyParameter(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return this;
        }
        LogUtil.log("POST参数", key + ":" + value);
        params.addBodyParameter(key, value);
        return this;
    }

    public HttpModel addFile(String key, File file) {
        params.addBodyParameter(key, file);
        // Once any file is added, the whole body is sent as multipart.
        params.setMultipart(true);
        return this;
    }

    public HttpModel setType(int type) {
        this.type = type;
        return this;
    }

    public int getType() {
        return type;
    }

    /**
     * The base versions of these four methods do nothing and never call back unless a subclass
     * overrides them.
     */
    public void requestDB(RequestCallback<T> callback) {

    }

    public void requestCache(RequestCallback<T> callback) {

    }

    public void requestGet(RequestCallback<T> callback) {

    }

    public void requestPost(RequestCallback<T> callback) {

    }

    public RequestParams getParams() {
        return params;
    }

}
