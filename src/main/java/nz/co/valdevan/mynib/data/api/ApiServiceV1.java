/*
 * Wraps the app's HTTP calls to its auth, API and update servers and reports each result to an
 * IApiResponseListener or IDocumentDownloadListener. Most fetch methods build an IApiServiceV1
 * through ApiServiceFactory. They aim it either at a fixed base URL from App or at a link taken
 * from a policy or claim fetched earlier, wrapped in FollowLinkEndpoint. The Call then goes to
 * CallExecutor with a string tag that tells the listener which result arrived. Downloads and
 * uploads each run on their own AsyncTask, which does the I/O in doInBackground and calls the
 * listener from onPostExecute or onProgressUpdate. Uploads skip Retrofit and post a multipart body
 * through OkHttp directly.
 */
package nz.co.valdevan.mynib.data.api;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.data.api.model.ClaimAPI;
import nz.co.valdevan.mynib.data.api.model.ClaimCompactAPI;
import nz.co.valdevan.mynib.data.model.BaseDocument;
import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.data.model.ClaimBundle;
import nz.co.valdevan.mynib.data.model.ClaimCommunication;
import nz.co.valdevan.mynib.data.model.ClaimDocument;
import nz.co.valdevan.mynib.data.model.HealthClaim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.MultipartFileInfo;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.OAuthTokenRequest;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.PolicyDocument;
import nz.co.valdevan.mynib.data.model.PreApprovedClaim;
import nz.co.valdevan.mynib.data.model.ServiceUrl;
import nz.co.valdevan.mynib.data.model.UpdateCheck;
import nz.co.valdevan.mynib.data.repo.IApiResponseListener;
import nz.co.valdevan.mynib.data.repo.IDocumentDownloadListener;
import nz.co.valdevan.mynib.enums.ApiErrorType;
import nz.co.valdevan.mynib.util.DocumentFiles;

import retrofit2.Call;

/**
 * Lazily created singleton with no per-call state: every method builds a fresh service, call or
 * task from its arguments.
 */
public class ApiServiceV1 {
    private static final String LOG_TAG = ApiServiceV1.class.getSimpleName();

    private static ApiServiceV1 instance;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static ApiServiceV1 getInstance() {

        if (instance == null)
            instance = new ApiServiceV1();

        return instance;
    }

    public void requestToken(final IApiResponseListener listener, OAuthTokenRequest tokenRequest, Context context) {
        final ApiResponseV1 apiResponse = new ApiResponseV1();
        // No token exists yet, so the service is built against App.authBaseUrl with a null token.
        IApiServiceV1 apiService = ApiServiceFactory.createService(IApiServiceV1.class, App.authBaseUrl, null, context);
        // asMap() becomes the form fields of the POST, through @FieldMap on requestAccessToken.
        Call tokenCall = apiService.requestAccessToken(tokenRequest.asMap());
        // The tag is Class.toString(), so the listener sees "class
        // nz.co.valdevan.mynib.data.model.OAuthToken" and must compare against that exact string.
        CallExecutor.getInstance().execute(tokenCall, listener, apiResponse, OAuthToken.class.toString(), null);
    }

    public void fetchPerson(final IApiResponseListener listener, OAuthToken token, Context context) {
        ApiResponseV1<Person> response = new ApiResponseV1<>();
        // getPerson's path "/me" starts with a slash, so Retrofit resolves it against the host
        // root of App.apiBaseUrl and drops any path the base URL has.
        IApiServiceV1 apiService = ApiServiceFactory.createService(IApiServiceV1.class, App.apiBaseUrl, token, context);
        Call<Person> call = apiService.getPerson();

        CallExecutor.getInstance().execute(call, listener, response, Person.class.toString(), null);
    }

    public void fetchServiceUrls(final IApiResponseListener listener, HealthPolicy policy, OAuthToken token, Context context) {
        ApiResponseV1<List<ServiceUrl>> response = new ApiResponseV1<>();
        // The services link comes from the policy's claim info, so both policy and getClaimInfo()
        // must be non-null or a NullPointerException is thrown before any request is made. The "."
        // path on listServiceUrls sends the GET to that link.
        IApiServiceV1 apiService = ApiServiceFactory.createServiceForEndpoint(IApiServiceV1.class, new FollowLinkEndpoint(policy.getClaimInfo().getServicesUrl()), token, context);
        Call<List<ServiceUrl>> call = apiService.listServiceUrls();
        CallExecutor.getInstance().execute(call, listener, response, ServiceUrl.class.toString(), null);
    }

