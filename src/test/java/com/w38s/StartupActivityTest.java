/*
 * Checks where the launcher leads. With no stored session, it goes through the intro to a login
 * form with visible fields, after the app has stored the custom_messages config value. With a
 * username and token stored, it opens HomeActivity directly.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.blespay.w38s.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import data.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest extends ServerTest {

    @Test
    public void notLoggedInLeadsThroughIntroToLogin() {
        LoginActivity login = openLogin();
        assertNotNull(AppSettings.getInstance(login).getConfig("custom_messages", null));
        assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
    }

    @Test
    public void loggedInGoesHome() {
        AppSettings appSettings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        appSettings.setUsername("budi");
        // Any token string does here, because the test only checks which activity is started, not
        // whether the server accepts the token.
        appSettings.setToken("any");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }
}
