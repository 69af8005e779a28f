/*
 * Timeout and retry count for a request, changed by retry, which may throw BleError.
 */
package com.garvatec.ble;

public interface RetryPolicy {


	int getCurrentTimeout();


	int getCurrentRetryCount();


	void retry(BleError error) throws BleError;
}