    public void fetchPolicy(final IApiResponseListener listener, HealthPolicy policy, OAuthToken token, Context context) {
        ApiResponseV1<HealthPolicy> response = new ApiResponseV1<>();
        FollowLinkEndpoint followLinkEndpoint = new FollowLinkEndpoint();
        // Unlike the other policy fetches, a null policy is accepted here; the endpoint is then
        // built without setUrl being called.
        if (policy != null)
            followLinkEndpoint.setUrl(policy.getSelfUrl());

        IApiServiceV1 apiService = ApiServiceFactory.createServiceForEndpoint(IApiServiceV1.class, followLinkEndpoint, token, context);
        Call<HealthPolicy> call = apiService.getHealthPolicy();
        CallExecutor.getInstance().execute(call, listener, response, HealthPolicy.class.toString(), null);
    }

    public void fetchPreApprovedClaims(final IApiResponseListener listener, HealthPolicy policy, OAuthToken token, Context context) {
        ApiResponseV1<List<PreApprovedClaim>> response = new ApiResponseV1<>();
        // Pre-approvals are found through the policy's claim-info link, so the same non-null
        // preconditions as fetchServiceUrls apply.
        IApiServiceV1 apiService = ApiServiceFactory.createServiceForEndpoint(IApiServiceV1.class, new FollowLinkEndpoint(policy.getClaimInfo().getFindPreApprovalsUrl()), token, context);
        Call<List<PreApprovedClaim>> call = apiService.listPreApprovedClaims();
        CallExecutor.getInstance().execute(call, listener, response, PreApprovedClaim.class.toString(), null);
    }

    public void fetchClaim(IApiResponseListener listener, HealthClaim claim, OAuthToken token, Context context) {
        ApiResponseV1<HealthClaim> response = new ApiResponseV1<>();
        // Re-fetches a claim from its own self link, and the result is tagged with the plain
        // HealthClaim tag.
        IApiServiceV1 apiService = ApiServiceFactory.createServiceForEndpoint(IApiServiceV1.class, new FollowLinkEndpoint(claim.getSelfUrl()), token, context);
        Call<HealthClaim> call = apiService.getClaim();
        CallExecutor.getInstance().execute(call, listener, response, HealthClaim.class.toString(), null);
    }

    public void fetchRecentClaims(IApiResponseListener listener, HealthPolicy policy, OAuthToken token, Context context) {
        ApiResponseV1<List<HealthClaim>> response = new ApiResponseV1<>();
        IApiServiceV1 apiService = ApiServiceFactory.createServiceForEndpoint(IApiServiceV1.class, new FollowLinkEndpoint(policy.getClaimInfo().getFindRecentUrl()), token, context);
        Call<List<HealthClaim>> call = apiService.listRecentClaims();
        // The "List" prefix keeps this tag apart from fetchClaim's tag, for example "Listclass
        // nz.co.valdevan.mynib.data.model.HealthClaim" against "class
        // nz.co.valdevan.mynib.data.model.HealthClaim".
        CallExecutor.getInstance().execute(call, listener, response, "List" + HealthClaim.class.toString(), null);
    }

    public void fetchClaimCommunications(IApiResponseListener listener, HealthClaim claim, OAuthToken token, Context context) {
        ApiResponseV1<List<ClaimCommunication>> response = new ApiResponseV1<>();
        IApiServiceV1 apiService = ApiServiceFactory.createServiceForEndpoint(IApiServiceV1.class, new FollowLinkEndpoint(claim.getClaimCommunicationsUrl()), token, context);
        Call<List<ClaimCommunication>> call = apiService.listClaimCommunications();
        // Hands the claim to CallExecutor as the final argument, where every other fetch passes
        // null.
        CallExecutor.getInstance().execute(call, listener, response, ClaimCommunication.class.toString(), claim);
    }

