package nz.co.valdevan.mynib.util;

import android.app.Activity;
import android.content.Intent;

import nz.co.valdevan.mynib.activity.ClaimActivity;
import nz.co.valdevan.mynib.activity.LoginWebActivity;
import nz.co.valdevan.mynib.activity.NoPolicyActivity;
import nz.co.valdevan.mynib.enums.LogInTarget;

/**
 * Opens the sign-in screen, the main screen and the no-policy screen, each in a new task
 */
public class LoginNavigator {

    /**
     * Opens the sign-in screen
     *
     * @param target       the sign-in mode (web login, define PIN or validate PIN)
     * @param checkVersion true to check for an app update first
     */
    public static void openLogin(Activity activity, LogInTarget target, boolean checkVersion) {
        Intent intent = new Intent(activity, LoginWebActivity.class);
        // LogInTarget goes in as a Serializable enum under "SIGN_IN_MODE". The sign-in screen must
        // read the same key.
        intent.putExtra("SIGN_IN_MODE", target);
        if (checkVersion) {
            // The extra is only set when true, so its absence means no update check.
            intent.putExtra("CHECK_VERSION", true);
        }
        startClearingTask(activity, intent);
    }

    /**
     * Opens the main screen (the Make a claim tab) after sign-in
     */
    public static void openMain(Activity activity) {
        startClearingTask(activity, new Intent(activity, ClaimActivity.class));
    }

    /**
     * Opens the screen shown to a person without a policy
     */
    public static void openNoPolicy(Activity activity) {
        startClearingTask(activity, new Intent(activity, NoPolicyActivity.class));
    }

    private static void startClearingTask(Activity activity, Intent intent) {
        // NEW_TASK with CLEAR_TASK finishes every activity of the current task, so Back can't
        // return to screens from before sign-in or sign-out.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
