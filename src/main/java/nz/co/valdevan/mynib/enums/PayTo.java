/*
 * Refund payee choice: none yet, the member, or the provider.
 */
package nz.co.valdevan.mynib.enums;

public enum PayTo {
    NONE,
    PAY_ME,
    PAY_PROVIDER
}
