/*
 * Base screen that marks the session active on create, stores the time the user leaves the app,
 * and on each resume sends the user to the re-PIN screen when RefundUtils.refreshSessionIfNeeded
 * returns true.
 */
package nz.co.valdevan.mynib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.validation.RefundUtils;

public class BaseActivity extends Activity {

    private static final String logTag = BaseActivity.class.toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSession.markActive(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check if session is ok
        if (RefundUtils.refreshSessionIfNeeded(this)) {
            // Take to login screen
            openRePinActivity();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Only a user-initiated leave, such as pressing Home, triggers this hook, so the saved
        // time is when the user left, not every pause.
        AppSession.saveLeaveTime(this, new Date());
    }

    /**
     * Open the Re-Pin In screen
     */
    public void openRePinActivity() {
        Intent repinActivity = new Intent(this, RePinInActivity.class);
        startActivity(repinActivity);
    }
}
