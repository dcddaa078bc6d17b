/*
 * Applies the home-screen API response to the running HomeActivity. It parses the JSON and checks
 * its success flag, then stores the whole payload and fills the account name, phone and toolbar
 * greeting. After that it sets up, in order, an optional toolbar chip, the notification badge,
 * custom top and bottom menus, a popup, the cached balance and profile strings, the drawer entries
 * and the payment list. Top and bottom menus are cached in preferences as JSON text, and their
 * keys are removed when the section is absent or unsuccessful. The last step shows a privacy
 * policy or, for a positive balance, asks the Play review API for an in-app review; a
 * JSONException stops at the failing key and keeps earlier steps.
 */
package com.w38s;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.blespay.w38s.R;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import util.BottomMenuHelper;

class HomeDataCallback implements ApiClient.ApiCallback {
    /**
     * Receives the greeting built from the account name.
     */
    final Toolbar toolbar;
    /**
     * Hosts the unread-notification badge.
     */
    final BottomNavigationView bottomNavigation;
    /**
     * Receives the server-defined bottom menu through BottomMenuHelper.
     */
    final BottomNavigationView bottomMenuNavigation;

    HomeDataCallback(HomeActivity activity, Toolbar toolbar, BottomNavigationView bottomNavigation, BottomNavigationView bottomMenuNavigation) {
        this.toolbar = toolbar;
        this.bottomNavigation = bottomNavigation;
        this.bottomMenuNavigation = bottomMenuNavigation;
        this.activity = activity;
    }

    /**
     * Supplies appSettings, the views, the options menu and the menu and popup methods that every
     * step writes to.
     */
    final HomeActivity activity;

    /**
     * Passed as the success listener of launchReviewFlow; nothing further is done once the flow
     * finishes.
     */
    private static void onReviewDone(Void unused) {

    }

    /**
     * Delegates to appSettings.openUrl; the View parameter only lets this fit the click-listener
     * shape.
     */
    private void openUrl(String url, View v) {
        activity.appSettings.openUrl(url);
    }

