/*
 * Sends Retrofit calls off the calling thread and fills the ApiResponseV1 passed in from the
 * outcome. An HTTP reply stores the raw response and then either the body or the error, which
 * comes from ResponseHandler plus the error body text. A transport failure becomes a NO_CONNECTION
 * error with status 0. The listener is then called on the main thread with the same tag and
 * request body it was given, so it can tell which request answered.
 */
package nz.co.valdevan.mynib.data.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import nz.co.valdevan.mynib.data.repo.IApiResponseListener;
import nz.co.valdevan.mynib.enums.ApiErrorType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs Retrofit calls asynchronously and answers the listener on the main thread
 */
public class CallExecutor {

    /**
     * Created lazily on first use and shared by all callers.
     */
    private static CallExecutor instance;

    public static CallExecutor getInstance() {
        if (instance == null)
            instance = new CallExecutor();

        return instance;
    }

    public <T> void execute(Call<T> call, final IApiResponseListener listener, final ApiResponseV1<T> apiResponse, final String tag, final Object requestBody) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                apiResponse.setResponse(response);
                if (response.isSuccessful()) {
                    apiResponse.setSuccessful(true);
                    apiResponse.setData(response.body());
                } else {
                    // handleErrorResponse marks the response unsuccessful and sets its
                    // status-coded error; the message is then taken from the error body.
                    ResponseHandler.getInstance().handleErrorResponse(response.raw(), apiResponse);
                    apiResponse.setMessage(readErrorBody(response));
                }
                deliver(listener, apiResponse, tag, requestBody);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Any throwable, for example a timeout, is reported as no connection with status
                // code 0.
                apiResponse.setSuccessful(false);
                apiResponse.setMessage(t.getLocalizedMessage());
                apiResponse.setError(new ExtendedRetrofitError(0, ApiErrorType.NO_CONNECTION));
                deliver(listener, apiResponse, tag, requestBody);
            }
        });
    }

    private void deliver(final IApiResponseListener listener, final ApiResponseV1<?> apiResponse, final String tag, final Object requestBody) {
        // Posting through a main-looper handler runs the listener on the UI thread, whichever
        // thread the callback arrived on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (apiResponse.isSuccessful())
                    listener.onApiSuccess(apiResponse.getData(), tag, requestBody);
                else
                    listener.onApiError(apiResponse, tag);
            }
        });
    }

    private String readErrorBody(Response<?> response) {
        if (response.errorBody() == null)
            return null;
        try {
            // The error body can be read once; a read failure leaves the message null.
            return response.errorBody().string();
        } catch (IOException e) {
            return null;
        }
    }
}
