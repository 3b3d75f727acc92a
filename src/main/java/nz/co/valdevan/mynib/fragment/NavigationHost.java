package nz.co.valdevan.mynib.fragment;

import nz.co.valdevan.mynib.enums.ChecklistState;

public interface NavigationHost{

    /**
     * Display a message in the attached activity
     * @param message The message to display
     */
    void showMessage(String message);

    /**
     * Perform an action up-wards navigation
     */
    void onNavigateUp();

    /**
     * Perform an action home navigation
     */
    void onNavigateHome();

    ChecklistState getChecklistFragment();

}
