/*
 * Walks the settings screens opened from the more action. Each menu row swaps the fragment in
 * fragment_holder, and the back buttons return to MainMenuFragment. The bank-account forms are
 * checked against what TokenStore stores, and outward links are checked through the intents they
 * start. assertShows idles the looper before it reads the shown fragment, and this class's type
 * clears a field and then appends the text.
 */
package nz.co.valdevan.mynib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import nz.co.valdevan.mynib.activity.ChangePinActivity;
import nz.co.valdevan.mynib.activity.SettingsActivity;
import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.fragment.ZoomAppInfoFragment;
import nz.co.valdevan.mynib.fragment.settings.BankAccountFragment;
import nz.co.valdevan.mynib.fragment.settings.BankAccountNewFragment;
import nz.co.valdevan.mynib.fragment.settings.ContactUsFragment;
import nz.co.valdevan.mynib.fragment.settings.MainMenuFragment;
import nz.co.valdevan.mynib.util.TokenStore;

public class MoreTest extends AppTest {

    @Test
    public void moreMenuRowsOpenTheirScreens() throws Exception {
        Activity main = signIn();
        // The more action starts SettingsActivity, which opens on the main menu.
        click(main, R.id.action_bar_more);
        Activity more = next(main);
        assertTrue(more instanceof SettingsActivity);
        assertShows(more, MainMenuFragment.class);

        // bank accounts: none yet; a wrong number is refused, a valid one is added and listed
        click(more, R.id.settings_menu_bank_accounts);
        assertShows(more, BankAccountFragment.class);
        // With no stored accounts the empty-state view is visible.
        assertEquals(View.VISIBLE, more.findViewById(R.id.settings_bank_account_empty).getVisibility());
        click(more, R.id.btn_settings_bank_account_add);
        assertShows(more, BankAccountNewFragment.class);
        type(more, R.id.settings_bank_account_new_name, "J Smith");
        type(more, R.id.settings_bank_account_new_number, "12-3456-7890123-00");
        // Saving with a number the app refuses keeps the new-account form, shows the
        // invalid-number message and stores nothing.
        click(more, R.id.btn_settings_bank_account_save);
        assertShows(more, BankAccountNewFragment.class);
        TextView error = more.findViewById(R.id.settings_bank_account_new_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(more.getString(R.string.settings_bank_account_invalid_number), error.getText().toString());
        assertTrue(TokenStore.getRefundAccounts(more).isEmpty());

        // Only the number is retyped, so the name stays. This number is accepted and stored with a
        // three-digit suffix: 01-0902-0068389-00 becomes 01-0902-0068389-000.
        type(more, R.id.settings_bank_account_new_number, "01-0902-0068389-00");
        click(more, R.id.btn_settings_bank_account_save);
        assertShows(more, BankAccountFragment.class);
        List<RefundAccount> stored = TokenStore.getRefundAccounts(more);
        assertEquals(1, stored.size());
        assertEquals("J Smith", stored.get(0).getAccountName());
        assertEquals("01-0902-0068389-000", stored.get(0).getAccountNumber());
        // The first account stored becomes the default.
        assertTrue(stored.get(0).getIsDefault());
        ListView list = more.findViewById(R.id.settings_bank_account_list);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the row directly, so the shown number is checked without waiting for list
        // layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("01-0902-0068389-000",
                ((TextView) row.findViewById(R.id.refund_account_item_number)).getText().toString());
        click(more, R.id.btn_settings_bank_account_back);
        assertShows(more, MainMenuFragment.class);

        // contact us: opens the mail app with a mail to the insurer
        click(more, R.id.settings_menu_contact_us);
        assertShows(more, ContactUsFragment.class);
        click(more, R.id.btn_settings_contact_us_email);
        // Contact us starts ACTION_SENDTO with a mailto Uri built from the contact_email string.
        Intent mail = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + more.getString(R.string.contact_email), mail.getDataString());
        click(more, R.id.btn_settings_contact_us_back);
        assertShows(more, MainMenuFragment.class);

        // web pages open in a custom tab
        click(more, R.id.settings_menu_first_choice_network);
        // Each web row starts ACTION_VIEW with its URL string and leaves the menu showing.
        assertOpens(more, R.string.settings_first_choice_network_url);
        click(more, R.id.settings_menu_terms);
        assertOpens(more, R.string.settings_terms_conditions_url);
        click(more, R.id.settings_menu_privacy_policy);
        assertOpens(more, R.string.settings_privacy_policy_url);

