package nz.co.valdevan.mynib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.AuthWebViewClient;

/**
 * Fragment to show a web form in a WebView
 */
public class BaseWebFormFragment extends Fragment implements AuthWebViewClient.AuthCallback {

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // STATIC FINALS
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private static final String logTag = BaseWebFormFragment.class.toString();

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // PROPERTIES
  ////////////////////////////////////////////////////////////////////////////////////////////////

  // Views
  protected View rootView;
  protected WebView webView;
  private ProgressDialog progressDialog;

  // Properties
  protected String url;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Attach our Views
   */
  private void bindViews(View view) {
    webView = (WebView) view.findViewById(R.id.webView_form);
  }

  /**
   * Load the form URL into the WebView, if one is set
   */
  private void loadForm() {

    // Subclasses set url here. The base version leaves it null, so no page loads and no progress
    // dialog is created.
    prepareUrl();

    if (url != null) {

      // Prepare progress dialog
      progressDialog = AppUtils.createProgressDialog(getActivity());
      // The dialog stays up until dismissProgress runs. Nothing else in this class dismisses it.
      progressDialog.show();

      // Load page
      webView.getSettings().setJavaScriptEnabled(true);
      // This fragment is the client's AuthCallback, so redirects come back through onRedirect and
      // progress ends through dismissProgress.
      webView.setWebViewClient(new AuthWebViewClient(this));
      webView.loadUrl(url);
    }
  }

  /**
   * Handle the redirect
   *
   * @param urlString
   */
  private void handleRedirect(String urlString) {

    String authCode = null;

    try {
      Uri uri = Uri.parse(urlString);
      // getQueryParameter gives null when the URL has no "code" parameter. onAuthCode is still
      // called in that case, so overrides must accept null.
      authCode = uri.getQueryParameter("code");

      onAuthCode(authCode);
    } catch (Exception e) {
      // Failures from parsing or from a subclass's onAuthCode are recorded here and go no further.
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // INTERFACE METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onAuthResult(int errorCode, String description, String failingUrl) {

  }

  /**
   * This is final so subclasses cannot skip the dismissal. The null check covers calls made when
   * loadForm never created a dialog, such as when url stayed null.
   */
  @Override
  public final void dismissProgress() {

    if (progressDialog !=null) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onRedirect(String urlString) {
    handleRedirect(urlString);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // PROTECTED METHODS (for child class overrides)
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Set the url variable to the page to load: none here (overridden by a child class)
   */
  protected void prepareUrl() {
    // The base class has no form of its own, so loadForm does nothing until a subclass overrides
    // this.
    url = null;
  }

  /**
   * Can be overridden by the child class, and handles the event when we receive a successful AuthCode
   *
   * Override this method to handle events when the submitted form is accepted
   *
   * @param authCode
   */
  protected void onAuthCode(String authCode) {
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // OVERRIDDEN METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout
    rootView = inflater.inflate(R.layout.fragment_web_form, container, false);

    // Attach our Views
    bindViews(rootView);

    // Load the form, into the WebView
    loadForm();

    // Log analytics events
    AppSession.trackEvent(R.string.category_authentication, R.string.action_login_start, getActivity());

    return rootView;
  }

}
