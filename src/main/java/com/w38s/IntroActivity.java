/*
 * Runs the onboarding slides before login. It adds one slide for each layout named intro_x_01 to
 * intro_x_06 that exists in the package, keeping that order. It opens LoginActivity with the
 * landing extra when the user finishes or skips, when no layout exists, or after an error while
 * building. Fonts are applied by installing ViewPump with a Calligraphy interceptor that uses the
 * font string resource.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.blespay.w38s.R;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroCustomLayoutFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import data.AppSettings;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class IntroActivity extends AppIntro {
    protected Context context;

    /**
     * Button action of the error dialog; it starts login but leaves this activity running.
     */
    private void goToLogin(DialogInterface dialogInterface, int i) {
        startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
    }

    /**
     * Wrapping here makes inflation for this activity pass through whatever ViewPump is installed.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so layout inflation passes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    protected AppSettings appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.context = this;
        this.appSettings = AppSettings.getInstance(this);

        // Installs the process-wide ViewPump; views use the font from the font string resource and
        // can override it with the fontPath attribute.
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath(getString(R.string.font))
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()))
                        .build()
        );
        try {
            showStatusBar(true);
            int addedSlides = 0;

            // i runs from 1 to 6. getIdentifier returns 0 for a missing layout, which is skipped,
            // so any subset of the six may appear, in numeric order.
            for (int i = 1; i < 7; i++) {
                int resId = getResources().getIdentifier("intro_x_0" + i, "layout", getPackageName());

                if (resId != 0) {
                    ++addedSlides;
                    addSlide(AppIntroCustomLayoutFragment.newInstance(resId));
                }
            }

            // With no layouts found the intro is skipped entirely: login opens and this activity
            // finishes.
            if (addedSlides == 0) {
                startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
                finish();
            }
        } catch (Exception e) {
            // Any failure while building shows its message; the button then opens login.
            new MaterialAlertDialogBuilder(this.context)
                    .setTitle(R.string.error)
                    .setMessage(e.getMessage())
                    .setPositiveButton(R.string.next, (DialogInterface dialog, int which) -> goToLogin(dialog, which))
                    .show();
        }
    }

    /**
     * Done starts login without finishing this activity, unlike the no-slides path.
     */
    @Override
    protected void onDonePressed(Fragment currentFragment) {
        startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        // super runs first so the library's own skip handling happens before login starts.
        super.onSkipPressed(currentFragment);
        startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
    }
}
