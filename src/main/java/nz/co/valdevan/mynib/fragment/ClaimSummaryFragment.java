/*
 * Shows a claim's four step tiles, a policy selector and either a submit button or a slide-up
 * checklist, depending on whether ClaimValidator accepts the claim stored in AppSession.
 * Submission is a chain driven by API callbacks: onSubmitClicked calls uploadDocument(null), each
 * ClaimBundle reply goes through onDocumentUploaded, which saves the document status and progress
 * and asks uploadDocument for the next document, and when none remain submitClaim sends the claim,
 * whose ClaimCompactAPI reply stores the reference number. The claim and selected policy are
 * reread from AppSession and saved back at each step rather than kept in fields. Step listeners
 * are cleared while submitting and rebound after success or an API error.
 */
package nz.co.valdevan.mynib.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.component.ClaimSummaryStep;
import nz.co.valdevan.mynib.component.PolicySelector;
import nz.co.valdevan.mynib.data.api.ApiResponseV1;
import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.api.ExtendedRetrofitError;
import nz.co.valdevan.mynib.data.api.model.ClaimCompactAPI;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimBundle;
import nz.co.valdevan.mynib.data.model.ClaimDocument;
import nz.co.valdevan.mynib.data.model.ClaimSubmitErrors;
import nz.co.valdevan.mynib.data.model.ClaimSummaryItem;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.repo.IApiResponseListener;
import nz.co.valdevan.mynib.enums.DocumentUploadStatus;
import nz.co.valdevan.mynib.util.ApiErrorDialogs;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.TokenStore;
import nz.co.valdevan.mynib.summary.ClaimSummaryBuilder;
import nz.co.valdevan.mynib.validation.claim.ClaimValidator;

/**
 * Shows a summary of the claim and submits it
 */
public class ClaimSummaryFragment extends Fragment implements IApiResponseListener, PolicyListener {

    private static final String TAG = ClaimSummaryFragment.class.toString();
    private View rootView;
    private PolicySelector policySelector;
    private ClaimSummaryStep step1;
    private ClaimSummaryStep step2;
    private ClaimSummaryStep step3;
    private ClaimSummaryStep step4;
    private ProgressBar submitProgress;
    private Button submitButton;
    /**
     * Host activity cast in onAttach; receives step clicks and the reference-saved notice.
     */
    private ClaimSummaryCallbacks summaryHost;
    private HostCallbacks hostCallbacks;

    private TextView checklistToggleText;

    private ChecklistFragment checklistFragment;
    private ProgressDialog progressDialog;

    /**
     * Filled by loadSummaryItems; refreshSteps and bindStepListeners read indexes 0 to 3, so the
     * builder must return at least four items.
     */
    private List<ClaimSummaryItem> summaryItems;
    private RelativeLayout checklistPanel;
    private FrameLayout checklistFragmentContainer;
    /**
     * Duration in milliseconds for both checklist animations, read from the platform's medium
     * animation time in onAttach.
     */
    private int animationDuration;
    private LinearLayout checklistToggleHeader;
    private LinearLayout fadeBackground;

    /**
     * Set by bindPolicySelector; updateSelectorVisibility reads its size, so bindPolicySelector
     * must run first.
     */
    private List<HealthPolicy> healthPolicies;
    private LinearLayout checklistPlaceholder;

    private boolean checklistOpen = false;
    /**
     * The placeholder's first positive layout height, kept because the valid-claim branch of
     * setupChecklistPanel sets that height to 0 and the other branch needs it back.
     */
    private Integer collapsedHeight = null;

