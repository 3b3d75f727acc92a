// The start: launches the app in its host, Robolectric, as Android would (the manifest's launcher activity under
// its application class App), against the stand-in servers, and prints the screen it reaches: the activity and
// its visible texts. Run it with `bash .build/test.sh -Dtest=StartApp`; the ordinary test run leaves it out.
package nz.co.valdevan.mynib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static StubServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        // before the app starts, so that App reads the setting when it is created
        servers = StubServers.start();
        servers.useAsEnvironment();
    }

    @Test
    public void start() throws Exception {
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            while (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).setup().get();
                // Android runs the main looper by itself; here it is idled by hand, 40 rounds of
                // 50 ms, about 2 s per screen.
                for (int i = 0; i < 40; i++) { // lets the network answer and the main thread handle it
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("Screen: " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
        } finally {
            servers.stop();
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof WebView && view.isShown()) {
            System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
