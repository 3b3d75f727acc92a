package nz.co.valdevan.mynib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.enums.PinMode;
import nz.co.valdevan.mynib.enums.PinResult;
import nz.co.valdevan.mynib.validation.PinVerifier;

/**
 * Display a screen so the user can enter their PIN code
 */
public class PinFragment extends Fragment {
  private static final String logTag = PinFragment.class.toString();

  /**
   * Tracks the box the flipper shows: boxOne for child 0, boxTwo otherwise. flipBox keeps the two
   * in step.
   */
  private PinEntryFragment currentBox;
  /**
   * Holds the PIN typed at step 1 of registering or updating until step 2 compares against it. It
   * is cleared on a mismatch.
   */
  private String firstPin;
  private PinEntryFragment boxOne;
  private PinEntryFragment boxTwo;
  private TextView messageLine1;
  private TextView messageLine2;
  private LinearLayout loggingInLayout;
  private ViewFlipper boxesFlipper;

  private NavigationHost listener;
  private View rootView;
  private PinMode mode;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Inner Classes
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Listen to numeric keypad presses
   */
  private class KeypadListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Buttons are told apart by tag: "backspace", "forgot_pin", or else a digit string. A tag
      // that is not a number makes parseInt throw.
      if (v.getTag() != null) {
        String digit = v.getTag().toString();
        if (digit != null && !digit.equalsIgnoreCase("")) {

          if (digit.equalsIgnoreCase("backspace")) {

            // User pressed the delete button
            deleteDigit();
          } else if (digit.equalsIgnoreCase("forgot_pin")) {

            // Tell the listener the user forgot their PIN, unless the current box is full
            if (listener != null && currentBox.getDigits().size() != 4) {

              listener.onLogoutRequested();
            }
          } else {

            // Add the new digit to the current box
            enterDigit(Integer.parseInt(digit));
          }
        } else {
          Log.e(logTag, "digit was null or blank");
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Private Methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private void enterDigit(int digit) {

    // Add the new digit to the current box
    currentBox.addDigit(digit);

    // This runs after every digit so the display refreshes. Validation itself waits for the fourth
    // digit.
    checkPin(currentBox);
  }

  /**
   * Apply the Helvetica font to the message labels
   */
  private void applyTypeface() {

    // Use the Helvetica font for labels and text
    messageLine1.setTypeface(App.helveticaTypeface);
    messageLine2.setTypeface(App.helveticaTypeface);
  }

  /**
   * Clear the specified box
   *
   * @param box
   */
  private void clearBox(PinEntryFragment box) {
    box.clearDigits();
  }

  private void showWrongPin() {
    // The shake moves 5 px each way at 100 ms per run. A repeat count of 5 means six runs, about
    // 600 ms in all.
    float offset = 5;
    TranslateAnimation shake = new TranslateAnimation(-offset, offset, 0, 0);
    shake.setDuration(100);
    shake.setRepeatCount(5);

    boxesFlipper.startAnimation(shake);
    showMessage(R.string.pin_message_incorrect, null);
    // The box is emptied after the message so the user starts again on the same box.
    resetCurrentBox();
  }

  /**
   * Set the typefaces and click listeners of the keypad buttons
   *
   * @param view containing the PIN pad
   */
  private void setupKeypad(View view) {

    ViewGroup keypadContainer = (ViewGroup) view.findViewById(R.id.enter_PIN_pad);

    // Prepare an OnClickListener that we'll add to each of the keypad buttons
    KeypadListener keypadListener = new KeypadListener();

    // Loop through each of the keypad rows
    for (int iRow = 0; iRow < keypadContainer.getChildCount(); iRow++) {
      // Every child of the pad must be a LinearLayout row, or this cast throws.
      LinearLayout rowLayout = (LinearLayout) keypadContainer.getChildAt(iRow);

      // Loop through each of the buttons in the row and add our onClickListener
      for (int iButton = 0; iButton < rowLayout.getChildCount(); iButton++) {

        // Only TextView keys get the listener here. The backspace key is an ImageView and is wired
        // separately below.
        if (rowLayout.getChildAt(iButton) instanceof TextView) {
          TextView textView = (TextView) rowLayout.getChildAt(iButton);

          // Set the font and add the click event handler
          textView.setTypeface(App.lightTypeface);
          textView.setOnClickListener(keypadListener);

          // Every TextView key needs a tag, or getTag() returns null and equals throws. The two
          // special keys swap the light typeface just set for the regular one.
          if (textView.getTag().equals("backspace") || textView.getTag().equals("forgot_pin")) {
            textView.setTypeface(App.regularTypeface);
          }
        }
      }
    }

    // Add the event handler to the backspace image
    ImageView backspaceImageView = (ImageView) view.findViewById(R.id.pin_key_backspace);
    backspaceImageView.setOnClickListener(keypadListener);
  }

  /**
   * Add the necessary on-screen listeners and attach the views
   */
  private void bindViews(View view) {

    // This listener only removes itself after the first layout with a non-zero height.
    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {

        if (getView() != null && getView().getHeight() > 0) {

          // Remove the listener but differently depending which API version we're using
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }

        }
      }
    });