        // Get Zoom: the app info; its download opens the store page and returns to the menu
        click(more, R.id.settings_menu_get_zoom);
        assertShows(more, ZoomAppInfoFragment.class);
        // Download starts a chooser whose wrapped intent carries the store URL. The fragment goes
        // back to the menu, and the activity stays open.
        click(more, R.id.btn_download_zoom);
        Intent chooser = shadowOf(more).getNextStartedActivity();
        assertEquals(more.getString(R.string.zoom_app_url),
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        assertShows(more, MainMenuFragment.class);
        assertFalse(more.isFinishing());

        // Change PIN starts ChangePinActivity instead of swapping a fragment.
        click(more, R.id.settings_menu_change_pin);
        assertEquals(ChangePinActivity.class.getName(),
                shadowOf(more).getNextStartedActivity().getComponent().getClassName());

        // Back pressed on the main menu finishes the settings activity.
        more.onBackPressed();
        assertTrue(more.isFinishing());
    }

    @Test
    public void newBankAccountScreenBranches() {
        RefundAccount first = new RefundAccount();
        first.setAccountName("J Smith");
        first.setAccountNumber("01-0902-0068389-000");
        first.setIsDefault(true);
        // An account stored before the activity opens is the existing default.
        TokenStore.addRefundAccount(RuntimeEnvironment.getApplication(), first);
        Activity more = rotate(open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get());
        // The activity is rotated as soon as it opens; afterwards the back stack holds a single
        // entry, so recreation doesn't stack a second menu.
        assertEquals(1, more.getFragmentManager().getBackStackEntryCount());  // one menu after a rotation
        click(more, R.id.settings_menu_bank_accounts);
        click(more, R.id.btn_settings_bank_account_add);

        // every error is shown, one a line; nothing is saved
        type(more, R.id.settings_bank_account_new_number, "12-3140-0171323-100");
        click(more, R.id.btn_settings_bank_account_save);
        assertShows(more, BankAccountNewFragment.class);
        assertEquals(more.getString(R.string.settings_bank_account_invalid_suffix) + "\n"
                        + more.getString(R.string.settings_bank_account_invalid_name),
                ((TextView) more.findViewById(R.id.settings_bank_account_new_error)).getText().toString());

        // cancel returns to the list unchanged
        click(more, R.id.btn_settings_bank_account_cancel);
        assertShows(more, BankAccountFragment.class);
        // Cancel leaves the store with its single account.
        assertEquals(1, TokenStore.getRefundAccounts(more).size());

        // a further account is added without becoming the default
        click(more, R.id.btn_settings_bank_account_add);
        type(more, R.id.settings_bank_account_new_name, "Joint");
        // The same base number with suffix 000 is accepted.
        type(more, R.id.settings_bank_account_new_number, "12-3140-0171323-000");
        click(more, R.id.btn_settings_bank_account_save);
        assertShows(more, BankAccountFragment.class);
        List<RefundAccount> stored = TokenStore.getRefundAccounts(more);
        assertEquals(2, stored.size());
        // The earlier default keeps its flag, and the new account is stored after it without one.
        assertTrue(stored.get(0).getIsDefault());
        assertFalse(stored.get(1).getIsDefault());
        assertEquals(2, ((ListView) more.findViewById(R.id.settings_bank_account_list)).getAdapter().getCount());
    }

    private static void assertShows(Activity activity, Class<? extends Fragment> screen) {
        // Idles first so pending fragment transactions have committed before the holder is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_holder);
        assertEquals(screen, shown.getClass());
    }

    private static void assertOpens(Activity activity, int urlId) {
        // Reads the last started intent, then checks the menu is still the shown fragment.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(urlId), intent.getDataString());
        assertShows(activity, MainMenuFragment.class);
    }

    /** Types into a form field's input, as the user does. */
    private static void type(Activity activity, int fieldId, String text) {
        EditText input = findInput(activity.findViewById(fieldId));
        // Clearing first replaces any earlier text, as when the number is retyped after a refusal.
        input.setText("");
        input.append(text);
    }

    private static EditText findInput(View view) {
        // Depth-first search that returns the first EditText at or under the view, or null.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText input = findInput(((ViewGroup) view).getChildAt(i));
                if (input != null) {
                    return input;
                }
            }
        }
        return null;
    }
}
