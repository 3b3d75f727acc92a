/*
 * Claim form fields: refund account, patient, description, date and cost.
 */
package nz.co.valdevan.mynib.enums;

public enum FormFieldType {
    REFUND_ACCOUNT_NAME,
    REFUND_ACCOUNT_NUMBER,
    PATIENT_NAME,
    DESCRIPTION,
    TREATMENT_DATE,
    COST
}
