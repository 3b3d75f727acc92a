/*
 * Fills a list with one row per policy document, showing its trimmed display name, formatted file
 * size, a type icon and, while a download is in progress, a progress bar. Rows are recycled, with
 * subviews looked up on every bind rather than cached, and each row carries its PolicyDocument as
 * its tag. The download percentage stored on the document decides whether the bar appears, so
 * refreshing the list after that percentage changes redraws the bar.
 */
package nz.co.valdevan.mynib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.BaseDocument;
import nz.co.valdevan.mynib.data.model.PolicyDocument;
import nz.co.valdevan.mynib.enums.ContentType;
import nz.co.valdevan.mynib.util.AppUtils;

/**
 *
 * Custom adapter for displaying policy document details
 * in a custom list entry item
 *
 */
public class PolicyDocumentAdapter extends BaseAdapter {
    private final List<PolicyDocument> policyDocuments;
    private Context context;

    public PolicyDocumentAdapter(Context context, List<PolicyDocument> policyDocuments) {
        this.context = context;
        this.policyDocuments = policyDocuments;
    }

    @Override
    public PolicyDocument getItem(int i) {
        return policyDocuments.get(i);
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return policyDocuments != null ? policyDocuments.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if(view == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.part_document_item, viewGroup, false);
        }

        PolicyDocument polDoc = getItem(position);
        // The tag lets code holding the row view get back the PolicyDocument behind it.
        view.setTag(polDoc);
        BaseDocument doc = polDoc.getPolicyDocument();

        // list item elements
        ImageView icon = view.findViewById(R.id.policy_document_icon);
        TextView name    = view.findViewById(R.id.policy_document_name);
        TextView size    = view.findViewById(R.id.policy_document_size);
        LinearLayout progressBarHolder = view.findViewById(R.id.policy_document_progress_bar_holder);
        ProgressBar progress     = view.findViewById(R.id.policy_document_progress_bar);

        // apply appropriate typefaces
        name.setTypeface(App.regularTypeface);
        size.setTypeface(App.lightTypeface);

        // set text data and icon to views
        name.setText(doc.getDisplayName().trim());
        // Size is always formatted and set, even for HTML where it is then hidden.
        size.setText(AppUtils.formatFileSize(doc.getFileSize()));
        // Content types are compared with the enum's string form: PDF shows its size, HTML keeps
        // the size text's space but hides it, and any other type leaves the icon and size
        // visibility as the recycled row last had them.
        if(doc.getContentType().equals(ContentType.APPLICATION_PDF.toString())) {
            icon.setImageResource(R.drawable.icon_pdf);
            size.setVisibility(View.VISIBLE);
        }
        else if(doc.getContentType().equals(ContentType.TEXT_HTML.toString())) {
            icon.setImageResource(R.drawable.icon_html);
            size.setVisibility(View.INVISIBLE);
        }

        // show|hide the download progress bar
        if(doc.getDownloadedPercentage() > 0 && doc.getDownloadedPercentage() < 100) {
            // Only a download strictly between 0 and 100 shows the bar: 45 shows it at 45, while 0
            // and 100 both hide it.
            progressBarHolder.setVisibility(View.VISIBLE);
            progress.setProgress(doc.getDownloadedPercentage());
        }
        else
        {
            // INVISIBLE rather than GONE keeps the row height the same whether or not a download
            // is running.
            progressBarHolder.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Delegates to the base class unchanged.
        super.notifyDataSetChanged();
    }
}