    /**
     * Bind click listeners to claim steps
     */
    private void bindStepListeners() {

        if (hostCallbacks != null) {
            hostCallbacks.setSelectionEnabled(true);
        }

        if (policySelector != null) {
            policySelector.setIsClickable(true);
        }

        // Step 1 is always clickable, while steps 2 to 4 get a listener only when their summary
        // item is enabled.
        step1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                summaryHost.onStep1Clicked();
            }
        });

        // Cleared before the enabled check so that a step disabled since the last bind loses its
        // old listener.
        step2.setOnClickListener(null);

        if (summaryItems.get(1).getIsEnabled()) {
            step2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summaryHost.onStep2Clicked();
                }
            });
        }

        step3.setOnClickListener(null);

        if (summaryItems.get(2).getIsEnabled()) {
            step3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summaryHost.onStep3Clicked();
                }
            });
        }

        step4.setOnClickListener(null);

        if (summaryItems.get(3).getIsEnabled()) {
            step4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summaryHost.onStep4Clicked();
                }
            });
        }
    }

    /**
     * Show/hide submit progress
     *
     * @param isSubmitting Boolean indicating state of submission
     */
    private void setSubmitting(boolean isSubmitting) {
        if (isSubmitting) {
            // INVISIBLE keeps the button's space in the layout while the progress bar is shown;
            // progress restarts at 0 for each attempt.
            submitButton.setVisibility(View.INVISIBLE);
            submitProgress.setVisibility(View.VISIBLE);
            submitProgress.setProgress(0);
        } else {
            submitButton.setVisibility(View.VISIBLE);
            submitProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the visibility of the checklist
     */
    private void toggleChecklist() {
        if (checklistOpen) {
            closeChecklist();
        } else {
            openChecklist();
        }
    }

    /**
     * Slides the panel from its current offset to 0, fully shown, and fades the background to 0.6
     * alpha, both together over animationDuration. A click on the background then closes the
     * panel.
     */
    private void openChecklist() {
        // Slide open
        ObjectAnimator panelAnim = ObjectAnimator
                .ofFloat(checklistPanel, "translationY", checklistPanel.getTranslationY(), 0);

        // Fade in background
        ObjectAnimator fadeAnim = ObjectAnimator
                .ofFloat(fadeBackground, "alpha", 0, .6f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(animationDuration);
        animSet.playTogether(fadeAnim, panelAnim);
        animSet.start();

        fadeBackground.setClickable(true);
        fadeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChecklist();
            }
        });

        checklistOpen = true;
    }

    private void onSubmitClicked() {
        // Listeners are cleared before validation so no step can be opened while uploads run; an
        // invalid claim rebinds them at once.
        clearStepListeners();

        Claim claim = AppSession.getClaim(getActivity());
        ClaimValidator claimValidator = ClaimValidator.forClaim(claim);
        if (claimValidator.isValid()) {
            setSubmitting(true);
            // A null last document makes uploadDocument start from the first document.
            uploadDocument(null);
        } else {
            bindStepListeners();
        }
    }

    /**
     * Reverses openChecklist: the panel slides down by the container's height, the same offset
     * hidePanelOffscreen uses, and the background fades from 0.6 to 0.
     */
    private void closeChecklist() {
        checklistOpen = false;

        // Slide closed
        ObjectAnimator panelAnim = ObjectAnimator
                .ofFloat(checklistPanel, "translationY", checklistPanel.getTranslationY(),
                        checklistFragmentContainer.getHeight());

        // Fade out background
        ObjectAnimator fadeAnim = ObjectAnimator
                .ofFloat(fadeBackground, "alpha", 0.6f, 0f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(animationDuration);
        animSet.playTogether(fadeAnim, panelAnim);
        animSet.start();

        // Making the background unclickable stops the click listener set in openChecklist from
        // firing; the touch listener returns false, so touches go to the view's normal handling.
        fadeBackground.setClickable(false);
        fadeBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Resize the spacing between the submit button and checklist panel
     */
    private void setupChecklistPanel() {
        // Detect the height of the non-anchored checklist panel
        if (collapsedHeight == null && checklistPlaceholder.getLayoutParams().height > 0) {
            // Captured only once, from the first positive height, so later calls after the height
            // was zeroed keep the original value.
            collapsedHeight = checklistPlaceholder.getLayoutParams().height;
        }

        // Clicking submit will attempt to upload
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });

        // If claim is valid, disable checklist and spacer
        Claim claim = AppSession.getClaim(getActivity());
        ClaimValidator claimValidator = ClaimValidator.forClaim(claim);
        // Valid claim: the submit button shows, the checklist hides, the spacer shrinks to 0 and
        // the header stops toggling. Invalid claim: the button is removed, the checklist is shown,
        // the spacing is restored and the header toggles the panel.
        if (claimValidator.isValid()) {
            submitButton.setVisibility(View.VISIBLE);
            checklistPanel.setVisibility(View.INVISIBLE);
            checklistPlaceholder.getLayoutParams().height = 0;

            checklistToggleHeader.setOnClickListener(null);

        }
        // Otherwise enable checklist
        else {
            submitButton.setVisibility(View.GONE);
            checklistPanel.setVisibility(View.VISIBLE);
            // Resurrect the collapsed spacing
            checklistPlaceholder.getLayoutParams().height = collapsedHeight;

            checklistToggleHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChecklist();
                }
            });
        }
    }

    private void saveReferenceNumber(ClaimCompactAPI claimResponse) {
        // A detached fragment skips the save, so the reference is not stored and listeners are not
        // rebound.
        Activity activity = getActivity();
        if (activity != null) {
            Claim claim = AppSession.getClaim(activity);
            // The form reference from the submit reply goes onto the session claim, and the claim
            // is saved before the steps are rebound and the host is notified.
            claim.setReferenceNumber(claimResponse.getFormReference());

            AppSession.saveClaim(activity, claim);

            bindStepListeners();
            summaryHost.onReferenceSaved();
        }
    }

    /**
     * Uploads the next document of the bundle
     * NOTE: The order of the array is the submission order, so the index+1 is the next document to be submitted
     *
     * @param lastDocument ClaimDocument for the last submitted document (null for no previous document)
     */
    private void uploadDocument(ClaimDocument lastDocument) {
        // Does nothing once the fragment is detached, which ends the upload chain.
        if (getActivity() != null) {

            Claim claim = AppSession.getClaim(getActivity());

            ClaimDocument nextDocument = null;

            // Start with the first document
            if (lastDocument == null) {
                List<ClaimDocument> claimDocuments = claim.getDocuments();
                if (claimDocuments.size() > 0) {
                    nextDocument = claim.getDocuments().get(0);
                }
            }
            // Continue with the document after the last one
            else {
                // indexOf matches by equals and returns -1 when the document is not found, which
                // gives nextIndex 0. Example: with three documents, a last index of 1 uploads
                // index 2, while a last index of 2 gives 3, which is not less than 3, so the claim
                // is submitted.
                int previousIndex = claim.getDocuments().indexOf(lastDocument);
                int nextIndex = previousIndex + 1;

                if (nextIndex < claim.getDocuments().size()) {
                    nextDocument = claim.getDocuments().get(nextIndex);
                }
            }

            // A claim with no documents skips uploading and goes straight to submitClaim.
            if (nextDocument != null) {
                // The claim's bundle is null before the first upload, which makes
                // uploadDocumentBundle use the policy attachment call.
                uploadDocumentBundle(nextDocument, claim.getBundle());
            } else {
                submitClaim(claim);
            }
        }
    }

    private void onDocumentUploaded(ClaimDocument claimDocument, ClaimBundle bundle) {
        if (getActivity() != null) {
            Claim claim = AppSession.getClaim(getActivity());

            // A bundle from the reply replaces the stored one; a null bundle leaves the existing
            // bundle as it is.
            if (bundle != null) {
                claim.setBundle(bundle);
            }

            claim.updateDocumentStatus(claimDocument, DocumentUploadStatus.UPLOAD_SUCCESSFUL);
            AppSession.saveClaim(getActivity(), claim);

            // The claim counts as one extra unit, so progress stays below 100 until it is
            // submitted. Example: 1 of 2 documents uploaded gives 1/3, which is 33.3%, and ceil
            // gives 34.
            double uploadedDocuments = claim.getUploadedDocuments();
            double totalDocuments = claim.getDocuments().size() + 1; // The claim counts as one, plus the documents
            double percentage = (uploadedDocuments / totalDocuments) * 100;

            submitProgress.setProgress((int) Math.ceil(percentage));

            // Passing the uploaded document makes uploadDocument pick the one after it.
            uploadDocument(claimDocument);
        }
    }

    /**
     * Apply fonts to views
     */
    private void applyTypefaces() {
        submitButton.setTypeface(App.lightTypeface);
        checklistToggleText.setTypeface(App.boldTypeface);
    }

    /**
     * Reset the submit button state
     */
    private void resetSubmitState() {
        setSubmitting(false);
    }

    /**
     * Load summary item details into fragment
     */
    private void loadSummaryItems() {
        summaryItems = ClaimSummaryBuilder.buildSummary(getActivity());
    }

    /**
     * Slide the checklist down past the bottom of the screen
     */
    private void hidePanelOffscreen() {
        // Moves the panel down by the container's height with no animation and marks it closed.
        checklistPanel.setTranslationY(checklistFragmentContainer.getHeight());
        checklistOpen = false;
    }

    /**
     * Gets references to views in this fragment
     */
    private void bindViews() {
        policySelector = (PolicySelector) rootView.findViewById(R.id.claim_summary_policy_selector);
        step1 = (ClaimSummaryStep) rootView.findViewById(R.id.claim_step_1);
        step2 = (ClaimSummaryStep) rootView.findViewById(R.id.claim_step_2);
        step3 = (ClaimSummaryStep) rootView.findViewById(R.id.claim_step_3);
        step4 = (ClaimSummaryStep) rootView.findViewById(R.id.claim_step_4);
        submitProgress =
                (ProgressBar) rootView.findViewById(R.id.claim_summary_submit_progress);
        submitButton = (Button) rootView.findViewById(R.id.claim_summary_submit_button);

        checklistPanel = (RelativeLayout) rootView.findViewById(R.id.checklist_panel_layout);
        checklistFragmentContainer =
                (FrameLayout) rootView.findViewById(R.id.checklist_panel_fragment);
        // A new ChecklistFragment is created each time the views are bound; setupChecklistFragment
        // places it into the container.
        checklistFragment = new ChecklistFragment();
        checklistPlaceholder
                = (LinearLayout) rootView.findViewById(R.id.claim_checklist_placeholder);
        checklistToggleHeader
                = (LinearLayout) rootView.findViewById(R.id.checklist_toggle_header);
        checklistToggleText
                = (TextView) rootView.findViewById(R.id.checklist_toggle_header_text);

        fadeBackground = (LinearLayout) rootView.findViewById(R.id.claim_summary_fade_background);

        // Runs last because it needs the submit button and toggle text already looked up.
        applyTypefaces();
    }

    /**
     * Push checklist fragment to the container
     */
    private void setupChecklistFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out any fragment already in the container, so a rebuilt view does not
        // stack checklists.
        fragmentTransaction.replace(checklistFragmentContainer.getId(), checklistFragment);
        fragmentTransaction.commit();

        // Delay hiding the panel until the panel is ready
        checklistPanel.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so the panel is hidden only once, after the
                        // first layout, when the container has a real height; before layout,
                        // getHeight returns 0.
                        checklistPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        hidePanelOffscreen();
                    }
                });
    }

    /**
     * Ensure full policy details have been requested
     */
    private void loadPolicyDetails() {
        HealthPolicy policy = AppSession.getSelectedPolicy(getActivity());
        // A full policy only refreshes the selector. Otherwise a blocking dialog shows while the
        // full policy is fetched, and the result arrives in onApiSuccess.
        if (policy.getIsFullResource()) {
            showPolicyDetails();
        } else {
            showProgressDialog();

            OAuthToken token = TokenStore.getToken(getActivity());
            Log.d(TAG, String.format("Requested /full_health_policy"));
            ApiServiceV1.getInstance().fetchPolicy(this, policy, token, getActivity());
        }
    }

    /**
     * Refresh the policy selector once full policy details are available
     */
    private void showPolicyDetails() {
        updateSelectorVisibility();
    }

    /**
     * Populate the tiles
     */
    private void refreshSteps() {
        loadSummaryItems();
        // Tiles are numbered from 1, and the items are rebuilt from the session on every refresh.
        step1.bind(summaryItems.get(0), 1);
        step2.bind(summaryItems.get(1), 2);
        step3.bind(summaryItems.get(2), 3);
        step4.bind(summaryItems.get(3), 4);

        bindStepListeners();
    }

    /**
     * Show blocking api call indicator
     */
    public void showProgressDialog() {
        // Each call creates a new dialog and overwrites the field, so dismissProgress closes only
        // the latest one.
        progressDialog = AppUtils.createProgressDialog(getActivity());
        progressDialog.show();
    }

    /**
     * Submit the claim details
     *
     * @param claim The claim to submit
     */
    public void submitClaim(Claim claim) {
        OAuthToken token = TokenStore.getToken(getActivity());
        // The ClaimCompactAPI reply is handled in onApiSuccess and the failure in onApiError.
        ApiServiceV1.getInstance().submitClaim(this, getActivity(), token, claim);
    }

    /**
     * Respond to successful API response
     *
     * @param responseView Response object
     * @param tag          String tag identifying the request
     * @param params       Object parameter submitted to the call
     */
    @Override
    public void onApiSuccess(Object responseView, String tag, Object params) {
        Log.d(TAG, "API response successful");

        // The dialog is dismissed before the foreground check, so it closes even when the reply is
        // ignored.
        dismissProgress();

        // When the app is in the background the reply is dropped, so an upload chain does not move
        // on to its next step.
        if (!App.isInForeground()) {
            Log.w(TAG, "Application not in foreground");
            return;
        }

        // Handle document upload
        if (responseView instanceof ClaimBundle) {
            ClaimBundle bundle = (ClaimBundle) responseView;

            // params is cast to the uploaded ClaimDocument; when it is null, the chain stops here.
            if (params != null) {
                onDocumentUploaded((ClaimDocument) params, bundle);
            }
        }
        // Handle claim submission
        else if (responseView instanceof ClaimCompactAPI) {
            ClaimCompactAPI claimResponse = (ClaimCompactAPI) responseView;

            saveReferenceNumber(claimResponse);
        }
        // Handle full policy resource
        else if (responseView instanceof HealthPolicy) {
            HealthPolicy policy = (HealthPolicy) responseView;
            // Marked full and saved, so a later loadPolicyDetails does not fetch it again.
            policy.setIsFullResource(true);

            AppSession.saveSelectedPolicy(getActivity(), policy);
            showPolicyDetails();
        }

    }

    /**
     * Upload a claim document
     *
     * @param claimDocument The document to upload
     * @param bundle        The existing bundle, or null if there is none yet
     */
    public void uploadDocumentBundle(ClaimDocument claimDocument, ClaimBundle bundle) {
        HealthPolicy healthPolicy = AppSession.getSelectedPolicy(getActivity());
        OAuthToken token = TokenStore.getToken(getActivity());

        // With no bundle yet, the document goes up as an attachment of the selected policy; after
        // that, each document is added to the existing bundle. Both calls report back to this
        // fragment.
        if (bundle == null) {
            ApiServiceV1.getInstance()
                    .uploadPolicyAttachment(this, healthPolicy, claimDocument, token,
                            getActivity());
        }
        else {
            ApiServiceV1.getInstance()
                    .uploadClaimDocument(this, getActivity(), token, claimDocument, bundle);
        }
    }

    /**
     * Disable the click listeners on claim steps
     */
    public void clearStepListeners() {
        // Counterpart of bindStepListeners: disables host selection and the policy selector, and
        // detaches all four step listeners.
        if (hostCallbacks != null) {
            hostCallbacks.setSelectionEnabled(false);
        }

        if (policySelector != null) {
            policySelector.setIsClickable(false);
        }

        step1.setOnClickListener(null);
        step2.setOnClickListener(null);
        step3.setOnClickListener(null);
        step4.setOnClickListener(null);
    }

    @Override
    public void onPolicySelected(HealthPolicy selectedPolicy) {
        // Changing policy clears the session claim, so the checklist and tiles are rebuilt for an
        // empty claim.
        AppSession.saveSelectedPolicy(getActivity(), selectedPolicy);
        AppSession.clearClaim(getActivity());

        setupChecklistPanel();
        // Runs after setupChecklistPanel so the checklist starts collapsed under the new policy.
        hidePanelOffscreen();
        refreshSteps();

        loadPolicyDetails();
    }

    /**
     * Hide API progress indicator
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Indicate fragment has associated with host activity
     *
     * @param activity Hosting activity context
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts throw ClassCastException unless the activity implements ClaimSummaryCallbacks
        // and HostCallbacks.
        summaryHost = (ClaimSummaryCallbacks) activity;

        hostCallbacks = (HostCallbacks) activity;
        if (hostCallbacks != null) {
            hostCallbacks.setTitle(activity.getString(R.string.claim_summary_title));
        }

        animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    /**
     * Creates and returns the view hierarchy need by this fragment
     *
     * @param inflater           LayoutInflator responsible for inflating xml layout
     * @param container          ViewGroup owning the activity associated with the fragment
     * @param savedInstanceState Bundle containing activity state
     * @return View The fragments populated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_claim_summary, container, false);

        // Order matters: views must be bound before setup, and bindPolicySelector must fill
        // healthPolicies before updateSelectorVisibility reads it.
        bindViews();
        setupChecklistFragment();
        setupChecklistPanel();
        refreshSteps();
        bindPolicySelector();
        updateSelectorVisibility();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSelectorVisibility();
    }

    @Override
    public void onApiError(ApiResponseV1 response, String tag)
    {
        Log.w(TAG, "API responded with an error");
        dismissProgress();

        if (!App.isInForeground()) {
            Log.w(TAG, "Application not in foreground");
            return;
        }

        // Dialog choice: first the dialog ApiErrorDialogs builds from the error details. Failing
        // that, the HTTP status decides: 422 parses the message as ClaimSubmitErrors JSON, 500
        // shows the server-error text, and anything else shows the generic error. With no error
        // object, the message is parsed as JSON, with the generic dialog as the fallback.
        ExtendedRetrofitError error = response.getError();

        AlertDialog.Builder builder = ApiErrorDialogs.buildErrorDialog(getActivity(), response.getErrorDetails(), null);
        if (builder != null) {
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (error != null) {
            int errorCode = error.getStatusCode();

            if (errorCode == 422) {
                String errorMessage = response.getMessage();

                // With a 422 and a null message, no dialog is shown, but the submit state is still
                // reset below.
                if (errorMessage != null) {
                    try {
                        ClaimSubmitErrors claimSubmitErrors = new Gson().fromJson(errorMessage, ClaimSubmitErrors.class);
                        AlertDialog.Builder errBuilder = AppUtils.buildClaimErrorsDialog(getActivity(), claimSubmitErrors);
                        AlertDialog dialog = errBuilder.create();
                        dialog.show();
                    } catch (IllegalStateException | JsonSyntaxException e) {
                        AppUtils.createAlertDialog(getActivity(), getString(R.string.generic_api_error_message), getString(R.string.generic_api_error_title)).show();
                    }
                }
            } else if (errorCode == 500) {
                AlertDialog dialog = AppUtils.createAlertDialog(getActivity(), getString(R.string.generic_500_message),
                        getString(R.string.generic_500_title));
                dialog.show();
            } else {
                AlertDialog dialog = AppUtils.createAlertDialog(getActivity(), getString(R.string.generic_api_error_message), getString(R.string.generic_api_error_title));
                dialog.show();
            }
        } else {

            boolean gsonFailure = false;

            if (response.getMessage() != null) {
                try {
                    ClaimSubmitErrors claimSubmitErrors = new Gson().fromJson(response.getMessage(), ClaimSubmitErrors.class);

                    AlertDialog.Builder errBuilder = AppUtils.buildClaimErrorsDialog(getActivity(), claimSubmitErrors);
                    AlertDialog dialog = errBuilder.create();

                    dialog.show();
                } catch (IllegalStateException | JsonSyntaxException e) {
                    gsonFailure = true;
                }
            }

            // The generic dialog covers both a missing message and a message that Gson could not
            // parse.
            if (response.getMessage() == null || gsonFailure) {
                AlertDialog dialog = AppUtils.createAlertDialog(getActivity(), getString(R.string.generic_api_error_message), getString(R.string.generic_api_error_title));
                dialog.show();
            }
        }

        // Restores the submit button and step listeners after any error that reaches this point,
        // so the user can try again.
        resetSubmitState();
        bindStepListeners();
    }

    /**
     * Bind the owned policies to the policy selector
     */
    public void bindPolicySelector() {
        healthPolicies = AppSession.getPerson(getActivity())
                .getHealthPoliciesOwned();

        policySelector.setPolicies(this, healthPolicies);
    }

    public void onPolicySelectorClick() {
        policySelector.openDropdown();
    }

    /**
     * Toggles the visibility of the policy selector based on policy count
     */
    public void updateSelectorVisibility() {
        // The selector appears only with two or more policies; with one or none it is hidden and
        // its click is removed.
        if (healthPolicies.size() > 1) {
            policySelector.refreshSelection();
            policySelector.setVisibility(View.VISIBLE);

            policySelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPolicySelectorClick();
                }
            });
        } else {
            policySelector.setVisibility(View.GONE);
            policySelector.setOnClickListener(null);
        }
    }

}
