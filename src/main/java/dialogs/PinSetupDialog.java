/*
 * Runs a two-step PIN entry in a bottom sheet that back and outside taps cannot close. firstPin is
 * null during the first entry and holds that entry during confirmation. onPinEntered moves between
 * the steps on each completed PIN, and startOver resets to the first step with a visible error.
 * save posts the matching PIN to "update-pin", and only a success reply stores it locally and
 * closes the sheet, so the server never refused the PIN that is stored.
 */
package dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.blespay.w38s.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.mukesh.OtpView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import data.AppSettings;
import helpers.ToastUtils;
import util.ApiClient;

/**
 * Asks for a new PIN twice. When both match, the PIN is sent to the server and, once accepted,
 * kept with setPin; a mismatch or a rejection starts over.
 */
public class PinSetupDialog {
    private final Activity activity;
    private final BottomSheetDialog dialog;
    private final TextView title;
    private final OtpView pinInput;
    private final Chip error;
    /**
     * Kept across dismiss, so showing the same instance again after cancel resumes at the confirm
     * step.
     */
    private String firstPin;

    public PinSetupDialog(Activity activity) {
        this.activity = activity;
        dialog = new BottomSheetDialog(activity);
        View view = View.inflate(activity, R.layout.pin_view, null);
        title = view.findViewById(R.id.title);
        title.setText(R.string.new_pin);
        view.findViewById(R.id.footer).setVisibility(View.GONE);
        view.findViewById(R.id.maskButton).setVisibility(View.GONE);
        error = view.findViewById(R.id.error);
        pinInput = view.findViewById(R.id.otp_view);
        // Uses VerifyDialog's length, so a PIN set here has the length the verify sheet asks for.
        pinInput.setItemCount(VerifyDialog.PIN_LENGTH);
        pinInput.setMaskingChar("\u25cf");
        pinInput.setOtpCompletionListener(this::onPinEntered);
        View cancel = view.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> dialog.dismiss());
        // Back and outside taps are ignored; only the cancel button or a successful save closes
        // the sheet.
        dialog.setCancelable(false);
        dialog.setContentView(view);
    }

    public void show() {
        dialog.show();
    }

    private void onPinEntered(String pin) {
        if (firstPin == null) {
            firstPin = pin;
            title.setText(R.string.confirm_pin);
            error.setVisibility(View.GONE);
            // Clearing the boxes lets the same view take the confirmation, and the error chip from
            // an earlier attempt is hidden.
            pinInput.setText("");
        } else if (!firstPin.equals(pin)) {
            startOver(activity.getString(R.string.pin_mismatch));
        } else {
            save(pin);
        }
    }

    private void startOver(String message) {
        firstPin = null;
        title.setText(R.string.new_pin);
        error.setText(message);
        error.setVisibility(View.VISIBLE);
        pinInput.setText("");
    }

    private void save(String pin) {
        AppSettings appSettings = AppSettings.getInstance(activity);
        Map<String, String> params = appSettings.getDefaultParams();
        params.put("pin", pin);
        new ApiClient(activity).post(appSettings.getUrl("update-pin"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        appSettings.setPin(pin);
                        dialog.dismiss();
                        ToastUtils.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT, ToastUtils.SUCCESS).show();
                    } else {
                        // A rejection, a bad JSON reply and a network error all restart from the
                        // first step, with the message shown in the error chip.
                        startOver(json.getString("message"));
                    }
                } catch (JSONException e) {
                    startOver(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                startOver(error);
            }
        });
    }
}
