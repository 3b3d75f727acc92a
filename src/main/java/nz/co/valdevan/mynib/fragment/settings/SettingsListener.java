package nz.co.valdevan.mynib.fragment.settings;

/**
 * The choices of the More screen's fragments, handled by their activity.
 */
public interface SettingsListener {

    void onBankAccountSelected();

    void onContactUsSelected();

    void onFirstChoiceNetworkSelected();

    void onNewBankAccountSelected();

    void onGetZoomSelected();

    /**
     * Returns from a sub-page. It is also called after saving or cancelling a new account.
     */
    void onBackSelected();

    void onTermsSelected();

    void onPrivacyPolicySelected();

    void onChangePinSelected();
}
