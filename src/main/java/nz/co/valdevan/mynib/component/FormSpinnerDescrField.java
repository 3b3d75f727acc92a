package nz.co.valdevan.mynib.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import nz.co.valdevan.mynib.adapter.ServiceUrlAdapter;
import nz.co.valdevan.mynib.data.model.ServiceUrl;

/**
 * A labelled drop-down for choosing the service (the claim item's description).
 *
 * Position 0 of the adapter is the "description" placeholder.
 */
public class FormSpinnerDescrField extends FormField {

    private Spinner spinner;
    private ServiceUrlAdapter adapter;

    public FormSpinnerDescrField(Context context, AttributeSet attrs) {
        super(context, attrs);

        spinner = addSpinner(context);
    }

    public void setFieldAdapter(ServiceUrlAdapter adapter) {
        this.adapter = adapter;
        spinner.setAdapter(adapter);
    }

    public void setFieldSelectedItem(ServiceUrl serviceUrl) {
        int position = 0;

        if (adapter != null && serviceUrl != null && adapter.getItemList() != null) {
            // A service not in the list gives indexOf -1, which Math.max turns into the
            // placeholder. Matching uses ServiceUrl.equals, that is, the self URL.
            position = Math.max(0, adapter.getItemList().indexOf(serviceUrl));
        }

        spinner.setSelection(position);
    }

    /**
     * Returns the chosen service, or null when none is chosen.
     */
    public ServiceUrl getFieldValue() {
        if (adapter == null) {
            return null;
        }

        int position = spinner.getSelectedItemPosition();

        // Position 0 is the placeholder and -1 means nothing is selected. Both give null.
        return position > 0 ? adapter.getItem(position) : null;
    }
}
