/*
 * Fills a details screen for a health policy: its number, the signed-in customer's name as owner,
 * dates, premium information and contact details. PolicyActivity delivers each policy through
 * applyPolicy. It stores the policy in healthPolicy, makes both optional rows visible again, binds
 * either the individual or the group layout, and then binds the contact details. The group path
 * reuses the start date, payment frequency and premium rows for group name, group number and start
 * date, so the individual path must restore their titles. Any missing value falls back to
 * placeholderText, which is loaded in onCreateView.
 */
package nz.co.valdevan.mynib.fragment.policy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.activity.PolicyActivity;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.HealthPolicyOwner;
import nz.co.valdevan.mynib.data.model.OnlineAddress;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.PhoneNumber;
import nz.co.valdevan.mynib.data.model.PhysicalAddress;
import nz.co.valdevan.mynib.data.model.PostalAddress;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;

public class PolicyDetailsFragment extends Fragment implements PolicyActivity.PolicyListener {

    /*
      Properties
       */

    private static String placeholderText;


    /*
    UI
    */
    private TextView headerOneView;
    private TextView headerTwoView;
    private TextView policyNumberTitleView;
    private TextView policyNumberView;
    private TextView ownerTitleView;
    private TextView ownerView;
    private TextView startDateTitleView;
    private TextView startDateView;
    private TextView paymentFrequencyTitleView;
    private TextView paymentFrequencyView;
    private TextView premiumTitleView;
    private TextView premiumView;
    private TextView emailTitleView;
    private TextView emailView;
    private TextView mobileTitleView;
    private TextView mobileView;
    private TextView homePhoneTitleView;
    private TextView homePhoneView;
    private TextView workPhoneTitleView;
    private TextView workPhoneView;
    private TextView addressTitleView;
    private TextView addressView;
    /**
     * bindIndividualPolicy can hide these two rows with GONE. applyPolicy makes them visible again
     * on every call.
     */
    private TableRow paymentFrequencyRow;
    private TableRow premiumIncludesRow;

    /**
     * The policy most recently passed to applyPolicy; the bind methods read from this field, not
     * from the session.
     */
    private HealthPolicy healthPolicy;


    /*
    Setup
     */

    private void bindGroupPolicy() {
        // Concatenating with an empty string turns the number into a String before it reaches
        // setText.
        policyNumberView.setText(healthPolicy.getNumber() + "");

        String ownerFullName = null;
        if (healthPolicy.getOwners() != null) {
            // The owner shown is the first whose customer URL equals the signed-in person's. If no
            // owner matches, or there are no owners, the placeholder is shown instead.
            String signedInCustomerUrl = AppSession.getPerson(getActivity()).getCustomerUrl();

            for (HealthPolicyOwner owner : healthPolicy.getOwners()) {
                Person person = owner.getPerson();

                if (person.getCustomerUrl().equals(signedInCustomerUrl)) {
                    ownerFullName = person.getFullNameWithTitle();

                    break;
                }
            }
        }

        String startDate;
        ownerView.setText(AppUtils.valueOrDefault(ownerFullName, placeholderText));

        // Group name
        startDateTitleView.setText("Group name");
        // In group mode the start date row shows the group name; bindIndividualPolicy sets the
        // title back.
        startDateView.setText(AppUtils.valueOrDefault(healthPolicy.getGroupScheme().getName(), placeholderText));

        // Group number
        paymentFrequencyTitleView.setText("Group number");
        paymentFrequencyView.setText(AppUtils.valueOrDefault(healthPolicy.getGroupScheme().getGroupId(), placeholderText));

        // Start date
        premiumTitleView.setText("Start date");
        // The commencement date moves to the third row here, the slot the individual layout uses
        // for premium includes.
        startDate = AppUtils.formatDate(healthPolicy.getCommencementDate());
        premiumView.setText(AppUtils.valueOrDefault(startDate, placeholderText));
    }

    @Override
    public void applyPolicy(HealthPolicy policy) {
        healthPolicy = policy;
        // This reset must come first: an earlier individual policy may have hidden these rows, and
        // bindGroupPolicy never makes them visible itself.
        paymentFrequencyRow.setVisibility(View.VISIBLE);
        premiumIncludesRow.setVisibility(View.VISIBLE);

        // A null group scheme marks an individual policy. bindContactDetails runs after either
        // branch, so contact fields are filled for both kinds.
        if (policy.getGroupScheme() == null) bindIndividualPolicy();
        else bindGroupPolicy();

        bindContactDetails();
    }

