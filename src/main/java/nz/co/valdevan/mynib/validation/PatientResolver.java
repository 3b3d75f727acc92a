/*
 * Resolves which insured person a claim belongs to by matching customer URLs. findInsuredForClaim
 * takes the URL from the pre-approval, the claim's patient or the main person, then looks it up
 * with findInsuredByCustomerUrl, falling back to the first list entry. assignPatient writes the
 * resolved person into the claim's details and returns the same claim.
 */
package nz.co.valdevan.mynib.validation;

import java.util.List;

import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimDetails;
import nz.co.valdevan.mynib.data.model.InsuredPerson;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.PreApprovedClaim;

public class PatientResolver {
    public static InsuredPerson findInsuredByCustomerUrl (String customerUrl, List<InsuredPerson> persons){
        if (persons == null || customerUrl == null) return null;

        InsuredPerson selectedPerson = null;

        // The loop does not stop at a match, so with duplicate URLs the last match wins; entries
        // without a person are skipped.
        for (InsuredPerson insuredPerson : persons) {
            if (insuredPerson != null && insuredPerson.getPerson() != null) {
                if (insuredPerson.getPerson().getCustomerUrl().equals(customerUrl)) {
                    selectedPerson = insuredPerson;
                }
            }
        }

        return selectedPerson;
    }

    public static InsuredPerson findInsuredForClaim (Claim claim, List<InsuredPerson> persons, Person mainPerson) {
        if (claim == null) return null;

        String customerUrl = null;
        InsuredPerson matchingPerson = null;

        if (claim.getIsPreApproved()){
            PreApprovedClaim preApprovedClaim = claim.getPreApprovedItem();
            if (preApprovedClaim != null){
                customerUrl = preApprovedClaim.getPreApprovalInfo().getCustomerUrl();
            }
        } else {
            if (claim.getDetails() != null && claim.getDetails().getPatient() != null) {
                customerUrl = claim.getDetails().getPatient().getCustomerUrl();
            } else {
                // A claim with no details or no patient uses the main person, which must then be
                // non-null.
                customerUrl = mainPerson.getCustomerUrl();
            }
        }

        if (customerUrl != null) {
            matchingPerson = findInsuredByCustomerUrl(customerUrl, persons);
            // An unmatched URL falls back to the first insured person, while a null URL returns
            // null with no fallback.
            if (matchingPerson == null && persons != null && persons.size() > 0){
                matchingPerson = persons.get(0);
            }
        }

        return matchingPerson;
    }

    public static Claim assignPatient(Claim currentClaim, PreApprovedClaim preApprovedClaim, List<InsuredPerson> insuredPersons, Person mainPerson){
        ClaimDetails details = currentClaim.getDetails();
        if (details != null) {
            InsuredPerson selectedPerson = null;
            // With a pre-approval given, only an exact URL match counts and no fallback applies,
            // so the patient can be set to null.
            if (preApprovedClaim != null){
                selectedPerson = findInsuredByCustomerUrl(preApprovedClaim.getPreApprovalInfo().getCustomerUrl(), insuredPersons);
            } else selectedPerson = findInsuredForClaim(currentClaim, insuredPersons, mainPerson);

            details.setPatient(selectedPerson != null ? selectedPerson.getPerson() : null);
        }

        return currentClaim;
    }
}
