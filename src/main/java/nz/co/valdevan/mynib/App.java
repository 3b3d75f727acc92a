/*
 * Builds the shared AppComponents and fills process-wide static state: typefaces loaded from
 * assets and base URLs read from an EndpointHolder. onCreate runs once per process before any
 * activity, so screens can read these statics afterwards. Activities report pause and resume
 * through the static hooks, which keep a foreground flag and re-read the base URLs on every
 * resume.
 */
package nz.co.valdevan.mynib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import nz.co.valdevan.mynib.components.AppComponents;
import nz.co.valdevan.mynib.endpoints.EndpointHolder;
import nz.co.valdevan.mynib.endpoints.Endpoints;

public class App extends MultiDexApplication {

    private static final String logTag = App.class.toString();

    /**
     * Written only by onActivityPaused and onActivityResumed, and false until the first resume is
     * reported.
     */
    private static boolean inForeground = false;

    private AppComponents appComponents;

    public static Typeface regularTypeface;
    public static Typeface boldTypeface;
    public static Typeface lightTypeface;
    public static Typeface helveticaTypeface;
    public static Typeface mediumTypeface;

    public static String authBaseUrl;
    public static String apiBaseUrl;
    public static String updateBaseUrl;

    public static void onActivityPaused() {
        Log.d(logTag, "activity paused");
        inForeground = false;
    }

    public static void onActivityResumed() {
        Log.d(logTag, "activity resumed");
        inForeground = true;
        // Base URLs are re-read on each resume, so whatever EndpointHolder returns at that moment
        // replaces the values captured at startup.
        loadBaseUrls();
    }

    private static void loadBaseUrls() {
        EndpointHolder holder = new EndpointHolder();
        apiBaseUrl = holder.getApiBaseUrl();
        authBaseUrl = holder.getAuthBaseUrl();
        updateBaseUrl = holder.getUpdateBaseUrl();
    }

    private void loadFonts(Context context) {
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        helveticaTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Lt.otf");
    }

    private void initEnvironments() {
        j.a.a.a.a.b(this, Endpoints.getEnvironments(), Endpoints.getDefaultEnvironmentName());
    }

    /**
     * Returns if the App is in foreground or not
     *
     * @return true if the App is in foreground, false if in background
     */
    public static boolean isInForeground() {
        return inForeground;
    }

    public AppComponents getAppComponents() {
        return appComponents;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppComponents appComponents = new AppComponents();
        appComponents.initialize(this);
        // The field is set only after initialize returns, so getAppComponents yields null until
        // then.
        this.appComponents = appComponents;

        initEnvironments();
        loadBaseUrls();
        // Fonts are loaded last; screens that read the typeface fields, such as the navigation
        // title, depend on onCreate having finished first.
        loadFonts(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
