package nz.co.valdevan.mynib.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.enums.FormFieldType;
import nz.co.valdevan.mynib.enums.HighlightState;
import nz.co.valdevan.mynib.fragment.ItemSelectionListener;

/**
 * A labelled form field: a label, the field's own input view and a line
 * under it whose colour shows the highlight state.
 *
 * The label is the android:text (or android:hint) of the XML element.
 * The listener hears onItemDeselected when the field gains the focus or is
 * tapped, and onItemSelected when the field loses the focus or a value is
 * chosen.
 */
public abstract class FormField extends LinearLayout {
    protected static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    protected TextView labelView;
    protected View underlineView;
    protected ItemSelectionListener fieldListener;
    protected FormFieldType fieldType;
    private HighlightState highlight = HighlightState.DEFAULT;
    /**
     * True from a tap on the drop-down until the next selection. Selections made in code, such as
     * setSelection or the first layout, therefore report no focus loss.
     */
    private boolean touched;

    public FormField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setTypeface(App.regularTypeface);
        String label = readText(context, attrs, "text");
        if (label == null) {
            label = readText(context, attrs, "hint");
        }
        labelView.setText(label);
        // Without text or hint in the XML the label row is hidden. setFieldListener may show it
        // later with the label of the field's type.
        labelView.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        underlineView = new View(getContext());
        // The line is 2dp high, rounded to whole pixels and at least 1px. For example, density
        // 0.75 gives round(1.5) = 2px and density 3 gives 6px.
        int lineHeight = Math.max(1, Math.round(2 * getResources().getDisplayMetrics().density));
        addView(underlineView, new LayoutParams(LayoutParams.MATCH_PARENT, lineHeight));

        // Colours are applied once here so a new field shows the default state before any
        // highlight is set.
        applyHighlight();
    }

    /**
     * Places the view that holds the field's value between the label and the line.
     */
    protected void setInputView(View inputView) {
        // Index 1 puts the input after the label (index 0) and before the underline. Both are
        // added in this constructor, so subclasses call this only after super().
        addView(inputView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Places a drop-down as the input: a touch on it is the focus gained, and the
     * choice then made the focus lost.
     */
    protected Spinner addSpinner(Context context) {
        Spinner spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        spinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP counts as the tap. Returning false leaves the touch to the
                // spinner, so its list still opens.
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
        return spinner;
    }

    /**
     * Reads a text attribute of the android namespace, literal or a string resource.
     */
    protected static String readText(Context context, AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }

        // A reference such as @string/... is resolved through the context. Otherwise the literal
        // value is returned, or null when the attribute is absent.
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        if (resId != 0) {
            return context.getString(resId);
        }

        return attrs.getAttributeValue(ANDROID_NS, name);
    }

    /**
     * Same as setFieldListener.
     */
    public void init(ItemSelectionListener listener, FormFieldType type) {
        setFieldListener(listener, type);
    }

    public void setFieldListener(ItemSelectionListener listener, FormFieldType type) {
        this.fieldListener = listener;
        this.fieldType = type;

        // without a label in the layout, label the field by its type
        if (labelView.getText().length() == 0 && type != null) {
            labelView.setText(getLabelId(type));
            labelView.setVisibility(VISIBLE);
        }
    }

    private static int getLabelId(FormFieldType type) {
        switch (type) {
            case REFUND_ACCOUNT_NAME:
                return R.string.form_label_account_name;
            case REFUND_ACCOUNT_NUMBER:
                return R.string.form_label_account_number;
            case PATIENT_NAME:
                return R.string.form_label_patient;
            case DESCRIPTION:
                return R.string.form_label_description;
            case TREATMENT_DATE:
                return R.string.form_label_treatment_date;
            // Every type not listed above gets the cost label.
            default:
                return R.string.form_label_cost;
        }
    }

    /**
     * Both notifications are dropped until setFieldListener has been called.
     */
    protected void notifyFocusGained() {
        if (fieldListener != null) {
            fieldListener.onItemDeselected(fieldType);
        }
    }

    protected void notifyFocusLost() {
        if (fieldListener != null) {
            fieldListener.onItemSelected(fieldType);
        }
    }

    public void setHighlight(HighlightState state) {
        // DEFAULT_UNLESS_ERROR clears a focus highlight but leaves an error showing. It is never
        // stored, so applyHighlight sees only DEFAULT, FOCUSED or ERROR.
        if (state == HighlightState.DEFAULT_UNLESS_ERROR) {
            if (highlight == HighlightState.ERROR) {
                return;
            }
            state = HighlightState.DEFAULT;
        }

        highlight = state;
        applyHighlight();
    }

    private void applyHighlight() {
        int colourId;

        switch (highlight) {
            case FOCUSED:
                colourId = R.color.form_field_focused;
                break;
            case ERROR:
                colourId = R.color.form_field_error;
                break;
            default:
                colourId = R.color.form_field_default;
                break;
        }

        int colour = getResources().getColor(colourId);
        underlineView.setBackgroundColor(colour);
        // In the default state the label keeps its own label colour. When focused or in error, the
        // label takes the line's colour.
        labelView.setTextColor(highlight == HighlightState.DEFAULT ? getResources().getColor(R.color.form_field_label) : colour);
    }
}
