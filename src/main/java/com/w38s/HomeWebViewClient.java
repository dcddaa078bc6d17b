package com.w38s;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * WebView client for the home dialog. It reveals the page once loaded, closes the dialog on any
 * load or HTTP error, and sends other links out through openUrl.
 */
class HomeWebViewClient extends WebViewClient {
    final AlertDialog dialog;
    final ProgressBar progressBar;
    final WebView webView;
    final HomeActivity activity;

    HomeWebViewClient(HomeActivity activity, AlertDialog alertDialog, ProgressBar progressBar, WebView view) {
        this.activity = activity;
        this.dialog = alertDialog;
        this.progressBar = progressBar;
        this.webView = view;
    }

    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        dialog.dismiss();
    }

    /**
     * The stored username and token are sent only to the app's own host or configured domain;
     * every other host gets the request cancelled.
     */
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (isAppHost(host)) {
            handler.proceed(activity.appSettings.getUsername(), activity.appSettings.getToken());
        } else {
            handler.cancel();
        }
    }

    private boolean isAppHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String appHost = Uri.parse(activity.appSettings.buildUrl("/")).getHost();
        String domain = activity.appSettings.getDomain();
        // Matching ignores case, and a null or empty host never matches.
        return (appHost != null && host.equalsIgnoreCase(appHost))
                || (domain != null && host.equalsIgnoreCase(domain));
    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        dialog.dismiss();
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String url1 = activity.appSettings.buildUrl(url).toLowerCase();
        if (!url1.endsWith("/")) {
            url1 = url1 + "/";
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        if (url.toLowerCase().equals(url1)) return false;
        dialog.dismiss();
        activity.appSettings.openUrl(url);
        return true;
    }
}
