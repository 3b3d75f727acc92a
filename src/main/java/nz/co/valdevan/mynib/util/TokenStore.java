package nz.co.valdevan.mynib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.validation.PinVerifier;

/**
 * Keeps the sign-in data across restarts: the OAuth token, the person, the PIN hash,
 * the "app info shown" flag and the local refund accounts
 */
public class TokenStore {

    private static final String PREFS_NAME = "token_store";
    private static final String KEY_TOKEN = "oauth_token";
    private static final String KEY_PERSON = "person";
    private static final String KEY_PIN_HASH = "pin_hash";
    private static final String KEY_APP_INFO_SHOWN = "app_info_shown";
    private static final String KEY_REFUND_ACCOUNTS = "refund_accounts";

    /**
     * Dates inside the stored JSON use this pattern. Values saved with another pattern would fail
     * to parse when read back.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void putJson(SharedPreferences prefs, String key, Object value) {
        if (value == null) {
            // A null value removes the key, so the getters return null for it.
            prefs.edit().remove(key).apply();
        } else {
            // apply() writes to disk in the background. Later reads in this process see the new
            // value at once.
            prefs.edit().putString(key, gson.toJson(value)).apply();
        }
    }

    static <T> T getJson(SharedPreferences prefs, String key, Class<T> type) {
        String json = prefs.getString(key, null);
        // Malformed stored JSON makes Gson throw here. It is not caught.
        return json != null ? gson.fromJson(json, type) : null;
    }

    /**
     * @return the saved OAuth token, or null if none
     */
    public static OAuthToken getToken(Context context) {
        return getJson(prefs(context), KEY_TOKEN, OAuthToken.class);
    }

    /**
     * Saves the OAuth token (null removes it)
     */
    public static void saveToken(Context context, OAuthToken token) {
        putJson(prefs(context), KEY_TOKEN, token);
    }

    /**
     * Saves the hash of the PIN the user registered or entered
     */
    public static void savePin(Context context, String pin) {
        // Only the SHA-256 hex of the PIN is kept. Checking a PIN means hashing the entry the same
        // way and comparing with getPinHash.
        prefs(context).edit().putString(KEY_PIN_HASH, PinVerifier.sha256Hex(pin)).apply();
    }

    /**
     * @return the SHA-256 hex hash of the PIN, or null if no PIN is registered
     */
    public static String getPinHash(Context context) {
        return prefs(context).getString(KEY_PIN_HASH, null);
    }

    /**
     * Saves the signed-in person (null removes it)
     */
    public static void savePerson(Context context, Person person) {
        putJson(prefs(context), KEY_PERSON, person);
    }

    /**
     * @return the signed-in person, or null if none
     */
    public static Person getPerson(Context context) {
        return getJson(prefs(context), KEY_PERSON, Person.class);
    }

    public static boolean hasShownAppInfo(Context context) {
        return prefs(context).getBoolean(KEY_APP_INFO_SHOWN, false);
    }

    public static void setAppInfoShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_APP_INFO_SHOWN, shown).apply();
    }

    /**
     * @return the refund accounts stored on this device (never null)
     */
    public static List<RefundAccount> getRefundAccounts(Context context) {
        String json = prefs(context).getString(KEY_REFUND_ACCOUNTS, null);
        List<RefundAccount> accounts = null;
        if (json != null) {
            // The TypeToken keeps the element type that List<RefundAccount> loses to erasure.
            // Stored "null" yields null, which becomes an empty list below.
            accounts = gson.fromJson(json, new TypeToken<List<RefundAccount>>() {
            }.getType());
        }
        return accounts != null ? accounts : new ArrayList<RefundAccount>();
    }

    /**
     * Appends a refund account to the stored ones
     */
    public static void addRefundAccount(Context context, RefundAccount account) {
        // This is a read, append and write of the whole list. Duplicates are not filtered out.
        List<RefundAccount> accounts = getRefundAccounts(context);
        accounts.add(account);
        putJson(prefs(context), KEY_REFUND_ACCOUNTS, accounts);
    }

    /**
     * Removes the token, the PIN hash, the person and the refund accounts
     * (keeps the "app info shown" flag)
     */
    public static void clear(Context context) {
        // One editor, so all four removals are committed together.
        prefs(context).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_PIN_HASH)
                .remove(KEY_PERSON)
                .remove(KEY_REFUND_ACCOUNTS)
                .apply();
    }
}
