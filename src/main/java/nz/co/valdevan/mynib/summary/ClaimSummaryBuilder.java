package nz.co.valdevan.mynib.summary;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimDetails;
import nz.co.valdevan.mynib.data.model.ClaimPayment;
import nz.co.valdevan.mynib.data.model.ClaimSummaryItem;
import nz.co.valdevan.mynib.enums.ClaimStep;
import nz.co.valdevan.mynib.enums.PayTo;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.validation.claim.ClaimValidator;

/**
 * Builds the four Claim Summary rows in a fixed order. All methods are static.
 */
public class ClaimSummaryBuilder {

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Build a summary of the user's claim, to populate the Claim Summary list view
   */
  public static List<ClaimSummaryItem> buildSummary(Context context) {

    // Fetch the user's current claim
    Claim claim = AppSession.getClaim(context);

    // Build ClaimSummaryItems for each area
    List<ClaimSummaryItem> claimSummaryItemList = new ArrayList<>();
    // Row order is fixed because applyEnabledFlags addresses rows 1, 2 and 3 as Photos, Claim Item
    // and Refund. Reordering these adds changes which rows get enabled.
    claimSummaryItemList.add(createPreApprovalItem(claim, context));
    claimSummaryItemList.add(createPhotosItem(claim, context));
    claimSummaryItemList.add(createClaimItemItem(claim, context));
    claimSummaryItemList.add(createRefundItem(claim, context));

    // Enable/Disable certain list rows based on the user's claim
    if (claim != null) {
      // Without a claim only the pre-approval row is enabled, since createPreApprovalItem enables
      // it itself.
      applyEnabledFlags(claimSummaryItemList, claim);
    }

    return claimSummaryItemList;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Enable/Disable certain list rows, based on the user's claim context
   *
   * For example, if the user has a claim with documents attached, the "Claim Item" row should be
   * enabled (which the user can touch to jump straight to).
   */
  private static List<ClaimSummaryItem> applyEnabledFlags(List<ClaimSummaryItem> claimSummaryItemList, Claim claim) {

    // If the claim has a pre-approval status, allow user to jump straight to "Photos"
    if (claim.getIsPreApproved() != null && claim.getIsAcc() != null) {
      // Both flags must be non-null, not just one. This check does not use validatePreApproval.
      claimSummaryItemList.get(1).setIsEnabled(true);
    }

    // If the claim has documents, allow user to jump straight to "Claim Item"
    if (claim.getDocuments() != null && !claim.getDocuments().isEmpty()) {
      claimSummaryItemList.get(2).setIsEnabled(true);
    }

    // If the claim has details and is in a completed state, allow user to jump straight to "Refund"
    if (claim.getDetails() != null &&
        ClaimValidator.validateDetails(claim, null).isValid()) {
      // The null check runs first, so validateDetails only sees claims that have details.
      claimSummaryItemList.get(3).setIsEnabled(true);
    }

    return claimSummaryItemList;
  }

  /**
   * Build a list row to represent the pre-approval section of the claim
   */
  private static ClaimSummaryItem createPreApprovalItem(Claim claim, Context context) {

    // Create ClaimSummaryItem
    ClaimSummaryItem claimSummaryItem = new ClaimSummaryItem(context.getString(R.string.claim_summary_step_1_title),
        ClaimStep.STEP_1_PRE_APPROVAL);

    // Determine if we have saved pre-approval data
    int stringResId;
    if (ClaimValidator.validatePreApproval(claim, null).isValid()) {

      // User has already saved PreApproval
      stringResId = R.string.claim_summary_step_1_subtitle_completed;
    } else {

      // Show user PreApproval is in progress, or not started yet
      stringResId = R.string.claim_summary_step_1_subtitle_start;
    }
    claimSummaryItem.setSummaryText(String.format("%s", context.getString(stringResId)));

    // Enable the row so it's selectable
    claimSummaryItem.setIsEnabled(true);
    return claimSummaryItem;
  }

  /**
   * Build a list row to represent the claim item photos
   */
  private static ClaimSummaryItem createPhotosItem(Claim claim, Context context) {

    // Create ClaimSummaryItem
    ClaimSummaryItem claimSummaryItem = new ClaimSummaryItem(context.getString(R.string.claim_summary_step_2_title),
        ClaimStep.STEP_2_PHOTOS);

    // Set the summary based on number of documents attached to the claim
    int numDocuments = 0;
    if (claim != null && claim.getDocuments() != null) {
      numDocuments = claim.getDocuments().size();
    }
    // For example, 3 documents gives "<b>3</b> ", then AppUtils.getDocumentNoun(3), then " added".
    // Whatever displays this text must render the bold tag.
    claimSummaryItem.setSummaryText(String.format("<b>%s</b> %s added", numDocuments, AppUtils.getDocumentNoun(numDocuments)));
    return claimSummaryItem;
  }

  /**
   * Build a list row to represent the claim item details
   */
  private static ClaimSummaryItem createClaimItemItem(Claim claim, Context context) {

    // Create ClaimSummaryItem
    ClaimSummaryItem claimSummaryItem = new ClaimSummaryItem(context.getString(R.string.claim_summary_step_3_title),
        ClaimStep.STEP_3_CLAIM_ITEM);

    int numItems = 0;

    // Set the summary based on the claim's details
    if (claim != null) {
      ClaimDetails claimDetails = claim.getDetails();
      if (claimDetails != null && claimDetails.isComplete()) {
        // The count is only ever 0 or 1: the claim's single details record counts once it is
        // complete.
        numItems = 1;
      }
    }
    claimSummaryItem.setSummaryText(String.format("<b>%s</b> claim %s added", numItems, AppUtils.getItemNoun(numItems)));

    return claimSummaryItem;
  }

  /**
   * Build a list row to represent the refund details
   */
  private static ClaimSummaryItem createRefundItem(Claim claim, Context context) {

    // Create ClaimSummaryItem
    ClaimSummaryItem claimSummaryItem = new ClaimSummaryItem(context.getString(R.string.claim_summary_step_4_title),
        ClaimStep.STEP_4_REFUND);

    // The formatted mask hint stays when there is no claim or no payment, when the payment is
    // PayTo.NONE, or when another pay-to value has no selected account.
    String refundText = AppUtils.formatMask(context.getString(R.string.hint_refund_account_number_mask));
    // Set the summary based on the refund setting
    if (claim != null) {
      ClaimPayment claimPayment = claim.getPayment();
      // getPayTo() is called without a null check, so any payment must carry a pay-to value.
      if (claimPayment != null && !claimPayment.getPayTo().equals(PayTo.NONE)) {
        if (claimPayment.getPayTo().equals(PayTo.PAY_PROVIDER)) {
          refundText = context.getString(R.string.segment_check_pay_provider);
        } else if (claimPayment.getSelectedRefundAccount() != null) {
          // The account number is shown as stored, not passed through the mask.
          refundText = claimPayment.getSelectedRefundAccount().getAccountNumber();
        }

      }
    }
    claimSummaryItem.setSummaryText(String.format("%s", refundText));

    return claimSummaryItem;
  }
}
