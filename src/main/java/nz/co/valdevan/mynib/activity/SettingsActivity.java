/*
 * Hosts the settings screens in one fragment container. It starts from the main menu and swaps in
 * a fragment for each choice reported through SettingsListener. Each screen change replaces the
 * container's fragment with slide animations and adds it to the back stack. Back navigation then
 * walks the screens in reverse until only the main menu is left, and then the activity finishes.
 * Some choices open a web page in a custom tab, or start another activity, instead of showing a
 * fragment.
 */
package nz.co.valdevan.mynib.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.fragment.ZoomAppInfoFragment;
import nz.co.valdevan.mynib.fragment.settings.BankAccountFragment;
import nz.co.valdevan.mynib.fragment.settings.BankAccountNewFragment;
import nz.co.valdevan.mynib.fragment.settings.ContactUsFragment;
import nz.co.valdevan.mynib.fragment.web.HtmlFragment;
import nz.co.valdevan.mynib.fragment.settings.MainMenuFragment;
import nz.co.valdevan.mynib.fragment.settings.SettingsListener;
import nz.co.valdevan.mynib.navigation.MenuItem;
import nz.co.valdevan.mynib.navigation.SettingsScreen;

public class SettingsActivity extends BaseActivityWithNav implements SettingsListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setMenuItemSelected(MenuItem.MORE, true, null);
        setTitle(getString(R.string.activity_title_more));
        // The menu is added only on first creation, because on recreation the fragment manager
        // restores its own fragments and adding again would stack a second menu.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The main menu also goes onto the back stack, so a count of one means only the menu
            // is showing, which onBackPressed relies on.
            fragmentTransaction.add(R.id.fragment_holder, new MainMenuFragment()).addToBackStack(null).commit();
        }
    }

    private void showScreen(SettingsScreen screen) {
        Fragment f = createScreenFragment(screen);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The four animations are enter and exit for going forward, then pop-enter and pop-exit
        // for going back.
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right)
                .replace(R.id.fragment_holder, f).addToBackStack(null).commit();
    }

    private Fragment createScreenFragment(SettingsScreen screen) {
        Fragment f = null;
        // The terms and privacy cases load the page URL in an HtmlFragment, while onTermsSelected
        // and onPrivacyPolicySelected open the same URLs in a custom tab.
        switch (screen) {
            case MAIN_MENU:
                f = new MainMenuFragment();
                break;
            case CONTACT_US:
                f = new ContactUsFragment();
                break;
            case TERMS_AND_CONDITIONS:
                f = HtmlFragment.newInstance(getString(R.string.settings_terms_conditions_url));
                break;
            case PRIVACY_POLICY:
                f = HtmlFragment.newInstance(getString(R.string.settings_privacy_policy_url));
                break;
            case BANK_ACCOUNT:
                f = new BankAccountFragment();
                break;
            case BANK_ACCOUNT_NEW:
                f = new BankAccountNewFragment();
                break;
            case GET_ZOOM:
                f = new ZoomAppInfoFragment();
                Bundle data = new Bundle();
                // The fragment receives the caller tag "SETTINGS" as its argument under the key
                // "CALLER_TAG".
                data.putString("CALLER_TAG", "SETTINGS");
                f.setArguments(data);
                break;
            // Any screen without its own case falls back to the main menu.
            default:
                f = new MainMenuFragment();
                break;
        }
        return f;
    }

    @Override
    public void onBankAccountSelected() {
        showScreen(SettingsScreen.BANK_ACCOUNT);
    }

    @Override
    public void onContactUsSelected() {
        showScreen(SettingsScreen.CONTACT_US);
    }

    @Override
    public void onFirstChoiceNetworkSelected() {
        int color = ContextCompat.getColor(this, R.color.grey_2);
        String url = getString(R.string.settings_first_choice_network_url);
        openCustomTab(color, url);
    }

    @Override
    public void onNewBankAccountSelected() {
        showScreen(SettingsScreen.BANK_ACCOUNT_NEW);
    }

    @Override
    public void onGetZoomSelected() {
        showScreen(SettingsScreen.GET_ZOOM);
    }

    @Override
    public void onBackSelected() {
        onBackPressed();
    }

    @Override
    public void onTermsSelected() {
        int color = ContextCompat.getColor(this, R.color.grey_2);
        String url = getString(R.string.settings_terms_conditions_url);
        openCustomTab(color, url);
    }

    @Override
    public void onPrivacyPolicySelected() {
        int color = ContextCompat.getColor(this, R.color.grey_2);
        String url = getString(R.string.settings_privacy_policy_url);
        openCustomTab(color, url);
    }

    @Override
    public void onChangePinSelected() {
        Intent i = new Intent(this, ChangePinActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // Check if this is the last fragment
        if (fragmentManager.getBackStackEntryCount() > 1) {
            // Popping returns to the previous screen, using the pop animations given in
            // showScreen.
            fragmentManager.popBackStack();
        } else {
            // Finishing instead of popping the main menu's own entry avoids leaving an empty
            // container on screen.
            finish();
            // Zero transitions make the activity close without an animation.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens the URL in a custom tab whose toolbar uses the given color, rather than inside this
     * activity.
     */
    private void openCustomTab(int color, String url) {

        CustomTabsIntent.Builder ctBuilder = new CustomTabsIntent.Builder();

        ctBuilder.setToolbarColor(color);

        ctBuilder.build().launchUrl(this, Uri.parse(url));

    }
}
