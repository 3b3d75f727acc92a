/*
 * Outcome of checking an entered PIN: correct, incorrect or incomplete.
 */
package nz.co.valdevan.mynib.enums;

public enum PinResult {
    CORRECT,
    INCORRECT,
    INCOMPLETE
}
