package nz.co.valdevan.mynib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import nz.co.valdevan.mynib.activity.ClaimActivity;
import nz.co.valdevan.mynib.activity.LoginWebActivity;
import nz.co.valdevan.mynib.enums.LogInTarget;

public class LaunchTest extends AppTest {

    @Test
    public void firstRunOpensWebSignIn() {
        Activity next = launch();
        assertTrue(next instanceof LoginWebActivity);
        assertEquals(LogInTarget.WEB_LOG_IN, next.getIntent().getSerializableExtra("SIGN_IN_MODE"));
    }

    @Test
    public void signInThenMain() throws Exception {
        Activity main = signIn();
        assertTrue(main instanceof ClaimActivity);
    }
}
