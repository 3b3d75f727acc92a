package nz.co.valdevan.mynib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.core.content.FileProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nz.co.valdevan.mynib.stubs.StubServers;
import nz.co.valdevan.mynib.util.TokenStore;

/** Runs the app in Robolectric against the stand-in servers, with the helpers the tests share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {

    /** Robolectric's own TabHost stand-in keeps the tab indicators out of the TabWidget; these run the real code. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Paired with RealTabHost: an @Implements class with no methods lets the framework's own
    // TabSpec code run, so tab indicators reach the TabWidget.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected static final String PIN = "2580";

    protected static StubServers servers;

    // Keyed by activity instance so rotate() can find its controller; only activities built
    // through open() are registered.
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @BeforeClass
    public static void startServers() throws IOException {
        // Started once per test class, so data the servers keep (such as attachment bundles)
        // carries over between that class's tests.
        servers = StubServers.start();
        // Called before any activity is built, so the app under test talks to these servers.
        servers.useAsEnvironment();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /** FileProvider keeps the roots it found in a static cache, and each test has an app folder of its own. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // A private static field reached by reflection; if FileProvider no longer has it,
        // getDeclaredField throws and every test fails here.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main thread (and its clock) until the condition holds; network answers arrive meanwhile. */
    protected static void await(BooleanSupplier condition) {
        // A 15 s wall-clock budget for the whole wait, not per pass.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Moves the main looper's clock on 100 ms a pass, so delayed posts and timeouts fire
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep lets background threads, such as network calls, deliver
                // their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the manifest's launcher activity, as Android does, and returns the activity it opens. */
    protected static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start and resume; the launcher is not registered, so it cannot be
        // rotated.
        Activity launch = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        // The launcher only forwards, so the screen the user sees is the one it starts.
        return next(launch);
    }

    /** Opens the activity that the given one started last, or null. */
    protected static Activity next(Activity from) {
        // getNextStartedActivity consumes the intent; a second call returns the next one or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : open(intent).get();
    }

    protected static ActivityController<? extends Activity> open(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        controllers.put(controller.get(), controller);
        return controller;
    }

    /** Recreates an activity the tests opened, as a rotation does; returns the new one. */
    protected static Activity rotate(Activity activity) {
        // Removed and put back under the new instance, since recreate() replaces the activity
        // object; an activity not opened through open() has no controller here and fails.
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        controller.recreate();
        // Runs what the recreated activity posted while restoring.
        shadowOf(Looper.getMainLooper()).idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // performClick returns true only when a click listener is attached, so this also checks
        // the view is wired.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tab indicator at the index (a tab of a TabHost, or a recent-claims table header). */
    protected static void tapTab(Activity activity, int index) {
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        // The index must be within the widget's children, or getChildAt returns null and the click
        // fails.
        assertTrue(tabs.getChildAt(index).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a PIN on the keypad, whose keys are tagged with their digits. */
    protected static void enterPin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // Keys are found by their digit as a string tag, and must be on screen, so the keypad
            // panel has to be visible first.
            View key = activity.getWindow().getDecorView().findViewWithTag(String.valueOf(digit));
            assertNotNull(key);
            assertTrue(key.isShown());
            key.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The sign-in page: follows the app's authorize URL at the sign-in server and hands its redirect to the
     * web view's client, as the WebView would.
     */
    protected static void signInOnTheWeb(Activity login) throws IOException {
        WebView webView = login.findViewById(R.id.webView_form);
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // The redirect is not followed, so its Location header, the URL coming back to the app,
        // can be read.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        assertNotNull(redirect);
        // True means the app's client took over the redirect instead of letting the WebView load
        // it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
    }

    /** A first-run member signs in on the web and registers the PIN; returns the screen that follows. */
    protected static Activity signIn() throws IOException {
        Activity login = launch();
        signInOnTheWeb(login);
        // The token exchange finishes off the main thread; the PIN keypad is used only after it is
        // stored.
        await(() -> TokenStore.getToken(login) != null);
        // The PIN is entered twice: once to define it, once to confirm it.
        enterPin(login, PIN);
        enterPin(login, PIN);
        // The screen that follows PIN registration appears asynchronously; it is dismissed with
        // Not now.
        await(() -> login.findViewById(R.id.btn_not_now) != null);
        click(login, R.id.btn_not_now);
        return next(login);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name an explicit component; an implicit one has no component and
            // fails here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
