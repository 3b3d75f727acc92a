package nz.co.valdevan.mynib.components;

import android.content.Context;

/**
 * Application-wide components, created and initialised by App.onCreate.
 */
public class AppComponents {

    private Context context;

    public void initialize(Context context) {
        // The application context is kept so a passed Activity is not held. The given context is
        // used only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
