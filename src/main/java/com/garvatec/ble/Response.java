package com.garvatec.ble;

public class Response<T> {

	public interface Listener<T> {

		public void onResponse(T response);
	}

	public interface ErrorListener {

		public void onErrorResponse(BleError error);
	}

	public static <T> Response<T> success(T result) {
		return new Response<T>(result);
	}

	/**
	 * Returns a failed response containing the given error.
	 */
	public static <T> Response<T> error(BleError error) {
		return new Response<T>(error);
	}

	/** Returns the parsed response data or null in the case of error. */
	public final T result;



	public boolean intermediate = false;

	/** Error details if this response is an error. */
	public final BleError error;

	private Response(T result) {
		this.result = result;

		this.error = null;
	}

	private Response(BleError error) {
		this.result = null;
		this.error = error;
	}

	/** Returns whether this response is considered successful. */
	public boolean isSuccess() {
		return error == null;
	}
}
