/*
 * Runs the document step of a claim. The user adds photos from a camera activity, images from the
 * gallery, or PDFs through the system picker, and the collected ClaimDocument list is shown in a
 * paged preview. The documents list is the shared state: each add path appends to it, pager pages
 * are built from it by index, removal through the TextSelectionListener callback deletes from it,
 * and it is saved with the pending gallery file in the instance-state bundle. Next copies the list
 * into the session claim and validates it. For an ACC claim with fewer than two documents it warns
 * once before letting the host move to step 3.
 */
package nz.co.valdevan.mynib.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.activity.CameraActivity;
import nz.co.valdevan.mynib.activity.CameraXActivity;
import nz.co.valdevan.mynib.activity.ClaimDocumentPreview;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimDocument;
import nz.co.valdevan.mynib.enums.DocumentUploadStatus;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.ImageFileUtils;
import nz.co.valdevan.mynib.layout.CustomViewPager;
import nz.co.valdevan.mynib.validation.claim.ClaimValidator;
import nz.co.valdevan.mynib.validation.claim.ValidationResult;

public class ClaimStep2Fragment extends Fragment implements TextSelectionListener {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to choose the
     * matching handler.
     */
    private static final int CLAIM_DOCUMENT_REQUEST_CODE_CAMERA = 200;
    private static final int CLAIM_DOCUMENT_REQUEST_CODE_PICK_IMAGE = 201;
    private static final int CLAIM_DOCUMENT_REQUEST_CODE_PICK_PDF = 202;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String DOCUMENT_FILE_PATH_BUNDLE_KEY = "DOCUMENT_FILE_PATH";
    private static final String DOCUMENTS_BUNDLE_KEY = "Claim_documents";
    /**
     * Extra name under which the preview activity receives the photo path.
     */
    private static final String PHOTO_PATH_BUNDLE_KEY = "photo_path";

    /**
     * Backs the pager's count and pages; onCreateView may replace it with the claim's list or with
     * a list restored from saved state.
     */
    private List<ClaimDocument> documents = new ArrayList<>();
    private ClaimSummaryCallbacks listener;
    /**
     * File a gallery pick is written into: it is set in launchGallery, consumed and cleared by
     * handleCameraResult, and kept across recreation through the bundle.
     */
    private File pendingPhotoFile;
    private CustomViewPager photoPager;
    private PagerAdapter pagerAdapter;
    private Button nextButton;
    private Button cancelButton1;
    private Button cancelButton2;
    private RelativeLayout withoutDocumentsLayout;
    private ViewGroup withDocumentsLayout;
    private TextView addDocumentText;
    private TextView addAnotherDocumentText;
    private TextView previewMessage;
    private Claim claim;

    private TextView documentItem01;
    private TextView documentItem02;
    private TextView documentItem03;
    private boolean missingDocsWarned = false; // Whether we give a 2nd stage warning if fewer than minimum documents for ACC claim

