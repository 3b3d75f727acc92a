package nz.co.valdevan.mynib.fragment;

import nz.co.valdevan.mynib.enums.PinMode;

public interface NavigationHost{

    /**
     * Called when a PIN has been entered
     * @param pin The entered PIN
     */
    void onPinEntered(String pin);

    /**
     * Called when the user asks to log out (forgot PIN)
     */
    void onLogoutRequested();

    /**
     * Called when the PIN view is ready
     */
    void onPinViewReady();

    /**
     * Tells the PIN screen which PinMode the host is running in.
     */
    PinMode getPinMode();

}
