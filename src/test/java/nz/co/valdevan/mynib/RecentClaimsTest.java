/*
 * Robolectric tests of the recent claims screen, an expandable list with one group per claim. They
 * cover the headers that sort it, a claim advice that is downloaded once and then opened from the
 * device, and only one claim being open at a time. One test first lodges a claim over HTTP with
 * the member's stored access token, so the list must show that claim first. Helpers read claims
 * from the adapter's groups, find a group by claim number, expand a group and wait for its
 * communications, and lay the list out tall enough that every row exists as a child view.
 */
package nz.co.valdevan.mynib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import nz.co.valdevan.mynib.activity.RecentClaimsActivity;
import nz.co.valdevan.mynib.data.model.HealthClaim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.DocumentFiles;
import nz.co.valdevan.mynib.util.TokenStore;

public class RecentClaimsTest extends AppTest {

    /** Opens recent claims from the main screen's bottom navigation; returns it once the claims are listed. */
    private static Activity openRecentClaims(Activity main) {
        click(main, R.id.action_bar_recent_claims);
        Activity recent = next(main);
        assertTrue(recent instanceof RecentClaimsActivity);
        // openRecentClaims takes a non-null adapter as the sign that the claims have loaded.
        await(() -> list(recent).getExpandableListAdapter() != null);
        return recent;
    }

    @Test
    public void recentClaimsSortExpandAndOpenAdvice() throws Exception {
        Activity main = signIn();
        // The claim is lodged before the screen opens, so the first load already includes it.
        String submitted = submitClaim(main);
        Activity recent = openRecentClaims(main);
        ExpandableListView list = list(recent);

        // latest first: the claim just submitted
        assertEquals(submitted, claimAt(list, 0).getNumber());
        // Tab 3 sorts by amount: the first tap puts the claim whose amount reads -1 first, and a
        // second tap reverses the order so that PA500017 leads.
        tapTab(recent, 3);
        assertEquals("-1", claimAt(list, 0).getAmountForRecentClaim().toString());
        tapTab(recent, 3);
        assertEquals("PA500017", claimAt(list, 0).getNumber());

        // 80001240 has a claim advice: downloaded once storage may be written, then opened
        TextView advice = expand(list, positionOf(list, "80001240"));
        assertEquals("Download", advice.getText().toString());
        advice.performClick();
        // Tapping Download asks for storage write permission before anything is fetched.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(recent).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(recent).getNextStartedActivity();  // the system's permission request
        shadowOf(recent.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 is passed directly rather than read from the request, so the test relies
        // on the screen asking with code 1.
        recent.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> shadowOf(recent).peekNextStartedActivity() != null);
        // The download runs in the background, and the view intent comes only after the wait sees
        // an activity started.
        Intent view = shadowOf(recent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The saved file, found through the URI's last path segment, must equal the source claim
        // advice byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/documents/claim-advice-80001240.pdf")),
                Files.readAllBytes(DocumentFiles.getFile(recent, view.getData().getLastPathSegment()).toPath()));

        // once downloaded, it opens from the device
        advice = row(list, ExpandableListView.getPackedPositionForChild(positionOf(list, "80001240"), 0)).findViewById(R.id.recent_claim_item_advice_value);
        assertEquals("Open", advice.getText().toString());
        advice.performClick();
        assertEquals(view.getData(), shadowOf(recent).getNextStartedActivity().getData());
    }

    @Test
    public void eachHeaderSortsByItsFieldAndASecondTapReverses() throws Exception {
        Activity recent = openRecentClaims(signIn());
        ExpandableListView list = list(recent);
        // Every sort check goes through assertSorted, which compares with
        // String.CASE_INSENSITIVE_ORDER; the first load is ordered newest status update first.
        assertSorted(list, HealthClaim::getLastStatusUpdateDate, true);
        // a reload (the policy chosen again) keeps the newest first
        ExpandableListAdapter loaded = list.getExpandableListAdapter();
        ((RecentClaimsActivity) recent).onPolicySelected(AppSession.getSelectedPolicy(recent));
        // The wait is for a different adapter instance, because the old adapter stays set until
        // the reload replaces it.
        await(() -> list.getExpandableListAdapter() != loaded);
        assertSorted(list, HealthClaim::getLastStatusUpdateDate, true);
        // Tapping the header that is already sorted reverses it; a new header sorts ascending by
        // its field, and a second tap on it gives descending.
        tapTab(recent, 0);
        assertSorted(list, HealthClaim::getLastStatusUpdateDate, false);
        tapTab(recent, 1);
        assertSorted(list, HealthClaim::getType, false);
        assertEquals("Claim", claimAt(list, 0).getType());
        tapTab(recent, 1);
        assertSorted(list, HealthClaim::getType, true);
        tapTab(recent, 2);
        // Status is compared by its code string.
        assertSorted(list, claim -> claim.getStatus().getCode(), false);
        assertEquals("Approved", claimAt(list, 0).getStatus().getCode());
    }

    @Test
    public void oneClaimOpensAtATimeAndOneWithoutAdviceSaysSo() throws Exception {
        Activity recent = openRecentClaims(signIn());
        ExpandableListView list = list(recent);
        int first = positionOf(list, "80001234");
        expand(list, first);
        // the row then shows a claim whose only letter is no claim advice
        assertEquals("Not available", expand(list, positionOf(list, "PA500017")).getText().toString());
        int other = positionOf(list, "80001251");
        TextView advice = expand(list, other);
        // Expanding a second group collapses the first, so only one claim is open at a time.
        assertFalse(list.isGroupExpanded(first));
        assertEquals("Not available", advice.getText().toString());
        // Child 0 of the expanded group shows the claim's number again.
        assertEquals("80001251", ((TextView) row(list, ExpandableListView.getPackedPositionForChild(other, 0))
                .findViewById(R.id.recent_claim_item_number_value)).getText().toString());
    }

