/*
 * Settings page showing the contact text, an email button and a back button. The email button
 * opens an email app addressed to the insurer's contact address with a fixed subject. The back
 * button is passed to the hosting activity.
 */
package nz.co.valdevan.mynib.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.util.AppUtils;

/**
 * How to reach the insurer.
 */
public class ContactUsFragment extends SettingsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_contact_us, container, false);

        TextView messageText = (TextView) rootView.findViewById(R.id.settings_contact_us_text);
        Button emailButton = (Button) rootView.findViewById(R.id.btn_settings_contact_us_email);
        Button backButton = (Button) rootView.findViewById(R.id.btn_settings_contact_us_back);

        messageText.setTypeface(App.lightTypeface);
        emailButton.setTypeface(App.lightTypeface);
        backButton.setTypeface(App.lightTypeface);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppUtils.sendEmail builds a mailto intent from the contact_email string and
                // catches ActivityNotFoundException with a toast, so a phone without an email app
                // gets a message instead of a crash.
                AppUtils.sendEmail(getActivity(), "MOBILE APP - Member request");
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is left to the activity; this page keeps no state to save.
                listener.onBackSelected();
            }
        });

        return rootView;
    }
}
