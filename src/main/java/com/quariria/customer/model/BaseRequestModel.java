package com.quariria.customer.model;

/**
 * Base of the models that went through a separate base class; it adds nothing to HttpModel, so
 * ModelFactory's HttpModel cast and the inherited setUrl/addHeader/getParams serve them all.
 */
public abstract class BaseRequestModel<T> extends HttpModel<T> {
}
