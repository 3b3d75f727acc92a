/*
 * Base screen with a custom action bar that holds a title, four navigation icons and an optional
 * action button. onCreate inflates the bar, caches its views and marks the session active. Later
 * calls to setMenuItemSelected swap an icon's image and rewire the click listeners so that every
 * tab except the selected one opens its screen. Tab screens open and close with no transition
 * animation. Pause and resume are reported to App, and each resume may redirect to the re-PIN
 * screen.
 */
package nz.co.valdevan.mynib.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.navigation.MenuItem;
import nz.co.valdevan.mynib.fragment.HostCallbacks;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.validation.RefundUtils;

public class BaseActivityWithNav extends FragmentActivity implements HostCallbacks {

    protected static String logTag = BaseActivityWithNav.class.toString();

    /**
     * The views below are cached by setupActionBar and stay null when the activity has no action
     * bar.
     */
    private LinearLayout iconsLayout;
    private ViewGroup actionBarView;

    private TextView titleView;

    private View claimButton;
    private View recentClaimsButton;
    private View policyButton;
    private ImageButton moreButton;
    /**
     * Shown and wired only through setActionButton.
     */
    private ImageView deleteButton;

    // Select the correct icon
    public void setMenuItemSelected(MenuItem item, boolean selected, Object extra) {
        // Each tab has its own active and inactive drawable; for example, (POLICY, true) shows
        // icon_policy_active. Items outside the four tabs change no image but still reach
        // updateMenuItemClickListeners.
        ImageView imageView;
        switch (item) {
            case MAKE_A_CLAIM:
                imageView = (ImageView) findViewById(R.id.action_bar_make_a_claim);
                if (selected) {
                    imageView.setImageResource(R.drawable.icon_claim_active);
                } else {
                    imageView.setImageResource(R.drawable.icon_claim_inactive);
                }
                break;
            case RECENT_CLAIMS:
                imageView = (ImageView) findViewById(R.id.action_bar_recent_claims);
                if (selected) {
                    imageView.setImageResource(R.drawable.icon_recent_active);
                } else {
                    imageView.setImageResource(R.drawable.icon_recent_inactive);
                }
                break;
            case POLICY:
                imageView = (ImageView) findViewById(R.id.action_bar_policy);
                if (selected) {
                    imageView.setImageResource(R.drawable.icon_policy_active);
                } else {
                    imageView.setImageResource(R.drawable.icon_policy_inactive);
                }
                break;
            case MORE:
                imageView = (ImageView) findViewById(R.id.action_bar_more);
                if (selected) {
                    imageView.setImageResource(R.drawable.icon_more_active);
                } else {
                    imageView.setImageResource(R.drawable.icon_more_inactive);
                }
                break;
            default:
                break;
        }

        // We also need to update the click action of the selected button
        updateMenuItemClickListeners(item, selected);
    }

    /**
     * Updates what happens when you click each menu item
     *
     * @param selectedMenuItem the current menu item
     * @param isSelected       is the menu item selected currently
     */
    private void updateMenuItemClickListeners(MenuItem selectedMenuItem, boolean isSelected) {
        // Deselecting does nothing here. Selecting first rewires all four tabs and then clears the
        // listener of the selected one, so tapping the current tab does nothing; for example,
        // selecting RECENT_CLAIMS leaves claim, policy and more clickable.
        if (isSelected) {
            setSelectionEnabled(true);
            View selectedView;
            switch (selectedMenuItem) {
                case MAKE_A_CLAIM:
                    selectedView = claimButton; break;
                case RECENT_CLAIMS:
                    selectedView = recentClaimsButton; break;
                case POLICY:
                    selectedView = policyButton; break;
                case MORE:
                    selectedView = moreButton; break;
                default:
                    return;
            }
            selectedView.setOnClickListener(null);
        }
    }

