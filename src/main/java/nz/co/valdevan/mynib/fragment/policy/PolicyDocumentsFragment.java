/*
 * Lists the documents of the selected policy and opens one when tapped: HTML by its URL, PDFs
 * after a download to local storage. When PolicyActivity delivers a policy with a documentation
 * URL, requestDocuments asks PolicyDocumentRepo for the list. Loading is shown through the host's
 * LoadingListener until onApiSuccess or onApiError clears it. Tapping a PDF records selectedIndex,
 * asks for storage permission if needed, and downloads with the list index as download state. The
 * progress, completion and failure callbacks use that index to update the document's downloaded
 * percentage, where 100 means the file can be opened from disk.
 */
package nz.co.valdevan.mynib.fragment.policy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.activity.PolicyActivity;
import nz.co.valdevan.mynib.adapter.PolicyDocumentAdapter;
import nz.co.valdevan.mynib.data.api.ApiResponseV1;
import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.api.ExtendedRetrofitError;
import nz.co.valdevan.mynib.data.model.BaseDocument;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.PolicyDocument;
import nz.co.valdevan.mynib.data.repo.IApiResponseListener;
import nz.co.valdevan.mynib.data.repo.IDocumentDownloadListener;
import nz.co.valdevan.mynib.data.repo.PolicyDocumentRepo;
import nz.co.valdevan.mynib.enums.ContentType;
import nz.co.valdevan.mynib.fragment.LoadingListener;
import nz.co.valdevan.mynib.util.ApiErrorDialogs;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.DocumentFiles;
import nz.co.valdevan.mynib.util.TokenStore;
import nz.co.valdevan.mynib.validation.RefundUtils;

