/*
 * Renders one summary step as a horizontal row: the step number, a label and an HTML-formatted
 * summary, each with its own typeface from App. The constructor inflates the row and keeps its
 * three text views. bind then fills them from a ClaimSummaryItem and dims the whole row when the
 * item is not enabled.
 */
package nz.co.valdevan.mynib.component;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.ClaimSummaryItem;

/**
 * A tile of the claim summary: the step's number, its label and its summary.
 */
public class ClaimSummaryStep extends LinearLayout {

    private TextView numberView;
    private TextView labelView;
    private TextView summaryView;

    public ClaimSummaryStep(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Because the layout is attached to this view, the findViewById calls below find the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.summary_step, this, true);

        numberView = (TextView) findViewById(R.id.summary_step_number);
        labelView = (TextView) findViewById(R.id.summary_step_label);
        summaryView = (TextView) findViewById(R.id.summary_step_text);

        numberView.setTypeface(App.boldTypeface);
        labelView.setTypeface(App.regularTypeface);
        summaryView.setTypeface(App.lightTypeface);
    }

    /**
     * Shows a summary item as step number stepNumber.
     */
    public void bind(ClaimSummaryItem item, int stepNumber) {
        numberView.setText(String.valueOf(stepNumber));
        labelView.setText(item.getLabel());
        // A null summary becomes an empty string before the HTML is parsed, so the view shows
        // nothing rather than failing.
        summaryView.setText(Html.fromHtml(item.getSummaryText() != null ? item.getSummaryText() : ""));

        // A null enabled flag counts as disabled, so the row is drawn at half opacity.
        boolean enabled = item.getIsEnabled() != null && item.getIsEnabled();
        setAlpha(enabled ? 1f : 0.5f);
    }
}
