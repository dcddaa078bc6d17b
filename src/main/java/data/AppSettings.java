/*
 * Wraps the default SharedPreferences in a single instance tied to the application context. It
 * holds the credentials, PIN, logo and stored JSON text, and it builds URLs. Every URL starts from
 * the stored base with one trailing slash trimmed, so getUrl, getImageUrl, openUrl and buildUrl
 * all join paths the same way. getConfig parses the stored config text again on every call.
 */
package data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.blespay.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings over the default SharedPreferences, which the preference rows share. The
 * API's base URL is the "base_url" setting, falling back to R.string.base_url.
 */
public class AppSettings {
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized AppSettings getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Holding the application context keeps no activity alive. A caller whose application
        // context differs from the held one gets a fresh instance.
        if (instance == null || instance.context != application) {
            instance = new AppSettings(application);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String[] getPaperSizes() {
        // Returns a new array on each call, so callers may change it.
        return new String[]{"58mm", "80mm"};
    }

    /**
     * Decodes the stored Base64 logo, scaled down by sampleSize; null when none is stored.
     */
    public Bitmap getLogo(int sampleSize) {
        String logo = preferences.getString("logo", "");
        if (logo.isEmpty()) return null;
        byte[] bytes = Base64.decode(logo, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory keeps about one pixel in every sampleSize along each side, so 4 gives
        // roughly a quarter of the width and height. Values of 1 or less decode at full size, and
        // bytes that cannot be decoded give null.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public void setUsername(String username) {
        preferences.edit().putString("username", username).apply();
    }

    public String getToken() {
        return preferences.getString("token", "");
    }

    public void setToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    public String getPin() {
        return preferences.getString("pin", "");
    }

    public void setPin(String pin) {
        preferences.edit().putString("pin", pin).apply();
    }

    /**
     * A new mutable map holding the session's credentials, which every API request carries.
     */
    public Map<String, String> getDefaultParams() {
        // Builds a new map on each call, so callers can add their own keys without affecting other
        // requests. An empty username or token is sent as an empty value.
        Map<String, String> params = new HashMap<>();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        return params;
    }

    private String getBaseUrl() {
        String base = preferences.getString("base_url", context.getString(R.string.base_url));
        // Only one trailing slash is trimmed, so a base ending in two slashes keeps one.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public String getDomain() {
        return Uri.parse(getBaseUrl()).getHost();
    }

    /**
     * Joins the base URL with a path, or with the path and query of a full URL.
     */
    public String buildUrl(String path) {
        // For a full URL the scheme and host are dropped and the encoded path, query and fragment
        // are kept, so any link is moved onto the stored base. A URL with no path becomes "/".
        if (path.startsWith("http://") || path.startsWith("https://")) {
            Uri uri = Uri.parse(path);
            path = uri.getEncodedPath() == null ? "/" : uri.getEncodedPath();
            if (uri.getEncodedQuery() != null) {
                path = path + "?" + uri.getEncodedQuery();
            }
            if (uri.getEncodedFragment() != null) {
                path = path + "#" + uri.getEncodedFragment();
            }
        }
        // Example: "api/get" and "/api/get" both become the base followed by "/api/get", and an
        // empty path gives the base plus "/".
        return getBaseUrl() + (path.startsWith("/") ? path : "/" + path);
    }

    public String getUrl(String endpoint) {
        return buildUrl("/api/" + endpoint);
    }

    public String getImageUrl(String image) {
        // Unlike buildUrl, this returns a full URL unchanged. A bare name such as "a.png" becomes
        // the base followed by "/images/a.png".
        return image.startsWith("http://") || image.startsWith("https://") ? image : buildUrl("/images/" + image);
    }

    /**
     * Opens a link in the browser; a bare path is taken on the app's own site.
     */
    public void openUrl(String url) {
        String full = url.startsWith("http://") || url.startsWith("https://") ? url : buildUrl(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(full));
        // The flag is needed because context is the application context, which cannot start an
        // activity without a new task. If no app can open the link, startActivity throws
        // ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isDarkMode() {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public void setHomeData(JSONObject homeData) {
        preferences.edit().putString("home_data", homeData.toString()).apply();
    }

    public void setPayments(JSONArray payments) {
        preferences.edit().putString("payments", payments.toString()).apply();
    }

    public void setConfig(JSONObject config) {
        preferences.edit().putString("config", config.toString()).apply();
    }

    /**
     * One entry of the app config that the launcher stored, or fallback when it has none.
     */
    public Object getConfig(String name, Object fallback) {
        try {
            JSONObject config = new JSONObject(preferences.getString("config", "{}"));
            // Gives fallback when the stored config is missing or cannot be parsed. The type of
            // the value follows the JSON, for example a nested JSONObject, a String or a number.
            return config.has(name) ? config.get(name) : fallback;
        } catch (JSONException e) {
            return fallback;
        }
    }
}
