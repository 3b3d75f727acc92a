package nz.co.valdevan.mynib.fragment;

import java.util.List;

import nz.co.valdevan.mynib.data.model.PreApprovedClaim;
import nz.co.valdevan.mynib.data.model.ServiceUrl;
import nz.co.valdevan.mynib.enums.ClaimStep;

/**
 * Implemented by the activity hosting ClaimSummaryFragment. onAttach casts the activity to this
 * type, so an activity without it throws ClassCastException.
 */
public interface ClaimSummaryCallbacks
{
    /**
     * @param formToNavigateFrom {@link ClaimStep} to navigate from
     */
    void onFormSelected(ClaimStep formToNavigateFrom);

    /**
     * Called when the first claim step is clicked
     */
    void onStep1Clicked();

    /**
     * Called when the second claim step is clicked
     */
    void onStep2Clicked();

    /**
     * Called when the third claim step is clicked
     */
    void onStep3Clicked();

    /**
     * Called when the fourth claim step is clicked
     */
    void onStep4Clicked();

    /**
     * Called once the claim reference number has been saved
     */
    void onReferenceSaved();

    /**
     * @return List of pre-approved claims
     */
    List<PreApprovedClaim> getPreApprovedClaims();

    /**
     * @return List of service URLs
     */
    List<ServiceUrl> getServiceUrls();

    void resetState();

    void onSummaryReady();
}
