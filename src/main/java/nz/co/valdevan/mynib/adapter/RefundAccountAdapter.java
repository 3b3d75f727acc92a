/*
 * Shows refund accounts as a plain list. Each row shows the account name and number, with a green
 * or grey tick depending on the account's selected flag. The first row gets a different background
 * from the rest.
 */
package nz.co.valdevan.mynib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.RefundAccount;

public class RefundAccountAdapter extends BaseAdapter {

    private final List<RefundAccount> accounts;
    private Context context;

    public RefundAccountAdapter(Context context, List<RefundAccount> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    public RefundAccount getItem(int position) {
        return accounts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return accounts != null ? accounts.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is fetched on every call, but a new view is inflated only when there is no
        // recycled one to reuse.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.part_refund_account_item, null);
        }

        RefundAccount refundAccount = getItem(position);
        // The row is tagged with its RefundAccount, so the account can be read back from the row
        // view.
        convertView.setTag(refundAccount);

        // The child views are looked up again on every call, since no holder is cached in the tag.
        LinearLayout root = (LinearLayout) convertView.findViewById(R.id.refund_view_root);
        ImageView selectedImageView = (ImageView) convertView.findViewById(R.id.refund_item_select_image);
        TextView accountNameTextView = (TextView) convertView.findViewById(R.id.refund_account_item_name);
        TextView accountNumberTextView = (TextView) convertView.findViewById(R.id.refund_account_item_number);

        accountNameTextView.setText(refundAccount.getAccountName());
        accountNumberTextView.setText(refundAccount.getAccountNumber());

        // Green tick for the selected account, grey for every other account.
        if (refundAccount.getIsSelected()) {
            selectedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.select_tick_green));
        } else {
            selectedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.select_tick_grey));
        }

        // The first row, which is also the only row when the list holds one account, gets a
        // different background from the rows after it.
        if (getCount() == 1 || position == 0) {
            root.setBackgroundResource(R.drawable.border_refund_item_both);
        } else {
            root.setBackgroundResource(R.drawable.border_bottom);
        }

        // The padding is reapplied after the background is set, because a background drawable can
        // replace the padding; the values are in pixels.
        root.setPadding(0, 15, 0, 15);

        return convertView;
    }
}
