/*
 * Checks which sign-in step a launch opens, decided by what TokenStore holds. With nothing stored
 * the web sign-in opens, and stored data selects a PIN step whose mode and first message line are
 * both checked.
 */
package nz.co.valdevan.mynib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nz.co.valdevan.mynib.activity.LoginWebActivity;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.enums.LogInTarget;
import nz.co.valdevan.mynib.util.TokenStore;

public class LaunchTest extends AppTest {

    @Test
    public void firstRunOpensWebSignIn() {
        Activity next = launch();
        assertTrue(next instanceof LoginWebActivity);
        assertEquals(LogInTarget.WEB_LOG_IN, next.getIntent().getSerializableExtra("SIGN_IN_MODE"));
    }

    /** What a previous run stored decides the step: a token without a PIN defines one; a stored person checks it. */
    @Test
    public void storedSignInOpensItsPinStep() {
        Context app = RuntimeEnvironment.getApplication();
        // An empty token alone is enough to reach the define-PIN step.
        TokenStore.saveToken(app, new OAuthToken());
        assertPinStep(launch(), LogInTarget.DEFINE_PIN, R.string.pin_message_step_1_title);

        // A PIN and a person are added on top of the token, so the next launch validates the PIN
        // instead.
        TokenStore.savePin(app, PIN);
        TokenStore.savePerson(app, new Person());
        assertPinStep(launch(), LogInTarget.VALIDATE_PIN, R.string.pin_message_welcome);
    }

    private static void assertPinStep(Activity login, LogInTarget target, int message) {
        assertEquals(target, login.getIntent().getSerializableExtra("SIGN_IN_MODE"));
        // Polls, because the PIN panel is shown only after the launched activity's main-thread
        // work runs.
        await(() -> login.findViewById(R.id.pin_panel_layout).isShown());
        assertEquals(login.getString(message), ((TextView) login.findViewById(R.id.pin_messages_line_1)).getText().toString());
    }
}
