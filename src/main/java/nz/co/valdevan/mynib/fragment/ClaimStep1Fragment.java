/*
 * Runs the first step of a claim: two yes/no segmented choices, one for whether the claim is
 * pre-approved and one for whether it is ACC-related, plus a list to pick one pre-approval when
 * any exist. onAttach takes the host activity as both the step listener and the toolbar host.
 * onCreateView binds views, wires clicks and then loads pre-approvals from that listener,
 * restoring earlier answers from the claim held in AppSession. On Next, submitStep copies the
 * checked buttons and the selected pre-approval into the session claim, assigns a patient and
 * validates. A valid claim is saved and the listener moves to step 2; otherwise the failing
 * controls are marked.
 */
package nz.co.valdevan.mynib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.adapter.PreApprovedClaimAdapter;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.InsuredPerson;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.PreApprovedClaim;
import nz.co.valdevan.mynib.enums.ValidationError;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.layout.ExpandableHeightListView;
import nz.co.valdevan.mynib.layout.SegmentedGroup;
import nz.co.valdevan.mynib.validation.PatientResolver;
import nz.co.valdevan.mynib.validation.claim.ClaimValidator;
import nz.co.valdevan.mynib.validation.claim.ValidationResult;

public class ClaimStep1Fragment extends Fragment {
    private final static String TAG = ClaimStep1Fragment.class.toString();
    private SegmentedGroup isPreApprovalGroup;
    private RadioButton preApprovedYesButton;
    private RadioButton preApprovedNoButton;
    private ExpandableHeightListView preApprovalsList;
    private LinearLayout preApprovalsGroup;
    /**
     * The pre-approvals shown in the list, as returned by the host listener; each item carries its
     * own selected flag, which the adapter redraws.
     */
    private List<PreApprovedClaim> preApprovedClaims;
    private PreApprovedClaimAdapter preApprovedAdapter;
    /**
     * The pre-approval currently flagged as selected, or null; selectPreApproval keeps this field
     * and the items' selected flags in step.
     */
    private PreApprovedClaim selectedPreApproval;
    private SegmentedGroup isAccGroup;
    private RadioButton accYesButton;
    private RadioButton accNoButton;
    private Button btnNext;
    private Button btnCancel;
    /**
     * Both host references are set in onAttach and nulled in onDetach, so the click handlers that
     * use them assume the fragment is attached.
     */
    private ClaimSummaryCallbacks listener;
    private HostCallbacks toolbarHost;
    private TextView preApprovedLabel;
    private TextView accLabel;
    private TextView aboutAccLabel;
    private TextView selectPreApprovalHeading;
    private LinearLayout preApprovalSection;
    private ScrollView scrollView;

    public ClaimStep1Fragment() {
        // Required empty public constructor
    }

    private void cancelClaim() {
        // Cancelling hands control back to the host's summary callback without saving anything
        // entered on this step.
        listener.onSummaryReady();
    }

    private void submitStep() {
        // Answers are read from the radio buttons at submit time, so what is on screen is what
        // goes into the claim.
        Person patient = AppSession.getPerson(getActivity());
        HealthPolicy policy = AppSession.getSelectedPolicy(getActivity());
        Claim claim = AppSession.getClaim(getActivity());

        // With no claim in the session yet, a new one is started against the selected policy.
        if (claim == null) {
            claim = new Claim(policy);
        }

        // Null stands for an unanswered question, so an untouched pair of buttons reaches the
        // claim as null rather than false.
        Boolean isPreApproved = null;
        PreApprovedClaim preApprovedItem = null;

        if (preApprovedYesButton.isChecked() || preApprovedNoButton.isChecked()) {
            isPreApproved = preApprovedYesButton.isChecked();

            // A pre-approval is attached only when Yes is checked; answering No sends null even if
            // an item was tapped earlier.
            if (isPreApproved) {
                preApprovedItem = selectedPreApproval;
            }
        }

        Boolean isAcc = null;

        if (accYesButton.isChecked() || accNoButton.isChecked()) {
            isAcc = accYesButton.isChecked();
        }

        claim.markAsPreApproval(isPreApproved, preApprovedItem);
        claim.setIsAcc(isAcc);

        // Starts as an empty list so the resolver still gets a list when no policy is selected.
        List<InsuredPerson> insuredPersons = new ArrayList<InsuredPerson>();

        if (policy != null) {
            insuredPersons = policy.getInsuredPersons();
        }

        // The patient is assigned before validation, so the validator checks the claim as it will
        // be saved.
        PatientResolver.assignPatient(claim,  preApprovedItem, insuredPersons, patient);
        ValidationResult result = ClaimValidator.validateClaimDetails(claim, null);

        // Only a valid claim is written back to the session before the host moves on to step 2.
        if (result.isValid()) {
            AppSession.saveClaim(getActivity(), claim);

            listener.onStep2Clicked();
        } else {
            showValidationErrors(result);
        }
    }

