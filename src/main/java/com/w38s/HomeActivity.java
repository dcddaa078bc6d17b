/*
 * Sets up the home toolbar, drawer and settings entry, then posts a single "get" request. Its
 * numbered requests[i] params name the data blocks it wants from HOME_REQUESTS. The reply goes to
 * HomeDataCallback together with the toolbar and the bottom views. The package-level methods below
 * take JSON pieces and put them on screen; setTopMenu must run before updateTopMenu. The
 * "show_privacy_policy" preference joins both ends: showPrivacyPolicy clears it when the user
 * agrees, and onCreate then drops the last request.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.blespay.w38s.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.settings.SettingsActivity;
import util.ApiClient;

/**
 * Home screen. It asks the API for the home data in one request and lets HomeDataCallback fill
 * the profile, toolbar, menus, badges and dialogs; its navigation drawer opens the settings.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Order matters here. onCreate sends the first N names as requests[0] to requests[N-1], and
     * privacy_policy must stay last, because leaving it out is just N minus one.
     */
    static final String[] HOME_REQUESTS = {"account", "toolbar_button", "unread_notification_count",
            "top_menu", "bottom_menu", "popup", "navigation_menu", "payments", "privacy_policy"};

    TextView nameText;
    TextView phoneText;
    /**
     * optionsMenu and toolbarButtonItem come from the toolbar's own inflated menu, not from
     * onCreateOptionsMenu, so both are set as soon as onCreate has run.
     */
    Menu optionsMenu;
    MenuItem toolbarButtonItem;
    private NavigationView navigationView;
    private LinearLayout topMenuLayout;
    private JSONObject topMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        nameText = findViewById(R.id.name);
        phoneText = findViewById(R.id.phone);
        topMenuLayout = findViewById(R.id.top_menu);
        navigationView = findViewById(R.id.navigation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.home);
        optionsMenu = toolbar.getMenu();
        toolbarButtonItem = optionsMenu.findItem(R.id.toolbar_button);
        DrawerLayout drawer = findViewById(R.id.drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open_menu, R.string.close_menu);
        drawer.addDrawerListener(toggle);
        // syncState draws the toggle icon to match whether the drawer is currently open or closed.
        toggle.syncState();
        navigationView.getMenu().findItem(R.id.nav_settings).setOnMenuItemClickListener(item -> {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        });
        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);

        Map<String, String> params = appSettings.getDefaultParams();
        // privacy_policy, the last request, is left out once the policy has been agreed to.
        int requests = HOME_REQUESTS.length - (appSettings.getPreferences().getBoolean("show_privacy_policy", true) ? 0 : 1);
        // Example: while the policy is pending, all 9 names go out as requests[0] to requests[8].
        // After the user agrees, requests is 8 and privacy_policy is never asked for.
        for (int i = 0; i < requests; i++) {
            params.put("requests[" + i + "]", HOME_REQUESTS[i]);
        }
        // ApiClient delivers the reply on the main thread, so the callback may work on these views
        // directly.
        new ApiClient(this).post(appSettings.getUrl("get"), params,
                new HomeDataCallback(this, toolbar, bottomNavigation, findViewById(R.id.bottom_menu)));
    }

    /**
     * Stores the JSON that updateTopMenu reads. Calling updateTopMenu before this throws a
     * NullPointerException.
     */
    void setTopMenu(JSONObject topMenu) {
        this.topMenu = topMenu;
    }

    /**
     * Shows one button per top menu item, each opening its url.
     */
    void updateTopMenu() throws JSONException {
        // The layout is cleared first, so a second update replaces the buttons instead of adding
        // to them.
        topMenuLayout.removeAllViews();
        JSONArray items = topMenu.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // url is copied into a local for each item, so each button's lambda opens its own
            // link. A missing url or title throws and ends the loop, and the buttons added so far
            // stay.
            String url = items.getJSONObject(i).getString("url");
            MaterialButton button = new MaterialButton(this);
            button.setText(items.getJSONObject(i).getString("title"));
            button.setOnClickListener(v -> appSettings.openUrl(url));
            topMenuLayout.addView(button);
        }
    }

    /**
     * Only makes the item visible; its title, icon and click handling are left as they are.
     */
    void updateMenuItem(MenuItem item) {
        item.setVisible(true);
    }

    /**
     * Menu.add(title) puts items in group Menu.NONE, which is the group replaceNavigationMenu
     * removes, so a later replace clears exactly these items.
     */
    void addNavigationMenu(JSONArray items) throws JSONException {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < items.length(); i++) {
            String url = items.getJSONObject(i).getString("url");
            menu.add(items.getJSONObject(i).getString("title")).setOnMenuItemClickListener(item -> {
                appSettings.openUrl(url);
                return true;
            });
        }
    }

    /**
     * Replaces the server's items; the app's own group, with the settings entry, stays.
     */
    void replaceNavigationMenu(JSONArray items) throws JSONException {
        // Because it removes before it adds, repeated calls do not pile up duplicate entries.
        navigationView.getMenu().removeGroup(Menu.NONE);
        addNavigationMenu(items);
    }

    /**
     * Opens the popup page in a dialog; HomeWebViewClient shows the page once it has loaded.
     */
    void showPopup(JSONObject popup) throws JSONException {
        View view = View.inflate(this, R.layout.popup_view, null);
        ProgressBar progressBar = view.findViewById(R.id.progress);
        WebView webView = view.findViewById(R.id.webview);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(popup.getString("title"))
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // The client is set before loadUrl so it sees the whole load. The url goes through
        // buildUrl, so a full URL is moved onto the app's own base.
        webView.setWebViewClient(new HomeWebViewClient(this, dialog, progressBar, webView));
        webView.loadUrl(appSettings.buildUrl(popup.getString("url")));
        dialog.show();
    }

    /**
     * Shows the privacy policy; with mustAgree it can only be closed through its agree button,
     * which records the agreement until the next login.
     */
    void showPrivacyPolicy(String content, boolean mustAgree) {
        // Agreeing stores false, so the next HomeActivity.onCreate sends one request fewer.
        // Without mustAgree, closing the dialog with back leaves the flag true, and the policy is
        // fetched and shown again.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.privacy_policy)
                .setMessage(Html.fromHtml(content))
                .setCancelable(!mustAgree)
                .setPositiveButton(R.string.agree, (dialog, which) ->
                        appSettings.getPreferences().edit().putBoolean("show_privacy_policy", false).apply())
                .show();
    }
}
