/*
 * Tests of getting signed in: the version check run before sign-in, web sign-in followed by
 * choosing and confirming a PIN, a member with no policies, and later sign-in by PIN, including
 * the forgot PIN route. The servers object sets what the version check and sign-in return. Dialogs
 * are answered with confirm, and links the app opens are read back from the chooser it starts.
 * Each launch builds a fresh sign-in screen, and the outcome is read from the next activity it
 * starts.
 */
package nz.co.valdevan.mynib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import nz.co.valdevan.mynib.activity.ClaimActivity;
import nz.co.valdevan.mynib.activity.NoPolicyActivity;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.TokenStore;
import nz.co.valdevan.mynib.validation.PinVerifier;

public class SignInTest extends AppTest {

    /**
     * The app's store link, which both version dialogs must offer.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=nz.co.valdevan.mynib";

    /** An update or an unsupported version stops at a dialog whose button opens the store; a failed check signs in. */
    @Test
    public void versionCheckGatesSignIn() {
        try {
            // Each setting is followed by a fresh launch, which runs the check again and must stop
            // at a dialog with the given title and button.
            servers.setUpdateStatus(130, true, true);
            assertDialogOpensStore(launch(), "Update Required", "Update");
            servers.setUpdateStatus(130, false, false);
            assertDialogOpensStore(launch(), "We're Sorry", "Ok");
            servers.setUpdateFailing(true);
            awaitWebSignIn(launch());
        } finally {
            // Restored in finally even when an assertion fails, so later tests get the normal
            // update response.
            servers.setUpdateFailing(false);
            servers.setUpdateStatus(130, true, false);
        }
    }

    @Test
    public void webSignInRegistersPinAndOpensMain() throws IOException {
        Activity login = launch();
        signInOnTheWeb(login);
        // A stored token shows the web sign-in is done, with PIN registration next.
        await(() -> TokenStore.getToken(login) != null);
        enterPin(login, PIN);
        // A different second entry fails registration with the register error title, and the pair
        // is then entered again, matching.
        enterPin(login, "1397");
        assertEquals(login.getString(R.string.pin_message_register_error_title), text(login, R.id.pin_messages_line_1));
        enterPin(login, PIN);
        enterPin(login, PIN);
        await(() -> login.findViewById(R.id.btn_not_now) != null);
        // The PIN is stored only as its SHA-256 hex hash, checked here with the same function.
        assertEquals(PinVerifier.sha256Hex(PIN), TokenStore.getPinHash(login));
        HealthPolicy policy = AppSession.getSelectedPolicy(login);
        assertEquals("40012345", policy.getNumber());
        // The selected policy is already fully loaded right after sign-in.
        assertTrue(policy.getIsFullResource());
        click(login, R.id.btn_not_now);
        assertTrue(next(login) instanceof ClaimActivity);
    }

    @Test
    public void memberWithoutPoliciesGetsNoPolicyScreen() throws IOException {
        // The next web sign-in uses member id 1004, who has no policies here.
        servers.signInNextAs("1004");
        Activity login = launch();
        signInOnTheWeb(login);
        await(() -> TokenStore.getToken(login) != null);
        enterPin(login, PIN);
        enterPin(login, PIN);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity noPolicy = next(login);
        assertTrue(noPolicy instanceof NoPolicyActivity);

        // Email opens a mail app through ACTION_SENDTO; the web link goes through the chooser.
        click(noPolicy, R.id.email_button);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(noPolicy).getNextStartedActivity().getAction());
        click(noPolicy, R.id.url_button);
        assertEquals(noPolicy.getString(R.string.no_policy_url), chosenUrl(noPolicy));
        // Logout asks first; confirming clears the token and returns to web sign-in.
        click(noPolicy, R.id.no_policy_btn_logout);
        confirm();
        assertNull(TokenStore.getToken(noPolicy));
        awaitWebSignIn(next(noPolicy));
    }

    /** A wrong PIN shakes and says so, the right one opens the main screen; "forgot PIN" logs out to web sign-in. */
    @Test
    public void pinSignIn() throws IOException {
        // signIn registers a PIN first, so the next launch shows the PIN panel rather than web
        // sign-in.
        signIn();
        Activity login = launch();
        await(() -> login.findViewById(R.id.pin_panel_layout).isShown());
        enterPin(login, "1397");
        assertEquals(login.getString(R.string.pin_message_incorrect), text(login, R.id.pin_messages_line_1));
        // The shake is the first animation on the PIN boxes, a TranslateAnimation.
        assertTrue(shadowOf((View) login.findViewById(R.id.pin_boxes_container)).getAnimations().get(0) instanceof TranslateAnimation);
        enterPin(login, PIN);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(next(login) instanceof ClaimActivity); // the Zoom app info was for the first sign-in only

        Activity again = launch();
        await(() -> again.findViewById(R.id.pin_panel_layout).isShown());
        // Forgot PIN is found by its view tag; performClick returns true only when a click
        // listener ran.
        assertTrue(again.getWindow().getDecorView().findViewWithTag("forgot_pin").performClick());
        confirm();
        // Confirming clears the stored person.
        assertNull(TokenStore.getPerson(again));
        awaitWebSignIn(next(again));
    }

    private static void assertDialogOpensStore(Activity login, String title, String button) {
        // getLatestAlertDialog stays null until a dialog is shown, hence the null check inside the
        // wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The web sign-in frame stays hidden while the version dialog blocks sign-in.
        assertFalse(login.findViewById(R.id.frame_web_content).isShown());
        Button positive = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(button, positive.getText().toString());
        confirm();
        assertEquals(STORE_URL, chosenUrl(login));
        // The sign-in screen finishes after sending the member to the store.
        assertTrue(login.isFinishing());
    }

    /** The web sign-in page loads. */
    private static void awaitWebSignIn(Activity login) {
        await(() -> login.findViewById(R.id.webView_form) != null
                && shadowOf((WebView) login.findViewById(R.id.webView_form)).getLastLoadedUrl() != null);
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the dialog has already been dismissed, so a stale dialog is never clicked.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The link the activity offered to open last (through the app chooser). */
    private static String chosenUrl(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the view intent in EXTRA_INTENT, and that intent's data string is the
        // link.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
