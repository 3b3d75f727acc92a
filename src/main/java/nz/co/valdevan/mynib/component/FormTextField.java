/*
 * A labelled single-line EditText built on FormField. Its hint and input type come from the XML
 * element. Its focus changes and taps are reported to the field listener as gained and lost focus.
 * The listener set through setFieldListener can also switch the field to non-typed input for the
 * treatment date. getFieldValue and setFieldValue exchange plain strings and turn null into an
 * empty string.
 */
package nz.co.valdevan.mynib.component;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.enums.FormFieldType;
import nz.co.valdevan.mynib.fragment.ItemSelectionListener;

/**
 * A labelled text field.
 *
 * Reads android:hint (the input's hint) and android:inputType from its XML element.
 */
public class FormTextField extends FormField {

    protected EditText inputView;

    public FormTextField(Context context, AttributeSet attrs) {
        super(context, attrs);

        inputView = new EditText(context);
        inputView.setSingleLine(true);
        inputView.setBackgroundColor(Color.TRANSPARENT);
        inputView.setTypeface(App.lightTypeface);

        String hint = readText(context, attrs, "hint");
        if (hint != null) {
            inputView.setHint(hint);
        }

        // The attribute is read as an int, with -1 meaning absent; when it is absent the field
        // falls back to plain text input.
        int inputType = attrs != null ? attrs.getAttributeIntValue(ANDROID_NS, "inputType", -1) : -1;
        if (inputType >= 0) {
            inputView.setInputType(inputType);
        } else {
            inputView.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        inputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    notifyFocusGained();
                } else {
                    notifyFocusLost();
                }
            }
        });
        // A tap on a field that already has the focus brings no focus change, so the click reports
        // focus gained again; this matters for the treatment date field, whose picker opens on
        // each tap.
        inputView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyFocusGained();
            }
        });

        setInputView(inputView);
    }

    @Override
    public void setFieldListener(ItemSelectionListener listener, FormFieldType type) {
        super.setFieldListener(listener, type);

        // the treatment date is chosen with a date picker, not typed
        if (type == FormFieldType.TREATMENT_DATE) {
            // TYPE_NULL stops the soft keyboard, so the value can only be set in code. This runs
            // after super so the type is already known.
            inputView.setInputType(InputType.TYPE_NULL);
        }
    }

    /**
     * Returns the text of the field, never null.
     */
    public String getFieldValue() {
        return inputView.getText() != null ? inputView.getText().toString() : "";
    }

    public void setFieldValue(String value) {
        inputView.setText(value != null ? value : "");
    }

    public void setTextChangeListener(TextWatcher watcher) {
        // Watchers are added, not replaced, so each call adds one more watcher that hears every
        // change.
        inputView.addTextChangedListener(watcher);
    }
}
