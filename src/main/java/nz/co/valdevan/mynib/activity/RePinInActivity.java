/*
 * Full-screen PIN check that hosts a layout-declared PinFragment and is fixed in VERIFY mode. Back
 * is disabled, so the screen is left only through a PIN entry or logout. When the fragment reports
 * a PIN, the activity calls AppSession.markActive and closes with no transition animation; the PIN
 * value itself is not examined here.
 */
package nz.co.valdevan.mynib.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.enums.LogInTarget;
import nz.co.valdevan.mynib.enums.PinMode;
import nz.co.valdevan.mynib.fragment.NavigationHost;
import nz.co.valdevan.mynib.fragment.PinFragment;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.LoginNavigator;

public class RePinInActivity extends Activity implements NavigationHost {

    private PinMode pinStep = PinMode.VERIFY;

    @Override
    public void onBackPressed() {
        //Lets not allow this to go back
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_pin);
        // The fragment comes from the inflated layout, so it exists once setContentView returns
        // and can be asked to refresh its messages at once.
        PinFragment pinFragment = (PinFragment) getFragmentManager().findFragmentById(R.id.change_pin_fragment);
        pinFragment.updateMessages();
    }

    private void closeActivity() {
        AppSession.markActive(this);
        finish();
        // Zero animations make the close instant rather than animated.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPinEntered(String pin) {
        closeActivity();
    }

    @Override
    public PinMode getPinMode() {
        return pinStep;
    }

    @Override
    public void onLogoutRequested() {
        // Confirming logs out and opens the login screen; this activity is not finished here.
        AppSession.showLogoutDialog(this, true, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppSession.logout(RePinInActivity.this);
                LoginNavigator.openLogin(RePinInActivity.this, LogInTarget.WEB_LOG_IN, false);
            }
        });
    }

    @Override
    public void onPinViewReady() {

    }
}
