/*
 * Builds and shows a Material alert with the message and an OK button that only closes it. With
 * cancelable false, back and outside taps are ignored.
 */
package dialog;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A message with an OK button.
 */
public class MessageDialog {

    public static void show(Context context, String message, boolean cancelable) {
        new MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
