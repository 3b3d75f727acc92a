package nz.co.valdevan.mynib.validation;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.data.model.BaseDocument;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.PolicyDocument;
import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.util.AppSession;

public class RefundUtils {
	private static final String TAG = RefundUtils.class.toString();

	/**
	 * Checks if a refund account is the selected account for a claim and/or
	 * session
	 * 
	 * @param refund
	 * @return True if the refund account is either the account selected for the
	 *         claim, or the account held by the session; false otherwise
	 */
	public static boolean isSelectedRefundAccount(Context context, RefundAccount refund) {
		// Matches with RefundAccount.equals against either the claim's selected account or the
		// session's. A null refund always returns false.
		if (refund != null) {
			Claim claim = AppSession.getClaim(context);

			RefundAccount claimRefundAccount = claim != null && claim.getPayment() != null
					? claim.getPayment().getSelectedRefundAccount() : null;

			RefundAccount sessionRefundAccount = AppSession.getSelectedRefundAccount();

			if (refund.equals(claimRefundAccount) || refund.equals(sessionRefundAccount)) return true;
		}

		return false;
	}

	/**
	 * Filters a given list of policy documents to exclude invalid document
	 * types.
	 * 
	 * @param documents
	 * @return List<PolicyDocument> Filtered policy documents
	 * 
	 */
	public static List<PolicyDocument> filterPolicyDocuments(final List<PolicyDocument> documents) {
		// Builds a new list and leaves the input unchanged; documents must not be null. Entries
		// with no document or no type are dropped, and the types OTHER and FORM are excluded
		// regardless of case.
		List<PolicyDocument> policyDocuments = new ArrayList<PolicyDocument>();
		for (PolicyDocument policyDocument : documents) {
			BaseDocument doc = policyDocument.getPolicyDocument();
			if (doc != null && doc.getDocumentType() != null && !doc.getDocumentType().equalsIgnoreCase("OTHER")
					&& !doc.getDocumentType().equalsIgnoreCase("FORM")) {
				policyDocuments.add(policyDocument);
			}
		}
		return policyDocuments;
	}

	/**
	 * Refreshes the session once the inactivity period reaches 120.
	 * 
	 * @return True if a refresh was triggered; false otherwise
	 */
	public static boolean refreshSessionIfNeeded(Context context) {
		boolean needsRefresh = false;
		// The threshold is inclusive: a period of exactly 120 triggers markActive.
		if (AppSession.getInactivityPeriod(context) >= 120) {
			needsRefresh = true;
			AppSession.markActive(context);
		}
		return needsRefresh;
	}
}