    /**
     * Ignored when setupActionBar found no action bar, because titleView is then null.
     */
    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Opens the screen of the given menu item
     *
     * @param menuItemToOpen the item you want opened
     */
    protected void openMenuItem(MenuItem menuItemToOpen) {
        // Throws for a menu item with no mapped screen. The zero transition arguments turn off the
        // open animation, so switching tabs looks instant.
        Intent targetIntent;
        switch (menuItemToOpen) {
            case MAKE_A_CLAIM:
                targetIntent = new Intent(this, ClaimActivity.class);
                break;
            case RECENT_CLAIMS:
                targetIntent = new Intent(this, RecentClaimsActivity.class);
                break;
            case POLICY:
                targetIntent = new Intent(this, PolicyActivity.class);
                break;
            case MORE:
                targetIntent = new Intent(this, SettingsActivity.class);
                break;
            default:
                throw new RuntimeException("Menu Item does not exist");
        }

        startActivity(targetIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * Finishes the activity without animation
     */
    protected void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // finishWithoutAnimation follows so that the exit transition is suppressed as well.
        super.onBackPressed();
        finishWithoutAnimation();
    }

    public void setupActionBar() {
        // Inflated with no parent because the action bar takes it as its custom view below.
        actionBarView = (ViewGroup) getLayoutInflater().inflate(R.layout.app_action_bar, null);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // Once it is set as the custom view, the bar is part of the window, so the
            // findViewById calls below can locate its children.
            actionBar.setCustomView(actionBarView);

            // Cache icons container
            iconsLayout = (LinearLayout) findViewById(R.id.action_bar_icons);
            // Cache title
            titleView = (TextView) findViewById(R.id.action_bar_title);
            // Cache buttons
            claimButton = findViewById(R.id.action_bar_make_a_claim);
            recentClaimsButton = findViewById(R.id.action_bar_recent_claims);
            policyButton = findViewById(R.id.action_bar_policy);
            moreButton = (ImageButton) findViewById(R.id.action_bar_more);
            deleteButton = (ImageView) findViewById(R.id.action_bar_delete);

            // Reads the static font that App loads in its onCreate.
            titleView.setTypeface(App.regularTypeface);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar must be set up before setIconsVisibility, which uses iconsLayout directly.
        setupActionBar();
        setIconsVisibility(View.VISIBLE);
        AppSession.markActive(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears App's foreground flag; onResume sets it again.
        App.onActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the foreground flag and reloads the base URLs before the session check below.
        App.onActivityResumed();
        // Check if session is ok
        if (RefundUtils.refreshSessionIfNeeded(this)) {
            // Take to login screen
            openRePinIn();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        AppSession.saveLeaveTime(this, new Date());
    }

    public void openRePinIn() {
        // Starts the re-PIN screen on top without finishing this one.
        Intent repinActivity = new Intent(this, RePinInActivity.class);
        startActivity(repinActivity);
    }

    /**
     * Accepts any View visibility constant; GONE also frees the layout space the icons take.
     */
    public void setIconsVisibility(int visibility) {
        iconsLayout.setVisibility(visibility);
    }

    /**
     * Enabling installs fresh listeners that open each tab's screen through openMenuItem.
     * Disabling clears all four, leaving the icons visible but unresponsive.
     */
    @Override
    public void setSelectionEnabled(boolean isEnabled) {
        if (isEnabled) {
            claimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMenuItem(MenuItem.MAKE_A_CLAIM);
                }
            });
            recentClaimsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMenuItem(MenuItem.RECENT_CLAIMS);
                }
            });
            policyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMenuItem(MenuItem.POLICY);
                }
            });
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMenuItem(MenuItem.MORE);
                }
            });
        } else {
            claimButton.setOnClickListener(null);
            recentClaimsButton.setOnClickListener(null);
            policyButton.setOnClickListener(null);
            moreButton.setOnClickListener(null);
        }
    }

    @Override
    public void setNavigationVisible(boolean isVisible) {
        if (iconsLayout != null) {
            // INVISIBLE rather than GONE keeps the layout space the icons occupy.
            iconsLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The delete view serves as a general action button. The caller's listener is attached when
     * the button is shown; hiding uses GONE and drops the listener, so the hidden view holds no
     * reference to it.
     */
    @Override
    public void setActionButton(boolean isVisible, View.OnClickListener onClickListener) {
        if (isVisible) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(onClickListener);
        } else {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setOnClickListener(null);
        }
    }
}
