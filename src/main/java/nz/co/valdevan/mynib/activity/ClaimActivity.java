/*
 * Runs the multi-step claim flow in one fragment container and keeps its own stack of ClaimStep
 * values in claimSteps, whose top names the fragment on screen. Creating the activity starts two
 * API requests, for pre-approvals and for service URLs. Their results arrive in onApiSuccess, and
 * fragments read them through getPreApprovedClaims and getServiceUrls. Fragments drive navigation
 * through the ClaimSummaryCallbacks methods: forward moves go through showStep, which pushes a
 * step and replaces the fragment, and back moves go through navigateBack, which pops the stack and
 * builds a fresh fragment for the new top. Step 3 first makes sure the session's selected policy
 * is the full resource, fetching it when needed.
 */
package nz.co.valdevan.mynib.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.api.ApiResponseV1;
import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.api.ExtendedRetrofitError;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.PreApprovedClaim;
import nz.co.valdevan.mynib.data.model.ServiceUrl;
import nz.co.valdevan.mynib.data.repo.IApiResponseListener;
import nz.co.valdevan.mynib.enums.ClaimStep;
import nz.co.valdevan.mynib.navigation.MenuItem;
import nz.co.valdevan.mynib.fragment.ClaimRefundFragment;
import nz.co.valdevan.mynib.fragment.ClaimStep1Fragment;
import nz.co.valdevan.mynib.fragment.ClaimStep2Fragment;
import nz.co.valdevan.mynib.fragment.ClaimStep3Fragment;
import nz.co.valdevan.mynib.fragment.ClaimSubmittedFragment;
import nz.co.valdevan.mynib.fragment.ClaimSummaryCallbacks;
import nz.co.valdevan.mynib.fragment.ClaimSummaryFragment;
import nz.co.valdevan.mynib.util.ApiErrorDialogs;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.TokenStore;

public class ClaimActivity extends BaseActivityWithNav implements ClaimSummaryCallbacks, IApiResponseListener {

    /**
     * Used only as the log tag; Class.toString() gives "class " followed by the fully qualified
     * name.
     */
    protected final String claimLogTag = ClaimActivity.class
            .toString();

