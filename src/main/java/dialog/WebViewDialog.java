package dialog;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows a web page in a dialog, for help pages.
 */
public class WebViewDialog {
    private final Activity activity;

    public WebViewDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String title, String url) {
        WebView webView = new WebView(activity);
        // A plain WebViewClient keeps link taps loading inside this view instead of handing them
        // to another app. The url is used as given, without buildUrl.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
