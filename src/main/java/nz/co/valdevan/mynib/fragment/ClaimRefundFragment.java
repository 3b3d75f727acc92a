/*
 * Drives the payment step of lodging a claim. The user chooses between paying the provider and
 * paying themselves, picks or adds a refund bank account, and accepts the declaration before
 * submitting. onCreateView binds the views, wires the listeners, then loads saved accounts and
 * restores the pay option, the selected account and the declaration tick from the claim held by
 * AppSession. The fields selectedAccount, refundAccounts and agreedToDeclaration hold the
 * on-screen choices until submitClaim copies them into the session claim and validates it. A valid
 * claim is saved and the host is asked to reset; otherwise an alert lists what is missing.
 */
package nz.co.valdevan.mynib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.activity.DeclarationActivity;
import nz.co.valdevan.mynib.activity.PrivacyPolicyActivity;
import nz.co.valdevan.mynib.adapter.RefundAccountAdapter;
import nz.co.valdevan.mynib.component.FormAccountNumberField;
import nz.co.valdevan.mynib.component.FormTextField;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimPayment;
import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.data.repo.BankAccountRepo;
import nz.co.valdevan.mynib.enums.FormFieldType;
import nz.co.valdevan.mynib.enums.HighlightState;
import nz.co.valdevan.mynib.enums.PayTo;
import nz.co.valdevan.mynib.enums.ValidationError;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.TokenStore;
import nz.co.valdevan.mynib.layout.ExpandableHeightListView;
import nz.co.valdevan.mynib.validation.BankAccountValidator;
import nz.co.valdevan.mynib.validation.claim.ClaimValidator;
import nz.co.valdevan.mynib.validation.claim.ValidationResult;

/**
 * Provides controls to lodge claims.
 */
public class ClaimRefundFragment extends Fragment implements ItemSelectionListener {
    private static final String TAG = ClaimRefundFragment.class.toString();
    /**
     * Request code passed to startActivityForResult for the declaration screen; onActivityResult
     * matches it to know a result came from that screen.
     */
    private static final int DECLARATION_REQUEST_CODE = 345;

	/**
	 * The attached activity, cast in onAttach. It is used to reset the flow after a claim is saved
	 * and to leave this step on cancel.
	 */
	private ClaimSummaryCallbacks host;
	private RadioButton payMeRadio;
	private RadioButton payProviderRadio;
    private LinearLayout payMeGroup;
    private LinearLayout addAccountLayout;
	private FormTextField accountNameField;
	private FormAccountNumberField accountNumberField;
	private Button nextButton;
	private Button cancelButton;
	private Button addRefundAccountButton;
    private ExpandableHeightListView accountsList;
    private TextView addAccountText;
    private TextView declarationHeading;
    private TextView declarationItem1;
    private TextView declarationItem2;
    private ImageView declarationTickImage;

    /**
     * Account chosen for a pay-me refund. It is set only through selectAccount and copied into the
     * claim payment on submit.
     */
    private RefundAccount selectedAccount;
    private RefundAccountAdapter adapter;
    /**
     * The same list instance is handed to the adapter in restoreState, so adding to it and then
     * calling notifyDataSetChanged updates the rows on screen.
     */
    private List<RefundAccount> refundAccounts;
    /**
     * Tracks whether the declaration is ticked. It changes only through setDeclarationAgreed, so
     * the tick image stays in step with it.
     */
    private boolean agreedToDeclaration;


