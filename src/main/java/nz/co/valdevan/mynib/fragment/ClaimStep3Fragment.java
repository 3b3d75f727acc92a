/*
 * Drives the third step of claim creation, where the user enters the patient, the service, the
 * treatment date and the amount. Views are bound, wired and filled from the stored session claim
 * in onCreateView, so the host activity set in onAttach must already be present. Field focus
 * events from the form components arrive through onItemSelected and onItemDeselected, which swap
 * between the action buttons and an inline date picker and recolour the fields. On Next, the
 * values are copied into new claim details and validated. They are saved to the session only when
 * valid; otherwise the failing fields are marked.
 */
package nz.co.valdevan.mynib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.adapter.PatientSpinnerAdapter;
import nz.co.valdevan.mynib.adapter.ServiceUrlAdapter;
import nz.co.valdevan.mynib.component.FormSpinnerDescrField;
import nz.co.valdevan.mynib.component.FormSpinnerField;
import nz.co.valdevan.mynib.component.FormTextField;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimDetails;
import nz.co.valdevan.mynib.data.model.InsuredPerson;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.ServiceUrl;
import nz.co.valdevan.mynib.enums.FormFieldType;
import nz.co.valdevan.mynib.enums.HighlightState;
import nz.co.valdevan.mynib.enums.ValidationError;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.DateParser;
import nz.co.valdevan.mynib.validation.PatientResolver;
import nz.co.valdevan.mynib.validation.claim.ClaimValidator;
import nz.co.valdevan.mynib.validation.claim.ValidationResult;

public class ClaimStep3Fragment extends Fragment implements ItemSelectionListener {

	private Button cancelButton;
	private Button nextButton;
	private Button datePickerCancelButton;
	private Button datePickerSetButton;
	private FormSpinnerField patientField;
	private FormSpinnerDescrField descriptionField;
	private FormTextField treatmentDateField;
	private FormTextField amountField;
	private LinearLayout datePickerPanel;
	private DatePicker datePicker;

	private LinearLayout actionsPanel;

