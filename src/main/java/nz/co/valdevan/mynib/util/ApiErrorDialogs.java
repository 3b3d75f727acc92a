package nz.co.valdevan.mynib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import nz.co.valdevan.mynib.data.api.ExtendedRetrofitError;
import nz.co.valdevan.mynib.enums.ApiErrorType;

/**
 * Dialogs for API errors
 */
public class ApiErrorDialogs {

    /**
     * @param listener called by the OK button
     * @return a dialog builder for a recognised error type (no connection), or null so that
     * the caller handles the error itself
     */
    public static AlertDialog.Builder buildErrorDialog(Context context, ExtendedRetrofitError error,
                                                       DialogInterface.OnClickListener listener) {
        if (error == null || error.getType() != ApiErrorType.NO_CONNECTION) {
            return null;
        }
        // Returned unshown, so the caller can add buttons before calling show().
        return new AlertDialog.Builder(context)
                .setTitle("No connection")
                .setMessage("Please check your internet connection and try again.")
                .setPositiveButton(android.R.string.ok, listener);
    }
}
