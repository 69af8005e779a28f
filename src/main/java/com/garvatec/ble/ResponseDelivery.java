/*
 * Carries a request's response or error back; RequestQueue defaults to an ExecutorDelivery on the
 * main looper.
 */
package com.garvatec.ble;

public interface ResponseDelivery {

	public void postResponse(Request<?> request, Response<?> response);

	void postResponse(Request<?> request, Response<?> response, Runnable runnable);


	void postError(Request<?> request, BleError error);
}