    /**
     * Saves and validates claim submission. Saves the claim
     * when validated successfully, otherwise shows the
     * validation errors.
     */
    private void submitClaim() {
        // load current claim
        Claim claim = AppSession.getClaim(getActivity());

        // apply the payment choice
        if (claim != null) {
            // If the claim has no payment object, the pay choice and account are not applied at
            // all; only the declaration flag is set below.
            ClaimPayment payment = claim.getPayment();

            if (payment != null) {
                // Only the provider radio is read. Any other state, including neither radio
                // checked, counts as pay me.
                PayTo payTo = payProviderRadio.isChecked()
                        ? PayTo.PAY_PROVIDER : PayTo.PAY_ME;

                payment.setPayTo(payTo);
                // The account is cleared first so a provider payment never keeps an account picked
                // earlier. Only pay me puts selectedAccount back, and that may itself be null when
                // nothing was picked.
                payment.setSelectedRefundAccount(null);

                if (payTo.equals(PayTo.PAY_ME)) {
                    payment.setSelectedRefundAccount(selectedAccount);
                }

                claim.setPayment(payment);
            }

            // Set even when the claim has no payment, so validation can still report an unread
            // declaration.
            claim.setAgreeWithDeclaration(agreedToDeclaration);

            // validate the claim
            ValidationResult result = ClaimValidator.validateClaim(claim, null);

            // With no session claim none of this runs, and the button press has no visible effect.
            if (result.isValid()) {
                // save the claim
                AppSession.saveClaim(getActivity(), claim);
                // The session-wide selection is cleared once the claim is saved, the same way
                // loadAccounts clears it on entry.
                AppSession.setSelectedRefundAccount(null);
                host.resetState();
            } else {
                showValidationErrors(result);
            }
        }

    }

    /**
     * Runs the refund-account checks and marks each failing field. Returns true only if the result
     * reports no errors; error kinds other than the two handled here still make it false but
     * highlight nothing.
     */
    private boolean validateRefundAccount(RefundAccount refundAccount) {
        ValidationResult result = ClaimValidator.validateRefundAccount(refundAccount, null);

        // Both fields are reset first so a field corrected since the last attempt loses its old
        // error highlight.
        accountNameField.setHighlight(HighlightState.DEFAULT);
        accountNumberField.setHighlight(HighlightState.DEFAULT);

        for (ValidationError error : result) {
            switch (error) {
                case INVALID_ACCOUNT_NAME:
                    accountNameField.setHighlight(HighlightState.ERROR);
                    break;
                case INVALID_ACCOUNT_NUMBER:
                    accountNumberField.setHighlight(HighlightState.ERROR);
                    break;
            }
        }

        return result.isValid();
    }

    /**
     * Writes the normalized number back into the field, so the account built next is made from the
     * same text the user now sees.
     */
    private void formatAccountNumber() {
        String fieldValue = accountNumberField.getFieldValue();
        String normalizedValue = BankAccountValidator.normalizeAccountNumber(fieldValue);
        accountNumberField.setFieldValue(normalizedValue);
    }

    /**
     * Selection callbacks from the two form fields registered in bindViews; this step does not
     * react to them.
     */
    @Override
    public void onItemSelected(FormFieldType formFieldType) {
    }

    @Override
    public void onItemDeselected(FormFieldType formFieldType) {
    }

    private void applyTypeface() {
        nextButton.setTypeface(App.lightTypeface);
        cancelButton.setTypeface(App.lightTypeface);
        addAccountText.setTypeface(App.lightTypeface);
        payMeRadio.setTypeface(App.lightTypeface);
        payProviderRadio.setTypeface(App.lightTypeface);
        declarationHeading.setTypeface(App.lightTypeface);
        declarationItem1.setTypeface(App.lightTypeface);
        declarationItem2.setTypeface(App.lightTypeface);
    }

    /**
     * Tapping a ticked declaration unticks it. Otherwise, including when there is no session
     * claim, the declaration screen opens, and the tick is set only if that screen returns
     * RESULT_OK.
     */
    private void onDeclarationTapped() {
        Claim claim = AppSession.getClaim(getActivity());
        boolean hasClaim = claim != null;

        if (hasClaim && agreedToDeclaration) {
            // reset flag
            setDeclarationAgreed(false);
        } else {
            // open declaration screen
            openDeclarationScreen();
        }
    }

