/*
 * Tests of the PIN prompt after time away, of a PIN change followed by a fresh launch, and of
 * refreshing or failing to refresh an expired access token. Lifecycle callbacks are driven by hand
 * through Instrumentation, so that a leave can be dated two minutes back and the return replayed.
 * The main looper is idled so that posted work runs before the checks. The token tests change the
 * servers' or the stored token, then open the documents tab to force an authorised request.
 */
package nz.co.valdevan.mynib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import nz.co.valdevan.mynib.activity.ChangePinActivity;
import nz.co.valdevan.mynib.activity.ClaimActivity;
import nz.co.valdevan.mynib.activity.PolicyActivity;
import nz.co.valdevan.mynib.activity.RePinInActivity;
import nz.co.valdevan.mynib.activity.SettingsActivity;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.fragment.PinFragment;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.TokenStore;

/** The signed-in session: inactivity, changing the PIN, an expired access token. */
public class SessionTest extends AppTest {

    /**
     * Instrumentation calls the lifecycle callbacks directly, in the order a device would deliver
     * them.
     */
    private static final Instrumentation android = InstrumentationRegistry.getInstrumentation();

    /** Android's leave hint, then 121 s pass: AppSession keeps real time, so the leave moves 121 s back. */
    private static void leaveTwoMinutesAgo(Activity screen) {
        android.callActivityOnUserLeaving(screen);
        AppSession.saveLeaveTime(screen, new Date(System.currentTimeMillis() - 121000));
        // Pause and stop follow, as when the app goes to the background.
        android.callActivityOnPause(screen);
        android.callActivityOnStop(screen);
    }

    private static void comeBack(Activity screen) {
        android.callActivityOnRestart(screen);
        android.callActivityOnStart(screen);
        android.callActivityOnResume(screen);
        // Idling the main looper runs work posted during resume before the test looks for started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoMinutesAwayAsksForThePinButMovingBetweenScreensDoesNot() throws Exception {
        Activity main = signIn();

        // The bottom nav opens the policy screen; two minutes there, then back
        click(main, R.id.action_bar_policy);
        // The intent is taken before the leave, so the leave happens while moving to another app
        // screen, the case that must not ask for the PIN.
        Intent toPolicy = shadowOf(main).getNextStartedActivity();
        leaveTwoMinutesAgo(main);
        Activity policy = open(toPolicy).get();
        assertTrue(policy instanceof PolicyActivity);
        policy.onBackPressed();
        comeBack(main);
        // Neither screen starts anything after the return, so no PIN prompt is shown.
        assertNull(shadowOf(policy).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Home, two minutes away, back: the PIN, then the main screen again
        leaveTwoMinutesAgo(main);
        comeBack(main);
        Activity rePin = next(main);
        assertTrue(rePin instanceof RePinInActivity);
        enterPin(rePin, PIN);
        // The right PIN finishes the PIN screen, and resuming main again must not ask a second
        // time.
        assertTrue(rePin.isFinishing());
        android.callActivityOnResume(main);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void changePinThenOnlyTheNewPinSignsIn() throws Exception {
        Activity main = signIn();
        click(main, R.id.action_bar_more);
        Activity more = next(main);
        click(more, R.id.settings_menu_change_pin);
        // The change PIN screen is rotated before use; exactly two child fragments afterwards
        // shows that recreation did not add them a second time.
        Activity change = rotate(next(more));
        assertTrue(change instanceof ChangePinActivity);
        PinFragment pin = (PinFragment) change.getFragmentManager().findFragmentById(R.id.change_pin_fragment);
        assertEquals(2, pin.getChildFragmentManager().getFragments().size());  // the two boxes, not added again
        // The current PIN first, then the new PIN twice.
        enterPin(change, PIN);
        enterPin(change, "1397");
        enterPin(change, "1397");
        assertTrue(next(change) instanceof SettingsActivity);

        // A fresh launch asks for the PIN, and the old PIN is now rejected.
        Activity pinCheck = launch();
        enterPin(pinCheck, PIN);
        TextView message = pinCheck.findViewById(R.id.pin_messages_line_1);
        // The message resource holds HTML, so it is rendered with Html.fromHtml before it is
        // compared with the view's text.
        assertEquals(Html.fromHtml(pinCheck.getString(R.string.pin_message_incorrect)).toString(), message.getText().toString());
        assertNull(shadowOf(pinCheck).getNextStartedActivity());
        enterPin(pinCheck, "1397");
        await(() -> shadowOf(pinCheck).peekNextStartedActivity() != null);
        assertTrue(next(pinCheck) instanceof ClaimActivity);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRepeated() throws Exception {
        Activity main = signIn();
        String expired = TokenStore.getToken(main).getAccessToken();
        // With the access tokens expired on the servers, documents can appear only if the app got
        // a new token and repeated the request; the last line checks that the stored token
        // changed.
        servers.expireAccessTokens();
        click(main, R.id.action_bar_policy);
        Activity policy = next(main);
        tapTab(policy, 2); // the documents tab asks for the documents
        ListView documents = policy.findViewById(R.id.policy_documents);
        await(() -> documents.getCount() > 0);
        assertNotEquals(expired, TokenStore.getToken(policy).getAccessToken());
    }

    @Test
    public void aRefusedRefreshKeepsTheTokenAndShowsAnError() throws Exception {
        Activity main = signIn();
        // The stored token is round-tripped through Gson so that only its refresh token field
        // changes.
        JsonObject token = new Gson().toJsonTree(TokenStore.getToken(main)).getAsJsonObject();
        token.addProperty("refresh_token", "revoked");
        TokenStore.saveToken(main, new Gson().fromJson(token, OAuthToken.class));
        servers.expireAccessTokens();
        click(main, R.id.action_bar_policy);
        Activity policy = next(main);
        tapTab(policy, 2);
        // The title is a CharSequence; String.valueOf makes it a String so that equals compares
        // text.
        await(() -> policy.getString(R.string.generic_api_error_title)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // A refused refresh leaves the stored refresh token as it was.
        assertEquals("revoked", TokenStore.getToken(policy).getRefreshToken());
    }
}
