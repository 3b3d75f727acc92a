/*
 * Backs a patient spinner whose first entry is a placeholder prompt and whose remaining entries
 * are the insured people, each shown by full name with title. A private copy of the people list
 * gets a null at index 0, and every position the spinner uses indexes that copy, so position n
 * shows the person at n - 1 in the given list. The placeholder position is disabled, renders bold
 * in the dropdown and leaves the closed spinner's text unset.
 */
package nz.co.valdevan.mynib.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.InsuredPerson;

/**
 *
 * Implementation of the dropdown spinner adapter
 * for selecting patient when creating a new patient claim
 *
 */
public class PatientSpinnerAdapter extends ArrayAdapter<InsuredPerson> {
    /**
     * Copy of the given people with a null placeholder at index 0; the caller's list itself is not
     * changed.
     */
    private final List<InsuredPerson> entries = new ArrayList<>();
    private final Activity activity;

    public PatientSpinnerAdapter(Activity activity, int resource, List<InsuredPerson> items) {
        super(activity, resource, items);
        this.entries.addAll(items);
        // Inserted after the copy, so two people give three entries: null, first person, second
        // person.
        this.entries.add(0, null);
        this.activity = activity;
    }

    /**
     * Returns the internal list with its leading null, not a copy.
     */
    public List<InsuredPerson> getItems() {
        return this.entries;
    }

    @Override
    public InsuredPerson getItem(int position) {
        // Position 0 is the placeholder and always yields null.
        if(position == 0)
            return null;

        return entries.get(position);
    }

    @Override
    public int getCount() {
        // Counts the placeholder too, so it is one more than the number of people.
        return this.entries != null ? this.entries.size() : 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.part_patient_spinner_dropdown_item, parent, false);
        }

        TextView tv = view.findViewById(R.id.patient_name);
        String text;
        // The placeholder shows a prompt string in bold; real entries are reset to regular so a
        // recycled row does not stay bold.
        if(position == 0) {
            text = this.getContext().getString(R.string.claim_placeholder_patient_name);
            tv.setTypeface(App.boldTypeface);
        }
        else {
            tv.setTypeface(App.regularTypeface);
            InsuredPerson entry = getItem(position);
            text = entry != null ? entry.getPerson().getFullNameWithTitle() : null;
        }
        tv.setText(text);

        return view;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.part_patient_spinner_value, parent, false);
        }

        TextView tv = view.findViewById(R.id.patient_name);
        tv.setTypeface(App.regularTypeface);
        // Colour is set on each bind, so fresh and recycled rows look the same.
        tv.setTextColor(getContext().getResources().getColor(R.color.link_2));

        InsuredPerson person = getItem(position);
        // Position 0, or a person without details, leaves the text as it was.
        if(person != null && person.getPerson() != null)
            tv.setText(person.getPerson().getFullNameWithTitle());

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disables the placeholder so it cannot be picked from the dropdown.
        return position != 0;
    }
}
