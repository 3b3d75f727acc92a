/*
 * Checks how PatientResolver picks an InsuredPerson for a claim. There are three insured people
 * whose persons differ only by customer URL, and the main person matches the second one.
 * findInsuredByCustomerUrl is the plain lookup, findInsuredForClaim applies an order of
 * precedence, and assignPatient writes the chosen person onto the claim details. The asserts use
 * assertSame, so the resolver must return the list's own objects.
 */
package nz.co.valdevan.mynib.validation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.InsuredPerson;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.PreApprovedClaim;

/** Which insured person a claim is for. */
public class PatientResolverTest {

    static Person person(String customerUrl) {
        Person person = new Person();
        person.setCustomerUrl(customerUrl);
        return person;
    }

    static InsuredPerson insured(String customerUrl) {
        InsuredPerson insured = new InsuredPerson();
        insured.setPerson(person(customerUrl));
        return insured;
    }

    /** A pre-approval as the API sends it. */
    static PreApprovedClaim preApprovalFor(String customerUrl) {
        // Built with Gson from JSON rather than with setters, so the customer URL lands in the
        // field that preapproval_info maps to.
        return new Gson().fromJson("{\"preapproval_info\":{\"customer_url\":\"" + customerUrl + "\"}}",
                PreApprovedClaim.class);
    }

    private final InsuredPerson anna = insured("/customers/1");
    private final InsuredPerson ben = insured("/customers/2");
    private final InsuredPerson cleo = insured("/customers/3");
    private final List<InsuredPerson> insured = Arrays.asList(anna, ben, cleo);
    /**
     * Shares ben's URL, so ben is the fallback when the claim names no patient.
     */
    private final Person mainPerson = person("/customers/2");

    @Test
    public void findsTheInsuredWithTheCustomerUrl() {
        assertSame(cleo, PatientResolver.findInsuredByCustomerUrl("/customers/3", insured));
        assertNull(PatientResolver.findInsuredByCustomerUrl("/customers/9", insured));
        assertNull(PatientResolver.findInsuredByCustomerUrl("/customers/3", null));
    }

    @Test
    public void claimIsForThePreApprovalsPatientElseTheChosenPatientElseTheMainPerson() {
        Claim claim = new Claim(new HealthPolicy());
        claim.markAsPreApproval(true, preApprovalFor("/customers/3"));
        claim.getDetails().setPatient(anna.getPerson());
        // The pre-approval's customer wins even though a different patient is chosen on the
        // details.
        assertSame(cleo, PatientResolver.findInsuredForClaim(claim, insured, mainPerson));

        claim.markAsPreApproval(false, null);
        claim.getDetails().setPatient(anna.getPerson());
        assertSame(anna, PatientResolver.findInsuredForClaim(claim, insured, mainPerson));

        claim.getDetails().setPatient(null);
        assertSame(ben, PatientResolver.findInsuredForClaim(claim, insured, mainPerson));
        // A main person who is not on the policy falls back to the first insured in the list.
        assertSame(anna, PatientResolver.findInsuredForClaim(claim, insured, person("/customers/9")));

        claim.markAsPreApproval(true, null);
        // A claim marked pre-approved but with no pre-approval resolves to nothing, and no
        // fallback applies.
        assertNull(PatientResolver.findInsuredForClaim(claim, insured, mainPerson));
    }

    @Test
    public void assignPatientSetsTheResolvedPersonOnTheDetails() {
        Claim claim = new Claim(new HealthPolicy());
        PreApprovedClaim preApproval = preApprovalFor("/customers/3");
        claim.markAsPreApproval(true, preApproval);
        // The pre-approval passed in decides the patient, which gives cleo's person.
        PatientResolver.assignPatient(claim, preApproval, insured, mainPerson);
        assertSame(cleo.getPerson(), claim.getDetails().getPatient());

        claim.markAsPreApproval(false, null); // clears the pre-approval's patient
        PatientResolver.assignPatient(claim, null, insured, mainPerson);
        assertSame(ben.getPerson(), claim.getDetails().getPatient());

        // A pre-approval for someone who is not insured clears the patient instead of falling back
        // to the main person.
        PatientResolver.assignPatient(claim, preApprovalFor("/customers/9"), insured, mainPerson);
        assertNull(claim.getDetails().getPatient());
    }
}