    messageLine1 = (TextView) view.findViewById(R.id.pin_messages_line_1);
    messageLine2 = (TextView) view.findViewById(R.id.pin_messages_line_2);
    loggingInLayout = (LinearLayout) view.findViewById(R.id.pin_logging_in);

    boxesFlipper = (ViewFlipper) view.findViewById(R.id.pin_boxes_container);

    setupBoxFragments();
  }

  private void setupBoxFragments() {
    boxOne = new PinEntryFragment();
    boxTwo = new PinEntryFragment();

    FragmentManager fm = null;
    // Platform child fragment managers exist only from API 17. Older versions share the activity's
    // manager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      fm = getChildFragmentManager();
    } else {
      fm = getFragmentManager();
    }
    // When box fragments already exist, for example after the manager restores them, those are
    // reused and the two new instances are dropped. Only box 1 is checked.
    if (fm.findFragmentById(R.id.pin_white_boxes_fragment_1) != null) {
      boxOne = (PinEntryFragment) fm.findFragmentById(R.id.pin_white_boxes_fragment_1);
      boxTwo = (PinEntryFragment) fm.findFragmentById(R.id.pin_white_boxes_fragment_2);
      return;
    }
    FragmentTransaction ft = fm.beginTransaction();

    ft.add(R.id.pin_white_boxes_fragment_1, boxOne);
    ft.add(R.id.pin_white_boxes_fragment_2, boxTwo);
    // commit is asynchronous, so the boxes' own views may not exist yet when onCreateView returns.
    ft.commit();
  }

  private void notifyPinEntered(String pin) {
    if (listener != null) {
      listener.onPinEntered(pin);
    }
  }

  /**
   * This hides both message lines behind the logging-in view. notifyPinEntered, used when
   * updating, leaves the screen as it is.
   */
  private void showLoggingIn(String pin) {
    loggingInLayout.setVisibility(View.VISIBLE);
    messageLine1.setVisibility(View.INVISIBLE);
    messageLine2.setVisibility(View.INVISIBLE);

    // Notify any listeners that the user entered a PIN
    // which means we should try and log in using this PIN.
    if (listener != null) {
      listener.onPinEntered(pin);
    }
  }

  private void deleteDigit() {
    currentBox.deleteDigit();

    checkPin(currentBox);
  }

  /**
   * Reset the current entry box
   */
  private void resetCurrentBox() {
    currentBox.reset();
  }

  /**
   * Display the instructions to the user on-screen
   *
   * @param headerTextResId    String resource ID for header text (line 1)
   * @param instructionTextResId    String resource ID for instructions (line 2)
   */
  private void showMessage(int headerTextResId, Integer instructionTextResId) {

    // Set line 1
    if (messageLine1 != null) {
      messageLine1.setText(Html.fromHtml(getString(headerTextResId)));
    }

    // Set line 2
    if (messageLine2 != null) {

      // Set the text
      if (instructionTextResId != null) {
        messageLine2.setText(getString(instructionTextResId));
      }

      // Set the visibility state
      messageLine2.setVisibility(instructionTextResId != null ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Flip from one PIN box to the other
   *
   * @param showPrevious whether to flip back to the previous box, or on to the next one
   */
  private void flipBox (boolean showPrevious) {

    Activity activity = getActivity();
    if (showPrevious) {
      boxesFlipper.setInAnimation(activity, R.anim.in_from_left);
      boxesFlipper.setOutAnimation(activity, R.anim.out_to_right);
      boxesFlipper.showPrevious();
    } else {
      boxesFlipper.setInAnimation(activity, R.anim.in_from_right);
      boxesFlipper.setOutAnimation(activity, R.anim.out_to_left);
      boxesFlipper.showNext();
    }

    // With two boxes the flipper alternates and wraps on each flip, so currentBox follows
    // whichever child is shown.
    if (boxesFlipper.getDisplayedChild() == 0) {
      currentBox = boxOne;
    } else {
      currentBox = boxTwo;
    }
  }

  /**
   * Check the entered PIN value once all 4 boxes have a digit
   *
   * @param box
   */
  private void checkPin(PinEntryFragment box) {

    // updateDisplay returns the digits as a string. It runs before the length check, so backspace
    // also refreshes the boxes.
    String pinInput = box.updateDisplay();

    // Only validate the PIN once we have 4 digits
    if (box.getDigits().size() != 4) return;

    // mode must already be set, normally by updateMessages from the listener. Switching on a null
    // mode throws.
    switch (mode) {
      case VERIFY:
        PinResult pinResult = PinVerifier.verifyPin(getActivity(), pinInput);
        if (pinResult.equals(PinResult.CORRECT)) {

          showLoggingIn(pinInput);
        } else {
          showWrongPin();
        }
        break;
      case UPDATE_VERIFY:
        if (PinVerifier.verifyPin(getActivity(), pinInput).equals(PinResult.CORRECT)) {
          mode = PinMode.UPDATE_STEP_1;
          // Both boxes are cleared before flipping so the next box starts empty.
          clearBox(boxOne);
          clearBox(boxTwo);
          flipBox(false); // false means show the next box

          showMessage(R.string.pin_message_update_step_1_title, R.string.pin_message_update_step_1);
        } else {
          showWrongPin();
        }
        break;
      case REGISTER_STEP_1:
        // User has just entered their desired PIN on the first step

        // Keep track of this in case it matches below
        firstPin = pinInput;

        // Show the second step
        mode = PinMode.REGISTER_STEP_2;
        flipBox(false); // false means show the next box

        // Clear the digits of both boxes
        clearBox(boxOne);
        clearBox(boxTwo);

        showMessage (R.string.pin_message_step_2_title, R.string.pin_message_step_2);
        break;
      case REGISTER_STEP_2:
        if (pinInput.equals(firstPin)) {

          showLoggingIn(pinInput);
        } else {
          // On a mismatch the flow returns to step 1 without flipping back, so entry continues on
          // the box currently shown.
          firstPin = null;

          showWrongPin();
          mode = PinMode.REGISTER_STEP_1;

          clearBox(boxOne);
          clearBox(boxTwo);
          showMessage(R.string.pin_message_register_error_title, R.string.pin_message_register_error);
        }
        break;
        case UPDATE_STEP_1:
          // User has just entered their desired PIN on the first step

          // Keep track of this in case it matches below
          firstPin = pinInput;

          // Show the second step
          mode = PinMode.UPDATE_STEP_2;
          flipBox(false); // false means show the next box

          // Clear the digits of both boxes
          clearBox(boxOne);
          clearBox(boxTwo);

          showMessage (R.string.pin_message_update_step_2_title, R.string.pin_message_update_step_2);
          break;
        case UPDATE_STEP_2:
          if (pinInput.equals(firstPin)) {
            // Unlike registration, a matching update PIN goes straight to the listener without the
            // logging-in view.
            notifyPinEntered(pinInput);
          } else {
            mode = PinMode.UPDATE_STEP_1;

            clearBox(boxOne);
            clearBox(boxTwo);

            firstPin = null;

            showWrongPin();
            showMessage(R.string.pin_message_update_error_title, R.string.pin_message_update_error);
          }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Public Methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Display the instructions for the user based on the step they are on
   *
   */
  public void updateMessages() {

    // Get the current mode/step
    if (listener != null) {
      // The listener's mode overwrites any step reached in checkPin.
      mode = listener.getPinMode();
    }

    if (mode != null) {

      int headerTextResId;
      Integer instructionTextResId;
      switch (mode) {
        case REGISTER_STEP_1:
          headerTextResId = R.string.pin_message_step_1_title;
          instructionTextResId = R.string.pin_message_step_1;
          break;
        case VERIFY:
          headerTextResId = R.string.pin_message_welcome;
          instructionTextResId = null;
          break;
        case UPDATE_VERIFY:
          headerTextResId = R.string.pin_message_update_verify_title;
          instructionTextResId = R.string.pin_message_update_verify;
          break;
        // Step 2 and other modes leave the current messages in place.
        default:
          return;
      }

      // Show the header and instructions, or only the header in the case of VERIFY
      showMessage(headerTextResId, instructionTextResId);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // OVERRIDDEN METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The host activity must implement NavigationHost, or attaching throws ClassCastException.
    listener = (NavigationHost) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout
    rootView = inflater.inflate(R.layout.fragment_pin, container, false);

    // Add views, typefaces, fonts etc
    bindViews(rootView);

    // Add the keypad listener events
    setupKeypad(rootView);

    applyTypeface();

    // Set the current position of the PIN entry to 1st
    currentBox = boxOne;

    if (listener != null) {
      // Views, keypad and boxes are all bound before the host is told the screen is ready.
      listener.onPinViewReady();
    }

    return rootView;
  }

  /**
   * Reset the PIN fragment
   */
  public void resetPin() {

    // Show the wrong PIN animation and reset the current box
    showWrongPin();

    // Hide the "logging in" view and show the instructions to the user
    loggingInLayout.setVisibility(View.INVISIBLE);
    // These lines show again the views that showLoggingIn hid. updateMessages then replaces the
    // incorrect-PIN text showWrongPin just wrote, except in modes it skips.
    messageLine1.setVisibility(View.VISIBLE);
    messageLine2.setVisibility(View.VISIBLE);

    // Show the proper message based on where we want the user to go
    updateMessages();

    // Clear out any current entry
    resetCurrentBox();

    clearBox(boxOne);
    clearBox(boxTwo);
  }
}