	private List<InsuredPerson> insuredPersons;
	private List<ServiceUrl> serviceUrls;
	private ClaimSummaryCallbacks listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_claim_step_3, container,
				false);

		bindViews(v);
		setClickListeners();
		loadData();

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException unless the activity implements both callback
		// interfaces; listener is later used by loadData, Next and Cancel.
		listener = (ClaimSummaryCallbacks) activity;
		HostCallbacks hostCallbacks = (HostCallbacks) activity;
		AppSession.trackEvent(R.string.category_create_claim,
				R.string.action_step_3, getActivity());
		if (hostCallbacks != null) {
			hostCallbacks.setTitle(activity
					.getString(R.string.claim_step_3_title));
		}
	}

	private void onCancelClicked() {
		listener.onSummaryReady();
	}

	private void submitClaimDetails() {
		// With no claim in the session, Next does nothing at all.
		Claim claim = AppSession.getClaim(getActivity());

		if (claim != null) {
			// A fresh details object replaces any previous one, so every value comes from the
			// current field contents, not from earlier state.
			ClaimDetails details = new ClaimDetails();

			details.setTreatmentDate(DateParser.parseDate(treatmentDateField
					.getFieldValue()));
			details.setPatient(patientField.getFieldValue());
			details.setServiceUrl(descriptionField.getFieldValue());
			details.setAmount(AppUtils.parseAmount(amountField.getFieldValue()));

			claim.setDetails(details);

			ValidationResult r = ClaimValidator.validateDetails(claim, null);

			// On failure the claim is not saved and the step does not advance; highlightErrors
			// only adds error marks and clears none.
			if (!r.isValid()) {
				highlightErrors(r);
				return;
			}

			AppSession.saveClaim(getActivity(), claim);
			listener.onStep4Clicked();
		}
	}

	private void applyFonts() {
		nextButton.setTypeface(App.lightTypeface);
		cancelButton.setTypeface(App.lightTypeface);
	}

	private void hideDatePicker(boolean setDate) {
		datePickerPanel.setVisibility(View.GONE);
		actionsPanel.setVisibility(View.VISIBLE);

		if (setDate) {
			// DatePicker months are zero-based, like Calendar.MONTH, so the value passes through
			// unchanged.
			int selectedDay = datePicker.getDayOfMonth();
			int selectedMonth = datePicker.getMonth();
			int selectedYear = datePicker.getYear();

			// Starts from the current time and overwrites only the date fields; the time of day is
			// dropped once formatDate turns it into text.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, selectedDay);
			c.set(Calendar.MONTH, selectedMonth);
			c.set(Calendar.YEAR, selectedYear);
			treatmentDateField.setFieldValue(AppUtils.formatDate(c.getTime()));
		}
	}

	private void setClickListeners() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitClaimDetails();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClicked();
			}
		});

		datePickerSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDatePicker(true);
				// Focus returns to the action panel so the date field loses it after the picker
				// closes.
				actionsPanel.requestFocus();
			}
		});

		datePickerCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDatePicker(false);
				actionsPanel.requestFocus();
			}
		});

	}

	private void bindViews(View v) {
		patientField = (FormSpinnerField) v
				.findViewById(R.id.claim_spinner_patient);
		descriptionField = (FormSpinnerDescrField) v
				.findViewById(R.id.claim_spinner_description);
		treatmentDateField = (FormTextField) v
				.findViewById(R.id.claim_treatmentDate);
		amountField = (FormTextField) v.findViewById(R.id.claim_txtAmount);
		actionsPanel = (LinearLayout) v.findViewById(R.id.claim_step_3_actions);

		nextButton = (Button) v.findViewById(R.id.btn_claim_details_next);
		cancelButton = (Button) v.findViewById(R.id.btn_claim_details_cancel);
		datePickerPanel = (LinearLayout) v
				.findViewById(R.id.claim_details_datepicker_panel);
		datePicker = (DatePicker) v.findViewById(R.id.claim_details_datepicker);
		datePickerSetButton = (Button) v
				.findViewById(R.id.btn_claim_details_datepicker_set);
		datePickerCancelButton = (Button) v
				.findViewById(R.id.btn_claim_details_datepicker_cancel);

		// Each field reports focus changes back to this fragment with its own type, which selects
		// the branch in onItemSelected and onItemDeselected.
		patientField.setFieldListener(this, FormFieldType.PATIENT_NAME);
		descriptionField.setFieldListener(this, FormFieldType.DESCRIPTION);
		treatmentDateField.setFieldListener(this, FormFieldType.TREATMENT_DATE);
		amountField.setFieldListener(this, FormFieldType.COST);

		patientField.setHighlight(HighlightState.DEFAULT);
		descriptionField.setHighlight(HighlightState.DEFAULT);
		treatmentDateField.setHighlight(HighlightState.DEFAULT);
		amountField.setHighlight(HighlightState.DEFAULT);

		// Handle transformation/formatting of currencies
		amountField.setTextChangeListener(new TextWatcher() {
			// Matches an empty string or "$" followed by 1 to 6 digits, with an optional dot and
			// up to two decimals, such as "$123456.78" or "$5.".
			Pattern AMOUNT_PATTERN = Pattern
					.compile("(\\$\\d{1,6}(\\.\\d{0,2})?)?");
			// These fields are shared across calls and are reset at the start of each reformat.
			Matcher m;
			String formattedAmount;
			String cents;
			String dollars;
			boolean dotFound;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				m = AMOUNT_PATTERN.matcher(s.toString());

				// Any text the pattern rejects is rebuilt from its digits. For example, "12a"
				// becomes "$12", "$1234567" keeps six dollar digits as "$123456", and "$12.345"
				// becomes "$12.34".
				if (!m.matches() && s.length() > 0) {
					formattedAmount = "";
					cents = "";
					dollars = "";
					dotFound = false;

					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);

						if (c == '.') {
							// Each dot restarts the cents part, so "$1.2.3" becomes "$1.3".
							cents = ".";
							dotFound = true;
						} else {
							if (!dotFound && dollars.length() < 6
									&& Character.isDigit(c)) {
								dollars += c;
							}
							// The limit of 3 counts the dot, which allows two decimal digits.
							if (dotFound && cents.length() < 3
									&& Character.isDigit(c)) {
								cents += c;
							}
						}
					}

					// With no dollar digits, as in "$" or ".", the field is cleared to an empty
					// string.
					if (dollars.length() > 0) {
						formattedAmount = "$" + dollars + cents;
					}

					// The replace fires this watcher again, but its result always matches the
					// pattern, so the second pass makes no change.
					s.replace(0, s.length(), formattedAmount);
				}
			}
		});

		applyFonts();
	}

	private void loadData() {
		// getSelectedPolicy's result is used without a null check, so a policy must be selected
		// before this step opens.
		insuredPersons = AppSession.getSelectedPolicy(getActivity())
				.getInsuredPersons();
		if (serviceUrls == null) {
			serviceUrls = new ArrayList<ServiceUrl>();
		}

		serviceUrls = listener.getServiceUrls();

		populateFields();
	}

	/**
	 * The defaults of today's date and an empty amount are set first and then overridden by any
	 * details already stored on the session claim.
	 */
	private void populateFields() {
		PatientSpinnerAdapter pAdapter = new PatientSpinnerAdapter(
				getActivity(), android.R.layout.simple_spinner_dropdown_item,
				insuredPersons);
		patientField.setFieldAdapter(pAdapter);

		ServiceUrlAdapter sAdapter = new ServiceUrlAdapter(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, serviceUrls);
		descriptionField.setFieldAdapter(sAdapter);

		treatmentDateField.setFieldValue(AppUtils.formatDate(new Date()));
		amountField.setFieldValue("");

		Claim currentClaim = AppSession.getClaim(getActivity());
		if (currentClaim != null) {
			ClaimDetails details = currentClaim.getDetails();

			if (details != null) {
				if (details.getTreatmentDate() != null) {
					treatmentDateField.setFieldValue(AppUtils
							.formatDate(details.getTreatmentDate()));
				}

				Person currentPerson = AppSession
						.getPerson(getActivity());

				InsuredPerson p = PatientResolver.findInsuredForClaim(
						currentClaim, insuredPersons, currentPerson);

				patientField.setFieldSelectedItem(p);
				// A pre-approved claim keeps its resolved patient locked.
				patientField.setIsEnabled(!currentClaim.getIsPreApproved());
				patientField.setHighlight(HighlightState.FOCUSED);

				// Only an amount above zero is shown, so a stored zero leaves the field blank.
				if (details.getAmount().compareTo(BigDecimal.ZERO) == 1) {
					amountField.setFieldValue(AppUtils.formatAmount(details
							.getAmount()));
				}

				if (details.getServiceUrl() != null) {
					descriptionField.setFieldSelectedItem(details
							.getServiceUrl());
				}
			}
		}
	}

	/**
	 * Without an error, the given field becomes FOCUSED and the other three get
	 * DEFAULT_UNLESS_ERROR. With an error, only the given field is set to ERROR and the rest keep
	 * their state.
	 */
	private void setFieldHighlight(FormFieldType fieldType, boolean hasError) {
		switch (fieldType) {
		case PATIENT_NAME:
			if (hasError) {
				patientField.setHighlight(HighlightState.ERROR);
			} else {
				patientField.setHighlight(HighlightState.FOCUSED);
				descriptionField.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
				treatmentDateField
						.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
				amountField.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
			}
			break;
		case TREATMENT_DATE:
			if (hasError) {
				treatmentDateField.setHighlight(HighlightState.ERROR);
			} else {
				patientField.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
				descriptionField.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
				treatmentDateField.setHighlight(HighlightState.FOCUSED);
				amountField.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
			}
			break;
		case COST:
			if (hasError) {
				amountField.setHighlight(HighlightState.ERROR);
			} else {
				patientField.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
				descriptionField.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
				treatmentDateField
						.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
				amountField.setHighlight(HighlightState.FOCUSED);
			}
			break;
		case DESCRIPTION:
			if (hasError) {
				descriptionField.setHighlight(HighlightState.ERROR);
			} else {
				patientField.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
				descriptionField.setHighlight(HighlightState.FOCUSED);
				treatmentDateField
						.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
				amountField.setHighlight(HighlightState.DEFAULT_UNLESS_ERROR);
			}
			break;
		}
	}

	private void showDatePicker() {
		// The keyboard is hidden because the picker replaces the action panel as the input
		// surface.
		AppUtils.hideKeyboard(getActivity());
		datePickerPanel.setVisibility(View.VISIBLE);
		actionsPanel.setVisibility(View.GONE);

		// The picker opens on the date currently shown in the field, so reopening it keeps the
		// last choice.
		Date d = DateParser.parseDateOrDefault(
				treatmentDateField.getFieldValue(), null);

		Calendar c = Calendar.getInstance();
		c.setTime(d);

		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		// Keeps the picker's inner text fields from taking focus, so the keyboard does not
		// reappear over the picker.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	}

	private void highlightErrors(ValidationResult r) {
		FormFieldType field;

		// Only a missing or zero cost and a missing description map to a field here; any other
		// error from validateDetails leaves the highlights unchanged.
		for (ValidationError e : r) {
			field = null;

			switch (e) {
			case NO_COST_OR_ZERO:
				field = FormFieldType.COST;
				break;
			case NO_DESCR:
				field = FormFieldType.DESCRIPTION;
				break;
			}

			if (field != null) {
				setFieldHighlight(field, true);
			}
		}
	}

	@Override
	public void onItemSelected(FormFieldType fieldType) {
		// A trailing dot is dropped whichever field triggers the event, so "$12." becomes "$12"
		// once focus moves elsewhere.
		String val = amountField.getFieldValue();

		if (val.endsWith(".")) {
			String newVal = val.substring(0, val.length() - 1);
			amountField.setFieldValue(newVal);
		}

		boolean hasError = false;
		switch (fieldType) {
		case TREATMENT_DATE:
			hideDatePicker(false);
			break;
		case COST:
			// The "$" prefix added by the watcher is removed before validation; for example,
			// "$12.50" is checked as "12.50".
			ValidationResult r = ClaimValidator.validateAmount(
					amountField.getFieldValue().replace("$", ""), null);

			if (!r.isValid()) {
				hasError = true;
			}

			break;
		}

		setFieldHighlight(fieldType, hasError);
	}

	@Override
	public void onItemDeselected(FormFieldType fieldType) {
		boolean hasError = false;
		// hasError is never set in this method, so these events always apply the non-error
		// highlighting for the field.
		switch (fieldType) {
		case PATIENT_NAME:
		case COST:
			hideDatePicker(false);
			break;
		// The treatment date field opens the picker on this event, while the patient and cost
		// fields close it without changing the date.
		case TREATMENT_DATE:
			showDatePicker();
			break;
		}

		setFieldHighlight(fieldType, hasError);
	}
}