    public void fetchPolicyDocuments(IApiResponseListener listener, HealthPolicy policy, OAuthToken token, Context context) {
        ApiResponseV1<List<PolicyDocument>> response = new ApiResponseV1<>();
        IApiServiceV1 apiService = ApiServiceFactory.createServiceForEndpoint(IApiServiceV1.class, new FollowLinkEndpoint(policy.getDocumentationUrl()), token, context);
        Call<List<PolicyDocument>> call = apiService.listPolicyDocuments();
        // Tagged with the same "List" prefix, so a listener has to match "Listclass
        // nz.co.valdevan.mynib.data.model.PolicyDocument".
        CallExecutor.getInstance().execute(call, listener, response, "List" + PolicyDocument.class.toString(), null);
    }

    /**
     * Static, unlike the other calls. It streams the document's content URL into a local file on a
     * background thread, reports progress as it goes and reports the outcome once.
     */
    public static void downloadDocument(final IDocumentDownloadListener listener, final BaseDocument document, final Object tag, OAuthToken token, final Context context) {
        new AsyncTask<Void, Integer, File>() {
            @Override
            protected File doInBackground(Void... params) {
                String urlString = document.getContentUrl();
                // The local name is derived from the content URL together with the content type.
                String filename = DocumentFiles.getFileName(document.getContentUrl(), document.getContentType());
                // Create file to hold download.
                File file = DocumentFiles.getFile(context, filename);
                // A null file skips the download, and onPostExecute reports "Download failed.".
                if (file == null)
                    return null;
                // If file exists, delete it
                try {
                    // Any copy left from an earlier download is removed first, so the new bytes
                    // never land on top of old content.
                    if (file.exists()) {
                        Log.d(LOG_TAG, "File found in cache, So deleting it");
                        file.delete();
                    }
                    // Create new file
                    if (file.createNewFile()) {
                        Log.d(LOG_TAG, "File download initiated");
                        FileOutputStream fileOutputStream = null;
                        try {
                            URL httpUrl = new URL(urlString);
                            // The plain connection carries the same Accept, version "1" and
                            // Authorization headers as applyHeaders sets.
                            HttpURLConnection connection = applyHeaders((HttpURLConnection) httpUrl.openConnection(), token);
                            connection.connect();
                            InputStream is = connection.getInputStream();
                            fileOutputStream = new FileOutputStream(file);

                            // HttpURLConnection returns -1 when the server sends no length, and
                            // that -1 is then passed on as the length in every progress update.
                            int contentLength = connection.getContentLength();
                            // A 1 MiB buffer holds 1,048,576 bytes per read at most.
                            int buffersize = 1024*1024;
                            byte[] buffer = new byte[buffersize];
                            int bytesread = 0;
                            int totalRead = 0;

                            // If each read fills the buffer, a 3,000,000-byte body publishes
                            // (3000000, 1048576), (3000000, 2097152) and then (3000000, 3000000).
                            while ((bytesread = is.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, bytesread);
                                totalRead += bytesread;
                                publishProgress(contentLength, totalRead);
                            }
                            fileOutputStream.close();
                            is.close();
                            connection.disconnect();

                        } catch (FileNotFoundException e) {
                            // The file is still handed back when the remote resource is not found
                            e.printStackTrace();
                        } finally {
                            if (fileOutputStream != null)
                                fileOutputStream.close();
                        }
                        return file;
                    }
                } catch (IOException e) {
                    Log.d(LOG_TAG, "ERROR downloading file: " + e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                // Runs on the main thread and calls onDownloadComplete or onDownloadFailed, always
                // passing back the original document and tag.
                if (file != null) {
                    listener.onDownloadComplete(file, document, tag);
                }
                else
                    listener.onDownloadFailed("Download failed.", document, tag);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (listener != null) {
                    // The index order matches publishProgress(contentLength, totalRead): length
                    // first, then bytes read so far.
                    int length = values[0];
                    int read = values[1];
                    listener.onDownloadProgress(length, read, tag);
                }
            }
        }.execute();
    }

    /**
     * Sets the headers in place and returns the same connection, so it can wrap openConnection
     * inline. The version header is "1" here and "2" for uploads.
     */
    private static HttpURLConnection applyHeaders(HttpURLConnection connection, OAuthToken token) {
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-NibNZ-Version", "1");
        if (token != null)
            connection.setRequestProperty("Authorization", token.getTokenType() + " " + token.getAccessToken());
        return connection;
    }

    public void checkAppUpdate(IApiResponseListener listener, Context context, int versionCode) {
        ApiResponseV1<UpdateCheck> response = new ApiResponseV1<>();
        // Update checks go to App.updateBaseUrl with no token.
        IApiServiceV1 apiService = ApiServiceFactory.createService(IApiServiceV1.class, App.updateBaseUrl, null, context);
        // The version code fills the {app_version} path segment, so 42 requests
        // "/AppUpdateStatus/Android/42".
        Call<UpdateCheck> call = apiService.getAppUpdateStatus(versionCode);
        CallExecutor.getInstance().execute(call, listener, response, UpdateCheck.class.toString(), null);
    }

    /**
     * Encodes a claim document as Base64 on a background thread, posts it to the bundle's
     * upload-more link and returns the updated ClaimBundle.
     */
    public void uploadClaimDocument(final IApiResponseListener listener, final Context context, final OAuthToken token, final ClaimDocument document, final ClaimBundle claimBundle) {
        new AsyncTask<Void, Void, ApiResponseV1<ClaimBundle>>() {

            @Override
            protected ApiResponseV1<ClaimBundle> doInBackground(Void... voids) {
                ApiResponseV1<ClaimBundle> response = new ApiResponseV1<>();
                try {
                    String fileContent;
                    // PDFs are read byte for byte through the ContentResolver from their URI.
                    // Photos are decoded from their file path and re-encoded as JPEG at quality
                    // 100.
                    if (document.isPDF()) {
                        ContentResolver contentResolver = context.getContentResolver();
                        Uri uri = Uri.parse(document.getUri());
                        InputStream inputStream = contentResolver.openInputStream(uri);
                        // Base64.DEFAULT inserts line breaks every 76 characters, and the text is
                        // sent with those breaks.
                        fileContent = Base64.encodeToString(readStream(inputStream), Base64.DEFAULT);
                        inputStream.close();
                    }
                    else {
                        Bitmap bm = BitmapFactory.decodeFile(document.getPhotoPath());
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                        byte[] byteArray = bao.toByteArray();
                        fileContent = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    }
                    MultipartFileInfo fileInfo = new MultipartFileInfo(document.getFilename(), document.getClientReference());

                    Response uploadResponse = sendUploadRequest(token, fileInfo, fileContent, claimBundle.getUploadMoreUrl(), context, document.isPDF());

                    if (uploadResponse.isSuccessful()) {
                        // The body is read once as text and parsed with Gson into a ClaimBundle.
                        String body = uploadResponse.body().string();
                        ClaimBundle cb = new Gson().fromJson(body, ClaimBundle.class);
                        response.setSuccessful(true);
                        response.setData(cb);
                    }
                    else {
                        // On a non-2xx status the raw error body becomes the message, and then
                        // ResponseHandler receives both the response and this ApiResponseV1.
                        response.setMessage(uploadResponse.body().string());
                        ResponseHandler.getInstance().handleErrorResponse(uploadResponse, response);
                    }
                } catch (Exception exc) {
                    // Any exception from reading, decoding, encoding or the network is reported
                    // the same way: the exception's message, an unsuccessful result and a
                    // NO_CONNECTION error with code 0.
                    response.setMessage(exc.getLocalizedMessage());
                    response.setSuccessful(false);
                    response.setError(new ExtendedRetrofitError(0, ApiErrorType.NO_CONNECTION));
                }

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponseV1<ClaimBundle> response) {
                // On success the uploaded document goes back as the third argument, so the
                // listener can match the returned bundle to its document.
                if (response.isSuccessful())
                    listener.onApiSuccess(response.getData(), ClaimBundle.class.toString(), document);
                else
                    listener.onApiError(response, ClaimBundle.class.toString());
            }
        }.execute();
    }

    /**
     * Runs the same encode-and-post steps as uploadClaimDocument, but posts to the policy's
     * claim-info attachments link. The reply is still parsed as a ClaimBundle.
     */
    public void uploadPolicyAttachment(final IApiResponseListener listener, final HealthPolicy policy, final ClaimDocument document, final OAuthToken token, final Context context) {
        new AsyncTask<Void, Void, ApiResponseV1<ClaimBundle>>() {

            @Override
            protected ApiResponseV1<ClaimBundle> doInBackground(Void... voids) {
                ApiResponseV1<ClaimBundle> response = new ApiResponseV1<>();
                try {
                    String fileContent;
                    if (document.isPDF()) {
                        ContentResolver contentResolver = context.getContentResolver();
                        Uri uri = Uri.parse(document.getUri());
                        InputStream inputStream = contentResolver.openInputStream(uri);
                        fileContent = Base64.encodeToString(readStream(inputStream), Base64.DEFAULT);
                        inputStream.close();
                    }
                    else {
                        Bitmap bm = BitmapFactory.decodeFile(document.getPhotoPath());
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bao);
                        byte[] byteArray = bao.toByteArray();
                        fileContent = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    }
                    MultipartFileInfo fileInfo = new MultipartFileInfo(document.getFilename(), document.getClientReference());

                    Response uploadResponse = sendUploadRequest(token, fileInfo, fileContent, policy.getClaimInfo().getAttachmentsUrl(), context, document.isPDF());

                    if (uploadResponse.isSuccessful()) {
                        String body = uploadResponse.body().string();
                        ClaimBundle cb = new Gson().fromJson(body, ClaimBundle.class);
                        response.setSuccessful(true);
                        response.setData(cb);
                    }
                    else {
                        response.setMessage(uploadResponse.body().string());
                        ResponseHandler.getInstance().handleErrorResponse(uploadResponse, response);
                    }
                } catch (Exception exc) {
                    response.setMessage(exc.getLocalizedMessage());
                    response.setSuccessful(false);
                    response.setError(new ExtendedRetrofitError(0, ApiErrorType.NO_CONNECTION));
                }

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponseV1<ClaimBundle> response) {
                if (response.isSuccessful())
                    listener.onApiSuccess(response.getData(), ClaimBundle.class.toString(), document);
                else
                    listener.onApiError(response, ClaimBundle.class.toString());
            }
        }.execute();
    }

    // Sends a multipart request with the JSON file info and the Base64 file content, synchronously.
    private Response sendUploadRequest(OAuthToken token, MultipartFileInfo fileInfo, String fileContent, String uploadUrl, Context context, boolean isPDF) throws IOException {
        OkHttpClient client = ApiServiceFactory.createHttpClient(context);
        Gson gson = new Gson();
        String jsonFileInfo = gson.toJson(fileInfo);
        // Parts default to image/jpeg and become application/pdf only for PDFs.
        MediaType mediaTypeFile = MediaType.parse("image/jpeg");
        if (isPDF)
            mediaTypeFile = MediaType.parse("application/pdf");
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"json\""),
                RequestBody.create(jsonFileInfo, MediaType.parse("application/json")));
        // PDF content also goes in the part named "photo", alongside the "json" part that holds
        // the file info.
        multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"photo\""),
                RequestBody.create(fileContent, mediaTypeFile));
        MultipartBody requestBody = multipartBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        // Calls methods on the token, so a null token throws here. Both callers catch that and
        // report it as a NO_CONNECTION error.
        requestBuilder.addHeader("Authorization", token.getTokenType() + " " + token.getAccessToken());
        requestBuilder.addHeader("X-NibNZ-Version", "2");
        requestBuilder.url(uploadUrl);
        requestBuilder.post(requestBody);
        Request actualRequest = requestBuilder.build();
        // execute() blocks until the response arrives, which is why both callers invoke this only
        // from doInBackground.
        return client.newCall(actualRequest).execute();
    }

    /**
     * Converts the Claim into a ClaimAPI body and POSTs it to the claim-forms link of the claim's
     * own policy. The reply is tagged as ClaimCompactAPI.
     */
    public void submitClaim(IApiResponseListener listener, Context context, OAuthToken token, Claim claim) {
        ApiResponseV1<ClaimCompactAPI> response = new ApiResponseV1<>();
        ClaimAPI claimRequest = new ClaimAPI(claim);
        IApiServiceV1 apiService = ApiServiceFactory.createServiceForEndpoint(IApiServiceV1.class, new FollowLinkEndpoint(claim.getHealthPolicy().getClaimInfo().getClaimFormsUrl()), token, context);
        Call call = apiService.submitClaimRequest(claimRequest);
        CallExecutor.getInstance().execute(call, listener, response, ClaimCompactAPI.class.toString(), null);
    }

    /**
     * Copies the whole stream into memory in 1 KiB chunks until read returns -1. An empty stream
     * yields an empty array, and the caller closes the stream.
     */
    private byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int count;
        while ((count = in.read(buf)) != -1) {
            bos.write(buf, 0, count);
        }
        return bos.toByteArray();
    }
}
