/*
 * Settings page for adding a refund account. Save normalises the typed number through
 * BankAccountValidator and writes it back into the field. It then builds a RefundAccount from the
 * trimmed name and the field's value and validates it with ClaimValidator. On failure, each error
 * highlights its field and adds one line to the error text. On success, the account is added to
 * BankAccountRepo, marked as default if it is the first one, and the activity is told to go back.
 * Cancel hides the keyboard and goes back without saving.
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
import nz.co.valdevan.mynib.component.FormAccountNumberField;
import nz.co.valdevan.mynib.component.FormTextField;
import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.data.repo.BankAccountRepo;
import nz.co.valdevan.mynib.enums.HighlightState;
import nz.co.valdevan.mynib.enums.ValidationError;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.validation.BankAccountValidator;
import nz.co.valdevan.mynib.validation.claim.ClaimValidator;
import nz.co.valdevan.mynib.validation.claim.ValidationResult;

/**
 * Adds a bank account: a name and a checked account number.
 */
public class BankAccountNewFragment extends SettingsFragment {

    /**
     * Kept as fields because saveAccount and showValidationErrors read and restyle these views
     * after onCreateView returns.
     */
    private FormTextField accountNameField;
    private FormAccountNumberField accountNumberField;
    private TextView errorText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_bank_account_new, container, false);

        accountNameField = (FormTextField) rootView.findViewById(R.id.settings_bank_account_new_name);
        accountNumberField = (FormAccountNumberField) rootView.findViewById(R.id.settings_bank_account_new_number);
        errorText = (TextView) rootView.findViewById(R.id.settings_bank_account_new_error);
        Button saveButton = (Button) rootView.findViewById(R.id.btn_settings_bank_account_save);
        Button cancelButton = (Button) rootView.findViewById(R.id.btn_settings_bank_account_cancel);

        errorText.setTypeface(App.lightTypeface);
        saveButton.setTypeface(App.lightTypeface);
        cancelButton.setTypeface(App.lightTypeface);

        // Start unhighlighted with the error text hidden; showValidationErrors sets and resets
        // these on every failed save.
        accountNameField.setHighlight(HighlightState.DEFAULT);
        accountNumberField.setHighlight(HighlightState.DEFAULT);
        errorText.setVisibility(View.GONE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccount();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the keyboard before leaving, since the focused field is going away with
                // this page.
                AppUtils.hideKeyboard(getActivity());
                listener.onBackSelected();
            }
        });

        return rootView;
    }

    private void saveAccount() {
        // pad a short suffix, then show the number in the mask again
        String normalizedValue = BankAccountValidator.normalizeAccountNumber(accountNumberField.getFieldValue());
        accountNumberField.setFieldValue(normalizedValue);

        RefundAccount account = new RefundAccount();
        // Trimmed, so a name made only of spaces reaches the validator as an empty string.
        account.setAccountName(accountNameField.getFieldValue().trim());
        // Reads the field back after setFieldValue instead of using normalizedValue, so the number
        // validated and stored is exactly what the field now holds.
        account.setAccountNumber(accountNumberField.getFieldValue());

        ValidationResult result = ClaimValidator.validateRefundAccount(account, null);

        // Checked before the repo is touched, so an invalid account is never stored and the page
        // stays open.
        if (!result.isValid()) {
            showValidationErrors(result);
            return;
        }

        BankAccountRepo repo = BankAccountRepo.getInstance(getActivity());

        // Checked before addAccount, so an empty list means this account will be the only one and
        // becomes the default; later accounts keep the default unset.
        if (repo.getAccounts().isEmpty()) {
            account.setIsDefault(true);
        }

        repo.addAccount(account);

        AppUtils.hideKeyboard(getActivity());
        // Reached only after a successful save.
        listener.onBackSelected();
    }

    /**
     * Builds one message line per validation error, in the result's order, and highlights the
     * fields involved.
     */
    private void showValidationErrors(ValidationResult result) {
        StringBuilder builder = new StringBuilder();

        // Both fields are reset first, so a field fixed since the last attempt loses its error
        // colour; only fields with a current error get it back.
        accountNameField.setHighlight(HighlightState.DEFAULT);
        accountNumberField.setHighlight(HighlightState.DEFAULT);

        for (ValidationError error : result) {
            int messageId;

            switch (error) {
                case INVALID_ACCOUNT_NAME:
                    accountNameField.setHighlight(HighlightState.ERROR);
                    messageId = R.string.settings_bank_account_invalid_name;
                    break;
                case INVALID_ACCOUNT_NUMBER_SUFFIX:
                    accountNumberField.setHighlight(HighlightState.ERROR);
                    messageId = R.string.settings_bank_account_invalid_suffix;
                    break;
                // Every other error counts against the account number, so a result with two such
                // errors shows the invalid-number message twice.
                default:
                    accountNumberField.setHighlight(HighlightState.ERROR);
                    messageId = R.string.settings_bank_account_invalid_number;
                    break;
            }

            // The separator goes between messages, never before the first: a name error plus a
            // suffix error give two lines.
            if (builder.length() > 0) {
                builder.append("\n");
            }

            builder.append(getString(messageId));
        }

        // Replaces the text from any previous attempt instead of adding to it.
        errorText.setText(builder.toString());
        errorText.setVisibility(View.VISIBLE);
    }
}
