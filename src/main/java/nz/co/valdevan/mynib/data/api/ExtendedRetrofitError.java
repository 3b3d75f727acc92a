/*
 * Holds an HTTP status code and the error category derived from it. Status 0 stands for a call
 * that failed without any HTTP reply.
 */
package nz.co.valdevan.mynib.data.api;

import nz.co.valdevan.mynib.enums.ApiErrorType;

public class ExtendedRetrofitError {

    private final int statusCode;

    private final ApiErrorType type;

    public ExtendedRetrofitError(int statusCode, ApiErrorType type) {
        this.statusCode = statusCode;
        this.type = type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ApiErrorType getType() {
        return type;
    }
}
