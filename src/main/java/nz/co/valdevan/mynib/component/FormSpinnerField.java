package nz.co.valdevan.mynib.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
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
    private boolean touched;

    public FormSpinnerField(Context context, AttributeSet attrs) {
        super(context, attrs);

        spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        spinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touched = true;
                    notifyFocusGained();
                }
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (touched) {
                    touched = false;
                    notifyFocusLost();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setInputView(spinner);
    }

    public void setFieldAdapter(PatientSpinnerAdapter adapter) {
        this.adapter = adapter;
        spinner.setAdapter(adapter);
    }

    public void setFieldSelectedItem(InsuredPerson person) {
        int position = 0;

        if (adapter != null && person != null) {
            position = Math.max(0, adapter.getItems().indexOf(person));
        }

        spinner.setSelection(position);
    }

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
        InsuredPerson insuredPerson = position > 0 ? adapter.getItem(position) : null;

        return insuredPerson != null ? insuredPerson.getPerson() : null;
    }
}
