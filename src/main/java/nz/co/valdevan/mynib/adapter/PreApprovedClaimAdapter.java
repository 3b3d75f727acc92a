/*
 * Lists pre-approved claims, one row each, showing description, last status update date, approved
 * total and a select marker. Each claim's own selected flag picks between a green tick with the
 * selected label and a grey tick with the select label, so changing that flag and refreshing the
 * list changes the marker. Rows are recycled, subviews are looked up on each bind, and the claim
 * is stored as the row's tag.
 */
package nz.co.valdevan.mynib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.PreApprovedClaim;
import nz.co.valdevan.mynib.util.AppUtils;

public class PreApprovedClaimAdapter extends BaseAdapter {
    private final List<PreApprovedClaim> claims;
    private Context context;

    public PreApprovedClaimAdapter(Context context, List<PreApprovedClaim> claims) {
        this.context = context;
        this.claims = claims;
    }

    @Override
    public PreApprovedClaim getItem(int i) {
        return claims.get(i);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return claims != null ? claims.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetched on every call, though only needed when no recycled view is given.
        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PreApprovedClaim claim = getItem(position);

        View view = convertView;
        if (view == null) {
            // Inflated without a parent, so the layout attributes on the layout's root are not
            // applied.
            view = infalInflater.inflate(R.layout.part_pre_approval_item, null);
        }

        // The tag lets code holding the row view reach the claim behind it.
        view.setTag(claim);

        TextView name = view.findViewById(R.id.pre_approval_item_name);
        TextView date = view.findViewById(R.id.pre_approval_item_date);
        TextView amount = view.findViewById(R.id.pre_approval_item_amount);
        ImageView selectImageView = view.findViewById(R.id.pre_approval_item_select_image);
        TextView selectTextView = view.findViewById(R.id.pre_approval_item_select);

        // Apply fonts
        name.setTypeface(App.lightTypeface);
        date.setTypeface(App.lightTypeface);
        amount.setTypeface(App.regularTypeface);
        selectTextView.setTypeface(App.regularTypeface);

        name.setText(claim.getDescription());
        date.setText(AppUtils.formatDate(claim.getLastStatusUpdateDate()));
        amount.setText(AppUtils.formatAmount(claim.getApprovedTotal()));

        // Both branches set the image and the label, so a recycled row never keeps the previous
        // claim's state.
        if(claim.getIsSelected()) {
            selectImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.select_tick_green));
            selectTextView.setText(context.getResources().getString(R.string.selected));
        } else {
            selectImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.select_tick_grey));
            selectTextView.setText(context.getResources().getString(R.string.select));
        }

        return view;
    }
}
