// Local start of the app, run by stubs/start.sh: Robolectric hosts the app's launcher against the
// stand-in API server at -Dbase_url, follows the screens it opens by itself, and writes what the
// last one shows to target/start-screen.txt (and a screenshot to target/start-screen.png).
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("base_url", System.getProperty("base_url", "http://127.0.0.1:8080")).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Activity activity = Robolectric.buildActivity(com.w38s.StartupActivity.class).setup().get();
        Intent next;
        while ((next = awaitNextStarted(activity)) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter("target/start-screen.txt", "UTF-8")) {
            out.println("Screen: " + activity.getClass().getName());
            printTexts(root, out);
            try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(bitmap));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                out.println("Screenshot: target/start-screen.png");
            } catch (RuntimeException | UnsatisfiedLinkError e) {
                out.println("No screenshot here: " + e);
            }
        }
    }

    private static Intent awaitNextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void printTexts(View view, PrintWriter out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            out.println("[field] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println((view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
