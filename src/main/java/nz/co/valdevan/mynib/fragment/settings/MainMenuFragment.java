/*
 * Menu page of the More screen. Seven text rows are each styled and wired by bindRow to one
 * SettingsListener callback, so the hosting activity decides what each row opens. The fragment
 * keeps no state of its own, and every click goes straight to the listener that
 * SettingsFragment.onAttach set.
 */
package nz.co.valdevan.mynib.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;

/**
 * The More screen's menu.
 */
public class MainMenuFragment extends SettingsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_main_menu, container, false);

        // Each id passed here must exist in settings_main_menu; otherwise findViewById returns
        // null and bindRow throws a NullPointerException when it styles the row.
        bindRow(rootView, R.id.settings_menu_bank_accounts, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBankAccountSelected();
            }
        });
        bindRow(rootView, R.id.settings_menu_contact_us, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactUsSelected();
            }
        });
        bindRow(rootView, R.id.settings_menu_first_choice_network, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFirstChoiceNetworkSelected();
            }
        });
        bindRow(rootView, R.id.settings_menu_get_zoom, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGetZoomSelected();
            }
        });
        bindRow(rootView, R.id.settings_menu_terms, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTermsSelected();
            }
        });
        bindRow(rootView, R.id.settings_menu_privacy_policy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrivacyPolicySelected();
            }
        });
        // This page does no PIN handling itself; the activity starts the change-PIN flow.
        bindRow(rootView, R.id.settings_menu_change_pin, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChangePinSelected();
            }
        });

        return rootView;
    }

    /**
     * Casts the found view to TextView, so every row id must name a TextView or a subclass such as
     * a Button. Both the light typeface and the click listener are applied here, so each row is
     * set up the same way.
     */
    private void bindRow(View rootView, int rowId, View.OnClickListener clickListener) {
        TextView row = (TextView) rootView.findViewById(rowId);
        row.setTypeface(App.lightTypeface);
        row.setOnClickListener(clickListener);
    }
}
