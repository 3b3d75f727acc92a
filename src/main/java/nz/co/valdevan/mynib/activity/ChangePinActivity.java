/*
 * PIN change screen shown under the More tab. It hosts a PinFragment in update-verify mode, saves
 * the PIN the fragment reports and goes back to the settings screen. Back also goes to settings
 * with a slide animation. Logging out asks for confirmation before clearing the session and
 * opening the web log-in.
 */
package nz.co.valdevan.mynib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.enums.PinMode;
import nz.co.valdevan.mynib.enums.LogInTarget;
import nz.co.valdevan.mynib.navigation.MenuItem;
import nz.co.valdevan.mynib.fragment.NavigationHost;
import nz.co.valdevan.mynib.fragment.PinFragment;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.LoginNavigator;
import nz.co.valdevan.mynib.util.TokenStore;

public class ChangePinActivity extends BaseActivityWithNav implements NavigationHost {

    /**
     * Never reassigned in this class, so getPinMode always reports UPDATE_VERIFY.
     */
    private PinMode currentStep = PinMode.UPDATE_VERIFY;

    @Override
    public void onPinViewReady() {

    }

    @Override
    public void onLogoutRequested() {
        // Ask before logging the user out
        AppSession.showLogoutDialog(this, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AppSession.logout(ChangePinActivity.this);
                // Go back to web log in screen
                LoginNavigator.openLogin(ChangePinActivity.this,
                        LogInTarget.WEB_LOG_IN, false);
            }
        });
    }

    private void returnToSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        // Slides in from the left, which matches a backwards move.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Used to go back to the settings activity
     */
    @Override
    public void onBackPressed() {
        // Opens settings instead of calling super, so Back does not simply finish this screen.
        returnToSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        // The action bar exists by this point, since super.onCreate set it up.
        setMenuItemSelected(MenuItem.MORE, true, null);
        setTitle(getString(R.string.activity_title_change_pin));
        // The fragment is looked up after setContentView, which inflates it from the layout.
        PinFragment fragment = (PinFragment) getFragmentManager().findFragmentById(R.id.change_pin_fragment);
        fragment.updateMessages();
    }

    @Override
    public void onPinEntered(String pin) {
        // Save the PIN
        TokenStore.savePin(this, pin);
        // Transition to settings
        returnToSettings();
    }

    @Override
    public PinMode getPinMode() {
        return currentStep;
    }
}
