package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.blespay.w38s.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import data.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest extends ServerTest {

    @Test
    public void notLoggedInLeadsThroughIntroToLogin() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        IntroActivity intro = next(startup, IntroActivity.class);
        assertTrue(AppSettings.getInstance(intro).getConfig("custom_messages", null) != null);
        clickButton(intro.getWindow().getDecorView(), "Skip");
        LoginActivity login = next(intro, LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
    }

    @Test
    public void loggedInGoesHome() {
        AppSettings.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setUsername("budi");
        AppSettings.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setToken("any");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> org.robolectric.Shadows.shadowOf(startup).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    static void clickButton(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
