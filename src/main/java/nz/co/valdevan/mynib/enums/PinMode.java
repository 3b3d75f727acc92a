/*
 * PIN screen modes: verify, plus two-step register and update flows.
 */
package nz.co.valdevan.mynib.enums;

public enum PinMode {
    VERIFY,
    UPDATE_VERIFY,
    REGISTER_STEP_1,
    REGISTER_STEP_2,
    UPDATE_STEP_1,
    UPDATE_STEP_2
}
