package nz.co.valdevan.mynib.fragment.settings;

import android.app.Activity;
import android.app.Fragment;

/**
 * A page of the More screen, which reports the user's choices to its activity.
 */
public abstract class SettingsFragment extends Fragment {

    protected SettingsListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SettingsListener. Otherwise this cast throws
        // ClassCastException.
        listener = (SettingsListener) activity;
    }
}
