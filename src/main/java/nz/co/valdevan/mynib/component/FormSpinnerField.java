/*
 * A labelled patient drop-down that builds on FormField's spinner handling. After setFieldAdapter,
 * setFieldSelectedItem moves to a person's row, and getFieldValue maps the chosen row back to its
 * Person. Position 0 means nothing is chosen.
 */
package nz.co.valdevan.mynib.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import nz.co.valdevan.mynib.adapter.PatientSpinnerAdapter;
import nz.co.valdevan.mynib.data.model.InsuredPerson;
import nz.co.valdevan.mynib.data.model.Person;

/**
 * A labelled drop-down for choosing the patient.
 *
 * Position 0 of the adapter is the "select patient" placeholder.
 */
public class FormSpinnerField extends FormField {

    private Spinner spinner;
    private PatientSpinnerAdapter adapter;

    public FormSpinnerField(Context context, AttributeSet attrs) {
        super(context, attrs);

        spinner = addSpinner(context);
    }

    public void setFieldAdapter(PatientSpinnerAdapter adapter) {
        this.adapter = adapter;
        spinner.setAdapter(adapter);
    }

    public void setFieldSelectedItem(InsuredPerson person) {
        int position = 0;

        if (adapter != null && person != null) {
            // indexOf gives -1 when the person is not in the list, and max turns that into 0, the
            // placeholder.
            position = Math.max(0, adapter.getItems().indexOf(person));
        }

        spinner.setSelection(position);
    }

    /**
     * Only the spinner is disabled; the label and the underline keep their look.
     */
    public void setIsEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
    }

    /**
     * Returns the chosen patient, or null when none is chosen.
     */
    public Person getFieldValue() {
        if (adapter == null) {
            return null;
        }

        int position = spinner.getSelectedItemPosition();
        // Position 0 (the placeholder) and -1 (no selection) both fall through to null.
        InsuredPerson insuredPerson = position > 0 ? adapter.getItem(position) : null;

        return insuredPerson != null ? insuredPerson.getPerson() : null;
    }
}
