/*
 * Drives the claim screens end to end in Robolectric after a full first-run sign-in. Each test
 * gets its ClaimActivity from openClaim, which waits for the pre-approvals and service list the
 * screen loads from the test servers. The private helpers act as the user: clicking, choosing
 * spinner rows, typing, setting the treatment date through the picker, and adding documents
 * through the source dialog with results fed back by receiveResult. The input helpers idle the
 * main looper after acting, so queued UI work has run before the next assertion. bundle reads
 * uploaded attachment bundles back from the API server over HTTP, so the tests check what the app
 * actually sent.
 */
package nz.co.valdevan.mynib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

import nz.co.valdevan.mynib.activity.ClaimActivity;
import nz.co.valdevan.mynib.activity.ClaimDocumentPreview;
import nz.co.valdevan.mynib.activity.DeclarationActivity;
import nz.co.valdevan.mynib.activity.PolicyActivity;
import nz.co.valdevan.mynib.activity.PrivacyPolicyActivity;
import nz.co.valdevan.mynib.adapter.ServiceUrlAdapter;
import nz.co.valdevan.mynib.data.api.ApiResponseV1;
import nz.co.valdevan.mynib.data.api.ExtendedRetrofitError;
import nz.co.valdevan.mynib.data.api.model.ClaimCompactAPI;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.enums.ApiErrorType;
import nz.co.valdevan.mynib.fragment.ClaimSummaryFragment;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.TokenStore;

public class ClaimTest extends AppTest {

    /** The four steps through the screens, the documents uploaded into one bundle, the claim sent. */
    @Test
    public void makeAClaim() throws Exception {
        ClaimActivity main = openClaim();
        // The checklist header opens an overlay over the steps: its fade background becomes
        // clickable and the first checklist item becomes visible.
        click(main, R.id.checklist_toggle_header);
        assertTrue(main.findViewById(R.id.claim_summary_fade_background).isClickable());
        assertTrue(main.findViewById(R.id.checklist_item_01).isShown());

        // Step 1 answers are yes to pre-approval, with the list row at position 1 chosen, and no
        // to ACC. performItemClick hands the row view, its position and id to the list's click
        // listener, as a tap would.
        click(main, R.id.claim_step_1);
        click(main, R.id.segmented_check_is_pre_approval_yes);
        ListView preApprovals = main.findViewById(R.id.claim_about_pre_approvals_list);
        preApprovals.performItemClick(preApprovals.getChildAt(1), 1, 1);
        click(main, R.id.segmented_check_is_acc_no);
        click(main, R.id.btn_claim_about_next);

        // Source 1 is a picker whose result carries the temp JPEG's file Uri, and the photo then
        // appears as a page in the photos ViewPager.
        addDocument(main, 1, result(Uri.fromFile(jpeg())));
        View photo = page(main, R.id.claim_photo_viewPager_image);
        assertTrue(photo.performClick());
        // Tapping the photo page starts ClaimDocumentPreview, which must load the image into its
        // ImageView.
        Activity preview = next(main);
        assertTrue(preview instanceof ClaimDocumentPreview);
        assertNotNull(((ImageView) preview.findViewById(R.id.img_preview_image)).getDrawable());
        // Removing the only photo leaves step 2 empty, so its no-documents view is shown.
        assertTrue(page(main, R.id.claim_photo_viewPager_remove).performClick());
        idle();
        assertTrue(main.findViewById(R.id.claim_step2_without_documents).isShown());
        // Source 0 goes through the in-app camera screen, which supplies its own result, so null
        // is passed. Source 2 adds a PDF, leaving two documents for the summary to count.
        addDocument(main, 0, null);
        addDocument(main, 2, result(Uri.fromFile(pdf())));
        click(main, R.id.btn_claim_documents_next);
        // The details form isn't found straight after the click, so the test polls until the
        // patient spinner exists.
        await(() -> main.findViewById(R.id.claim_spinner_patient) != null);

        // step 3: the pre-approval's patient is chosen already
        choose(main, R.id.claim_spinner_description, 1);
        // The pre-approval already fixed the patient, so only the description, a past date and the
        // amount are set here.
        setDate(main, 2024);
        type(main, R.id.claim_txtAmount, "65.5");
        click(main, R.id.btn_claim_details_next);

        // Paying the member needs a refund account the app accepts; this number is added, unlike
        // the one refused in the next test.
        click(main, R.id.segmented_check_pay_me);
        type(main, R.id.claim_refund_account_name, "J Smith");
        type(main, R.id.claim_refund_account_number, "01-0902-0068389-00");
        click(main, R.id.btn_claim_add_refund_account);
        // Item 1 starts DeclarationActivity for a result; answer taps agree there and returns the
        // result. Item 2 starts the privacy policy screen as a plain activity.
        click(main, R.id.claim_refund_declaration_item_01);
        answer(main, DeclarationActivity.class, R.id.btn_declaration_agree);
        click(main, R.id.claim_refund_declaration_item_02);
        assertTrue(next(main) instanceof PrivacyPolicyActivity);
        click(main, R.id.btn_claim_refund_next);

        // The summary's step 2 text counts the documents kept: three added, one removed, two left.
        assertTrue(stepText(main, R.id.claim_step_2).startsWith("2 documents"));
        // Counts the bundles that already exist, trying ids from 1 upward until the server stops
        // answering 200. The class shares its servers, so earlier tests may have made bundles. If
        // ids 1 and 2 exist, bundles ends at 2 and this submit's bundle is looked for at id 3.
        int bundles = 0;
        while (bundle(main, bundles + 1) != null) {
            bundles++;
        }
        click(main, R.id.claim_summary_submit_button);
        // Submitting uploads the documents and lodges the claim; the lodged screen appears only
        // after the network replies, hence the wait.
        await(() -> main.findViewById(R.id.claim_lodged_reference_number) != null);
        // All documents go into a single bundle: the new one holds both attachments and no further
        // bundle follows it.
        assertEquals(2, bundle(main, bundles + 1).getAsJsonArray("attachments").size());
        assertNull(bundle(main, bundles + 2));
        TextView reference = main.findViewById(R.id.claim_lodged_reference_number);
        // The shown text is passed as the assertion message, so a failure reports what was
        // displayed.
        assertTrue(reference.getText().toString(), reference.getText().toString().contains("F400"));
        // Starting a new claim brings back step 1 with its pre-approval question.
        click(main, R.id.btn_claim_submitted_new);
        assertNotNull(main.findViewById(R.id.segmented_check_is_pre_approval_yes));
    }

