package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import portal.PortalStandIn;

/**
 * Runs the app under Robolectric against a fresh portal stand-in for each test. AsyncTasks run
 * on the thread that starts them; their results arrive once the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ALI = "+923001234567", SARA = "+923217654321";
    PortalStandIn portal;
    boolean portalUp;

    @Before
    public void startPortal() throws Exception {
        // The property is set once per JVM, so every test reuses the same loopback port. That port
        // is found by binding to port 0.
        if (System.getProperty("portal.url") == null) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("portal.url", "http://127.0.0.1:" + free.getLocalPort());
            }
        }
        // Each test gets a new portal, so registrations made in one test do not reach the next.
        portal = new PortalStandIn();
        portalUp();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the storage roots that it saw first, and each test has its own
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void portalDown() {
        // The flag lets tests that already stopped the portal end without stopping it twice.
        if (portalUp) portal.stop();
        portalUp = false;
    }

    /**
     * The portal restarts on the same port, so URLs the app already built still reach it.
     */
    void portalUp() throws Exception {
        portal.start(portalPort());
        portalUp = true;
    }

    /** Registers a number in the current session straight at the portal, as another device would. */
    static void portalRegister(String phone, String name) throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("type", "register");
        fields.put("phn", phone);
        fields.put("name", name);
        fields.put("education", "MSc");
        fields.put("address", "Karachi");
        Utility.postToUrl(System.getProperty("portal.url") + "/user-service.php", fields);
    }

    /** Answers the next request on port (0: any free one) with a raw HTTP response, as a failing server would; returns the port. */
    static int answerOnce(int port, String response) throws IOException {
        // The socket is bound before this method returns, so the app's request cannot arrive
        // before something is listening.
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = server; Socket client = listening.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                while (!request.readLine().isEmpty()) continue;
                // The socket closes right after writing. A response shorter than its declared
                // length therefore looks to the client like a dropped connection.
                client.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        return server.getLocalPort();
    }

    static int portalPort() {
        return URI.create(System.getProperty("portal.url")).getPort();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the launcher as the device would and returns the home screen it starts. */
    static MainActivity start() {
        // The launcher finishes itself, so the home screen is built from the intent it sent, with
        // its "start" extra.
        return next(Robolectric.buildActivity(LauncherActivity.class).setup().get(), MainActivity.class);
    }

    /** Stores a login as the login screen would, without going through it. */
    static void loggedIn(String phone) {
        // The activity serves only as a Context. An empty string from login means success.
        assertEquals("", new UserService(Robolectric.buildActivity(LoginActivity.class).setup().get()).login(phone));
    }

    /** Builds the activity that from started last, after checking that it is of the given class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call takes the intent off the queue, so a second call yields the next start or
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling delivers the results of AsyncTasks started during setup.
        idle();
        return activity;
    }

    static View card(MainActivity home, int position) {
        GridView feed = home.findViewById(R.id.gridView);
        // Each call builds a new view. A card taken before a change keeps the old state, so tests
        // fetch it again.
        return feed.getAdapter().getView(position, null, feed);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
