/*
 * Turns a failed HTTP reply into an ExtendedRetrofitError on the API response and marks the
 * response unsuccessful. The category comes from the status code alone.
 */
package nz.co.valdevan.mynib.data.api;

import nz.co.valdevan.mynib.enums.ApiErrorType;

import okhttp3.Response;

/**
 * Fills the error of an API response from a failed HTTP response (the body is left unread)
 */
public class ResponseHandler {

    private static ResponseHandler instance;

    public static ResponseHandler getInstance() {
        if (instance == null)
            instance = new ResponseHandler();

        return instance;
    }

    public void handleErrorResponse(Response response, ApiResponseV1<?> apiResponse) {
        int code = response.code();
        apiResponse.setSuccessful(false);
        apiResponse.setError(new ExtendedRetrofitError(code, errorType(code)));
    }

    /**
     * 401 is tested before the 4xx range, so it gets UNAUTHORIZED. For example, 404 gives
     * CLIENT_ERROR, 503 gives SERVER_ERROR, and 302 gives UNKNOWN.
     */
    private ApiErrorType errorType(int code) {
        if (code == 401)
            return ApiErrorType.UNAUTHORIZED;
        if (code >= 400 && code < 500)
            return ApiErrorType.CLIENT_ERROR;
        if (code >= 500)
            return ApiErrorType.SERVER_ERROR;
        return ApiErrorType.UNKNOWN;
    }
}
