package com.valteza.gansu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the url passed under {@link #WEBURL}; links open inside the same WebView.
 */
public class NoticeWebFragment extends Fragment {

    public static final String WEBURL = "webUrl";

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, tapped links would leave for another app instead of loading in
        // this view.
        mWebView.setWebViewClient(new WebViewClient());
        // The fragment must be created with an arguments Bundle holding WEBURL, or this throws.
        mWebView.loadUrl(getArguments().getString(WEBURL));
        return mWebView;
    }

    /**
     * Goes back in the page history, or closes the screen when there is no earlier page.
     */
    public void backPressed() {
        // mWebView is null before onCreateView and after onDestroyView, so back then closes the
        // activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        mWebView.destroy();
        mWebView = null;
        super.onDestroyView();
    }
}
