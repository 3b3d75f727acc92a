package nz.co.valdevan.mynib.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;

/**
 * WebViewClient of the OAuth login page: hands the redirect (carrying the code) to the callback
 * instead of loading it, and reports load errors and the end of page loads
 */
public class AuthWebViewClient extends WebViewClient {

    public interface AuthCallback {
        void onAuthResult(int errorCode, String description, String failingUrl);

        void dismissProgress();

        void onRedirect(String url);
    }

    private final AuthCallback callback;

    public AuthWebViewClient(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The redirect URI is rebuilt on every navigation from App.authBaseUrl and the endpoint
        // string, so both must match the redirect the login server sends back.
        String redirectUri = App.authBaseUrl + view.getContext().getString(R.string.auth_redirect_endpoint);
        // This is a prefix match, so a redirect URL with the code in its query string still
        // matches.
        if (url != null && url.startsWith(redirectUri)) {
            callback.onRedirect(url);
            // Returning true keeps the WebView from loading the redirect. The callback gets the
            // URL with the code.
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        callback.dismissProgress();
    }

    // (the API 23+ overload and the WebResourceRequest overload of shouldOverrideUrlLoading
    // delegate to these legacy methods by default)
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Progress is dismissed before the error is reported.
        callback.dismissProgress();
        callback.onAuthResult(errorCode, description, failingUrl);
    }
}