    private void bindButtons(View view) {
        // Both add buttons open the same source dialog.
        LinearLayout addDocumentButton = (LinearLayout) view.findViewById(R.id.btn_add_claim_document);
        addDocumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddSourceDialog();
            }
        });

        LinearLayout anotherDocumentButton = (LinearLayout) view.findViewById(R.id.btn_add_another_document);
        anotherDocumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddSourceDialog();
            }
        });

        nextButton = (Button) view.findViewById(R.id.btn_claim_documents_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDocuments();
            }
        });

        // The two cancel buttons share one listener; they are read from fields, so bindViews must
        // run before this method.
        View.OnClickListener onCancelListener =    new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSummaryReady();
            }
        };

        cancelButton1.setOnClickListener(onCancelListener);
        cancelButton2.setOnClickListener(onCancelListener);
    }

    private void setupPager() {
        // The host must be a FragmentActivity, since its support fragment manager owns the page
        // fragments, or this cast throws.
        FragmentActivity activity = (FragmentActivity) getActivity();
        // Called from onCreateView and again from onResume; each call installs a fresh adapter
        // that reads the current documents field.
        pagerAdapter = new DocumentPagerAdapter(activity.getSupportFragmentManager());

        photoPager.setAdapter(pagerAdapter);
        photoPager.setClipToPadding(false);
        photoPager.setClipChildren(false);

        // Side padding of twice the offset, with clipping off, lets neighbouring pages show at the
        // edges; for example, a 20px offset gives 40px padding on each side and a 10px gap between
        // pages.
        int offset = (int) getResources().getDimension(R.dimen.view_pager_page_offset);

        photoPager.setPadding(offset * 2, 0, offset * 2, 0);
        photoPager.setPageMargin(offset / 2);
        // Earlier page listeners are removed so repeated setup does not stack them.
        photoPager.clearOnPageChangeListeners();
        // As the user swipes, the preview hint is hidden on PDF pages and shown on image pages.
        photoPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                if (documents.get(position).isPDF()) {
                    previewMessage.setVisibility(View.GONE);
                } else {
                    previewMessage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void bindViews(View view) {
        withoutDocumentsLayout = (RelativeLayout) view.findViewById(R.id.claim_step2_without_documents);
        withDocumentsLayout = (ViewGroup) view.findViewById(R.id.claim_step2_with_documents);
        addDocumentText = (TextView) view.findViewById(R.id.btn_add_claim_document_text);
        addAnotherDocumentText = (TextView) view.findViewById(R.id.btn_add_another_document_text);
        documentItem01 = (TextView) view.findViewById(R.id.add_document_item_01);
        documentItem02 = (TextView) view.findViewById(R.id.add_document_item_02);
        documentItem03 = (TextView) view.findViewById(R.id.add_document_item_03);
        photoPager = (CustomViewPager) view.findViewById(R.id.claim_photos_viewPager);
        cancelButton1 = (Button) view.findViewById(R.id.btn_cancel_1);
        cancelButton2 = (Button) view.findViewById(R.id.btn_cancel_2);
        previewMessage = (TextView) view.findViewById(R.id.txt_preview_message);
    }

    private void handleCameraResult(Intent intent) {
        // Handles a gallery pick: the chosen image is decoded from the returned URI, written into
        // pendingPhotoFile, and that file is added as a document. Without a pending file, or if
        // any step throws, a retry alert is shown and thrown exceptions are recorded to
        // Crashlytics.
        if (null != pendingPhotoFile) {
            ContentResolver cr = getActivity().getContentResolver();
            // Builds a content URI for the pending file through the FileProvider authority
            // (package name plus ".provider") and notifies observers of a change to it.
            Uri uri = FileProvider.getUriForFile(getActivity(),
                    getActivity().getApplicationContext().getPackageName() + ".provider", pendingPhotoFile);

            cr.notifyChange(uri, null);

            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, intent.getData());

                ImageFileUtils.saveBitmap(bitmap, pendingPhotoFile.getPath());

                addPhoto(pendingPhotoFile);

                // Cleared only after success, so the same file is not added twice.
                pendingPhotoFile = null;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                AppUtils.createAlertDialog(getActivity(), "Failed to capture the image, please try again.", null).show();
            }
        } else {
            AppUtils.createAlertDialog(getActivity(), "Failed to capture the image, please try again.", null).show();
        }
    }

    private void requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        // Runtime permission requests exist only from API 23, so on older versions this does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestPermissions(permissions, requestCode);
        }
    }

    private void showAddSourceDialog() {
        AlertDialog.Builder dialog = AppUtils.createDialogBuilder(getActivity(), "Select Source", false, false);

        // Item order matters: positions 0, 1 and 2 map to camera, gallery and PDF in the switch
        // below.
        String[] items = new String[]{
                getString(R.string.btn_take_photo),
                getString(R.string.btn_choose_from_library),
                getString(R.string.btn_upload_pdf)
        };

        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                switch (which) {
                    case 0:
                        if (AppSession.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                            launchCamera();
                        } else {
                            // When a permission is missing, request codes 3, 4 and 5 let
                            // onRequestPermissionsResult resume the same action; the camera asks
                            // for camera and storage, but only camera is checked above.
                            requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                        }
                        break;
                    case 1:
                        if (AppSession.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            launchGallery();
                        } else {
                            requestPermissionsIfNeeded(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                        }
                        break;
                    case 2:
                        if (AppSession.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            launchPdfPicker();
                        } else {
                            requestPermissionsIfNeeded(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                        }
                        break;
                }
            }
        });

        AlertDialog alertDialog = dialog.create();

        alertDialog.show();
    }

    private void submitDocuments() {
        // Nothing happens without a session claim.
        Claim currentClaim = AppSession.getClaim(getActivity());

        if (currentClaim != null) {
            currentClaim.setDocuments(documents);

            ValidationResult result = ClaimValidator.validateDocuments(currentClaim, null);

            if (result.isValid()) {
                // A valid list for an ACC claim with fewer than two documents is held back once.
                // Example: an ACC claim with one document shows the alert on the first press; the
                // second press saves and moves to step 3 because missingDocsWarned stays true.
                if (currentClaim.getIsAcc() && (currentClaim.getDocuments().size() < 2) && !missingDocsWarned ) {
                    missingDocsWarned = true; // Now just tell what must include for next step
                    AppUtils.createAlertDialog(getActivity(), getString(R.string.minimum_acc_claim_documents), null).show();
                } else {
                    AppSession.saveClaim(getActivity(), currentClaim);

                    listener.onStep3Clicked();
                }
            }
        }
    }

    private void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The destination file is created before launching the picker; if creation returns null,
        // nothing is launched.
        pendingPhotoFile =  ImageFileUtils.createImageFile(getActivity());

        if (null != pendingPhotoFile) {
            // The file object is passed as the output extra; handleCameraResult later writes the
            // picked bitmap into it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoFile);
            startActivityForResult(intent, CLAIM_DOCUMENT_REQUEST_CODE_PICK_IMAGE);
        }
    }

    private void launchPdfPicker() {
        // Opens the storage access framework picker for openable documents, filtered to the PDF
        // MIME type.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("application/pdf");

        startActivityForResult(intent, CLAIM_DOCUMENT_REQUEST_CODE_PICK_PDF);
    }

    private void launchCamera() {
        Intent i;

        // Before Lollipop the legacy camera activity is used, otherwise the CameraX one; the
        // result is read in onActivityResult as a FILE_PATH extra.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            i = new Intent(getActivity(), CameraActivity.class);
        } else {
            i = new Intent(getActivity(), CameraXActivity.class);
        }

        startActivityForResult(i, CLAIM_DOCUMENT_REQUEST_CODE_CAMERA);
    }

    private void updateEmptyState(int numberOfDocuments) {
        // Swaps between the empty prompt and the pager layout so exactly one of them is visible.
        if (numberOfDocuments > 0) {
            withDocumentsLayout.setVisibility(View.VISIBLE);
            withoutDocumentsLayout.setVisibility(View.GONE);
        } else {
            withoutDocumentsLayout.setVisibility(View.VISIBLE);
            withDocumentsLayout.setVisibility(View.GONE);
        }
    }

    private void updatePreviewMessage() {
        // Shows the preview hint unless the current page is a PDF; with no documents the hint is
        // shown.
        if ((documents != null) && documents.size() > 0 && documents.get(photoPager.getCurrentItem()).isPDF()) {
            previewMessage.setVisibility(View.GONE);
        } else {
            previewMessage.setVisibility(View.VISIBLE);
        }
    }

    private void scrollToLastPage() {
        // Posted so the page change runs after the pager has handled notifyDataSetChanged; for
        // example, with 3 documents it moves to index 2.
        photoPager.post(new Runnable() {
            @Override public void run() {
                photoPager.setCurrentItem(documents.size() - 1, true);
            }
        });
    }

    private void addPhoto(File file) {
        // Appends the document, then refreshes the empty state and the pager before moving to the
        // new last page.
        ClaimDocument document = createDocument(file);

        documents.add(document);

        previewMessage.setVisibility(View.VISIBLE);

        updateEmptyState(documents.size());

        pagerAdapter.notifyDataSetChanged();

        scrollToLastPage();
    }

    private void applyTypefaces() {
        addDocumentText.setTypeface(App.lightTypeface);
        documentItem01.setTypeface(App.lightTypeface);
        documentItem02.setTypeface(App.lightTypeface);
        documentItem03.setTypeface(App.lightTypeface);
        addAnotherDocumentText.setTypeface(App.lightTypeface);
        nextButton.setTypeface(App.lightTypeface);
        cancelButton1.setTypeface(App.lightTypeface);
        cancelButton2.setTypeface(App.lightTypeface);
    }

    private ClaimDocument createDocument(File file) {
        // A file-based document records its path, its name as both filename and client reference,
        // its size in bytes, and NOT_UPLOADED status.
        ClaimDocument document = new ClaimDocument();
        document.setPhotoPath(file.getPath());
        document.setFilename(file.getName());
        document.setClientReference(file.getName());
        document.setFileSizeInBytes(file.length());
        document.setClaimDocumentStatus(DocumentUploadStatus.NOT_UPLOADED);

        return document;
    }

    /**
     * Reads the documents field on each call, so the page count follows the list after
     * notifyDataSetChanged.
     */
    private class DocumentPagerAdapter extends FragmentStatePagerAdapter {
        public DocumentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int i) {
            return createPageFragment(i);
        }

        @Override
        public int getCount() {
            return documents != null ? documents.size() : 0;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes the full width, with neighbours visible only through the pager
            // padding.
            return 1f;
        }

        // Always recreate pages so removed documents disappear
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    private androidx.fragment.app.Fragment createPageFragment(int i) {
        // Builds the page for the document at index i; PDF documents are flagged, and this
        // fragment is passed as the listener for page taps and removals.
        ClaimPhotoFragment fragment = new ClaimPhotoFragment();

        if (documents.get(i).isPDF()) {
            fragment.markAsPdf();
        }

        fragment.setDocument(documents.get(i), this);

        return fragment;
    }

    @Override
    public void onTextSelected(String photoLocation) {
        // Opens the full-screen preview activity for the given photo path.
        Intent intent = new Intent(getActivity(), ClaimDocumentPreview.class);
        intent.putExtra(PHOTO_PATH_BUNDLE_KEY, photoLocation);

        getActivity().startActivity(intent);
    }

    @Override
    public void onDocumentSelected(ClaimDocument document) {
        // Called from a page to remove its document. The pager then moves to the page before the
        // removed one, or stays at 0. Example: removing index 2 of 4 leaves 3 documents and
        // selects index 1; removing index 0 selects the new index 0.
        int position = documents.indexOf(document);

        documents.remove(position);

        updateEmptyState(documents.size());

        pagerAdapter.notifyDataSetChanged();

        if (documents.size() > 0) {
            // Move to the page before the removed one
            if (position > 0) {
                position--;
            }

            final int viewPagerPosition = position;

            photoPager.post(new Runnable() {
                @Override public void run() {
                    photoPager.setCurrentItem(viewPagerPosition, true);
                }
            });

            updatePreviewMessage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results by request code: gallery results go through handleCameraResult, camera
        // results carry a FILE_PATH extra, and PDF results become URI-based documents.
        switch (requestCode) {
            case CLAIM_DOCUMENT_REQUEST_CODE_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    handleCameraResult(data);
                }
                break;
            case CLAIM_DOCUMENT_REQUEST_CODE_CAMERA:
                if (resultCode == Activity.RESULT_OK && null != data) {
                    // The camera activity returns the saved file's path; a missing path adds
                    // nothing.
                    String filePath = data.getStringExtra("FILE_PATH");

                    if (filePath != null) {
                        File cameraFile = new File(filePath);

                        addPhoto(cameraFile);
                    }
                }
                break;
            case CLAIM_DOCUMENT_REQUEST_CODE_PICK_PDF:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    Cursor cursor = null;
                    String filename = null;
                    String uriPath = uri.toString();
                    File file = new File(uriPath);

                    // For content URIs the display name comes from the provider's OpenableColumns;
                    // for file URIs it is the last path segment; any other scheme leaves the name
                    // null.
                    if (uriPath.startsWith("content://")) {
                        try {
                            cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

                            if (cursor != null && cursor.moveToFirst()) {
                                filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            }
                        } finally {
                            // The cursor is closed even if the query or the read throws.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else if (uriPath.startsWith("file://")) {
                        filename = file.getName();
                    }

                    // PDFs are stored by URI, without a local path or file size.
                    ClaimDocument document = new ClaimDocument();
                    document.setPDF(true);
                    document.setUri(uri.toString());
                    document.setFilename(filename);
                    document.setClientReference(filename);
                    document.setClaimDocumentStatus(DocumentUploadStatus.NOT_UPLOADED);

                    documents.add(document);

                    // PDF pages show no preview hint.
                    previewMessage.setVisibility(View.GONE);

                    updateEmptyState(documents.size());

                    pagerAdapter.notifyDataSetChanged();

                    scrollToLastPage();
                }

                break;
        }
    }

    public ClaimStep2Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the listener is kept; the toolbar host is used once to set the title. Both casts
        // require the host to implement these interfaces.
        listener = (ClaimSummaryCallbacks) getActivity();

        HostCallbacks toolbarHost = (HostCallbacks) activity;

        AppSession.trackEvent(R.string.category_create_claim, R.string.action_step_2, getActivity());

        if (null != toolbarHost) {
            toolbarHost.setTitle(activity.getString(R.string.claim_step_2_title));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_claim_step_2, container, false);
        // Stays 0 unless the session claim already holds a document list.
        int documentCount = 0;

        claim = AppSession.getClaim(getActivity());

        // Views are bound before buttons and typefaces, since both use the bound fields.
        bindViews(view);
        bindButtons(view);
        applyTypefaces();

        if (null != claim) {
            if (claim.getDocuments() != null) {
                documentCount = claim.getDocuments().size();
                documents = claim.getDocuments();
            }

            // The second checklist item is hidden only when the claim is explicitly non-ACC; null
            // leaves it showing.
            if ((claim.getIsAcc() != null) && !claim.getIsAcc()) {
                documentItem02.setVisibility(View.GONE);
            }
        }

        setupPager();
        updateEmptyState(documentCount);

        // Saved state overrides the claim's list. Restoring after setupPager still takes effect,
        // because the adapter reads the documents field on every count.
        if (savedInstanceState != null) {
            pendingPhotoFile = (File)savedInstanceState.getSerializable(DOCUMENT_FILE_PATH_BUNDLE_KEY);
            documents = (List)savedInstanceState.getSerializable(DOCUMENTS_BUNDLE_KEY);
            updateEmptyState(documents.size());
        }

        updatePreviewMessage();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, which is the first permission requested; codes
        // 3, 4 and 5 resume the camera, gallery or PDF picker respectively.
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            if (requestCode == 3) {
                launchCamera();
            } else if (requestCode == 4) {
                launchGallery();
            } else if (requestCode == 5) {
                launchPdfPicker();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pager is rebuilt on each resume with a new adapter bound to the current list.
        setupPager();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saves the pending gallery file and the whole document list; the cast requires the list
        // in use to be Serializable.
        bundle.putSerializable(DOCUMENT_FILE_PATH_BUNDLE_KEY, pendingPhotoFile);
        bundle.putSerializable(DOCUMENTS_BUNDLE_KEY, (Serializable)documents);
    }

}