public class PolicyDocumentsFragment extends Fragment
        implements IApiResponseListener, IDocumentDownloadListener, PolicyActivity.PolicyListener {

    /*
    Constants
     */

    private static final String logTag = PolicyDocumentsFragment.class.toString();

    /*
    Properties
     */

    private LoadingListener progressHost;

    /*
    UI
    */

    private TextView headerView;
    private TextView noDocumentsTextView;
    private ListView documentList;
    private LinearLayout noDocumentsLayout;
    private LinearLayout documentsPresentLayout;

    /*
    Data
     */

    private PolicyDocumentAdapter adapter;
    /**
     * This list is shared with the adapter and refilled in place, so the adapter always sees its
     * current contents.
     */
    private List<PolicyDocument> documents;

    /**
     * Position of the last tapped item. It is kept in a field because the permission result
     * arrives later in a separate callback, which has to know which document to download.
     */
    private int selectedIndex;

    /*
    Lifecycle
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement LoadingListener, or this cast throws
        // ClassCastException.
        progressHost = (LoadingListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get view references
        View rootView = inflater.inflate(R.layout.fragment_policy_documents, container, false);

        bindViews(rootView);

        setupAdapter();

        ((PolicyActivity) getActivity()).addPolicyListener(this);

        return rootView;
    }

    @Override
    public void applyPolicy(HealthPolicy policy) {
        // Policies without a documentation URL trigger no request, so the list keeps whatever it
        // showed before.
        if (policy != null && policy.getDocumentationUrl() != null) {
            requestDocuments();
        }
    }

    /*
    Setup
     */

    private void bindViews(View rootView) {
        headerView = rootView.findViewById(R.id.policy_documents_header);
        documentList = rootView.findViewById(R.id.policy_documents);
        noDocumentsLayout = rootView.findViewById(R.id.no_documents);
        documentsPresentLayout = rootView.findViewById(R.id.documents_present);
        noDocumentsTextView = rootView.findViewById(R.id.no_documents_text);

        headerView.setTypeface(App.lightTypeface);
        noDocumentsTextView.setTypeface(App.lightTypeface);
    }

    private void setupAdapter() {
        if (documents == null) documents = new ArrayList<>();
        adapter = new PolicyDocumentAdapter(getActivity(), documents);

        documentList.setAdapter(adapter);
        documentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                openDocument(position);
            }
        });
    }

    /*
    Actions
     */

    private void requestDocuments() {
        // The request uses the session's selected policy rather than the one passed to
        // applyPolicy. It is made only when that policy is a full resource; otherwise no loading
        // indicator appears.
        HealthPolicy healthPolicy = AppSession.getSelectedPolicy(getActivity());

        if (healthPolicy.getIsFullResource()) {

            Log.d(logTag, "Requesting /policy_documents");
            progressHost.setLoading(true);

            // The result comes back to this fragment through onApiSuccess or onApiError, and both
            // turn the loading indicator off.
            PolicyDocumentRepo.getInstance().fetchDocuments(getActivity(), this, healthPolicy);
        }
    }

    private void showDocuments(List<PolicyDocument> documents) {
        this.documents.clear();
        this.documents.addAll(documents);

        // An empty result switches to the no-documents layout; one or more entries show the list.
        if (this.documents.size() > 0) {
            noDocumentsLayout.setVisibility(View.GONE);
            documentsPresentLayout.setVisibility(View.VISIBLE);
        } else {
            noDocumentsLayout.setVisibility(View.VISIBLE);
            documentsPresentLayout.setVisibility(View.GONE);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void openDocument(int index) {
        PolicyDocument document = documents.get(index);
        BaseDocument baseDoc = document.getPolicyDocument();

        // if HTML, just open URL
        if (baseDoc.getContentType().equals(ContentType.TEXT_HTML.toString())) {
            // HTML content is opened by its URL and never downloaded.
            AppUtils.openUrl(getActivity(), baseDoc.getContentUrl());
        }

        // if PDF, check for permissions then download and open file
        else if (baseDoc.getContentType().equals(ContentType.APPLICATION_PDF.toString())) {
            // Content types other than HTML and PDF do nothing when tapped. Without write
            // permission the request uses code 1, and onRequestPermissionsResult resumes the
            // download.
            if (!AppSession.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            } else {
                downloadSelectedDocument();
            }
        }
    }

    private void downloadSelectedDocument() {
        PolicyDocument document = documents.get(selectedIndex);
        BaseDocument baseDoc = document.getPolicyDocument();

        // already downloaded, open the local file
        if (baseDoc.getDownloadedPercentage() == 100) {
            // The local file is found by a name built from the content URL and content type. If
            // getFile returns null, nothing opens.
            File file = DocumentFiles.getFile(getActivity(),           DocumentFiles.getFileName(baseDoc.getContentUrl(), baseDoc.getContentType()));

            if (file != null) {
                AppUtils.openFile(getActivity(), file);
            }
        }

        // it isn't downloaded yet, download it
        else {
            // mark as in progress
            updateDownloadProgress(selectedIndex, 1);

            // An OAuth token is attached only when the document is marked protected.
            OAuthToken token = document.getPolicyDocument().getIsProtected() ? TokenStore.getToken(getActivity()) : null;

            // selectedIndex is passed as the download state, and each download callback gets it
            // back to find the matching list item.
            ApiServiceV1.downloadDocument(this, baseDoc, selectedIndex, token, getActivity());
        }
    }

    private void updateDownloadProgress(int index, int percentage) {
        PolicyDocument document = documents.get(index);
        BaseDocument baseDoc = document.getPolicyDocument();

        baseDoc.setDownloadedPercentage(percentage);

        refreshDocument(document);
    }

    private void refreshDocument(PolicyDocument document) {
        // indexOf depends on PolicyDocument equality. The same object is set back at its index and
        // the adapter redraws it; a document no longer in the list is skipped.
        int index = documents.indexOf(document);

        if (index >= 0) {
            documents.set(index, document);
            adapter.notifyDataSetChanged();
        }
    }

    /*
    Events
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // we are dealing with a single permission result
        if (grantResults.length > 0) {
            // Only the first result is checked, and only request code 1, the storage request from
            // openDocument, restarts the download of selectedIndex.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1) {
                    downloadSelectedDocument();
                }
            }
        }
    }

    /*
    API
     */

    @Override
    public void onApiSuccess(Object response, String requestTag, Object requestBody) {
        progressHost.setLoading(false);

        // Only the document list request is handled; its tag is "List" followed by
        // PolicyDocument's Class.toString(). The raw list goes through
        // RefundUtils.filterPolicyDocuments before it is shown.
        if (requestTag.equals("List" + PolicyDocument.class.toString())) {
            Log.d(logTag, "Received /policy_documents");
            showDocuments(RefundUtils.filterPolicyDocuments((List) response));
        }

    }

    @Override
    public void onApiError(ApiResponseV1 apiResponse, String requestTag) {
        Log.e(logTag, "API responded with an error");

        progressHost.setLoading(false);

        ExtendedRetrofitError error = apiResponse.getError();
        AlertDialog.Builder builder = ApiErrorDialogs.buildErrorDialog(
                    getActivity(),
                    apiResponse.getErrorDetails(),
                    null);

        AlertDialog alertDialog;

        // Only a dialog from ApiErrorDialogs also empties the list, so the no-documents layout
        // shows. The generic dialogs below leave the list as it was. With neither a builder nor an
        // error, the method returns without any dialog.
        if (builder != null) {
            showDocuments(new ArrayList<>());

            alertDialog = builder.create();
        } else {
            if (error != null) {
                if (error.getStatusCode() == 500) {
                    // 500 base error
                    alertDialog = AppUtils.createAlertDialog(getActivity(),
                                                             getString(R.string.generic_500_message),
                                                             getString(R.string.generic_500_title));
                }
                else {
                    // any other api error
                    alertDialog = AppUtils.createAlertDialog(getActivity(),
                                                             getString(R.string.generic_api_error_message),
                                                             getString(R.string.generic_api_error_title));
                }
            } else return;
        }

        alertDialog.show();
    }

    @Override
    public void onDownloadProgress(long totalBytes, long bytesRead, Object downloadState) {
        if (downloadState instanceof Integer) {
            Integer index = (Integer) downloadState;
            PolicyDocument document = documents.get(index);
            long totalToDownload = document.getPolicyDocument().getFileSize();

            // Progress is measured against the document's own file size. Example: 512 bytes read
            // of a 2048-byte file gives floor(0.25 * 100) = 25.
            int percentage = (int) Math.floor(((double) bytesRead / totalToDownload) * 100);

            updateDownloadProgress(index, percentage);
        }
    }

    @Override
    public void onDownloadComplete(File file,
                                   BaseDocument document,
                                   Object downloadState) {
        if (downloadState instanceof Integer) {
            // Setting 100 marks the document as downloaded, so the next tap opens the local file
            // instead of downloading it again.
            updateDownloadProgress((int) downloadState, 100);
        }

        // Only PDFs are opened automatically once their download finishes.
        if (document.getContentType().equals(ContentType.APPLICATION_PDF.toString())) {

            AppUtils.openFile(getActivity(), file);
        }
    }

    @Override
    public void onDownloadFailed(String message,
                                 BaseDocument document,
                                 Object downloadState) {
        if (downloadState instanceof Integer) {
            // Resetting to 0 lets the next tap start a fresh download, since only 100 counts as
            // downloaded.
            updateDownloadProgress((int) downloadState, 0);
        }
    }
}