    private void applyTypefaces() {
        preApprovedLabel.setTypeface(App.regularTypeface);
        accLabel.setTypeface(App.regularTypeface);
        selectPreApprovalHeading.setTypeface(App.lightTypeface);
        preApprovedYesButton.setTypeface(App.lightTypeface);
        preApprovedNoButton.setTypeface(App.lightTypeface);
        accYesButton.setTypeface(App.lightTypeface);
        accNoButton.setTypeface(App.lightTypeface);
        aboutAccLabel.setTypeface(App.lightTypeface);
        btnNext.setTypeface(App.lightTypeface);
        btnCancel.setTypeface(App.lightTypeface);
    }

    // With only one pre-approval available, select it automatically
    private void selectSinglePreApproval() {
        // An existing selection is kept; with zero or several items nothing is chosen
        // automatically and the user must tap one.
        if (selectedPreApproval == null) {
            if (preApprovedClaims.size() == 1) {
                selectPreApproval(0);
            }
        }
    }

    private void bindClickListeners() {
        // Each radio button calls its matching setter, which also sets the partner button and the
        // views that depend on the answer.
        preApprovedYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreApprovedSelection(true);
            }
        });

        preApprovedNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreApprovedSelection(false);
            }
        });

        accYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAccSelection(true);
            }
        });

        accNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAccSelection(false);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStep();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClaim();
            }
        });
    }

    private void bindViews(View view) {
        // Must run before bindClickListeners and loadPreApprovedClaims, which use these fields;
        // typefaces are applied once all views are found.
        preApprovedLabel = (TextView) view.findViewById(R.id.claim_is_pre_approved_label);
        accLabel = (TextView) view.findViewById(R.id.claim_is_acc_label);
        aboutAccLabel = (TextView) view.findViewById(R.id.claim_about_acc_label);
        selectPreApprovalHeading = (TextView) view.findViewById(R.id.claim_about_select_pre_approval_heading);
        isPreApprovalGroup = (SegmentedGroup) view.findViewById(R.id.segmented_check_is_pre_approval);
        preApprovedYesButton = (RadioButton) view.findViewById(R.id.segmented_check_is_pre_approval_yes);
        preApprovedNoButton = (RadioButton) view.findViewById(R.id.segmented_check_is_pre_approval_no);
        isAccGroup = (SegmentedGroup) view.findViewById(R.id.segmented_check_is_acc);
        accYesButton = (RadioButton) view.findViewById(R.id.segmented_check_is_acc_yes);
        accNoButton = (RadioButton) view.findViewById(R.id.segmented_check_is_acc_no);
        preApprovalSection = (LinearLayout) view.findViewById(R.id.claim_step_1_pre_approval_section);
        preApprovalsGroup = (LinearLayout) view.findViewById(R.id.claim_about_pre_approvals_group);
        preApprovalsList = (ExpandableHeightListView) view.findViewById(R.id.claim_about_pre_approvals_list);
        scrollView = (ScrollView) view.findViewById(R.id.claim_about_content_scroll);
        btnNext = (Button) view.findViewById(R.id.btn_claim_about_next);
        btnCancel = (Button) view.findViewById(R.id.btn_claim_about_cancel);

        applyTypefaces();
    }

    private void loadPreApprovedClaims() {
        if (null == preApprovedClaims) {
            preApprovedClaims = new ArrayList<PreApprovedClaim>();
        }

        // The list comes from the host listener, so this needs onAttach to have run first.
        preApprovedClaims = listener.getPreApprovedClaims();

        showPreApprovals();
    }

    private void showPreApprovals() {
        // Restores earlier answers from the session claim, for example when the user comes back to
        // this step.
        Claim currentClaim = AppSession.getClaim(getActivity());

        if (currentClaim == null) {
            // A fresh claim has null answers, so no buttons are pre-checked in that case.
            currentClaim = new Claim(AppSession.getSelectedPolicy(getActivity()));
        }

        // With pre-approvals present, the section is shown and an earlier Yes reselects the stored
        // item; with none, the section is hidden and the answer is forced to No, leaving only the
        // ACC question.
        if (preApprovedClaims != null && preApprovedClaims.size() > 0) {
            preApprovedAdapter = new PreApprovedClaimAdapter(getActivity(), preApprovedClaims);
            preApprovalsList.setAdapter(preApprovedAdapter);
            preApprovalsList.setExpanded(true);

            if (currentClaim != null && currentClaim.getIsPreApproved() != null) {
                setPreApprovedSelection(currentClaim.getIsPreApproved());

                if (currentClaim.getIsPreApproved()) {
                    PreApprovedClaim preApprovedItem = currentClaim.getPreApprovedItem();
                    // The stored item is located by indexOf among the freshly loaded items; a
                    // result of -1 makes selectPreApproval only clear, which also undoes the
                    // single-item auto-selection just made by setPreApprovedSelection(true).
                    int index = preApprovedClaims.indexOf(preApprovedItem);

                    selectPreApproval(index);
                }
            }

            preApprovalSection.setVisibility(View.VISIBLE);
        } else {
            preApprovalSection.setVisibility(View.GONE);

            setPreApprovedSelection(false);
        }

        if (currentClaim != null && currentClaim.getIsAcc() != null) {
            setAccSelection(currentClaim.getIsAcc());
        }

        // The ACC note is HTML in the string resource, so it is rendered through Html.fromHtml.
        aboutAccLabel.setText(Html.fromHtml(getString(R.string.text_attach_acc_decision)));

        preApprovalsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPreApproval(position);
            }
        });
    }

    /**
     * Clears the previous selection flag first, then flags the item at position; a negative
     * position only clears. Example: with items A and B and A selected, selectPreApproval(1)
     * unflags A, flags and stores B, and the adapter redraws both rows.
     */
    private void selectPreApproval(int position) {
        if (preApprovedClaims != null && selectedPreApproval != null) {
            int index = preApprovedClaims.indexOf(selectedPreApproval);

            if (preApprovedClaims.get(index) != null) {
                preApprovedClaims.get(index).setIsSelected(false);
            }

            selectedPreApproval = null;
        }

        if (position >= 0 && preApprovedClaims != null && preApprovedClaims.get(position) != null) {
            selectedPreApproval = preApprovedClaims.get(position);
            preApprovedClaims.get(position).setIsSelected(true);
        }

        // The adapter exists only when pre-approvals were loaded.
        if (preApprovedAdapter != null) {
            preApprovedAdapter.notifyDataSetChanged();
        }
    }

    private void showValidationErrors(ValidationResult result) {
        int labelErrorColour = getResources().getColor(R.color.grey_0);
        int optionErrorColour = getResources().getColor(R.color.radio_button_error_colour);

        // ValidationResult is iterated directly as ValidationError values; error kinds not listed
        // in the switch leave the screen unchanged.
        for (ValidationError e : result) {
            String errorMessage;

            switch (e) {
                case IS_PRE_APPROVED:
                    // The segmented groups are tinted with the error colours; the next tap on
                    // either button resets the tint in its setter.
                    isPreApprovalGroup.showError(optionErrorColour, labelErrorColour);
                    break;
                case IS_ACC:
                    isAccGroup.showError(optionErrorColour, labelErrorColour);
                    break;
                case NO_PRE_APPROVED_ITEM:
                    errorMessage = getString(R.string.validation_no_pre_approval);
                    AppUtils.createAlertDialog(getActivity(), String.format("You've missed a few fields.\n%s", errorMessage), errorMessage).show();
                    break;
            }
        }
    }

    private void setAccSelection(boolean isAcc) {
        // Yes shows the ACC attachment note and scrolls to the bottom so it is visible; No hides
        // it. The tint reset undoes any error colour, and both buttons are set explicitly so
        // exactly one is checked.
        if (isAcc) {
            aboutAccLabel.setVisibility(View.VISIBLE);

            AppUtils.scrollToBottom(scrollView);
        } else {
            aboutAccLabel.setVisibility(View.GONE);
        }

        isAccGroup.setTintColor(getResources().getColor(R.color.radio_button_default_selected));
        accYesButton.setChecked(isAcc);
        accNoButton.setChecked(!isAcc);
    }

    private void setPreApprovedSelection(boolean isPreApproved) {
        // Yes reveals the list and auto-selects when only one item exists; No hides the list and
        // clears any selection so a hidden item cannot be submitted.
        if (isPreApproved) {
            selectSinglePreApproval();
            preApprovalsGroup.setVisibility(View.VISIBLE);
        } else {
            preApprovalsGroup.setVisibility(View.GONE);
            selectPreApproval(-1);
        }

        isPreApprovalGroup.setTintColor(getResources().getColor(R.color.radio_button_default_selected));
        preApprovedYesButton.setChecked(isPreApproved);
        preApprovedNoButton.setChecked(!isPreApproved);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement both ClaimSummaryCallbacks and HostCallbacks, or these
        // casts throw ClassCastException.
        listener = (ClaimSummaryCallbacks) activity;
        toolbarHost = (HostCallbacks) activity;

        // The step-1 analytics event is recorded each time the fragment attaches.
        AppSession.trackEvent(R.string.category_create_claim, R.string.action_step_1, getActivity());

        if (null != toolbarHost) {
            toolbarHost.setTitle(activity.getString(R.string.claim_step_1_title));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_claim_step_1, container, false);

        // Order matters: views must exist before listeners are attached and before pre-approvals
        // and saved answers are shown.
        bindViews(view);
        bindClickListeners();
        loadPreApprovedClaims();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // View references are dropped with the destroyed view; the pre-approval list and selection
        // are cleared too, so they are reloaded from the listener and session when the view is
        // recreated.
        isPreApprovalGroup = null;
        preApprovedYesButton = null;
        preApprovedNoButton = null;
        preApprovalsList = null;
        preApprovedClaims = null;
        preApprovedAdapter = null;
        selectedPreApproval = null;
        isAccGroup = null;
        accYesButton = null;
        accNoButton = null;
        isAccGroup = null;

        btnCancel = null;
        btnNext = null;
        scrollView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Releases the activity references taken in onAttach.
        listener = null;
        toolbarHost = null;
    }
}
