/*
 * Shows the web page for one activity id in a WebView that is the root of this fragment's layout.
 * It loads the base address with the id appended and runs with JavaScript enabled.
 */
package com.cynodor.view.detail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynodor.R;
import com.cynodor.view.BaseFragment;

/**
 * Second page of the draw detail screen (pulled up from DetailFragment): the draw's
 * picture-and-text description, a web page of the draw.
 */
public class DetailInfoFragment extends BaseFragment {
    /**
     * The activity id is appended directly to this base address.
     */
    private static final String DETAIL_URL = "https://api.trial.example/v1/h5/activity/detail/";

    private String activityId;

    /**
     * The system recreates fragments through the no-argument constructor, which leaves
     * activityId null.
     */
    @SuppressLint("ValidFragment")
    public DetailInfoFragment(String activityId) {
        this.activityId = activityId;
    }

    public DetailInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a WebView for this cast to hold.
        WebView webView = (WebView) inflater.inflate(R.layout.detail_info_fragment, container, false);
        // Links open in this page, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page's scripts run only with this setting on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(DETAIL_URL + activityId);
        return webView;
    }
}
