/*
 * Robolectric tests for HomeActivity against the ServerTest server. They cover how home data fills
 * the toolbar, menus, badge and drawer, and how a reply that is not successful leaves the screen
 * untouched. They also cover how stored menu overrides and the policy dialog behave for the second
 * account, and the rules of the promo popup's WebViewClient. Most tests log in through ServerTest
 * helpers, then read views and AppSettings preferences. nextStarted pops the application's next
 * started intent, so each call consumes one.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.blespay.w38s.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.settings.SettingsActivity;
import data.AppSettings;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends ServerTest {

    private static Menu navigationMenu(HomeActivity home) {
        return ((NavigationView) home.findViewById(R.id.navigation)).getMenu();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Whether the Play review library logged a review request.
     */
    private static boolean reviewRequested() {
        // Scans every Robolectric log record, so a request logged earlier in the same test also
        // counts.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("requestInAppReview"));
    }

    @Test
    public void homeDataFillsTheScreen() {
        HomeActivity home = logIn("budi", "secret1");
        // Home data sets the phone and greeting, and a toolbar chip coloured #FFC107 whose icon
        // arrives later and whose click opens /pages/promo. It also sets a notification badge of
        // 3, two top and two bottom menu entries with their stored custom_ keys, the balance
        // title, three drawer items, and a stored payments list containing "code".
        assertEquals("081234567890", home.phoneText.getText().toString());
        assertEquals("Hai, Budi Santoso", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        Chip chip = home.toolbarButtonItem.getActionView().findViewById(R.id.chip);
        assertTrue(home.toolbarButtonItem.isVisible());
        assertEquals(Color.parseColor("#FFC107"), chip.getChipBackgroundColor().getDefaultColor());
        waitFor(() -> chip.getChipIcon() != null);
        chip.performClick();
        assertEquals(home.appSettings.buildUrl("/pages/promo"), nextStarted().getDataString());
        assertEquals(3, ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).getBadge(R.id.navt_notifikasi).getNumber());
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.top_menu)).getChildCount());
        assertEquals(2, ((BottomNavigationView) home.findViewById(R.id.bottom_menu)).getMenu().size());
        assertTrue(home.appSettings.getPreferences().contains("custom_top_menu"));
        assertTrue(home.appSettings.getPreferences().contains("custom_bottom_menu"));
        assertEquals("Rp 150.000", home.optionsMenu.findItem(R.id.navt_saldo).getTitle().toString());
        assertEquals(3, navigationMenu(home).size());
        assertTrue(home.appSettings.getPreferences().getString("payments", "").contains("code"));
    }

    @Test
    public void emptyChipColourLeavesTheRestOfHome() throws IOException {
        // The server is restarted from a temporary copy of stubs/server-data.json in which the
        // chip colour string becomes empty. base_url is then pointed at the port the new instance
        // reports, so the app talks to it.
        server.stop();
        Path data = Files.createTempFile("server-data", ".json");
        Files.writeString(data, Files.readString(Paths.get("stubs/server-data.json")).replace("\"#FFC107\"", "\"\""));
        server = ApiServer.start(0, data);
        Files.delete(data);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString("base_url", "http://127.0.0.1:" + server.port()).commit();
        HomeActivity home = logIn("budi", "secret1");
        // The stored payments list is the point at which the later assertions are checked. The
        // chip item is still visible and the balance is filled, so an empty colour does not stop
        // the rest of home from loading.
        waitFor(() -> home.appSettings.getPreferences().contains("payments"));
        assertTrue(home.toolbarButtonItem.isVisible());
        assertEquals("Rp 150.000", home.optionsMenu.findItem(R.id.navt_saldo).getTitle().toString());
    }

    @Test
    public void overrideMenuKeepsSettingsAndAgreedPolicyIsNotAskedAgain() {
        // Empty menu overrides are stored before the second account logs in through its OTP step.
        // Once home has loaded, both keys are gone and the drawer has four items instead of three.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString("custom_top_menu", "{}").putString("custom_bottom_menu", "{}").commit();
        LoginActivity login = openLogin();
        submitLogin(login, "sari", "secret2");
        waitFor(() -> login.otpView != null);
        login.otpView.setText(otpCode("sari"));
        HomeActivity home = next(next(login, StartupActivity.class), HomeActivity.class);
        waitFor(() -> home.appSettings.getPreferences().contains("payments"));
        assertFalse(home.appSettings.getPreferences().contains("custom_top_menu"));
        assertFalse(home.appSettings.getPreferences().contains("custom_bottom_menu"));
        assertEquals(4, navigationMenu(home).size());
        // Opening settings from the drawer starts SettingsActivity and also shows a policy dialog
        // whose positive button reads agree. Clicking it closes the dialog.
        navigationMenu(home).performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(dialogMessage().length() > 0);
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.agree), policy.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !policy.isShowing());
        // No review request is logged before or right after agreeing. Removing payments and
        // building a fresh HomeActivity makes the next load request a review, and the latest
        // dialog is not left showing.
        assertFalse(reviewRequested());
        home.appSettings.getPreferences().edit().remove("payments").commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(HomeActivityTest::reviewRequested);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unsuccessfulReplyChangesNothing() {
        AppSettings appSettings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        appSettings.setUsername("budi");
        appSettings.setToken("expired");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> server.log().stream().anyMatch(line -> line.startsWith("POST /api/get")));
        waitFor(() -> true);
        // The failed reply leaves the name empty, stores no home_data and keeps the toolbar chip
        // item hidden.
        assertEquals("", home.nameText.getText().toString());
        assertFalse(appSettings.getPreferences().contains("home_data"));
        assertFalse(home.toolbarButtonItem.isVisible());
    }

    @Test
    public void popupWebViewClientRules() {
        HomeActivity home = logIn("budi", "secret1");
        // Logging in shows the promo popup, which loads /pages/promo with the web view hidden.
        // onPageFinished reveals the web view and hides the progress view.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        WebView webView = popup.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(home.appSettings.buildUrl("/pages/promo"), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, webView.getVisibility());
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.progress).getVisibility());

        String[] credentials = new String[2];
        boolean[] cancelled = new boolean[1];
        // The handler only records which of its methods was called. A challenge from another host
        // is cancelled and no credentials are sent. A challenge from the server's own host gets
        // the username and the stored token as the password.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials[0] = username;
                credentials[1] = password;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        client.onReceivedHttpAuthRequest(webView, handler, "other.example", "realm");
        assertTrue(cancelled[0]);
        assertNull(credentials[0]);
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "realm");
        assertEquals("budi", credentials[0]);
        assertEquals(home.appSettings.getToken(), credentials[1]);

        // Server links, including one with a fragment, return false so they load inside the popup,
        // and the popup stays open. The bare nextStarted call discards any intent already queued.
        // An outside link then returns true, closes the popup and is handed to a started activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, home.appSettings.buildUrl("/pages/terms")));
        assertFalse(client.shouldOverrideUrlLoading(webView, home.appSettings.buildUrl("/pages/terms") + "#top"));
        assertTrue(popup.isShowing());
        nextStarted();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/offer"));
        assertFalse(popup.isShowing());
        assertTrue(nextStarted().getDataString().startsWith("https://other.example/offer"));
    }

    @Test
    public void webViewErrorClosesThePopup() {
        logIn("budi", "secret1");
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView webView = popup.findViewById(R.id.webview);
        // Any load error, even one with a null request and a null error, dismisses the popup.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, null, null);
        assertFalse(popup.isShowing());
    }

    @Test
    public void settingsOpenFromTheDrawer() {
        HomeActivity home = logIn("budi", "secret1");
        navigationMenu(home).performIdentifierAction(R.id.nav_settings, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    }
}
