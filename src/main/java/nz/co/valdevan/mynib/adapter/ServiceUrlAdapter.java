/*
 * Feeds a spinner with service URLs, placing a header entry before them at position 0. The header
 * is a null item: its drop-down row shows a fixed label in bold and cannot be selected. The closed
 * spinner shows the chosen item's description, and does so only for items that have a self URL.
 */
package nz.co.valdevan.mynib.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.ServiceUrl;

public class ServiceUrlAdapter extends ArrayAdapter<ServiceUrl> {

    private final Activity activity;
    private final List<ServiceUrl> items;

    public ServiceUrlAdapter(Activity activity, int resource, List<ServiceUrl> serviceUrls) {
        super(activity, resource, serviceUrls);
        this.items = serviceUrls;
        // The null header is inserted into the passed list itself, which ArrayAdapter also holds.
        // It is added only when the list is empty or does not already start with null, so a list
        // that is passed in twice does not get a second header.
        if (serviceUrls != null && (serviceUrls.isEmpty() || serviceUrls.get(0) != null)) {
            this.items.add(0, null);
        }
        this.activity = activity;
    }

    public ServiceUrl getItem(int position) {
        // Position 0 is always the header, so it returns null without reading the list.
        if (position == 0) return null;

        return items.get(position);
    }

    public List<ServiceUrl> getItemList() {
        return items;
    }

    public long getItemId(int position) { return position; }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.part_patient_spinner_dropdown_item, parent, false);
        }

        TextView textView = (TextView) row.findViewById(R.id.patient_name);

        String serviceUrlName;
        // The header row shows a fixed string resource in bold; the real entries show their
        // description in the regular typeface.
        if (position == 0) {
            serviceUrlName = getContext().getString(R.string.claim_label_description);
            textView.setTypeface(App.boldTypeface);
        } else {
            textView.setTypeface(App.regularTypeface);
            ServiceUrl serviceUrl = getItem(position);
            serviceUrlName = serviceUrl != null ? serviceUrl.getDescription() : null;
        }

        textView.setText(serviceUrlName);

        return row;
    }

    /**
     * The header at position 0 is disabled so it can't be picked from the drop-down.
     */
    public boolean isEnabled(int position) {
        if (position == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.part_patient_spinner_value, parent, false);
        }

        TextView nameTextView = (TextView) row.findViewById(R.id.patient_name);
        nameTextView.setTypeface(App.regularTypeface);
        nameTextView.setTextColor(getContext().getResources().getColor(R.color.link_2));
        ServiceUrl serviceUrl = getItem(position);
        // The text is set only for an entry with a self URL. For the null header, or an entry
        // without a self URL, the row keeps whatever text it already has.
        if (serviceUrl != null && serviceUrl.getSelfUrl() != null) {
            nameTextView.setText(serviceUrl.getDescription());
        }

        return row;
    }
}
