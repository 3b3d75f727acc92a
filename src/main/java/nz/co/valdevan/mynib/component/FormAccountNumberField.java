package nz.co.valdevan.mynib.component;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import nz.co.valdevan.mynib.R;

/**
 * A labelled bank account number field that shows the ##-####-#######-### mask
 * (R.string.hint_refund_account_number_mask).
 *
 * The digits typed are grouped by the mask as they are entered; getFieldValue
 * returns the masked text (19 characters when complete), setFieldValue accepts
 * digits with or without the dashes.
 */
public class FormAccountNumberField extends FormTextField {

    private final String accountNumberMask;

    /**
     * Set while this watcher rewrites the text. The rewrite fires afterTextChanged again, and this
     * flag makes that nested call return at once instead of recursing.
     */
    private boolean formatting;

    public FormAccountNumberField(Context context, AttributeSet attrs) {
        super(context, attrs);

        accountNumberMask = context.getString(R.string.hint_refund_account_number_mask);
        inputView.setInputType(InputType.TYPE_CLASS_PHONE);
        inputView.setHint(accountNumberMask);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }

                String masked = applyMask(s.toString());

                // Text that is already masked is left alone, so the replace, and the watcher call
                // it causes, happens only when masking changes something.
                if (!masked.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), masked);
                    formatting = false;
                }
            }
        });
    }

    @Override
    public void setFieldValue(String value) {
        // Values set in code are masked the same way as typed text, so a value with or without
        // dashes shows the same.
        super.setFieldValue(applyMask(value));
    }

    /**
     * Puts the digits of a value into the mask, e.g. 1234567890123001 into 12-3456-7890123-001.
     * Digits past the mask are dropped; a dash is added only before a following digit.
     */
    private String applyMask(String value) {
        StringBuilder builder = new StringBuilder();

        if (value == null) {
            return "";
        }

        int maskIndex = 0;

        // The loop stops once the mask is full. Non-digits and any digits past the mask are
        // dropped.
        for (int i = 0; i < value.length() && maskIndex < accountNumberMask.length(); i++) {
            char c = value.charAt(i);

            if (!Character.isDigit(c)) {
                continue;
            }

            // A dash is written only when a digit follows it. So deleting the digit after a dash
            // also removes the dash: "12-3" minus "3" becomes "12". Only one mask position is
            // skipped per digit, so the mask cannot hold two dashes in a row.
            if (accountNumberMask.charAt(maskIndex) == '-') {
                builder.append('-');
                maskIndex++;
            }

            builder.append(c);
            maskIndex++;
        }

        return builder.toString();
    }
}
