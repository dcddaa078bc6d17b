/*
 * Rebuilds a bottom navigation menu from a JSON object's "items" array. The menu is cleared first.
 * Each entry, up to the view's maximum item count, becomes an item titled by its "title", and
 * clicking it opens its "url" through AppSettings. The bar is hidden when the array is empty. An
 * entry lacking "url" or "title" throws JSONException midway and leaves the items added before it
 * in place.
 */
package util;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import data.AppSettings;

/**
 * Fills a bottom navigation bar with the server's menu: one item per entry of "items" (a bar
 * holds at most five), each opening its url.
 */
public class BottomMenuHelper {

    public static void setup(Context context, BottomNavigationView navigationView, JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("items");
        Menu menu = navigationView.getMenu();
        menu.clear();
        // With seven entries and a limit of five, entries 0 to 4 become items with ids 1 to 5 and
        // order 0 to 4. Ids start at 1, so none of them equals Menu.NONE (0).
        for (int i = 0; i < items.length() && i < navigationView.getMaxItemCount(); i++) {
            String url = items.getJSONObject(i).getString("url");
            menu.add(Menu.NONE, i + 1, i, items.getJSONObject(i).getString("title"))
                    .setOnMenuItemClickListener(item -> {
                        AppSettings.getInstance(context).openUrl(url);
                        return true;
                    });
        }
        navigationView.setVisibility(items.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
