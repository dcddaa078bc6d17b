/*
 * Starts a fresh local HTTP server before each Robolectric test, with state read from a JSON data
 * file, and points the app's base_url at it. Helpers follow the app's screens by waiting until one
 * activity asks to start the next, checking its class and building it from that intent. Every wait
 * goes through waitFor, which advances the main looper while the server answers on its own
 * threads.
 */
package com.w38s;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import android.view.View;
import android.widget.TextView;

import com.blespay.w38s.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * Base of the tests that run the app against the stand-in API server, started once on a free
 * port of this machine; each test begins logged out with the base URL pointing at it.
 */
public abstract class ServerTest {
    protected ApiServer server;

    @Before
    public void pointAppAtServer() throws IOException {
        // Port 0 lets the system choose a free port, and port() then reports the chosen one for
        // base_url.
        server = ApiServer.start(0, Paths.get("stubs/server-data.json"));
        // Picasso.get() takes its context from this provider, so the provider is created before
        // any screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // commit() writes at once, so the first activity already reads this base_url.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString("base_url", "http://127.0.0.1:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The app's own start, not logged in: launcher, intro (skipped), login.
     */
    public static LoginActivity openLogin() {
        // next() asserts each screen's class, so the test fails if the launcher does not open the
        // intro first.
        IntroActivity intro = next(Robolectric.buildActivity(StartupActivity.class).setup().get(), IntroActivity.class);
        clickButton(intro.getWindow().getDecorView(), "Skip");
        return next(intro, LoginActivity.class);
    }

    /**
     * Logs in through the login form and waits for the home screen to fill in.
     */
    public static HomeActivity logIn(String username, String password) {
        LoginActivity login = openLogin();
        submitLogin(login, username, password);
        // A successful login starts StartupActivity again, which in turn opens HomeActivity, and
        // the two next() calls follow that chain in order.
        HomeActivity home = next(next(login, StartupActivity.class), HomeActivity.class);
        waitFor(() -> home.nameText.getText().length() > 0);
        return home;
    }

    /**
     * The last OTP code the server sent to the user, read from its log.
     */
    protected String otpCode(String username) {
        String prefix = "OTP for " + username + ": ";
        waitFor(() -> server.log().stream().anyMatch(line -> line.startsWith(prefix)));
        // reduce((a, b) -> b) keeps the last matching line, so after repeated logins the newest
        // code wins: "OTP for u1: 04217" gives "04217".
        return server.log().stream().filter(line -> line.startsWith(prefix)).reduce((a, b) -> b).get().substring(prefix.length());
    }

    public static void submitLogin(LoginActivity login, String username, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button).performClick();
    }

    public static void clickButton(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is a case-insensitive contains, so "Skip" also finds "SKIP"; the first match in
        // tree order that is shown and clickable gets the click.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && view.isClickable()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * The message of the dialog shown last, once one with a message is showing.
     */
    public static String dialogMessage() {
        waitFor(() -> latestMessage().length() > 0);
        return latestMessage();
    }

    private static String latestMessage() {
        // Only the latest dialog is looked at, and only while it is showing, so text from a
        // dismissed dialog gives "".
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) return "";
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds while
     * replies arrive from the server.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the paused looper's clock 10 ms and runs what falls due, while the
            // real sleep below gives the server threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last check, so a condition met during the final sleep still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Waits for the activity to start another one, and starts that one as the system would.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // peek leaves the intent queued and getNextStartedActivity then removes it, so a later
        // next() on the same activity waits for a new start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        // Building from the captured intent hands its extras to the new activity.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
