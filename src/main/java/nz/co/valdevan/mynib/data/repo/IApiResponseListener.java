/*
 * Receives the outcome of an API call together with the tag the caller gave it. On success it also
 * gets the parsed body and the original request body; on failure it gets the whole response, with
 * its error.
 */
package nz.co.valdevan.mynib.data.repo;

import nz.co.valdevan.mynib.data.api.ApiResponseV1;

public interface IApiResponseListener {

    void onApiSuccess(Object response, String requestTag, Object requestBody);

    void onApiError(ApiResponseV1 response, String requestTag);
}
