/*
 * Shows the confirmation screen after a claim is lodged. It displays the reference number from the
 * session claim and offers buttons to return to the claim summary or to start a new claim at the
 * pre-approval step. Navigation goes through the ClaimSummaryCallbacks host set in onAttach.
 */
package nz.co.valdevan.mynib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.enums.ClaimStep;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.StringUtils;

public class ClaimSubmittedFragment extends Fragment {

    private static final String TAG = ClaimSubmittedFragment.class.toString();
	private ClaimSummaryCallbacks host;
    private Button newClaimButton;
    private Button doneButton;
    private TextView referenceNumberText;
    private View rootView;
	private void clearSavedClaim() {
        // Removes the claim from the session, so anything that reads it must run before this.
        AppSession.clearClaim(getActivity());
	}

	private void goToSummary() {
		host.onFormSelected(ClaimStep.SUMMARY);
	}
    /**
     * Also applies the typeface to both buttons, so it must run after bindViews has found them.
     */
    private void setupListeners() {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSummary();
                }
            });

            newClaimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToNewClaim();
                }
            });

        doneButton.setTypeface(App.lightTypeface);
        newClaimButton.setTypeface(App.lightTypeface);
    }

    private void bindViews() {
        TextView claimSubHeading = (TextView) rootView.findViewById(R.id.claim_lodged_heading);
        referenceNumberText = (TextView) rootView.findViewById(R.id.claim_lodged_reference_number);
        TextView claimItem1 = (TextView) rootView.findViewById(R.id.claim_lodged_item_01);
        TextView claimItem2 = (TextView) rootView.findViewById(R.id.claim_lodged_item_02);

        claimSubHeading.setTypeface(App.lightTypeface);
        referenceNumberText.setTypeface(App.lightTypeface);
        claimItem1.setTypeface(App.lightTypeface);
        claimItem2.setTypeface(App.lightTypeface);

        doneButton = (Button) rootView.findViewById(R.id.btn_claim_submitted_done);
        newClaimButton = (Button) rootView.findViewById(R.id.btn_claim_submitted_new);

        showReferenceNumber();
    }

    private void goToNewClaim() {
        host.onFormSelected(ClaimStep.STEP_1_PRE_APPROVAL);
    }

    /**
     * Falls back to n/a when there is no claim or its reference is empty. A present reference is
     * upper-cased and inserted into the string resource pattern, then parsed as HTML so any markup
     * in the pattern renders.
     */
    private void showReferenceNumber() {
        String referenceNumber = "n/a";

        Claim claim = AppSession.getClaim(getActivity());

        if (claim != null && !StringUtils.isEmpty(claim.getReferenceNumber())) {
            referenceNumber = String.format(getActivity().getString(R.string.claim_lodged_reference_number_pattern),
                    claim.getReferenceNumber().toUpperCase());
        }

        Spanned formattedString = Html.fromHtml(referenceNumber);
        referenceNumberText.setText(formattedString);
    }

	/*
	 * Boilerplate
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement ClaimSummaryCallbacks, or the cast throws
		// ClassCastException.
		host = (ClaimSummaryCallbacks) activity;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_claim_submitted, container, false);
        bindViews();
        // Runs after bindViews, which has already read the reference number from the session claim
        // that this call removes.
        clearSavedClaim();
        setupListeners();

		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

}
