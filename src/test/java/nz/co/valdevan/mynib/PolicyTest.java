/*
 * Robolectric tests of the policy screen: its summary values, the people tab's expandable list of
 * insured people and their covers, the documents tab's download-then-open and web-link paths, and
 * switching policy through the selector. Each test starts from openPolicy, which signs in, opens
 * the screen from the action bar and waits for the busy indicator to go. Tabs are changed with
 * tapTab, and list contents are read straight from their adapters. AppSession holds the selected
 * policy and any claim in progress, and switching policy has to respect that claim.
 */
package nz.co.valdevan.mynib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import nz.co.valdevan.mynib.activity.PolicyActivity;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.DocumentFiles;

public class PolicyTest extends AppTest {

    /** Signs in and opens the policy screen from the bottom navigation; returns it once the policy is shown. */
    private static Activity openPolicy() throws Exception {
        Activity main = signIn();
        click(main, R.id.action_bar_policy);
        Activity policy = next(main);
        assertTrue(policy instanceof PolicyActivity);
        // The busy indicator turning GONE marks the policy load as finished; summary views read
        // before then could still be empty.
        await(() -> policy.findViewById(R.id.policy_network_busy).getVisibility() == View.GONE);
        return policy;
    }

    /**
     * Reads a TextView by id as a plain String; a wrong id gives a ClassCastException, and an id
     * missing from the layout gives a NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void policySummaryPeopleAndDocuments() throws Exception {
        Activity policy = openPolicy();
        assertEquals("40012345", text(policy, R.id.policy_number));
        assertEquals("Mrs Aroha Ngata", text(policy, R.id.policy_owner));
        assertEquals("Monthly", text(policy, R.id.policy_payment_frequency));
        assertEquals("$142.60 including GST", text(policy, R.id.policy_premium));
        // writeObject throws NotSerializableException if the policy or anything it reaches is not
        // Serializable, so the test fails here rather than when the policy is put in an Intent;
        // the bytes written are thrown away.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(AppSession.getSelectedPolicy(policy));  // as an extra

        // Tab 1 lists insured people as groups; each group's children are covers, and a cover's
        // options are child views of one container.
        tapTab(policy, 1);
        ExpandableListView people = policy.findViewById(R.id.people_list);
        ExpandableListAdapter insured = people.getExpandableListAdapter();
        assertEquals(3, insured.getGroupCount());
        // getGroupView and getChildView get no convertView, so the adapter inflates fresh rows
        // that can be read without laying out the list.
        View aroha = insured.getGroupView(0, false, null, people);
        assertEquals("Mrs Aroha Ngata", ((TextView) aroha.findViewById(R.id.policy_person_name)).getText().toString());
        assertEquals("No", ((TextView) aroha.findViewById(R.id.policy_person_smoker)).getText().toString());
        View cover = insured.getChildView(0, 0, false, null, people);
        assertEquals("Everyday Health", ((TextView) cover.findViewById(R.id.policy_cover_name)).getText().toString());
        assertEquals(2, ((ViewGroup) cover.findViewById(R.id.policy_cover_options)).getChildCount());

        // The documents load in the background, so the test waits for the count before tapping a
        // row.
        tapTab(policy, 2);
        ListView documents = policy.findViewById(R.id.policy_documents);
        await(() -> documents.getCount() == 2);  // the paper claim form (FORM) is left out
        documents.performItemClick(null, 0, 0);  // asks for the storage permission first; the member allows it
        // The request is read back so that its own request code and permission array can be passed
        // to onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest ask = shadowOf(policy).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        shadowOf(policy).getNextStartedActivity();  // the system's permission dialog
        // Both steps are needed: the shadow grant makes later permission checks report granted,
        // and onRequestPermissionsResult is the callback the screen receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        policy.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // A freshly built row for document 0 shows its progress holder, so the download is under
        // way.
        View pdf = documents.getAdapter().getView(0, null, documents);
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.policy_document_progress_bar_holder).getVisibility());
        await(() -> shadowOf(policy).peekNextStartedActivity() != null);
        Intent view = shadowOf(policy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("nz.co.valdevan.mynib.provider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        // The file named by the content URI's last path segment must equal the source PDF byte for
        // byte, so a partial or altered download fails here.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/documents/policy-wording.pdf")),
                Files.readAllBytes(DocumentFiles.getFile(policy, view.getData().getLastPathSegment()).toPath()));
        documents.performItemClick(null, 0, 0);  // downloaded: opens at once
        assertEquals(view.getData(), shadowOf(policy).getNextStartedActivity().getData());

        // Document 1 is not downloaded: the started intent wraps a view intent in EXTRA_INTENT,
        // and that intent's data points at the document's content path.
        documents.performItemClick(null, 1, 1);
        Intent link = shadowOf(policy).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getData().toString().endsWith("/documents/D101/content"));
    }

    @Test
    public void switchingPolicyReloadsTheTabs() throws Exception {
        Activity policy = openPolicy();
        Spinner selector = policy.findViewById(R.id.policy_selector_spinner);
        selector.setSelection(2);  // the selector's list starts with a title row
        // The number changes only after the second policy has loaded, so the assertions below wait
        // for it.
        await(() -> text(policy, R.id.policy_number).equals("70098765"));
        // The selector shows the number split into two groups of four digits, while the summary
        // shows it unbroken.
        assertEquals("7009-8765", text(policy, R.id.policy_selector_number));
        // For this policy, the views that hold start date and payment frequency for the first
        // policy show a scheme name and a group code.
        assertEquals("Acme Ltd Staff Health Scheme", text(policy, R.id.policy_start_date));
        assertEquals("G2071", text(policy, R.id.policy_payment_frequency));

        // Both tabs are rebuilt for the new policy: one insured person and one document.
        tapTab(policy, 1);
        ExpandableListView people = policy.findViewById(R.id.people_list);
        assertEquals(1, people.getExpandableListAdapter().getGroupCount());
        tapTab(policy, 2);
        ListView documents = policy.findViewById(R.id.policy_documents);
        await(() -> documents.getCount() == 1);
        assertEquals("Group Health policy wording", ((TextView) documents.getAdapter().getView(0, null, documents)
                .findViewById(R.id.policy_document_name)).getText().toString());

        tapTab(policy, 0);
        // Index 1 returns to the first policy; the frequency row's title and value must be
        // restored, not left as the second policy set them.
        selector.setSelection(1);
        await(() -> text(policy, R.id.policy_number).equals("40012345"));
        assertEquals("Payment frequency", text(policy, R.id.policy_payment_frequency_title));
        assertEquals("Monthly", text(policy, R.id.policy_payment_frequency));
    }

    @Test
    public void rowsAPolicyLacksReturnForTheNextPolicy() throws Exception {
        Activity policy = openPolicy();
        // Fragment tag tab1 is the details tab; applyPolicy is called on it directly, so row
        // visibility is tested without a network load.
        PolicyActivity.PolicyListener details = (PolicyActivity.PolicyListener)
                ((PolicyActivity) policy).getSupportFragmentManager().findFragmentByTag("tab1");
        // A policy parsed from JSON with only a number has no payment frequency, so its row is
        // hidden.
        details.applyPolicy(new Gson().fromJson("{\"number\":\"50000001\"}", HealthPolicy.class));
        assertEquals(View.GONE, policy.findViewById(R.id.payment_frequency).getVisibility());
        // Applying the full policy again must bring hidden rows back, so applyPolicy has to set
        // visibility both ways, not only hide.
        details.applyPolicy(AppSession.getSelectedPolicy(policy));
        assertEquals(View.VISIBLE, policy.findViewById(R.id.payment_frequency).getVisibility());
        assertEquals(View.VISIBLE, policy.findViewById(R.id.premium_includes).getVisibility());
        assertEquals("Monthly", text(policy, R.id.policy_payment_frequency));
    }

    @Test
    public void switchingAwayFromAClaimInProgressAsksFirst() throws Exception {
        Activity policy = openPolicy();
        // With a claim in progress saved for the current policy, changing policy would drop it, so
        // the selector asks before switching.
        AppSession.saveClaim(policy, new Claim(AppSession.getSelectedPolicy(policy)));  // as claim step 1 leaves it
        Spinner selector = policy.findViewById(R.id.policy_selector_spinner);
        selector.setSelection(2);
        // The negative button cancels the switch; idling the main looper runs any posted work
        // before the test checks that the policy and the claim are unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40012345", AppSession.getSelectedPolicy(policy).getNumber());
        assertNotNull(AppSession.getClaim(policy));

        selector.setSelection(2);
        // The positive button accepts: the policy switches and the claim in progress is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(policy, R.id.policy_number).equals("70098765"));
        assertNull(AppSession.getClaim(policy));
    }
}