    /**
     * Called once requestReviewFlow yields a ReviewInfo; the flow is launched against the activity
     * so the review sheet appears over it.
     */
    private void launchReview(ReviewManager manager, ReviewInfo reviewInfo) {
        manager.launchReviewFlow(activity, reviewInfo).addOnSuccessListener(HomeDataCallback::onReviewDone);
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A false flag skips every step and leaves the screen and stored data untouched; a
            // missing flag throws and is caught below.
            if (json.getBoolean("success")) {
                activity.appSettings.setHomeData(json);
                // account.results is required; without it nothing after this line runs, including
                // menus and payments.
                JSONObject accountInfo = json.getJSONObject("account").getJSONObject("results");
                activity.nameText.setText(accountInfo.getString("name"));
                activity.phoneText.setText(accountInfo.getString("phone"));
                String greeting = "Hai, " + accountInfo.getString("name");
                toolbar.setTitle(greeting);
                // The chip is touched only when toolbar_button is sent and the options menu has
                // already supplied toolbarButtonItem; otherwise neither the tb_* preferences nor
                // the chip change.
                if (json.has("toolbar_button") && activity.toolbarButtonItem != null) {
                    JSONObject results = json.getJSONObject("toolbar_button").getJSONObject("results");
                    // Only icon is optional; label, url and the three colors throw JSONException
                    // when absent.
                    String icon = (results.has("icon") ? results.getString("icon") : "");
                    String backgroundColor = results.getJSONObject("colors").getString("background");
                    String strokeColor = results.getJSONObject("colors").getString("stroke");
                    String textColor = results.getJSONObject("colors").getString("text");
                    // The tb_* keys hold the raw server values.
                    activity.appSettings.getPreferences().edit().putString("tb_label", results.getString("label")).putString("tb_url", results.getString("url")).putString("tb_icon", icon).putString("tb_bg_c", backgroundColor).putString("tb_stroke_c", strokeColor).putString("tb_text_c", textColor).apply();
                    View menuActionView = activity.toolbarButtonItem.getActionView();
                    Chip topMenuChip = menuActionView.findViewById(R.id.chip);
                    topMenuChip.setText(results.getString("label"));
                    // Picasso loads into a detached ImageView, and IconLoadCallback then copies
                    // its drawable onto the chip or clears the chip icon on failure.
                    if (!icon.isEmpty()) {
                        ImageView target = new ImageView(activity.context);
                        Picasso.get().load(activity.appSettings.getImageUrl(icon)).into(target, new IconLoadCallback(topMenuChip, target));
                    }
                    // Server colors apply only in light mode; in dark mode fixed theme colors are
                    // used whatever the server sends.
                    if (!activity.appSettings.isDarkMode()) {
                        try {
                            topMenuChip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(backgroundColor)));
                            topMenuChip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(strokeColor)));
                            topMenuChip.setTextColor(Color.parseColor(textColor));
                        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                            // An empty or malformed server color, and those after it, stay as
                            // they were; the rest of the home data still applies.
                            e.printStackTrace();
                        }
                    } else {
                        topMenuChip.setChipBackgroundColor(ColorStateList.valueOf(activity.getResources().getColor(R.color.primaryToDark)));
                        topMenuChip.setChipStrokeColor(ColorStateList.valueOf(activity.getResources().getColor(R.color.whiteToDark)));
                        topMenuChip.setTextColor(activity.getResources().getColor(R.color.whiteToDark));
                    }
                    activity.toolbarButtonItem.setVisible(true);
                    String chipUrl = results.getString("url");
                    // An empty url adds no listener, so a listener set by an earlier response on
                    // the same chip stays attached.
                    if (!chipUrl.isEmpty()) {
                        topMenuChip.setOnClickListener(v -> openUrl(chipUrl, v));
                    }
                }
                // A zero count leaves any existing badge as it is. With a maximum of 3 characters,
                // a count of 150 shows as 99+.
                if (json.has("unread_notification_count")) {
                    int unreadCount = json.getJSONObject("unread_notification_count").getInt("result");
                    if (unreadCount != 0) {
                        BadgeDrawable notifBadge = bottomNavigation.getOrCreateBadge(R.id.navt_notifikasi);
                        notifBadge.setMaxCharacterCount(3);
                        notifBadge.setNumber(unreadCount);
                    }
                }
                // A successful top_menu is cached, then applied by setTopMenu followed by
                // updateTopMenu; in any other case only the cached copy is removed here.
                if (json.has("top_menu") && json.getJSONObject("top_menu").getBoolean("success")) {
                    JSONObject topMenuObj = json.getJSONObject("top_menu").getJSONObject("results");
                    activity.appSettings.getPreferences().edit().putString("custom_top_menu", topMenuObj.toString()).apply();
                    activity.setTopMenu(topMenuObj);
                    activity.updateTopMenu();
                } else {
                    activity.appSettings.getPreferences().edit().remove("custom_top_menu").apply();
                }
                // Same pattern for the bottom menu, applied directly to bottomMenuNavigation.
                if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject bottomMenuObj = json.getJSONObject("bottom_menu").getJSONObject("results");
                    activity.appSettings.getPreferences().edit().putString("custom_bottom_menu", bottomMenuObj.toString()).apply();
                    BottomMenuHelper.setup(activity.context, bottomMenuNavigation, bottomMenuObj);
                } else {
                    activity.appSettings.getPreferences().edit().remove("custom_bottom_menu").apply();
                }
                // popup is read only when it is a JSON object, so another value such as false or
                // an array is skipped instead of throwing.
                if (json.has("popup") && (json.get("popup") instanceof JSONObject)) {
                    if (json.getJSONObject("popup").getBoolean("success")) {
                        activity.showPopup(json.getJSONObject("popup").getJSONObject("results"));
                    }
                }
                // balance_str, name, email and phone are all required here; a missing one aborts
                // the rest.
                activity.appSettings.getPreferences().edit().putString("balance_str", accountInfo.getString("balance_str")).putString("user_name", accountInfo.getString("name")).putString("user_email", accountInfo.getString("email")).putString("user_phone", accountInfo.getString("phone")).apply();
                // Requires activity.optionsMenu to exist by the time the response arrives.
                MenuItem balanceMenuItem = activity.optionsMenu.findItem(R.id.navt_saldo);
                balanceMenuItem.setTitle(accountInfo.getString("balance_str"));
                activity.updateMenuItem(balanceMenuItem);
                // override true replaces the drawer entries with results; a missing or false
                // override appends them.
                if (json.has("navigation_menu") && json.getJSONObject("navigation_menu").getBoolean("success")) {
                    boolean override = json.getJSONObject("navigation_menu").has("override") && json.getJSONObject("navigation_menu").getBoolean("override");
                    if (override) {
                        activity.replaceNavigationMenu(json.getJSONObject("navigation_menu").getJSONArray("results"));
                    } else {
                        activity.addNavigationMenu(json.getJSONObject("navigation_menu").getJSONArray("results"));
                    }
                }
                // payments.results is required; without it the privacy-policy and review step
                // below is never reached.
                activity.appSettings.setPayments(json.getJSONObject("payments").getJSONArray("results"));
                // A privacy_policy section takes precedence. Without one, the review is requested
                // only when the balance is above zero, so a balance of 0 skips it.
                if (json.has("privacy_policy")) {
                    activity.showPrivacyPolicy(json.getJSONObject("privacy_policy").getString("content"), true);
                } else if (accountInfo.getLong("balance") > 0) {
                    ReviewManager manager = ReviewManagerFactory.create(activity);
                    manager.requestReviewFlow().addOnSuccessListener(reviewInfo -> launchReview(manager, reviewInfo));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {

    }
}
