/*
 * Generic holder for the outcome of an API call: the decoded data, a message, a success flag, an
 * error and the raw Retrofit response, each filled in through its own setter.
 */
package nz.co.valdevan.mynib.data.api;

import retrofit2.Response;

public class ApiResponseV1<T> {

	private String message;

	private T data;

	private boolean successful;

	private ExtendedRetrofitError error;

	private Response response;

	/**
	 * getError and getErrorDetails both return the same error field.
	 */
	public ExtendedRetrofitError getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public ExtendedRetrofitError getErrorDetails() {
		return error;
	}

	public T getData() {
		return data;
	}

	public Response getResponse() {
		return response;
	}

	/**
	 * Stays false until setSuccessful is called.
	 */
	public boolean isSuccessful() {
		return successful;
	}

	public void setError(ExtendedRetrofitError error) {
		this.error = error;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setData(T data) {
		this.data = data;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}
}
