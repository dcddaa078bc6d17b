/*
 * Builds a Toast whose custom view is a padded TextView with white text on a solid background
 * chosen by type.
 */
package helpers;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts coloured by their type: green for SUCCESS, red for ERROR.
 */
public class ToastUtils {
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;

    public static Toast makeText(Context context, CharSequence text, int duration, int type) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // Any type other than ERROR, SUCCESS included, gets the green background.
        view.setBackgroundColor(type == ERROR ? Color.parseColor("#C62828") : Color.parseColor("#2E7D32"));
        // Converts 12dp to pixels; for example a density of 2.0 gives 24.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(view);
        return toast;
    }
}
