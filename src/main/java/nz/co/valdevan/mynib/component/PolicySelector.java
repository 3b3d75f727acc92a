/*
 * Horizontal bar that shows the session's selected health policy (its number and name) and holds a
 * spinner for picking another one. setPolicies must run first: it stores a copy of the list,
 * builds or refreshes the adapter, wires the spinner's selection callback and enables opening the
 * dropdown. Each pick goes through selectPolicy, which hands the new policy to the listener,
 * asking for confirmation first when the session holds a claim. refreshSelection reads the
 * selected policy from AppSession and pushes it back into the spinner and both labels.
 */
package nz.co.valdevan.mynib.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.adapter.PolicySpinnerAdapter;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.fragment.PolicyListener;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;

public class PolicySelector extends LinearLayout {

    private Context context;

    private View rootView;
    private TextView numberView;
    private TextView nameView;
    private Spinner spinner;

    private PolicySpinnerAdapter adapter;
    private PolicyListener listener;

    /**
     * Gates openDropdown only; it is false until setPolicies runs and is separate from the View's
     * own clickable state.
     */
    private boolean clickable;

    /**
     * Owned copy of the list given to setPolicies; the adapter wraps this same list, so it is
     * cleared and refilled in place rather than replaced.
     */
    private List<HealthPolicy> policies;

    public PolicySelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated children are added to this layout and the returned
        // view is this layout itself, so the lookups below search those children.
        rootView = inflater.inflate(R.layout.part_policy_selector, this, true);

        numberView = rootView.findViewById(R.id.policy_selector_number);
        nameView = rootView.findViewById(R.id.policy_selector_name);
        spinner = rootView.findViewById(R.id.policy_selector_spinner);

        applyTypefaces();
    }

    // Called when a policy is selected from the dropdown
    private void selectPolicy(int index) {

        // (if policies haven't loaded, do nothing)
        if (policies == null) return;

        // Get the object that was selected (return if null)
        final HealthPolicy selected = policies.get(index);
        // The index is a spinner position, which lines up with this list because the adapter is
        // built on the same list.
        if ((listener == null) || (selected == null)) return;

        // If nothing has changed, refresh the selection
        final HealthPolicy current = AppSession.getSelectedPolicy(context);
        // Re-picking the policy the session already holds is not a change, so refreshing only
        // re-syncs the spinner and labels.
        if (current.equals(selected)) {
            refreshSelection();
            return;
        }

        // Only display a confirmation dialog when switching from one *existing* member
        if (AppSession.getClaim(context) != null) {
            // When the session holds a claim, the switch waits for the user to confirm it in a
            // dialog.
            AlertDialog.Builder builder = AppUtils.createDialogBuilder(context,
                    context.getString(R.string.policy_change_warning), true, false);

            builder.setPositiveButton("Switch", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    listener.onPolicySelected(selected);
                }
            });

            // Cancel puts the spinner back on the session's policy, because the spinner is already
            // showing the rejected pick.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    refreshSelection();
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            listener.onPolicySelected(selected);
        }
    }

    private void applyTypefaces() {
        numberView.setTypeface(App.boldTypeface);
        nameView.setTypeface(App.mediumTypeface);
    }

    /**
     * Syncs the view to AppSession; for example, policies [A, B] with B selected gives index 1, so
     * the spinner moves to B without animation. If the session policy is not in the list, indexOf
     * returns -1 and the spinner is left alone while the labels still update, and a null session
     * policy changes nothing.
     */
    public void refreshSelection() {

        HealthPolicy currentPolicy = AppSession.getSelectedPolicy(context);

        if (policies != null && currentPolicy != null) {
            int index = policies.indexOf(currentPolicy);
            if (index >= 0) spinner.setSelection(index, false);
        }

        if (currentPolicy != null) {
            if (numberView != null) {
                numberView.setText(AppUtils.formatPolicyNumber(currentPolicy.getNumber(), "-"));
            }

            if (nameView != null) {
                nameView.setText(currentPolicy.getDisplayName());
            }
        }
    }

    // Initialises the selector's source list and delegate
    public void setPolicies(PolicyListener listener, List<HealthPolicy> policies) {

        // Enabling clicks here means openDropdown does nothing before a list is supplied, unless
        // setIsClickable was called first.
        clickable = true;
        this.listener = listener;

        if (spinner != null) {

            if (this.policies == null) this.policies = new ArrayList<>();
            this.policies.clear();
            this.policies.addAll(policies);

            // The adapter is created on the first call only; later calls just notify it because it
            // already wraps this.policies. The cast requires this view to have been created with
            // an Activity context.
            if (adapter == null) {
                //noinspection unchecked
                adapter = new PolicySpinnerAdapter((Activity)context,
                        android.R.layout.simple_spinner_dropdown_item, this.policies);
                spinner.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // Each spinner pick is routed by position through selectPolicy; the listener is
            // replaced on every call.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onNothingSelected(AdapterView<?> parent) { }
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectPolicy(position);
                }
            });
        }
    }

    // Perform the spinner's click (thereby opening the dropdown)
    public void openDropdown() {
        // Ignored after setIsClickable(false) and before setPolicies.
        if (!clickable) return;
        if (spinner != null) spinner.performClick();
    }

    // Return whether the view is currently clickable
    public boolean getIsClickable() {
        return clickable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    /**
     * Lets callers disable or re-enable openDropdown; the next setPolicies call sets it back to
     * true.
     */
    public void setIsClickable(boolean state) {
        clickable = state;
    }

}