	/**
	 * Must run after bindViews, because each listener is attached to a field that bindViews fills.
	 */
	private void setupListeners() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitClaim();
            }
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host.onSummaryReady();
			}
		});
        addAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddAccountForm(true);
            }
        });
        // The radio listeners only show or hide the pay-me section; the chosen option is read
        // again from payProviderRadio at submit.
        payProviderRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPayMeSectionVisible(false);
            }
        });
        payMeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPayMeSectionVisible(true);
            }
        });
        accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row's tag is cast to RefundAccount, so each row view the adapter returns
                // must carry its account as its tag, or the cast throws.
                RefundAccount refundAccount = (RefundAccount) view.getTag();
                selectAccount(refundAccount);
            }
        });
        declarationItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeclarationTapped();
            }
        });
        declarationTickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeclarationTapped();
            }
        });
        declarationItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });
        addRefundAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRefundAccount();
            }
        });
	}

    /**
     * Bundles all views into a member attributes.
     *
     * @param rootView Root view of this fragment layout.
     */
	private void bindViews(View rootView) {
        payMeRadio = (RadioButton) rootView.findViewById(R.id.segmented_check_pay_me);
        payProviderRadio = (RadioButton) rootView.findViewById(R.id.segmented_check_pay_provider);

        nextButton = (Button) rootView.findViewById(R.id.btn_claim_refund_next);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        payMeGroup = (LinearLayout) rootView.findViewById(R.id.claim_refund_pay_me_group);

        accountNameField = (FormTextField) rootView.findViewById(R.id.claim_refund_account_name);
        accountNumberField = (FormAccountNumberField) rootView.findViewById(R.id.claim_refund_account_number);
        addRefundAccountButton = (Button) rootView.findViewById(R.id.btn_claim_add_refund_account);
        addAccountLayout = (LinearLayout) rootView.findViewById(R.id.btn_claim_payment_add_account);
        addAccountText = (TextView) rootView.findViewById(R.id.btn_claim_payment_add_account_text);
        accountsList = (ExpandableHeightListView) rootView.findViewById(R.id.claim_payment_bank_accounts_list);

        // Registers this fragment as the ItemSelectionListener for each field and tags each field
        // with its FormFieldType.
        accountNameField.init(this, FormFieldType.REFUND_ACCOUNT_NAME);
        accountNumberField.init(this, FormFieldType.REFUND_ACCOUNT_NUMBER);

        declarationHeading = (TextView) rootView.findViewById(R.id.claim_refund_declaration_heading);
        declarationItem1 = (TextView) rootView.findViewById(R.id.claim_refund_declaration_item_01);
        declarationTickImage = (ImageView) rootView.findViewById(R.id.claim_refund_declaration_item_01_image);
        declarationItem2 = (TextView) rootView.findViewById(R.id.claim_refund_declaration_item_02);

        // Runs last because it reads view fields looked up above.
        applyTypeface();
	}

    /**
     * Loads accounts and restores the form state.
     */
    private void loadAccounts() {
        // Accounts come from BankAccountRepo, and this list backs the adapter; the TokenStore
        // count is used only when deciding the default in addRefundAccount.
        refundAccounts = BankAccountRepo.getInstance(getActivity()).getAccounts();

        // clear selected account
        AppSession.setSelectedRefundAccount(null);

        // Because the session selection was just cleared, the only selection left afterwards is
        // one that restoreState makes through selectAccount.
        restoreState();
    }

    /**
     * Rebuilds the screen from the session claim: a new adapter over refundAccounts, the pay
     * option, the declaration tick, and the selected account.
     */
    private void restoreState() {
        Claim claim = AppSession.getClaim(getActivity());

        adapter = new RefundAccountAdapter(getActivity(), refundAccounts);

        if (accountsList != null) {
            accountsList.setAdapter(adapter);
            accountsList.setExpanded(true);
        }

        RefundAccount refundAccount = null;
        boolean payMeSectionVisible = true;

        if (claim != null) {
            ClaimPayment claimPayment = claim.getPayment();

            if (claimPayment != null) {
                // Only PAY_PROVIDER checks a radio here; for any other PayTo no radio is checked
                // by this method.
                if (claimPayment.getPayTo().equals(PayTo.PAY_PROVIDER)) {
                    payProviderRadio.setChecked(true);
                    payMeSectionVisible = false;
                } else {
                    payMeSectionVisible = true;
                }

                setPayMeSectionVisible(payMeSectionVisible);

                if (claimPayment.getSelectedRefundAccount() != null) {
                    refundAccount = claimPayment.getSelectedRefundAccount();

                    // indexOf relies on RefundAccount equality. A saved account that matches no
                    // loaded account is removed from the claim payment and treated as unselected,
                    // so the default below can take its place.
                    int accountIndex = refundAccounts.indexOf(refundAccount);

                    if (accountIndex < 0) {
                        claim.getPayment().setSelectedRefundAccount(null);
                        refundAccount = null;
                    }
                }
            }

            setDeclarationAgreed(claim.getAgreeWithDeclaration());
        }

        if (refundAccount == null) {
            // Falls back to an account flagged as default. The loop does not stop at the first
            // match, so with accounts [A default, B default] B is chosen.
            for (RefundAccount account : refundAccounts) {
                if (account.getIsDefault()) {
                    refundAccount = account;
                }
            }
        }

        // selectAccount already refreshes the list once the adapter exists, so only the path with
        // no selection refreshes it here.
        if (refundAccount != null) {
            selectAccount(refundAccount);
        } else {
            refreshAccountList();
        }
    }

    private void setDeclarationAgreed(boolean readDeclaration) {
        // The flag is stored even when the image is not bound yet; only the image update is
        // skipped then.
        agreedToDeclaration = readDeclaration;
        // Green tick when agreed, grey tick otherwise.
        int resId = readDeclaration ? R.drawable.declaration_tick_green : R.drawable.declaration_tick_grey;

        if (declarationTickImage != null) {
            Drawable drawable = getResources().getDrawable(resId);
            declarationTickImage.setImageDrawable(drawable);
        }
    }

    private void refreshAccountList() {
        // Needs the adapter that restoreState creates.
        adapter.notifyDataSetChanged();
    }

    /**
     * Normalizes and validates the typed account, then stores it and lists it. If validation
     * fails, nothing is stored and the form stays open with its highlights. Any exception in the
     * sequence is logged and leaves the form as it is.
     */
    private void addRefundAccount() {
        try {
            formatAccountNumber();

            RefundAccount account = new RefundAccount();
            account.setAccountName(accountNameField.getFieldValue());
            account.setAccountNumber(accountNumberField.getFieldValue());

            if (validateRefundAccount(account)) {
                // The first account stored in TokenStore becomes the default. This counts
                // TokenStore, whereas singleAccount below counts the on-screen list.
                boolean noAccounts = TokenStore.getRefundAccounts(getActivity()).size() == 0;

                if (noAccounts) {
                    account.setIsDefault(true);
                }

                // store the account
                TokenStore.addRefundAccount(getActivity(), account);

                refundAccounts.add(account);

                // Auto-selects only when the new account is the only one listed. For example, an
                // empty list becomes size 1 and that account is selected; with existing accounts
                // the current choice is kept.
                boolean singleAccount = refundAccounts.size() == 1;

                if (singleAccount) {
                    selectAccount(account);
                }

                refreshAccountList();

                // Closing the form also clears both fields, so the next add starts empty.
                showAddAccountForm(false);

                AppUtils.hideKeyboard(getActivity());
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Invalid or incomplete Bank Account details. %s", e));
        }
    }

    /**
     * Moves the isSelected flag from the previous account to this one inside refundAccounts, so
     * the adapter can draw the mark. The choice is recorded both in selectedAccount and in
     * AppSession.
     */
    private void selectAccount(RefundAccount refundAccount) {
        if (selectedAccount != null) {
            int oldAccountIndex = refundAccounts.indexOf(selectedAccount);
            if (oldAccountIndex >= 0) {
                refundAccounts.get(oldAccountIndex).setIsSelected(false);
            }
        }

        int accountIndex = refundAccounts.indexOf(refundAccount);

        // An account that indexOf cannot find is still stored as selected but gets no isSelected
        // flag.
        if (accountIndex >= 0) {
            refundAccounts.get(accountIndex).setIsSelected(true);
        }

        selectedAccount = refundAccount;

        // tell the system which account was selected
        AppSession.setSelectedRefundAccount(refundAccount);

        // The null check covers calls made before restoreState has built an adapter.
        if (adapter != null) {
            refreshAccountList();
        }
    }

    /**
     * Swaps between the add-account form and the add-account row. Opening the form resets its
     * highlights; closing it clears the typed values.
     */
    private void showAddAccountForm(boolean visible) {
        if (visible) {
            accountNameField.setVisibility(View.VISIBLE);
            accountNumberField.setVisibility(View.VISIBLE);
            accountNameField.setHighlight(HighlightState.DEFAULT);
            accountNumberField.setHighlight(HighlightState.DEFAULT);
            addRefundAccountButton.setVisibility(View.VISIBLE);
            addAccountLayout.setVisibility(View.GONE);
        } else {
            accountNameField.setVisibility(View.GONE);
            accountNumberField.setVisibility(View.GONE);
            addRefundAccountButton.setVisibility(View.GONE);
            addAccountLayout.setVisibility(View.VISIBLE);

            accountNameField.setFieldValue("");
            accountNumberField.setFieldValue("");
        }
    }

    private void openDeclarationScreen() {
        Intent intent = new Intent(getActivity(), DeclarationActivity.class);
        // Started for a result so onActivityResult can tick the declaration when the screen
        // returns RESULT_OK.
        startActivityForResult(intent, DECLARATION_REQUEST_CODE);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void setPayMeSectionVisible(boolean visible) {
        if (visible) {
            payMeGroup.setVisibility(View.VISIBLE);

            refreshAccountList();

            // With no accounts the add form opens straight away, since there is nothing to pick;
            // otherwise the form is closed, which also clears its fields.
            boolean noAccounts = refundAccounts.isEmpty();
            if (noAccounts) {
                showAddAccountForm(true);
            } else {
                showAddAccountForm(false);
            }
        } else {
            payMeGroup.setVisibility(View.GONE);
        }
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
        // Started without a result, since reading the policy does not change the declaration
        // state.
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Displays a summary of validation errors.
     *
     * @param apiValidationResult Validation result.
     */
    private void showValidationErrors(ValidationResult apiValidationResult) {
        // Each recognised error adds one line, and lines are joined with newlines. Error kinds not
        // handled below add nothing to the message.
        StringBuilder builder = new StringBuilder();

        for (ValidationError apiValidationError : apiValidationResult) {
            switch (apiValidationError) {
                case NO_REFUND_ACCOUNT_SELECTED:
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }

                    // With no accounts on screen the message asks the user to add one; otherwise
                    // it asks them to select one.
                    int messageId = refundAccounts.size() == 0
                            ? R.string.validation_add_refund_account
                            : R.string.validation_select_refund_account;

                    builder.append(getString(messageId));

                    break;
                case DECLARATION_NOT_READ:
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }

                    builder.append(getString(R.string.validation_agree_with_terms));
                    break;

                default:
                    // do nothing
                    break;
            }
        }

        String modalTitle = getString(R.string.validation_missed_fields);
        AppUtils.createAlertDialog(getActivity(), builder.toString(), modalTitle).show();
    }

    /*
     * Boilerplate
     */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement both ClaimSummaryCallbacks and HostCallbacks, or these casts
		// throw ClassCastException.
		host = (ClaimSummaryCallbacks) activity;
		HostCallbacks hostCallbacks = (HostCallbacks) activity;

        // Track
        AppSession.trackEvent(R.string.category_create_claim, R.string.action_step_4, getActivity());

		if (hostCallbacks != null) {
			hostCallbacks.setTitle(activity.getString(R.string.claim_step_4_title));
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the declaration request is handled. A cancelled or failed result leaves the tick as
        // it was, so a ticked declaration is not unticked by backing out.
        switch (requestCode) {
            case DECLARATION_REQUEST_CODE:
                boolean validationPassed = resultCode == Activity.RESULT_OK;

                if (validationPassed) {
                    setDeclarationAgreed(true);
                }
                break;
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_claim_step_4, container, false);

		// Order matters: bindViews fills the view fields, setupListeners attaches to them, and
		// loadAccounts needs both the views and the adapter it creates to restore the selection.
		bindViews(rootView);
		setupListeners();
        loadAccounts();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the two radio references; onCreateView binds them again for the next view.
		payMeRadio = null;
		payProviderRadio = null;
	}

}
