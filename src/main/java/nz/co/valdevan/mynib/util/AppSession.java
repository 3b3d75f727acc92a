package nz.co.valdevan.mynib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import java.util.Date;

import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.RefundAccount;

/**
 * The signed-in session: person, selected policy, claim in progress, selected refund account,
 * the inactivity clock, logout and analytics
 */
public class AppSession {

    private static final String TAG = AppSession.class.toString();

    private static final String PREFS_NAME = "app_session";
    private static final String KEY_SELECTED_POLICY = "selected_policy";
    private static final String KEY_CLAIM = "claim";
    private static final String KEY_LEAVE_TIME = "leave_time";

    // Inactivity after which RefundUtils.refreshSessionIfNeeded asks for the PIN again
    private static final long SESSION_TIMEOUT_SECONDS = 120;

    /**
     * Held in memory only, unlike the policy and the claim, so it is lost when the process ends.
     */
    private static RefundAccount selectedRefundAccount;

    /**
     * One private preferences file for the session. logout empties all of it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the signed-in person, or null if nobody signed in
     */
    public static Person getPerson(Context context) {
        return TokenStore.getPerson(context);
    }

    /**
     * @return the selected health policy, or null before the first selection
     */
    public static HealthPolicy getSelectedPolicy(Context context) {
        return TokenStore.getJson(prefs(context), KEY_SELECTED_POLICY, HealthPolicy.class);
    }

    public static void saveSelectedPolicy(Context context, HealthPolicy policy) {
        TokenStore.putJson(prefs(context), KEY_SELECTED_POLICY, policy);
    }

    /**
     * @return the claim in progress, or null if none
     */
    public static Claim getClaim(Context context) {
        return TokenStore.getJson(prefs(context), KEY_CLAIM, Claim.class);
    }

    public static void saveClaim(Context context, Claim claim) {
        TokenStore.putJson(prefs(context), KEY_CLAIM, claim);
    }

    /**
     * Discards the claim in progress
     */
    public static void clearClaim(Context context) {
        prefs(context).edit().remove(KEY_CLAIM).apply();
    }

    public static RefundAccount getSelectedRefundAccount() {
        return selectedRefundAccount;
    }

    public static void setSelectedRefundAccount(RefundAccount refundAccount) {
        selectedRefundAccount = refundAccount;
    }

    /**
     * Resets the inactivity clock (the app's own screens call it when they open or close)
     */
    public static void markActive(Context context) {
        prefs(context).edit().remove(KEY_LEAVE_TIME).apply();
    }

    /**
     * Stores the time the user left the app
     */
    public static void saveLeaveTime(Context context, Date date) {
        // Stored in milliseconds since the epoch. getInactivityPeriod compares it with the current
        // time.
        prefs(context).edit().putLong(KEY_LEAVE_TIME, date.getTime()).apply();
    }

    /**
     * Read when a screen resumes (RefundUtils.refreshSessionIfNeeded, which asks for the PIN again
     * from 120 seconds on). A shorter absence resets the clock, so that a later move between the
     * app's screens doesn't count it.
     *
     * @return seconds since the user left the app, 0 if the app wasn't left
     */
    public static long getInactivityPeriod(Context context) {
        long leaveTime = prefs(context).getLong(KEY_LEAVE_TIME, 0);
        // 0 means no leave time is stored, as after markActive or logout.
        if (leaveTime == 0) {
            return 0;
        }
        // Whole seconds, truncated: 119.9 s counts as 119, under the limit. A device clock set
        // back gives a negative value, which is also under the limit.
        long seconds = (new Date().getTime() - leaveTime) / 1000;
        if (seconds < SESSION_TIMEOUT_SECONDS) {
            markActive(context);
        }
        return seconds;
    }

    /**
     * Asks before logging out
     *
     * @param forgotPin true when asked from a PIN screen ("forgot PIN"), false for a plain logout
     * @param onConfirm called when the user confirms
     */
    public static void showLogoutDialog(Activity activity, boolean forgotPin, DialogInterface.OnClickListener onConfirm) {
        String message = forgotPin
                ? "Forgotten your PIN? You will need to log in again and choose a new PIN."
                : "Are you sure you want to log out?";
        // Cancel has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Log out")
                .setMessage(message)
                .setPositiveButton("Log out", onConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Clears the signed-in data: token, PIN hash, person, refund accounts, selected policy, claim,
     * selected refund account, leave time and the web login cookies (keeps the "app info shown" flag)
     */
    public static void logout(Context context) {
        TokenStore.clear(context);
        // clear() empties only this preferences file. TokenStore.clear handles the token data.
        prefs(context).edit().clear().apply();
        selectedRefundAccount = null;
        // With a null callback, the removal runs asynchronously and nothing waits for it.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Starts a web login from a clean session (it ends with registering a new PIN)
     */
    public static void prepareWebLogin(Context context) {
        // Same as logout, so no earlier token, policy or claim carries into the new login.
        logout(context);
    }

    /**
     * Logs an analytics event
     *
     * @param categoryResId string resource of the category
     * @param actionResId   string resource of the action
     */
    public static void trackEvent(int categoryResId, int actionResId, Context context) {
        // Only writes a debug log line.
        Log.d(TAG, String.format("Event %s / %s", context.getString(categoryResId), context.getString(actionResId)));
    }

    /**
     * @return true if the runtime permission is granted
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
