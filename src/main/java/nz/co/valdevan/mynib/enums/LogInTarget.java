/*
 * Where a login leads: nowhere, web login, or defining or validating a PIN.
 */
package nz.co.valdevan.mynib.enums;

public enum LogInTarget {
    NONE,
    WEB_LOG_IN,
    DEFINE_PIN,
    VALIDATE_PIN
}
