/*
 * Runs under Robolectric so that TokenStore has an application context. Each test relies on what
 * its earlier calls stored, so the steps must stay in order.
 */
package nz.co.valdevan.mynib.validation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.enums.LogInTarget;
import nz.co.valdevan.mynib.enums.PinResult;
import nz.co.valdevan.mynib.util.TokenStore;

/** The PIN check against the stored hash, and the sign-in step chosen from what is stored. */
@RunWith(RobolectricTestRunner.class)
public class PinAndLoginRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pinIsCheckedAgainstTheSavedHash() {
        TokenStore.savePin(context, "2580");
        assertEquals(PinResult.CORRECT, PinVerifier.verifyPin(context, "2580"));
        assertEquals(PinResult.INCORRECT, PinVerifier.verifyPin(context, "0852"));
        // Three digits are reported as incomplete, not as a wrong PIN.
        assertEquals(PinResult.INCOMPLETE, PinVerifier.verifyPin(context, "258"));
        // Pins sha256Hex to a fixed lowercase hex SHA-256 digest of a plain input.
        assertEquals("9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08", PinVerifier.sha256Hex("test"));
    }

    @Test
    public void loginStepFollowsWhatIsStored() {
        assertEquals(LogInTarget.WEB_LOG_IN, LoginStepResolver.determineLoginStep(context, null));
        // A known person leads to the PIN check even when nothing is stored.
        assertEquals(LogInTarget.VALIDATE_PIN, LoginStepResolver.determineLoginStep(context, new Person()));
        TokenStore.saveToken(context, new OAuthToken());
        // A saved token without a PIN leads to defining one.
        assertEquals(LogInTarget.DEFINE_PIN, LoginStepResolver.determineLoginStep(context, null));
        TokenStore.savePin(context, "2580");
        assertEquals(LogInTarget.VALIDATE_PIN, LoginStepResolver.determineLoginStep(context, null));
    }
}
