/*
 * The run sets the portal URL as the system property portal.url before any activity is built.
 * LauncherActivity is built first, and the intent it fires, taken from its shadow, is used to
 * build MainActivity, so home starts as the launcher would start it. The main looper is then
 * drained, and only after that are the toolbar, drawer, toast, error text and feed cards read.
 * Each card's visible texts are gathered by texts() and printed on one line.
 */
package pk.fenterex.fikr_e_naab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import portal.PortalStandIn;

/**
 * The app's start on this machine, where Robolectric is its host: starts the portal stand-in,
 * opens the launcher, lets the first load finish, prints what the home screen shows and writes
 * a screenshot of it to target/home.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the one actually bound.
        PortalStandIn portal = new PortalStandIn().start(0);
        System.setProperty("portal.url", portal.url());
        // The finally block stops the HTTP server even when building the screen or writing the
        // picture fails.
        try {
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            Intent start = shadowOf(launcher).getNextStartedActivity();
            MainActivity home = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            // Runs everything queued on the main looper, so the first load has finished before the
            // screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Toolbar: " + home.getSupportActionBar().getTitle());
            System.out.println("Drawer: " + home.unameText.getText() + " " + home.phnText.getText());
            // getLatestToast() is null when no toast was shown, so the text is printed only if one
            // exists.
            if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            TextView error = home.findViewById(R.id.main_error_text);
            if (error.getVisibility() == View.VISIBLE) System.out.println("Error: " + error.getText());
            GridView feed = home.findViewById(R.id.gridView);
            // The adapter is null if the feed never received data; the check on each pass then
            // skips the loop.
            for (int i = 0; feed.getAdapter() != null && i < feed.getAdapter().getCount(); i++) {
                StringBuilder card = new StringBuilder("Card " + (i + 1) + ":");
                texts(feed.getAdapter().getView(i, null, feed), card);
                System.out.println(card);
            }

            View screen = home.getWindow().getDecorView();
            // Bitmap.createBitmap throws if the decor view's width or height is zero, so the view
            // must have been laid out.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The target directory must already exist under the working directory, or
            // FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/home.png");
        } finally {
            portal.stop();
        }
    }

    /**
     * A depth-first walk that appends the text of each visible, non-empty TextView in brackets;
     * buttons count too, since Button is a TextView. Only the view's own visibility is checked, so
     * a visible text inside a hidden parent is still printed.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
