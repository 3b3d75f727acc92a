/*
 * Shows an info screen with a download button and a not-now button, and reads a CALLER_TAG
 * argument that decides how either button leaves the screen. The download button also opens a URL
 * taken from a string resource.
 */
package nz.co.valdevan.mynib.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.LoginNavigator;

public class ZoomAppInfoFragment extends Fragment
{
    private void bindButtons(View rootView, final String caller)
    {
        final String zoomAppUrl = getString(R.string.zoom_app_url);

        Button downloadButton = (Button) rootView.findViewById(R.id.btn_download_zoom);
        downloadButton.setTypeface(App.regularTypeface);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handleDismiss runs before openUrl, so the activity may already be finishing when
                // the URL is opened.
                handleDismiss(caller);

                AppUtils.openUrl(getActivity(), zoomAppUrl);
            }
        });

        Button notNowButton = (Button) rootView.findViewById(R.id.btn_not_now);
        notNowButton.setTypeface(App.regularTypeface);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDismiss(caller);
            }
        });
    }

    /**
     * Action common dismiss behaviour
     * @param callerTag  Tag used to trigger fragment
     */
    private void handleDismiss(String callerTag)
    {
        // LOGIN opens the main screen and then finishes this activity. SETTINGS goes back and
        // returns without finishing. Any other tag, including null, only finishes the activity.
        if ("LOGIN".equals(callerTag))
        {
            LoginNavigator.openMain(getActivity());
        }
        else if ("SETTINGS".equals(callerTag))
        {
            getActivity().onBackPressed();
            return;
        }

        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_zoom_app_info, container, false);

        Bundle arguments = getArguments();
        // Arguments are required, since getArguments is dereferenced; a missing CALLER_TAG gives
        // null, which takes the finish-only path.
        bindButtons(rootView, arguments.getString("CALLER_TAG"));

        return rootView;
    }
}