    private void bindIndividualPolicy() {
        // Policy number
        policyNumberView.setText(healthPolicy.getNumber() + "");

        // Policy owner
        String ownerFullName = null;
        if (healthPolicy.getOwners() != null) {
            String signedInCustomerUrl = AppSession.getPerson(getActivity()).getCustomerUrl();

            for (HealthPolicyOwner owner : healthPolicy.getOwners()) {
                Person person = owner.getPerson();

                if (person.getCustomerUrl().equals(signedInCustomerUrl)) {
                    ownerFullName = person.getFullNameWithTitle();

                    break;
                }
            }
        }

        String startDate;

        ownerView.setText(AppUtils.valueOrDefault(ownerFullName, placeholderText));

        // restore the titles bindGroupPolicy renames
        startDateTitleView.setText("Start date");
        paymentFrequencyTitleView.setText("Payment frequency");
        premiumTitleView.setText("Premium includes");

        // Start date
        startDate = AppUtils.formatDate(healthPolicy.getCommencementDate());
        startDateView.setText(AppUtils.valueOrDefault(startDate, placeholderText));


        // Policy payment frequency
        if ((healthPolicy.getPremiumDetails() != null) && (healthPolicy.getPremiumDetails().getPaymentOption() != null) && !(healthPolicy.getPremiumDetails().getPaymentOption().equals(""))) {
            paymentFrequencyView.setText(healthPolicy.getPremiumDetails().getPaymentOption());
        } else {
            // When premium details are missing or the payment option is null or empty, the whole
            // row is removed rather than showing the placeholder; the premium row below follows
            // the same rule.
            paymentFrequencyRow.setVisibility(View.GONE);
        }

        // Policy premium
        if ((healthPolicy.getPremiumDetails() != null) && (healthPolicy.getPremiumDetails().getPremiumIncludes() != null) && !(healthPolicy.getPremiumDetails().getPremiumIncludes().equals(""))) {
            premiumView.setText(healthPolicy.getPremiumDetails().getPremiumIncludes());
        } else {
            premiumIncludesRow.setVisibility(View.GONE);
        }
    }

    private void bindContactDetails() {
        // Email
        OnlineAddress email = null;

        if (healthPolicy.getOnlineAddresses() != null) {

            for (OnlineAddress onlineAddress : healthPolicy.getOnlineAddresses()) {
                // The first online address whose type is "email", in any letter case, is used;
                // later ones are ignored.
                if (onlineAddress.getType().equalsIgnoreCase("email")) {
                    email = onlineAddress;

                    break;
                }
            }
        }

        String emailText = null;
        if (email != null) emailText = email.getAddress();

        emailView.setText(AppUtils.valueOrDefault(emailText, placeholderText));

        // Phone numbers
        String mobile = null;
        String home = null;
        String work = null;

        if (healthPolicy.getPhoneNumbers() != null) {
            for (PhoneNumber num : healthPolicy.getPhoneNumbers()) {
                // Each type keeps its first match, because the null checks stop a later number of
                // the same type from replacing it. Example: types mobile, MOBILE and home give the
                // first mobile number and the home number, and work falls back to the placeholder.
                if ((mobile == null) && num.getType().equalsIgnoreCase("mobile")) {
                    mobile = num.getFormattedNumber();
                }
                if ((home == null) && num.getType().equalsIgnoreCase("home")) {
                    home = num.getFormattedNumber();
                }
                if ((work == null) && num.getType().equalsIgnoreCase("work")) {
                    work = num.getFormattedNumber();
                }
            }
        }

        mobileView.setText(AppUtils.valueOrDefault(mobile, placeholderText));
        homePhoneView.setText(AppUtils.valueOrDefault(home, placeholderText));
        workPhoneView.setText(AppUtils.valueOrDefault(work, placeholderText));

        // address
        PostalAddress postalAddress = null;
        PhysicalAddress physicalAddress = null;
        String address = "";

        // The placeholder is set first so it stays when there is no postal address, the list is
        // empty, or the first entry has no physical address.
        addressView.setText(placeholderText);

        if (healthPolicy.getPostalAddresses() != null) {
            // Only the first postal address is ever shown.
            if (healthPolicy.getPostalAddresses().size() > 0) postalAddress = healthPolicy.getPostalAddresses().get(0);
            if (postalAddress != null) physicalAddress = postalAddress.getAddress();

            if (physicalAddress != null) {
                // Each present line is appended with a trailing ", " separator. A present postcode
                // ends the string without a separator.
                if (physicalAddress.getAddress_line1() != null) {
                    address += physicalAddress.getAddress_line1() + ", ";
                }
                if (physicalAddress.getAddress_line2() != null) {
                    address += physicalAddress.getAddress_line2() + ", ";
                }
                if (physicalAddress.getAddress_line3() != null) {
                    address += physicalAddress.getAddress_line3() + ", ";
                }
                // Without a postcode, the separator after the last line is cut off. Example: lines
                // L1 and L3 with no postcode build "L1, L3, ", which becomes "L1, L3". Adding
                // postcode P instead gives "L1, L3, P".
                if (physicalAddress.getPostcode() != null) {
                    address += physicalAddress.getPostcode();
                } else if (address.length() >= 2) {
                    // drop the trailing separator
                    address = address.substring(0, address.length() - 2);
                }

                // If a physical address exists but all of its parts are null, this writes an empty
                // string over the placeholder.
                addressView.setText(address);
            }
        }
    }

