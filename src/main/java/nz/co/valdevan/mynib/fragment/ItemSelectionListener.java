package nz.co.valdevan.mynib.fragment;

import nz.co.valdevan.mynib.enums.FormFieldType;

/**
 * To capture item selected events
 */
public interface ItemSelectionListener {
    /**
     * Called when an item is selected
     *
     * @param typeSelected The selected item type
     */
    void onItemSelected(FormFieldType typeSelected);

    /**
     * Called when an item is de-selected
     *
     * @param typeSelected The item type deselected
     */
    void onItemDeselected(FormFieldType typeSelected);
}
