/*
 * Drives one claim through the summary as it is filled in stage by stage. Before each
 * ClaimSummaryBuilder.buildSummary call the claim is saved to AppSession, and the four steps are
 * flattened to "enabled|summary" strings. Later assertions check only a subList or one index, so
 * the earlier steps rely on the assertions before them.
 */
package nz.co.valdevan.mynib.summary;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimDocument;
import nz.co.valdevan.mynib.data.model.ClaimSummaryItem;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.data.model.ServiceUrl;
import nz.co.valdevan.mynib.enums.PayTo;
import nz.co.valdevan.mynib.util.AppSession;

/** The claim summary's four steps: which can be opened, and what each says, as the claim fills up. */
@RunWith(RobolectricTestRunner.class)
public class ClaimSummaryBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Each step as "enabled|summary", from the claim saved in the session. */
    private List<String> summary(Claim claim) {
        // buildSummary gets only the context, so the claim has to be in the session before the
        // call; summary(null) covers the case with no claim.
        AppSession.saveClaim(context, claim);
        List<String> steps = new ArrayList<>();
        for (ClaimSummaryItem item : ClaimSummaryBuilder.buildSummary(context)) {
            steps.add(item.getIsEnabled() + "|" + item.getSummaryText());
        }
        return steps;
    }

    @Test
    public void stepsOpenAndFillInAsTheClaimIsAnswered() {
        // Step 4 stays closed and shows this placeholder until the details are complete. The later
        // assertions reuse this value.
        String step4Empty = "false|XX-XXXX-XXXXXXX-XXX";
        assertEquals(List.of("true|Tap to start", "false|<b>0</b> documents added",
                "false|<b>0</b> claim items added", step4Empty), summary(null));

        Claim claim = new Claim(new HealthPolicy());
        claim.setIsAcc(false);
        // Answering only the ACC question is not enough: step 1 still says Tap to start and step 2
        // stays closed.
        assertEquals(List.of("true|Tap to start", "false|<b>0</b> documents added"), summary(claim).subList(0, 2));

        claim.markAsPreApproval(false, null);
        assertEquals(List.of("true|Completed", "true|<b>0</b> documents added",
                "false|<b>0</b> claim items added", step4Empty), summary(claim));

        claim.getDocuments().add(new ClaimDocument());
        // The wording turns singular at a count of one, and one document is enough to open step 3.
        assertEquals(List.of("true|<b>1</b> document added", "true|<b>0</b> claim items added"), summary(claim).subList(1, 3));

        Person patient = new Person();
        patient.setFirstName("Anna");
        claim.getDetails().setPatient(patient);
        claim.getDetails().setAmount(new BigDecimal("12.50"));
        // Patient and amount alone fill step 3's count, but step 4 stays closed until a service is
        // set too.
        assertEquals(List.of("true|<b>1</b> claim item added", step4Empty), summary(claim).subList(2, 4));
        claim.getDetails().setServiceUrl(new ServiceUrl());
        // With step 4 open but no payee chosen, it still shows the placeholder.
        assertEquals("true|XX-XXXX-XXXXXXX-XXX", summary(claim).get(3));

        RefundAccount account = new RefundAccount();
        account.setAccountNumber("12-3140-0171323-000");
        claim.getPayment().setPayTo(PayTo.PAY_ME);
        claim.getPayment().setSelectedRefundAccount(account);
        // Paying the member shows the chosen account's number; paying the provider replaces it
        // with fixed text.
        assertEquals("true|12-3140-0171323-000", summary(claim).get(3));
        claim.getPayment().setPayTo(PayTo.PAY_PROVIDER);
        assertEquals("true|Pay provider", summary(claim).get(3));
    }
}
