/*
 * Checks ClaimValidator's per-step methods and the whole-claim checks reached through
 * validateClaim and forClaim. Errors are gathered into an EnumSet, so the assertions ignore order
 * and duplicates and compare only which errors appear. completeClaim builds a claim that passes
 * everything, and each test changes or removes one answer to show the error it causes.
 */
package nz.co.valdevan.mynib.validation.claim;

import static nz.co.valdevan.mynib.enums.ValidationError.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;

import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimDocument;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.PreApprovedClaim;
import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.data.model.ServiceUrl;
import nz.co.valdevan.mynib.enums.PayTo;
import nz.co.valdevan.mynib.enums.ValidationError;

/** The claim validator's checks, step by step and for the whole claim. */
public class ClaimValidatorTest {

    static Set<ValidationError> errors(ValidationResult result) {
        // An EnumSet drops repeats, so two equal errors count as one.
        Set<ValidationError> errors = EnumSet.noneOf(ValidationError.class);
        for (ValidationError error : result) {
            errors.add(error);
        }
        return errors;
    }

    /** A claim every step of which is filled in: no pre-approval, no ACC, a document, details, paid to the provider. */
    static Claim completeClaim() {
        Claim claim = new Claim(new HealthPolicy());
        claim.markAsPreApproval(false, null);
        claim.setIsAcc(false);
        claim.getDocuments().add(new ClaimDocument());
        // An empty Person and an empty ServiceUrl are enough, since completeClaim passes
        // validateDetails with them.
        claim.getDetails().setPatient(new Person());
        claim.getDetails().setServiceUrl(new ServiceUrl());
        claim.getDetails().setAmount(new BigDecimal("12.50"));
        claim.getPayment().setPayTo(PayTo.PAY_PROVIDER);
        claim.setAgreeWithDeclaration(true);
        return claim;
    }

    @Test
    public void step1NeedsBothAnswersAndTheChosenPreApproval() {
        Claim claim = new Claim(new HealthPolicy());
        assertEquals(EnumSet.of(IS_PRE_APPROVED, IS_ACC), errors(ClaimValidator.validateClaimDetails(claim, null)));
        // A null claim is reported as both questions unanswered instead of failing.
        assertEquals(EnumSet.of(IS_PRE_APPROVED, IS_ACC), errors(ClaimValidator.validatePreApproval(null, null)));

        claim.setIsAcc(true);
        claim.markAsPreApproval(true, null);
        // Once pre-approval is chosen, both answers count as given, and only the missing
        // pre-approval item is reported.
        assertEquals(EnumSet.of(NO_PRE_APPROVED_ITEM), errors(ClaimValidator.validateClaimDetails(claim, null)));

        claim.markAsPreApproval(true, new PreApprovedClaim());
        // The item is an empty PreApprovedClaim, so only its presence is checked.
        assertTrue(ClaimValidator.validateClaimDetails(claim, null).isValid());
        claim.markAsPreApproval(false, null);
        assertTrue(ClaimValidator.validatePreApproval(claim, null).isValid());
    }

    @Test
    public void step2NeedsADocument() {
        Claim claim = new Claim(new HealthPolicy());
        assertEquals(EnumSet.of(NO_DOCUMENTS), errors(ClaimValidator.validateDocuments(claim, null)));
        claim.getDocuments().add(new ClaimDocument());
        assertTrue(ClaimValidator.validateDocuments(claim, null).isValid());
    }

    @Test
    public void step3NeedsPatientDateDescriptionAndAPositiveAmount() {
        Claim claim = new Claim(new HealthPolicy());
        // The treatment date is cleared first so that all four detail errors show. completeClaim
        // keeps whatever date a new claim starts with and still passes.
        claim.getDetails().setTreatmentDate(null);
        assertEquals(EnumSet.of(NO_PATIENT, NO_TREATMENT_DATE, NO_DESCR, NO_COST_OR_ZERO),
                errors(ClaimValidator.validateDetails(claim, null)));

        claim = completeClaim();
        assertTrue(ClaimValidator.validateDetails(claim, null).isValid());
        claim.getDetails().setAmount(new BigDecimal("-1"));
        assertEquals(EnumSet.of(NO_COST_OR_ZERO), errors(ClaimValidator.validateDetails(claim, null)));
    }

    @Test
    public void amountTextMustBeANumberAboveZero() {
        // Spaces around the number don't make the amount invalid.
        assertTrue(ClaimValidator.validateAmount(" 12.50 ", null).isValid());
        // Zero, a negative amount, a decimal comma, empty text and null each give only
        // NO_COST_OR_ZERO.
        for (String amount : new String[] {"0.00", "-3", "12,50", "", null}) {
            assertEquals(amount, EnumSet.of(NO_COST_OR_ZERO), errors(ClaimValidator.validateAmount(amount, null)));
        }
    }

    @Test
    public void wholeClaimNeedsARefundChoiceAndTheDeclaration() {
        assertTrue(ClaimValidator.forClaim(completeClaim()).isValid());
        // forClaim takes null and reports it as invalid instead of throwing.
        assertFalse(ClaimValidator.forClaim(null).isValid());

        Claim claim = completeClaim();
        claim.getPayment().setPayTo(PayTo.PAY_ME);
        claim.setAgreeWithDeclaration(false);
        assertEquals(EnumSet.of(NO_REFUND_ACCOUNT_SELECTED, DECLARATION_NOT_READ), errors(ClaimValidator.validateClaim(claim, null)));
        // An empty RefundAccount with no number passes here: the whole-claim check wants an
        // account to be selected, not one that passes bank validation.
        claim.getPayment().setSelectedRefundAccount(new RefundAccount());
        claim.setAgreeWithDeclaration(true);
        assertTrue(ClaimValidator.forClaim(claim).isValid());
        claim.getPayment().setPayTo(PayTo.NONE);
        // PayTo.NONE counts as no refund choice at all.
        assertEquals(EnumSet.of(NO_REFUND_ACCOUNT_SELECTED), errors(ClaimValidator.validateClaim(claim, null)));

        claim = completeClaim();
        claim.getDocuments().clear();
        // forClaim runs the step checks too, so an empty documents list alone makes the claim
        // invalid.
        assertFalse(ClaimValidator.forClaim(claim).isValid());
    }
}
