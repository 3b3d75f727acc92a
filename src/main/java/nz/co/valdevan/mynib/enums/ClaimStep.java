/*
 * Screens of the claim flow, declared from summary to submitted.
 */
package nz.co.valdevan.mynib.enums;

public enum ClaimStep {
    SUMMARY,
    STEP_1_PRE_APPROVAL,
    STEP_2_PHOTOS,
    STEP_3_CLAIM_ITEM,
    STEP_4_REFUND,
    CLAIM_SUBMITTED
}
