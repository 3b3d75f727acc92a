/*
 * Entry screen with no layout: it reads the stored person from the session, asks LoginStepResolver
 * which login target applies, opens it through LoginNavigator, and then finishes itself with no
 * transition.
 */
package nz.co.valdevan.mynib.activity;

import android.app.Activity;
import android.os.Bundle;

import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.enums.LogInTarget;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.LoginNavigator;
import nz.co.valdevan.mynib.validation.LoginStepResolver;

public class LaunchActivity extends Activity {

    private void resolveLogin() {
        Person person = AppSession.getPerson(this);
        routeLogin(person);
    }

    private void routeLogin(Person person) {
        LogInTarget logInTarget = LoginStepResolver.determineLoginStep(this, person);
        // A NONE target throws, so no login screen opens and finish is never reached. Any other
        // target marks the session active before navigating.
        if (logInTarget == LogInTarget.NONE) {
            throw new RuntimeException("Unable to determine Login Mode");
        } else {
            AppSession.markActive(this);
            LoginNavigator.openLogin(this, logInTarget, true);
        }
        finish();
        // Zero animations make this screen vanish with no visible transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolveLogin();
    }
}