    /**
     * Result of the pre-approvals request; null until the response arrives.
     */
    private List<PreApprovedClaim> preApprovedClaims;
    /**
     * Result of the service URL request; when the activity is recreated on step 3 it is also read
     * back from saved state.
     */
    private List<ServiceUrl> serviceUrls;
    /**
     * Stack of steps the user has moved through, with SUMMARY at the bottom and the visible step
     * last. Back navigation decides what to show from this list, not from the fragment manager's
     * back stack.
     */
    private List<ClaimStep> claimSteps;
    /**
     * Holds only the most recently created dialog, so dismissProgress closes that one.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onApiSuccess(Object apiResponse, String requestType, Object requestExtra) {
        Log.d(claimLogTag, "API response successful");
        dismissProgress();
        if (!App.isInForeground()) {
            Log.w(claimLogTag, "Application not in foreground");
            return;
        }
        if (requestType.equals(PreApprovedClaim.class.toString())) {
            Log.d(claimLogTag, "Received /find_pre_approvals");
            this.preApprovedClaims = (List<PreApprovedClaim>) apiResponse;
        } else if (requestType.equals(ServiceUrl.class.toString())) {
            Log.d(claimLogTag, "Received /load_servicesUrl");
            this.serviceUrls = (List<ServiceUrl>) apiResponse;
        } else if (apiResponse instanceof HealthPolicy) {
            Log.d(claimLogTag, "Received /full_health_policy");
            HealthPolicy healthPolicy = (HealthPolicy) apiResponse;
            // Marking the policy as full stops loadHealthPolicy from fetching it again, and
            // showClaimItems then opens step 3, which was waiting on this fetch.
            healthPolicy.setIsFullResource(true);
            AppSession.saveSelectedPolicy(this, healthPolicy);
            showClaimItems();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setMenuItemSelected(MenuItem.MAKE_A_CLAIM, true, null);

        // Runs on every creation, including recreation after a state save.
        loadInitialData();

        // On recreation the fragment manager restores the fragment itself, so only claimSteps is
        // rebuilt, as SUMMARY under the saved step. A saved tag of "STEP_2_PHOTOS" gives [SUMMARY,
        // STEP_2_PHOTOS], so back returns to the summary.
        if (savedInstanceState != null) {
            String fragment = savedInstanceState.getString("latest_fragment");
            if (ClaimStep.STEP_1_PRE_APPROVAL.name().equals(fragment)) {
                pushStep(ClaimStep.SUMMARY);
                pushStep(ClaimStep.STEP_1_PRE_APPROVAL);
            } else if (ClaimStep.STEP_2_PHOTOS.name().equals(fragment)) {
                pushStep(ClaimStep.SUMMARY);
                pushStep(ClaimStep.STEP_2_PHOTOS);
            } else if (ClaimStep.STEP_3_CLAIM_ITEM.name().equals(fragment)) {
                pushStep(ClaimStep.SUMMARY);
                pushStep(ClaimStep.STEP_3_CLAIM_ITEM);
                // Only step 3 saves service URLs in onSaveInstanceState, so only this branch reads
                // them back. The fresh request from loadInitialData may replace them later.
                this.serviceUrls = (List<ServiceUrl>) savedInstanceState
                        .getSerializable("SERVICE_URL");
            } else if (ClaimStep.STEP_4_REFUND.name().equals(fragment)) {
                pushStep(ClaimStep.SUMMARY);
                pushStep(ClaimStep.STEP_4_REFUND);
            } else if (ClaimStep.CLAIM_SUBMITTED.name().equals(fragment)) {
                pushStep(ClaimStep.SUMMARY);
                pushStep(ClaimStep.CLAIM_SUBMITTED);
            } else {
                // A saved SUMMARY tag, or any tag not matched above, leaves just SUMMARY on the
                // stack.
                pushStep(ClaimStep.SUMMARY);
            }
        } else {
            // First creation pushes SUMMARY and adds the summary fragment.
            showSummary();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragment tags are ClaimStep names, set by showSummary, showStep and navigateBack, so
        // onCreate can compare them with name().
        outState.putString("latest_fragment",
                getFragmentManager().findFragmentById(R.id.frame_claim_container).getTag());
        if (getFragmentManager().findFragmentById(R.id.frame_claim_container).getTag().equals(ClaimStep.STEP_3_CLAIM_ITEM.name())) {
            outState.putSerializable("SERVICE_URL", (Serializable) serviceUrls);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onApiError(ApiResponseV1 apiResponse, String simpleName) {
        Log.e(claimLogTag, "API responded with an error");
        dismissProgress();
        ExtendedRetrofitError error = apiResponse.getError();
        String messageText;
        String titleText;
        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;

        dialogBuilder = ApiErrorDialogs.buildErrorDialog(this, apiResponse.getErrorDetails(), null);
        if (dialogBuilder != null) {
            dialog = dialogBuilder.create();
        } else {

            if (error == null) {
                return;
            }

            if (error.getStatusCode() != 500) {
                messageText = getString(R.string.generic_api_error_message);
                titleText = getString(R.string.generic_api_error_title);
            } else {
                messageText = getString(R.string.generic_500_message);
                titleText = getString(R.string.generic_500_title);
            }
            dialog = AppUtils.createAlertDialog(this,
                    messageText, titleText);

        }

        dialog.show();
    }

    @Override
    public List<ServiceUrl> getServiceUrls() {
        // Null until the service URL response arrives or state is restored.
        return this.serviceUrls;
    }

    @Override
    public List<PreApprovedClaim> getPreApprovedClaims() {
        // Clears every item's selection flag before handing the list out, so the caller starts
        // with nothing selected. The field itself is returned, so flags the caller sets later are
        // visible here.
        if (preApprovedClaims != null) {
            for (int i = 0; i < preApprovedClaims.size(); i++)
                preApprovedClaims.get(i).setIsSelected(false);
        }
        return preApprovedClaims;
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showProgress() {
        // Each call creates a new dialog and replaces the reference.
        progressDialog = AppUtils.createProgressDialog(this);
        progressDialog.show();
    }

    private void pushStep(ClaimStep claimStep) {
        // The list is created lazily on the first push.
        if (claimSteps == null) {
            claimSteps = new ArrayList<ClaimStep>();
        }

        claimSteps.add(claimStep);
    }

    /**
     * Pops the current step and shows a new fragment for the step beneath it, sliding in from the
     * left. For example, [SUMMARY, STEP_4_REFUND] pops the refund step and puts a new
     * ClaimSummaryFragment tagged "SUMMARY" in the container. When the stack was just [SUMMARY] it
     * becomes empty and the activity finishes, without animation unless it is the task root. A
     * null or empty stack does nothing.
     */
    private void navigateBack() {

        if (claimSteps != null && claimSteps.size() > 0) {
            ClaimStep currentStep = claimSteps.get(claimSteps.size() - 1);

            if (currentStep != null) {
                ClaimStep previousStep = popStep();

                if (previousStep != null) {
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    Fragment fragment = createFragment(previousStep);
                    transaction.setCustomAnimations(R.animator.slide_in_from_left,
                            R.animator.slide_out_to_right, R.animator.slide_in_from_left,
                            R.animator.slide_out_to_right);
                    transaction.replace(R.id.frame_claim_container, fragment, previousStep.name());
                    // A back move also adds a fragment back-stack entry, because onBackPressed
                    // never pops the fragment manager's stack.
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    if (isTaskRoot()) {
                        finish();
                    } else {
                        finishWithoutAnimation();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (claimSteps != null && claimSteps.size() > 0) {
            ClaimStep currentStep = claimSteps.get(claimSteps.size() - 1);
            if (currentStep != null
                    && currentStep != ClaimStep.CLAIM_SUBMITTED) {
                navigateBack();
            }
        }
    }

    private ClaimStep popStep() {
        // Removes the top step and returns the new top. Returns null when the list is null, was
        // empty, or becomes empty.
        ClaimStep claimStep = null;
        if (claimSteps != null) {
            int stepCount = claimSteps.size();

            if (stepCount > 0) {
                claimSteps.remove(stepCount - 1);
                stepCount = claimSteps.size();
                if (stepCount > 0) {
                    claimStep = claimSteps.get(stepCount - 1);
                }
            }
        }

        return claimStep;
    }

    private void loadInitialData() {
        // One dialog covers both requests started below.
        showProgress();
        loadPreApprovals();
        loadServiceUrls();
    }

    /**
     * Uses add rather than replace because the container is empty on first creation.
     */
    private void showSummary() {
        pushStep(ClaimStep.SUMMARY);
        Fragment fragment = Fragment.instantiate(this,
                ClaimSummaryFragment.class.getName());
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_from_left,
                R.animator.slide_out_to_left, R.animator.slide_in_from_left,
                R.animator.slide_out_to_left);
        transaction.add(R.id.frame_claim_container, fragment,
                ClaimStep.SUMMARY.name());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showStep(ClaimStep step) {
        // The step is pushed before the fragment is built, so the stack top matches the new
        // fragment's tag.
        pushStep(step);

        Fragment fragment = createFragment(step);
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_from_right,
                R.animator.slide_out_to_left, R.animator.slide_in_from_right,
                R.animator.slide_out_to_left);
        transaction.replace(R.id.frame_claim_container, fragment, step.name());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onSummaryReady() {
        // Delegates to back handling; with only SUMMARY on the stack this finishes the activity.
        onBackPressed();
    }

    @Override
    public void onFormSelected(final ClaimStep step) {
        // The session claim is cleared first. For step 1 the stack is reset to [SUMMARY] before
        // step 1 opens. Any other step goes back one step, and SUMMARY also opens the policy menu
        // item.
        AppSession.clearClaim(this);
        switch (step) {
            case STEP_1_PRE_APPROVAL:
                confirmPolicySelection();
                onStep1Clicked();
                break;
            default:
                navigateBack();
                switch (step) {
                    case SUMMARY:
                        openMenuItem(MenuItem.POLICY);
                        break;
                    default:
                        break;
                }
        }
    }

    private Fragment createFragment(ClaimStep step) {
        // Always builds a new instance. SUMMARY and any step not listed give a summary fragment.
        Fragment fragment = null;
        switch (step) {
            case STEP_1_PRE_APPROVAL:
                fragment = new ClaimStep1Fragment();
                break;
            case STEP_2_PHOTOS:
                fragment = new ClaimStep2Fragment();
                break;
            case STEP_3_CLAIM_ITEM:
                fragment = new ClaimStep3Fragment();
                break;
            case STEP_4_REFUND:
                fragment = new ClaimRefundFragment();
                break;
            case CLAIM_SUBMITTED:
                fragment = new ClaimSubmittedFragment();
                break;
            case SUMMARY:
            default:
                fragment = new ClaimSummaryFragment();
                break;

        }

        return fragment;
    }


    @Override
    public void resetState() {
        // The stack is set to [SUMMARY, STEP_4_REFUND] so that navigateBack pops the refund step
        // and shows a fresh summary. This leaves [SUMMARY] however deep the stack was before.
        clearSteps();
        pushStep(ClaimStep.SUMMARY);
        pushStep(ClaimStep.STEP_4_REFUND);
        navigateBack();
    }

    @Override
    public void onReferenceSaved() {
        // Closes any dialog held in progressDialog, moves to the submitted screen, where back is
        // ignored, and records an analytics event.
        dismissProgress();
        showStep(ClaimStep.CLAIM_SUBMITTED);
        AppSession.trackEvent(
                R.string.category_create_claim, R.string.action_submitted, this);
    }

    private void loadPreApprovals() {
        Log.d(claimLogTag, "Requested /find_pre_approvals");
        OAuthToken token = TokenStore.getToken(this);
        // This activity is passed as the listener, so the result comes back through onApiSuccess
        // or onApiError.
        ApiServiceV1.getInstance().fetchPreApprovedClaims(this,
                AppSession.getSelectedPolicy(this), token, this);
    }

    private void loadServiceUrls() {
        Log.d(claimLogTag, "Requested /load_servicesUrl");
        OAuthToken token = TokenStore.getToken(this);
        // Also answered through onApiSuccess with the ServiceUrl request type.
        ApiServiceV1.getInstance().fetchServiceUrls(this,
                AppSession.getSelectedPolicy(this), token, this);
    }

    private void confirmPolicySelection() {
        // Resets the session claim and the stack to [SUMMARY]. An IllegalArgumentException from
        // that work shows a policy prompt, and any other exception is swallowed.
        try {
            AppSession.clearClaim(this);
            clearSteps();
            pushStep(ClaimStep.SUMMARY);
        } catch (Exception ex) {
            if (ex instanceof IllegalArgumentException) {
                AppUtils.createAlertDialog(this, "Please select your health policy.", null).show();
            }
        }
    }

    @Override
    public void onStep2Clicked() {
        showStep(ClaimStep.STEP_2_PHOTOS);
    }

    @Override
    public void onStep3Clicked() {
        // Step 3 opens only after the policy load, either from loadHealthPolicy directly or from
        // onApiSuccess.
        loadHealthPolicy();
    }

    @Override
    public void onStep4Clicked() {
        showStep(ClaimStep.STEP_4_REFUND);
    }

    @Override
    public void onStep1Clicked() {
        // With no claim in session a selected policy is required, or the method stops with a
        // prompt. With a claim whose non-null policy differs from the selected one, the claim's
        // policy becomes the selected policy before step 1 opens.
        Claim claimSession = AppSession.getClaim(this);
        if (claimSession == null) {
            HealthPolicy policy = AppSession.getSelectedPolicy(this);
            if (policy == null) {
                AppUtils.createAlertDialog(this, "Please select health policy", null).show();
                return;
            }
        } else {
            if (!AppSession.getSelectedPolicy(this).equals(claimSession.getHealthPolicy())) {
                if (claimSession.getHealthPolicy() != null) {
                    AppSession.saveSelectedPolicy(this, claimSession.getHealthPolicy()); //Make sure health policy is NOT null
                }
            }
        }
        showStep(ClaimStep.STEP_1_PRE_APPROVAL);
    }


    private void clearSteps() {
        // Does nothing when the list has not been created yet.
        if (claimSteps != null) {
            claimSteps.clear();
        }
    }

    private void loadHealthPolicy() {
        HealthPolicy healthPolicy = AppSession.getSelectedPolicy(this);
        // A missing or partial policy is fetched behind a progress dialog. The response lands in
        // onApiSuccess, which marks it full, saves it and calls showClaimItems.
        if (healthPolicy == null || !healthPolicy.getIsFullResource()) {
            showProgress();
            OAuthToken token = TokenStore.getToken(this);
            Log.d(claimLogTag, String.format("Requested /full_health_policy"));
            ApiServiceV1.getInstance().fetchPolicy(this,
                    healthPolicy, token, this);
        } else {
            showClaimItems();
        }
    }

    private void showClaimItems() {
        // Step 3 needs a claim in session; without one nothing is shown.
        Claim claim = AppSession.getClaim(this);
        if (claim != null) {
            showStep(ClaimStep.STEP_3_CLAIM_ITEM);
        }
    }

}