    private static ExpandableListView list(Activity recent) {
        return recent.findViewById(R.id.recent_claims_list);
    }

    /** Taps a claim's row; returns its claim advice field once its communications have loaded. */
    private static TextView expand(ExpandableListView list, int group) {
        // Group index is turned into a packed position and then a flat position, because item
        // clicks use flat positions, which count expanded children; for example, group 2 after an
        // expanded group 0 with one child is at flat position 3.
        long packed = ExpandableListView.getPackedPositionForGroup(group);
        int flat = list.getFlatListPosition(packed);
        // performItemClick returns true only when a listener handled the click, so a tap that
        // nothing handles fails here.
        assertTrue(list.performItemClick(row(list, packed), flat, list.getItemIdAtPosition(flat)));
        // Communications stay null until the claim's letters have loaded, so the advice field is
        // read only after that.
        await(() -> claimAt(list, group).getClaimCommunications() != null);
        return row(list, ExpandableListView.getPackedPositionForChild(group, 0)).findViewById(R.id.recent_claim_item_advice_value);
    }

    private static void assertSorted(ExpandableListView list, Function<HealthClaim, String> field, boolean descending) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            values.add(field.apply(claimAt(list, i)));
        List<String> sorted = new ArrayList<>(values);
        // A case-insensitive sort of a copy, e.g. [b, A, c] ascending gives [A, b, c]; the list is
        // in order only if it equals that copy.
        sorted.sort(descending ? String.CASE_INSENSITIVE_ORDER.reversed() : String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, values);
        // First and last must differ, otherwise a list whose values are all equal would pass in
        // either direction; a single group fails this too, and an empty list throws.
        assertNotEquals(values.get(0), values.get(values.size() - 1));
    }

    private static HealthClaim claimAt(ExpandableListView list, int group) {
        // The adapter's groups are the HealthClaim objects themselves; the cast fails if it holds
        // anything else.
        return (HealthClaim) list.getExpandableListAdapter().getGroup(group);
    }

    private static int positionOf(ExpandableListView list, String number) {
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            if (claimAt(list, i).getNumber().equals(number))
                return i;
        // The missing claim number becomes the failure message when no group matches.
        throw new AssertionError(number);
    }

    /** The list's row at a packed position, laid out on a screen tall enough for all the rows. */
    private static View row(ExpandableListView list, long packedPosition) {
        // Idling first lets pending changes, such as an expansion, reach the list before it is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 480 by 4000 px measure and layout gives the list room to create a child view
        // for each row, so rows that would be off screen on a device can still be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Child views are counted from the first visible row, so the flat position is shifted by
        // getFirstVisiblePosition.
        return list.getChildAt(list.getFlatListPosition(packedPosition) - list.getFirstVisiblePosition());
    }

    /** Submits a claim (one PDF receipt, paid to the provider) to the stand-in API as the member; returns its number. */
    private static String submitClaim(Activity main) throws IOException {
        HealthPolicy policy = AppSession.getSelectedPolicy(main);
        // The access token the app stored at sign-in authorises both requests.
        String token = "Bearer " + TokenStore.getToken(main).getAccessToken();
        // The receipt is a minimal PDF, Base64 encoded to travel as text in the photo part.
        String pdf = Base64.getEncoder().encodeToString("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        // The multipart body uses boundary b: a json part naming the file and a client reference,
        // then a photo part carrying the PDF. Each part ends with CRLF, and the body ends with
        // --b--.
        String parts = "--b\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n{\"file_name\":\"receipt.pdf\",\"client_reference\":\"r1\"}\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"photo\"\r\nContent-Type: application/pdf\r\n\r\n" + pdf + "\r\n--b--\r\n";
        // The attachment bundle's self_url is what the claim form points at.
        JsonObject bundle = post(policy.getClaimInfo().getAttachmentsUrl(), "multipart/form-data; boundary=b", parts, token);
        // The API root is the policy's self URL up to /policies/, e.g. root/policies/40012345
        // gives root; customer and service URLs are built on it. indexOf gives -1 if /policies/ is
        // absent, and substring then throws.
        String base = policy.getSelfUrl().substring(0, policy.getSelfUrl().indexOf("/policies/"));
        // The claim has one line item for the GP service, dated today and costing 65.00, paid to
        // the provider, and is lodged with declaration version 1.
        String form = "{\"status\":\"Lodged\",\"declaration_version\":\"1\",\"attachment_bundle_url\":\"" + bundle.get("self_url").getAsString()
                + "\",\"line_items\":[{\"customer_url\":\"" + base + "/customers/1001\",\"service_url\":\"" + base + "/services/GP\","
                + "\"treatment_date\":\"" + LocalDate.now() + "\",\"treatment_cost\":\"65.00\",\"pay_to\":\"Provider\",\"provider\":{\"name\":\"Dr Who\"}}]}";
        String self = post(policy.getClaimInfo().getClaimFormsUrl(), "application/json", form, token).get("self_url").getAsString();
        // The claim number is the last segment of the new claim's self_url, e.g. a/claims/N gives
        // N.
        return self.substring(self.lastIndexOf('/') + 1);
    }

    private static JsonObject post(String url, String contentType, String body, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput(true) makes HttpURLConnection send the body as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Authorization", token);
        try (OutputStream out = connection.getOutputStream()) {
            // ISO-8859-1 turns each char into one byte; the body is plain ASCII, so it is sent
            // unchanged.
            out.write(body.getBytes(StandardCharsets.ISO_8859_1));
        }
        // Checked before reading, because getInputStream throws IOException on an error response
        // and would hide the status code.
        assertTrue(connection.getResponseCode() < 300);
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
