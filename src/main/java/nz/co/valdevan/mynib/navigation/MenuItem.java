/*
 * Entries of the app's main navigation menu, from claims to More.
 */
package nz.co.valdevan.mynib.navigation;

public enum MenuItem {
    MAKE_A_CLAIM,
    RECENT_CLAIMS,
    POLICY,
    MORE
}
