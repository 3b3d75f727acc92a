/*
 * Pages the More screen can show, starting with the main menu.
 */
package nz.co.valdevan.mynib.navigation;

public enum SettingsScreen {
    MAIN_MENU,
    CONTACT_US,
    TERMS_AND_CONDITIONS,
    PRIVACY_POLICY,
    BANK_ACCOUNT,
    BANK_ACCOUNT_NEW,
    GET_ZOOM
}
