/*
 * Backs a policy selector spinner whose first entry is a title row and whose remaining entries are
 * health policies, each shown with a formatted number and display name. A null is inserted at
 * index 0 of the list the caller passes in, so the caller's list changes and each position maps
 * directly onto it. Dropdown rows are inflated anew every time, the one matching the policy
 * selected in the app session gets a grey background, and the title row is disabled.
 */
package nz.co.valdevan.mynib.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;

public class PolicySpinnerAdapter extends ArrayAdapter<HealthPolicy> {
    private final List<HealthPolicy> policies;
    private final Activity activity;

    public PolicySpinnerAdapter(Activity activity, int resource, List<HealthPolicy> items) {
        super(activity, resource, items);
        // The given list is kept, not copied, so the placeholder added next also appears in the
        // caller's list and shifts its items by one: two policies become null, first, second.
        this.policies = items;
        this.policies.add(0, null);
        this.activity = activity;
    }

    @Override
    public HealthPolicy getItem(int position) {
        return this.policies.get(position);
    }

    @Override
    public int getCount() {
        // Includes the title placeholder.
        return this.policies != null ? this.policies.size() : 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // always inflate a fresh row so no state from a previous row remains
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.part_policy_selector_item, parent, false);

        TextView pNumber = view.findViewById(R.id.policy_selector_item_number),
                       pName   = view.findViewById(R.id.policy_selector_item_name);
        pNumber.setTypeface(App.boldTypeface);
        pName.setTypeface(App.regularTypeface);

        if(position == 0) {
            // The title row hides the number and shows the prompt larger, at 20sp, in grey.
            pNumber.setVisibility(View.GONE);
            String text = this.getContext().getString(R.string.policy_selector_options_title);
            pName.setText(text);
            pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            pName.setTextColor(this.activity.getResources().getColor(R.color.grey_6));
        }
        else {
            pName.setTypeface(App.regularTypeface);
            // Positions after 0 map straight onto the stored list, so position 1 is the first
            // policy the caller passed.
            HealthPolicy policy = getItem(position);

            if(policy != null) {
                pNumber.setText(AppUtils.formatPolicyNumber(policy.getNumber(), "-"));
                pName.setText(policy.getDisplayName());
                pNumber.setVisibility(View.VISIBLE);
            }

            // show view as selected
            if(AppSession.getSelectedPolicy(this.activity).equals(policy))
                view.setBackgroundColor( this.activity.getResources().getColor(R.color.grey_3));
        }

        return view;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner reuses the patient spinner value layout and its patient_name text
        // view, showing only the policy's display name.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.part_patient_spinner_value, parent, false);
        }

        TextView tv = view.findViewById(R.id.patient_name);
        tv.setTypeface(App.regularTypeface);
        tv.setTextColor(getContext().getResources().getColor(R.color.link_2));

        HealthPolicy policy = getItem(position);
        // The title position, or a policy without a name, leaves the text as last set.
        if(policy != null && policy.getDisplayName() != null)
            tv.setText(policy.getDisplayName());

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // The title row cannot be chosen.
        return position != 0;
    }
}
