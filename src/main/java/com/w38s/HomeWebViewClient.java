/*
 * Drives a WebView shown inside a HomeActivity dialog. When a page finishes loading it hides the
 * spinner and shows the page, and any load or HTTP error dismisses the dialog. HTTP auth
 * challenges get the stored username and token only from the app's own host or configured domain.
 * A URL passed to shouldOverrideUrlLoading that differs from its buildUrl form closes the dialog
 * and is opened through appSettings.openUrl.
 */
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

class HomeWebViewClient extends WebViewClient {
    final AlertDialog dialog;
    final ProgressBar progressBar;
    final WebView webView;
    final HomeActivity activity;

    HomeWebViewClient(HomeActivity activity, AlertDialog dialog, ProgressBar progressBar, WebView webView) {
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        dialog.dismiss();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Any other host is cancelled, so the stored username and token are sent only to the app's
        // own hosts.
        if (isAppHost(host)) {
            handler.proceed(activity.appSettings.getUsername(), activity.appSettings.getToken());
        } else {
            handler.cancel();
        }
    }

    /**
     * Compares case-insensitively with the host of buildUrl("/") and with getDomain(); a null or
     * empty host is rejected before either lookup.
     */
    private boolean isAppHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String appHost = Uri.parse(activity.appSettings.buildUrl("/")).getHost();
        String domain = activity.appSettings.getDomain();
        return (appHost != null && host.equalsIgnoreCase(appHost))
                || (domain != null && host.equalsIgnoreCase(domain));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        dialog.dismiss();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both sides are lower-cased and given a trailing slash, so a url that differs from its
        // buildUrl form only by case or a final slash still stays in the WebView.
        String appUrl = activity.appSettings.buildUrl(url).toLowerCase();
        if (!appUrl.endsWith("/")) {
            appUrl = appUrl + "/";
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        // Returning false lets the WebView load the page itself.
        if (url.toLowerCase().equals(appUrl)) return false;
        dialog.dismiss();
        activity.appSettings.openUrl(url);
        return true;
    }
}
