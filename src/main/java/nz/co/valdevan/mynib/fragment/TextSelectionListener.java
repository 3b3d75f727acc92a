package nz.co.valdevan.mynib.fragment;

import nz.co.valdevan.mynib.data.model.ClaimDocument;

/**
 * To capture text selected events
 */
public interface TextSelectionListener
{
    /**
     * Called when selection is received
     * @param selected The selected text
     */
    void onTextSelected(String selected);

    /**
     * Called when a document is selected
     * @param document The document selected
     */
    void onDocumentSelected(ClaimDocument document);
}