    /**
     * Runs once per view creation from onCreateView, using App's static typefaces. The later title
     * changes in the bind methods use setText, which does not change the typeface.
     */
    private void applyTypefaces() {
        // light
        headerOneView.setTypeface(App.lightTypeface);
        headerTwoView.setTypeface(App.lightTypeface);
        policyNumberTitleView.setTypeface(App.lightTypeface);
        ownerTitleView.setTypeface(App.lightTypeface);
        startDateTitleView.setTypeface(App.lightTypeface);
        paymentFrequencyTitleView.setTypeface(App.lightTypeface);
        premiumTitleView.setTypeface(App.lightTypeface);
        emailTitleView.setTypeface(App.lightTypeface);
        mobileTitleView.setTypeface(App.lightTypeface);
        homePhoneTitleView.setTypeface(App.lightTypeface);
        workPhoneTitleView.setTypeface(App.lightTypeface);
        addressTitleView.setTypeface(App.lightTypeface);

        // regular
        policyNumberView.setTypeface(App.regularTypeface);
        ownerView.setTypeface(App.regularTypeface);
        startDateView.setTypeface(App.regularTypeface);
        paymentFrequencyView.setTypeface(App.regularTypeface);
        premiumView.setTypeface(App.regularTypeface);
        emailView.setTypeface(App.regularTypeface);
        mobileView.setTypeface(App.regularTypeface);
        homePhoneView.setTypeface(App.regularTypeface);
        workPhoneView.setTypeface(App.regularTypeface);
        addressView.setTypeface(App.regularTypeface);
    }

    /*
    Lifecycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get view references
        View rootView = inflater.inflate(R.layout.fragment_policy_details, container, false);

        // Every view the bind methods touch is looked up here. These lookups must finish before
        // the listener is registered below, because applyPolicy uses these fields directly.
        headerOneView = rootView.findViewById(R.id.policy_details_header_01);
        headerTwoView = rootView.findViewById(R.id.policy_details_header_02);
        policyNumberTitleView = rootView.findViewById(R.id.policy_number_title);
        policyNumberView = rootView.findViewById(R.id.policy_number);
        ownerTitleView = rootView.findViewById(R.id.policy_owner_title);
        ownerView = rootView.findViewById(R.id.policy_owner);
        startDateTitleView = rootView.findViewById(R.id.policy_start_date_title);
        startDateView = rootView.findViewById(R.id.policy_start_date);
        paymentFrequencyTitleView = rootView.findViewById(R.id.policy_payment_frequency_title);
        paymentFrequencyView = rootView.findViewById(R.id.policy_payment_frequency);
        premiumTitleView = rootView.findViewById(R.id.policy_premium_title);
        premiumView = rootView.findViewById(R.id.policy_premium);
        emailTitleView = rootView.findViewById(R.id.contact_email_title);
        emailView = rootView.findViewById(R.id.contact_email);
        mobileTitleView = rootView.findViewById(R.id.contact_mobile_title);
        mobileView = rootView.findViewById(R.id.contact_mobile);
        homePhoneTitleView = rootView.findViewById(R.id.contact_home_phone_title);
        homePhoneView = rootView.findViewById(R.id.contact_home_phone);
        workPhoneTitleView = rootView.findViewById(R.id.contact_work_phone_title);
        workPhoneView = rootView.findViewById(R.id.contact_work_phone);
        addressTitleView = rootView.findViewById(R.id.contact_address_title);
        addressView = rootView.findViewById(R.id.contact_address);
        paymentFrequencyRow = rootView.findViewById(R.id.payment_frequency);
        premiumIncludesRow = rootView.findViewById(R.id.premium_includes);

        // placeholderText is a static field, so every instance shares it. It is loaded before
        // registration so that the first applyPolicy already has the fallback text; until then it
        // is null.
        placeholderText = getString(R.string.policy_default_value);

        applyTypefaces();

        ((PolicyActivity) getActivity()).addPolicyListener(this);

        return rootView;
    }
}
