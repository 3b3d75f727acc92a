package nz.co.valdevan.mynib.fragment;

import android.view.View;

/**
 * Implemented by the activity hosting ClaimSummaryFragment. setSelectionEnabled(false) is called
 * while a claim uploads and is submitted, and true afterwards.
 */
public interface HostCallbacks {
    /**
     * Toggle the action button state
     *
     * @param isEnabled         Boolean defining enabled state of the action button
     * @param onClickListener   Listener to set to the action button
     */
    void setActionButton(boolean isEnabled, View.OnClickListener onClickListener);

    /**
     * Toggle the visibility of the nav bar
     *
     * @param isVisible Boolean defining the visibility state of the navbar
     */
    void setNavigationVisible(boolean isVisible);

    /**
     * Dynamically sets the actionbar title
     *
     * @param title String containing the new title
     */
    void setTitle(String title);

    /**
     * Toggles the state of view selection in the activity
     *
     * @param isEnabled Boolean defining whether selection is activated
     */
    void setSelectionEnabled(boolean isEnabled);
}
