/*
 * Settings page that lists the refund accounts held by BankAccountRepo and shows an empty-state
 * text when there are none. The add and back buttons are passed to the hosting activity through
 * the listener that SettingsFragment.onAttach sets, so the activity decides what appears next.
 */
package nz.co.valdevan.mynib.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.adapter.RefundAccountSelectableAdapter;
import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.data.repo.BankAccountRepo;

/**
 * Lists the member's bank accounts.
 */
public class BankAccountFragment extends SettingsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_bank_account, container, false);

        ListView accountsList = (ListView) rootView.findViewById(R.id.settings_bank_account_list);
        TextView emptyText = (TextView) rootView.findViewById(R.id.settings_bank_account_empty);
        Button addButton = (Button) rootView.findViewById(R.id.btn_settings_bank_account_add);
        Button backButton = (Button) rootView.findViewById(R.id.btn_settings_bank_account_back);

        emptyText.setTypeface(App.lightTypeface);
        addButton.setTypeface(App.lightTypeface);
        backButton.setTypeface(App.lightTypeface);

        // Read once, when the view is built; the adapter is given this list as it is at that
        // moment.
        List<RefundAccount> accounts = BankAccountRepo.getInstance(getActivity()).getAccounts();
        accountsList.setAdapter(new RefundAccountSelectableAdapter(getActivity(), accounts));
        // When the adapter has no rows, the ListView hides itself and shows this text instead, so
        // no separate empty check is needed.
        accountsList.setEmptyView(emptyText);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment never replaces itself; the activity chooses the next page.
                listener.onNewBankAccountSelected();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackSelected();
            }
        });

        return rootView;
    }
}
