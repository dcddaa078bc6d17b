/*
 * Builds an AlertDialog that holds one row: a progress spinner followed by a message text. A
 * chained Builder sets the dialog up, and its message and cancelable flag are read only when
 * create() runs.
 */
package widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingDialog extends AlertDialog {

    protected LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Defaults are cancelable true and a null message until setMessage is called. Each setter
     * returns the builder so calls can be chained.
     */
    public static class Builder {
        private final Context context;
        private CharSequence message;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            // Padding is 24 density-independent pixels converted to pixels and rounded. On a
            // density-2.0 screen the row gets 48 px on every side, and the text gets a 48 px left
            // gap from the spinner. The LinearLayout keeps its default horizontal orientation, so
            // spinner and text sit side by side.
            int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(context));
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
            dialog.setView(layout);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
