/*
 * Claim status values; NEW is the only one defined.
 */
package nz.co.valdevan.mynib.enums;

public enum ClaimStatus {
    NEW
}
