// Stand-in for the environment-selection library that the app calls under its obfuscated name j.a.a.a.a (the real
// library is unknown). b(context, environments, defaultName) keeps the environments; a() returns the selected one:
// the default, unless the Java system property "mynib.environment" holds a JSON object of the environments' value
// class (EndpointUrls: "Api Base Url", "Auth Base Url", "Update Base Url"), which is then registered as "local" and
// selected. The property is read on every a() call.
package j.a.a.a;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class a {

    private static Map<String, Object> environments;
    private static String defaultName;

    public static void b(Context context, Map<String, ?> environments, String defaultName) {
        a.environments = new HashMap<>(environments);
        a.defaultName = defaultName;
    }

    public static Object a() {
        String local = System.getProperty("mynib.environment");
        if (local != null) {
            environments.put("local", new Gson().fromJson(local, environments.get(defaultName).getClass()));
            return environments.get("local");
        }
        return environments.get(defaultName);
    }
}