    /** Each step's check keeps its screen on a missing answer; a claim the API refuses (422) can be mended. */
    @Test
    public void stepsStopOnMissingAnswersAndARefusedClaimIsMended() throws Exception {
        ClaimActivity main = openClaim();
        click(main, R.id.claim_step_1);
        // Next with nothing answered keeps step 1 and saves no claim to the session.
        click(main, R.id.btn_claim_about_next);
        assertNull(AppSession.getClaim(main));
        click(main, R.id.segmented_check_is_pre_approval_yes);
        click(main, R.id.segmented_check_is_acc_yes);
        // Yes to pre-approval with no pre-approval chosen is refused by a dialog titled with the
        // no-pre-approval message.
        click(main, R.id.btn_claim_about_next);
        assertEquals(main.getString(R.string.validation_no_pre_approval), dialogTitle());
        // Switching to no lets step 1 pass, while ACC stays yes and raises the document minimum in
        // step 2.
        click(main, R.id.segmented_check_is_pre_approval_no);
        click(main, R.id.btn_claim_about_next);

        // With no documents, next doesn't lead to the details step.
        click(main, R.id.btn_claim_documents_next);
        assertNull(main.findViewById(R.id.btn_claim_details_next));
        addDocument(main, 2, result(Uri.fromFile(pdf())));
        // With ACC yes, a single PDF shows the minimum-ACC-documents message. The second click
        // with the same documents does move on, so the message doesn't block a repeat attempt.
        click(main, R.id.btn_claim_documents_next);
        assertEquals(main.getString(R.string.minimum_acc_claim_documents), dialogMessage());
        click(main, R.id.btn_claim_documents_next);
        await(() -> main.findViewById(R.id.btn_claim_details_next) != null);

        // Next with the details empty keeps step 3.
        click(main, R.id.btn_claim_details_next);
        assertNull(main.findViewById(R.id.btn_claim_refund_next));
        choose(main, R.id.claim_spinner_patient, 1);
        choose(main, R.id.claim_spinner_description, 2);
        // Next year's date passes the app's own step 3 check, but the API refuses it when the
        // claim is submitted.
        setDate(main, Calendar.getInstance().get(Calendar.YEAR) + 1);
        type(main, R.id.claim_txtAmount, "120");
        click(main, R.id.btn_claim_details_next);

        click(main, R.id.btn_claim_refund_next);
        // Both refund-step problems come in one message, a line each: missing refund account
        // first, then terms not agreed.
        assertEquals(main.getString(R.string.validation_add_refund_account) + "\n"
                + main.getString(R.string.validation_agree_with_terms), dialogMessage());
        click(main, R.id.segmented_check_pay_me);
        type(main, R.id.claim_refund_account_name, "J Smith");
        type(main, R.id.claim_refund_account_number, "12-3456-7890123-00");
        click(main, R.id.btn_claim_add_refund_account);
        // This account number is refused, so the bank-accounts list stays empty.
        assertEquals(0, ((ListView) main.findViewById(R.id.claim_payment_bank_accounts_list)).getCount());
        // Paying the provider needs no refund account, which leaves only the declaration to agree
        // to.
        click(main, R.id.segmented_check_pay_provider);
        click(main, R.id.claim_refund_declaration_item_01);
        answer(main, DeclarationActivity.class, R.id.btn_declaration_agree);
        click(main, R.id.btn_claim_refund_next);

        click(main, R.id.claim_summary_submit_button);
        // The refusal arrives over the network, so the test polls until a showing dialog has the
        // Validation Failed title, then checks the API's message.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Validation Failed".equals(dialogTitle()));
        assertEquals("The treatment date can't be in the future", dialogMessage());

        // Going back to step 3 and setting a past date mends the claim. The later steps keep their
        // answers, so next, next and submit are enough.
        click(main, R.id.claim_step_3);
        await(() -> main.findViewById(R.id.btn_claim_details_next) != null);
        setDate(main, 2024);
        click(main, R.id.btn_claim_details_next);
        click(main, R.id.btn_claim_refund_next);
        click(main, R.id.claim_summary_submit_button);
        await(() -> main.findViewById(R.id.btn_claim_submitted_done) != null);
        // Done returns the screen to step 1 and starts PolicyActivity.
        click(main, R.id.btn_claim_submitted_done);
        assertNotNull(main.findViewById(R.id.claim_step_1));
        assertEquals(PolicyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A rotation keeps the claim screen's place: a lodged claim keeps its number, photos still open, back leads out. */
    @Test
    public void aRotationKeepsTheClaimScreensPlace() throws Exception {
        ClaimActivity main = openClaim();
        // Saving a claim that has a reference to the session and calling onReferenceSaved puts the
        // screen on its lodged page without a submit.
        Claim lodged = new Claim(AppSession.getSelectedPolicy(main));
        lodged.setReferenceNumber("f400123");
        AppSession.saveClaim(main, lodged);
        main.onReferenceSaved();
        idle();
        // After recreation the reference is still shown, in upper case: f400123 appears as
        // F400123.
        ClaimActivity submitted = (ClaimActivity) rotate(main);
        TextView reference = submitted.findViewById(R.id.claim_lodged_reference_number);
        assertTrue(reference.getText().toString(), reference.getText().toString().contains("F400123"));
        click(submitted, R.id.btn_claim_submitted_done);
        assertNotNull(submitted.findViewById(R.id.claim_step_1));

        // Later steps use submitted, the instance rotate returned, since recreation replaces the
        // activity.
        click(submitted, R.id.claim_step_1);
        click(submitted, R.id.segmented_check_is_pre_approval_no);
        click(submitted, R.id.segmented_check_is_acc_no);
        click(submitted, R.id.btn_claim_about_next);
        addDocument(submitted, 1, result(Uri.fromFile(jpeg())));
        // A rotation with a photo added must keep the photo pager, whose page still starts the
        // preview.
        ClaimActivity photos = (ClaimActivity) rotate(submitted);
        assertTrue(page(photos, R.id.claim_photo_viewPager_image).performClick());
        assertTrue(next(photos) instanceof ClaimDocumentPreview);
        // One back press, then a rotation; the back press on the recreated activity must finish
        // it.
        photos.onBackPressed();
        idle();
        ClaimActivity summary = (ClaimActivity) rotate(photos);
        summary.onBackPressed();
        assertTrue(summary.isFinishing());
    }

    /** Answers beyond the usual are shown, not crashed on: a policy with no services, a refusal that isn't JSON. */
    @Test
    public void unusualAnswersAreShown() throws Exception {
        ClaimActivity main = openClaim();
        // With an empty service list the adapter still reports one row.
        assertEquals(1, new ServiceUrlAdapter(main, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>()).getCount());

        // The summary fragment in the claim container is given a 422 refusal directly. Its message
        // isn't JSON, and the generic API error message must be shown.
        ClaimSummaryFragment summary = (ClaimSummaryFragment) main.getFragmentManager().findFragmentById(R.id.frame_claim_container);
        ApiResponseV1<Object> refused = new ApiResponseV1<>();
        refused.setError(new ExtendedRetrofitError(422, ApiErrorType.CLIENT_ERROR));
        refused.setMessage("Unprocessable Entity");
        summary.onApiError(refused, ClaimCompactAPI.class.toString());
        assertEquals(main.getString(R.string.generic_api_error_message), dialogMessage());
    }

    private ClaimActivity openClaim() throws IOException {
        // Camera and storage are granted before sign-in, so the app finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ClaimActivity main = (ClaimActivity) signIn();
        // signIn lands on the claim activity here; the wait covers both lists the claim screens
        // load after opening.
        await(() -> main.getPreApprovedClaims() != null && main.getServiceUrls() != null);
        return main;
    }

    /** Picks a source in the "Select Source" list; the camera screen takes a photo, other pickers return result. */
    private void addDocument(ClaimActivity main, int source, Intent result) {
        click(main, R.id.btn_add_claim_document);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        idle();
        // The source choice starts an activity for a result; its intent is the one the result must
        // be delivered against.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        int resultCode = Activity.RESULT_OK;
        // Source 0 opens the camera screen as a real activity. Capturing finishes it, and its own
        // result code and intent replace the ones passed in.
        if (source == 0) {
            ActivityController<? extends Activity> camera = open(started.intent);
            idle();
            click(camera.get(), R.id.captureImg);
            // Polls, since the capture completes through main-thread work before the screen
            // finishes.
            await(() -> camera.get().isFinishing());
            result = shadowOf(camera.get()).getResultIntent();
            resultCode = shadowOf(camera.get()).getResultCode();
            camera.destroy();  // the camera is released with the screen
            // Checks that destroy drove the camera screen's lifecycle to DESTROYED.
            assertEquals(Lifecycle.State.DESTROYED, ((LifecycleOwner) camera.get()).getLifecycle().getCurrentState());
        }
        // receiveResult delivers the result to the claim screen against the original start, as
        // Android does on return.
        shadowOf(main).receiveResult(started.intent, resultCode, result);
        idle();
    }

    private static void answer(Activity main, Class<? extends Activity> type, int button) {
        // Checks the screen started for a result is of the expected class, taps the button on it,
        // then returns that screen's result code and intent to the caller.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        Activity screen = open(started.intent).get();
        click(screen, button);
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private static View page(Activity main, int id) {
        // Idles first so the pager has built its pages, and the lookup is scoped to the pager so
        // only its page views match.
        idle();
        View view = main.findViewById(R.id.claim_photos_viewPager).findViewById(id);
        assertNotNull(view);
        return view;
    }

    private static void setDate(Activity main, int year) {
        // Clicking the date field's inner EditText opens the picker. The day is fixed at 15 March
        // of the given year, and the set button applies it.
        assertTrue(find(main.findViewById(R.id.claim_treatmentDate), EditText.class).performClick());
        ((DatePicker) main.findViewById(R.id.claim_details_datepicker)).updateDate(year, Calendar.MARCH, 15);
        click(main, R.id.btn_claim_details_datepicker_set);
    }

    private static String stepText(Activity main, int step) {
        // Each step header has its own summary_step_text child, so the lookup starts from the step
        // view.
        return ((TextView) main.findViewById(step).findViewById(R.id.summary_step_text)).getText().toString();
    }

    private static String dialogTitle() {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void choose(Activity activity, int field, int position) {
        Spinner spinner = find(activity.findViewById(field), Spinner.class);
        // Idling after setSelection lets the spinner's selection listener run before the next
        // action.
        spinner.setSelection(position);
        idle();
    }

    private static void type(Activity activity, int field, String text) {
        EditText input = find(activity.findViewById(field), EditText.class);
        // Focus first, as a tap would, then the text is set and any work the change posted is run.
        input.requestFocus();
        input.setText(text);
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, the root included, or null
        // when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stand-in API's attachment bundle with this id, or null. */
    private static JsonObject bundle(Activity main, int id) throws IOException {
        HttpURLConnection get = (HttpURLConnection) new URL(servers.getApiBaseUrl() + "/bundles/" + id).openConnection();
        // Authorizes with the access token sign-in stored. Any status other than 200 reads as no
        // such bundle, which ends the counting loop in makeAClaim.
        get.setRequestProperty("Authorization", "Bearer " + TokenStore.getToken(main).getAccessToken());
        return get.getResponseCode() != 200 ? null
                : JsonParser.parseReader(new InputStreamReader(get.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Intent result(Uri uri) {
        return new Intent().setData(uri);
    }

    private static File jpeg() throws IOException {
        File file = File.createTempFile("receipt", ".jpg");
        // A 40 by 30 bitmap compressed at quality 90 is small but decodable, so the preview has a
        // drawable to show.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File pdf() throws IOException {
        File file = File.createTempFile("invoice", ".pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only a header and an end marker; ISO_8859_1 writes each character as one byte.
            out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
