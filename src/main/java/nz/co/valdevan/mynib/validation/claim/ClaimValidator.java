package nz.co.valdevan.mynib.validation.claim;

import java.math.BigDecimal;

import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimDetails;
import nz.co.valdevan.mynib.data.model.ClaimPayment;
import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.enums.PayTo;
import nz.co.valdevan.mynib.enums.ValidationError;
import nz.co.valdevan.mynib.validation.BankAccountValidator;

/**
 * Checks a claim, step by step or as a whole.
 *
 * Every check adds its errors to the given result, or to a new one when
 * the given result is null, and returns it.
 */
public class ClaimValidator {

    /**
     * This is filled once in forClaim, so isValid reflects the claim as it was then, not later
     * edits.
     */
    private final ValidationResult result;

    private ClaimValidator(ValidationResult result) {
        this.result = result;
    }

    /**
     * Validates the whole claim (steps 1 to 4).
     *
     * @param claim The claim, may be null
     */
    public static ClaimValidator forClaim(Claim claim) {
        return new ClaimValidator(validateClaim(claim, null));
    }

    /**
     * Returns true if the claim can be submitted.
     */
    public boolean isValid() {
        return result.isValid();
    }

    /**
     * Step 1: pre-approval and ACC answered, a pre-approval chosen when
     * the claim is pre-approved.
     */
    public static ValidationResult validateClaimDetails(Claim claim, ValidationResult result) {
        // Step 1 consists only of the pre-approval and ACC checks.
        return validatePreApproval(claim, result);
    }

    /**
     * Step 1 complete. The claim may be null.
     */
    public static ValidationResult validatePreApproval(Claim claim, ValidationResult result) {
        if (result == null) {
            result = new ValidationResult();
        }

        // A null claim gets both step 1 errors, so each unanswered question can be flagged.
        if (claim == null) {
            result.add(ValidationError.IS_PRE_APPROVED);
            result.add(ValidationError.IS_ACC);
            return result;
        }

        if (claim.getIsPreApproved() == null) {
            result.add(ValidationError.IS_PRE_APPROVED);
        } else if (claim.getIsPreApproved() && claim.getPreApprovedItem() == null) {
            result.add(ValidationError.NO_PRE_APPROVED_ITEM);
        }

        if (claim.getIsAcc() == null) {
            result.add(ValidationError.IS_ACC);
        }

        return result;
    }

    /**
     * Step 2: at least one document.
     */
    public static ValidationResult validateDocuments(Claim claim, ValidationResult result) {
        if (result == null) {
            result = new ValidationResult();
        }

        if (claim == null || claim.getDocuments() == null || claim.getDocuments().isEmpty()) {
            result.add(ValidationError.NO_DOCUMENTS);
        }

        return result;
    }

    /**
     * Step 3: patient, treatment date, description and an amount above zero.
     */
    public static ValidationResult validateDetails(Claim claim, ValidationResult result) {
        if (result == null) {
            result = new ValidationResult();
        }

        ClaimDetails details = claim != null ? claim.getDetails() : null;

        // Missing details report all four step 3 errors at once.
        if (details == null) {
            result.add(ValidationError.NO_PATIENT);
            result.add(ValidationError.NO_TREATMENT_DATE);
            result.add(ValidationError.NO_DESCR);
            result.add(ValidationError.NO_COST_OR_ZERO);
            return result;
        }

        if (details.getPatient() == null) {
            result.add(ValidationError.NO_PATIENT);
        }

        if (details.getTreatmentDate() == null) {
            result.add(ValidationError.NO_TREATMENT_DATE);
        }

        // The description counts as given when a service URL is set.
        if (details.getServiceUrl() == null) {
            result.add(ValidationError.NO_DESCR);
        }

        // compareTo is used instead of equals so "0.00" counts as zero. Negative amounts are
        // rejected too.
        if (details.getAmount() == null || details.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
            result.add(ValidationError.NO_COST_OR_ZERO);
        }

        return result;
    }

    /**
     * An amount above zero, e.g. "12.50".
     */
    public static ValidationResult validateAmount(String amount, ValidationResult result) {
        if (result == null) {
            result = new ValidationResult();
        }

        BigDecimal value = null;

        if (amount != null) {
            try {
                // Surrounding spaces are trimmed. "12.50" passes and "1e2" is read as 100, while
                // "", "12,50" and "$5" throw and count as missing.
                value = new BigDecimal(amount.trim());
            } catch (NumberFormatException e) {
                value = null;
            }
        }

        if (value == null || value.compareTo(BigDecimal.ZERO) <= 0) {
            result.add(ValidationError.NO_COST_OR_ZERO);
        }

        return result;
    }

    /**
     * A refund account with a name and a valid account number.
     */
    public static ValidationResult validateRefundAccount(RefundAccount refundAccount, ValidationResult result) {
        return BankAccountValidator.validateAccount(refundAccount, result);
    }

    /**
     * Step 4: a refund choice (an account when paying the member) and the
     * declaration read.
     */
    private static ValidationResult validatePayment(Claim claim, ValidationResult result) {
        if (result == null) {
            result = new ValidationResult();
        }

        ClaimPayment payment = claim != null ? claim.getPayment() : null;

        // PayTo.NONE counts as no choice. Only PAY_ME needs a selected account.
        if (payment == null || payment.getPayTo() == null || payment.getPayTo().equals(PayTo.NONE)) {
            result.add(ValidationError.NO_REFUND_ACCOUNT_SELECTED);
        } else if (payment.getPayTo().equals(PayTo.PAY_ME) && payment.getSelectedRefundAccount() == null) {
            result.add(ValidationError.NO_REFUND_ACCOUNT_SELECTED);
        }

        // A null claim also reports the declaration as not read.
        if (claim == null || !claim.getAgreeWithDeclaration()) {
            result.add(ValidationError.DECLARATION_NOT_READ);
        }

        return result;
    }

    /**
     * The whole claim: steps 1 to 4.
     */
    public static ValidationResult validateClaim(Claim claim, ValidationResult result) {
        if (result == null) {
            result = new ValidationResult();
        }

        // Every step adds to the same result and none stops the others, so all errors of steps 1
        // to 4 gather, in step order.
        validatePreApproval(claim, result);
        validateDocuments(claim, result);
        validateDetails(claim, result);
        validatePayment(claim, result);

        return result;
    }
}
