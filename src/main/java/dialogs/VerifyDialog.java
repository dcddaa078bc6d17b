/*
 * Shows a PIN pad of PIN_LENGTH boxes in a bottom sheet that back and outside taps cannot close.
 * It passes completion or cancel to its single listener. It keeps no PIN itself: the caller checks
 * the pin it receives and calls dismiss when done.
 */
package dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.blespay.w38s.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mukesh.OtpView;

/**
 * Asks for the PIN in a bottom sheet. A complete PIN goes to the listener's onVerified, the cancel
 * button to onCancelled; the listener closes the sheet.
 */
public class VerifyDialog {
    static final int PIN_LENGTH = 6;

    public interface VerifyListener {
        void onVerified(VerifyDialog dialog, String pin);

        void onCancelled(VerifyDialog dialog);
    }

    private final BottomSheetDialog dialog;
    private VerifyListener listener;

    public VerifyDialog(Activity activity) {
        View view = View.inflate(activity, R.layout.pin_view, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.enter_pin);
        view.findViewById(R.id.footer).setVisibility(View.GONE);
        view.findViewById(R.id.maskButton).setVisibility(View.GONE);
        OtpView pinInput = view.findViewById(R.id.otp_view);
        pinInput.setItemCount(PIN_LENGTH);
        pinInput.setMaskingChar("\u25cf");
        // listener is read only when the event fires, so setListener must be called before the
        // user completes a PIN or taps cancel, or a NullPointerException follows.
        pinInput.setOtpCompletionListener(pin -> listener.onVerified(this, pin));
        View cancel = view.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> listener.onCancelled(this));
        dialog = new BottomSheetDialog(activity);
        dialog.setCancelable(false);
        dialog.setContentView(view);
    }

    /**
     * Returns this so that construction, setListener and show can be chained.
     */
    public VerifyDialog setListener(VerifyListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
