package nz.co.valdevan.mynib.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;

public class PinEntryFragment extends Fragment
{
    /**
     * Entered digits in entry order, capped at four by addDigit.
     */
    private List<Integer> digits = new ArrayList<>();

    private TextView digitOne;
    private TextView digitTwo;
    private TextView digitThree;
    private TextView digitFour;

    private List<TextView> digitViews;

    /**
     * Applies typeface resources to view elements
     */
    private void applyTypeface()
    {
        digitOne.setTypeface(App.lightTypeface);
        digitTwo.setTypeface(App.lightTypeface);
        digitThree.setTypeface(App.lightTypeface);
        digitFour.setTypeface(App.lightTypeface);
    }

    /**
     * Retrieve references and store views
     * @param rootView The inflated view containing the view elements
     */
    private void bindViews(View rootView)
    {
        digitOne = (TextView) rootView.findViewById(R.id.enter_PIN_digitOne);
        digitTwo = (TextView) rootView.findViewById(R.id.enter_PIN_digitTwo);
        digitThree = (TextView) rootView.findViewById(R.id.enter_PIN_digitThree);
        digitFour = (TextView) rootView.findViewById(R.id.enter_PIN_digitFour);

        digitViews = new ArrayList<>();
        digitViews.add(digitOne);
        digitViews.add(digitTwo);
        digitViews.add(digitThree);
        digitViews.add(digitFour);
    }

    /**
     * Resets the key display
     */
    public void reset()
    {
        digits.clear();
        updateDisplay();
    }

    /**
     * Refresh the PIN display
     * @return String content of digits
     */
    public String updateDisplay()
    {
        String pin = "";

        // Always fills all four boxes. An entered position shows a mask and adds its digit to the
        // result, and the other boxes are blanked. Example: digits [1, 2] return "12" and show *,
        // *, blank, blank.
        for (int displayIndex = 0; displayIndex < 4; displayIndex++)
        {
            TextView currentDigitView = digitViews.get(displayIndex);

            String charText = "";
            if (digits.size() - 1 >= displayIndex)
            {
                pin += String.valueOf(digits.get(displayIndex));
                charText = "*";
            }

            currentDigitView.setText(charText);
        }

        return pin;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_pin_boxes, container, false);

        bindViews(rootView);
        applyTypeface();

		return rootView;
	}

    /**
     * Add a digit value
     * @param digit value to add
     */
    public void addDigit(int digit)
    {
        // Limit to four digits
        if (digits.size() < 4)
            digits.add(digit);
    }

    /**
     * Delete the last digit
     */
    public void deleteDigit()
    {
        // Deleting from an empty list does nothing.
        if (digits.size() > 0)
        {
            digits.remove(digits.size() - 1);
        }
    }

    /**
     * Retrieve the current digits
     * @return List of digit values
     */
    public List<Integer> getDigits()
    {
        // Returns the field itself, so changes made by the caller change this fragment's PIN.
        return digits;
    }

    /**
     * Clear digits
     */
    public void clearDigits()
    {
        // Blanks the boxes directly instead of through updateDisplay, and returns nothing.
        digits.clear();

        for (TextView digit : digitViews)
        {
            digit.setText("");
        }
    }
}
