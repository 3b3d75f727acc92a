/*
 * Fragment that loads, in a WebView, the URL stored in its arguments by newInstance.
 */
package nz.co.valdevan.mynib.fragment.web;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nz.co.valdevan.mynib.R;

/**
 * Shows a web page.
 */
public class HtmlFragment extends Fragment {
    private static final String ARG_URL = "URL";

    /**
     * Use this factory rather than the constructor: onCreateView reads the URL from the arguments,
     * which would otherwise be null.
     */
    public static HtmlFragment newInstance(String url) {
        HtmlFragment fragment = new HtmlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.html_fragment, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.html_web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl(getArguments().getString(ARG_URL));

        return rootView;
    }
}
