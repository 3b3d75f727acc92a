/*
 * Builds the authorization URL for an OAuth code request and forwards the received code and
 * results to the host activity, which must implement AuthCallbacks.
 */
package nz.co.valdevan.mynib.fragment;

import android.app.Activity;
import android.net.Uri;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;

public class OAuthWebFragment extends BaseWebFormFragment {
	private static final String TAG = OAuthWebFragment.class.toString();

	private AuthCallbacks callbacks;

	@Override
	protected void prepareUrl() {
		// The redirect URI is the auth base URL plus the redirect endpoint, encoded with
		// Uri.encode so its characters do not break the outer query string.
		url = String.format("%s%s?client_id=%s&scope=%s&response_type=code&redirect_uri=%s",
                App.authBaseUrl,
                getString(R.string.auth_endpoint),
                getString(R.string.nib_auth_client_id),
                getString(R.string.nib_auth_scope),
                Uri.encode(String.format("%s%s", App.authBaseUrl, getString(R.string.auth_redirect_endpoint))));
	}

	@Override
	protected void onAuthCode(String authCode) {
		// A null code is dropped and not passed on.
		if (authCode != null)
		{
            callbacks.onAuthCodeReceived(authCode);
		}
	}

	@Override
	public void onAuthResult(int errorCode, String description, String failingUrl) {
		callbacks.onAuthResult(errorCode, description, failingUrl);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Throws ClassCastException unless the activity implements AuthCallbacks.
		callbacks = (AuthCallbacks) activity;
	}
}
