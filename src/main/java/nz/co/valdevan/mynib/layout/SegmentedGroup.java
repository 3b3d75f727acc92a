/*
 * RadioGroup that restyles its direct RadioButton children as segments. After inflation it removes
 * the radio circles, centres the labels and applies the default tint. setTintColor gives each
 * button a state background and text colours, so the checked button is filled and has white text.
 * showError overwrites both with flat colours until setTintColor runs again. Children that are not
 * RadioButtons are left unstyled.
 */
package nz.co.valdevan.mynib.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.R;

/**
 * A group of radio buttons drawn as segments: outlined in the tint colour,
 * the checked one filled with it.
 */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs once the XML children exist; buttons added later in code get no styling until
        // setTintColor or showError is called.
        for (RadioButton button : getButtons()) {
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
        }

        setTintColor(getResources().getColor(R.color.radio_button_default_selected));
    }

    /**
     * Outlines the segments in the colour and fills the checked one with it.
     */
    public void setTintColor(int tintColor) {
        for (RadioButton button : getButtons()) {
            StateListDrawable background = new StateListDrawable();
            // The checked state is added first because StateListDrawable uses the first matching
            // entry, and the empty state matches everything; in reverse order the filled segment
            // would never show.
            background.addState(new int[]{android.R.attr.state_checked}, createSegment(tintColor, tintColor));
            background.addState(new int[]{}, createSegment(Color.TRANSPARENT, tintColor));
            button.setBackground(background);

            ColorStateList textColours = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{Color.WHITE, tintColor});
            button.setTextColor(textColours);
        }
    }

    /**
     * Marks the question as unanswered: the segments are filled with the
     * option colour and their labels take the label colour.
     */
    public void showError(int optionErrorColour, int labelErrorColour) {
        for (RadioButton button : getButtons()) {
            // Plain drawables replace the state lists, so checking a button no longer changes how
            // it looks.
            button.setBackground(createSegment(optionErrorColour, optionErrorColour));
            button.setTextColor(labelErrorColour);
        }
    }

    private GradientDrawable createSegment(int fillColour, int strokeColour) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColour);
        // The stroke is one dp rounded to whole pixels, at least one: a density of 2.75 gives 3
        // px, and a density below 0.5 would round to 0 and is raised to 1.
        drawable.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), strokeColour);
        return drawable;
    }

    /**
     * Builds a new list on each call, so it reflects the children present at that moment.
     */
    private List<RadioButton> getButtons() {
        List<RadioButton> buttons = new ArrayList<RadioButton>();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof RadioButton) {
                buttons.add((RadioButton) child);
            }
        }

        return buttons;
    }
}
