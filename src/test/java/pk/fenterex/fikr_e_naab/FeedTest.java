/*
 * Checks the home feed that start loads: five cards from the local portal server, with thumbnails
 * and per-card buttons. It shows that the launch returns before the network load runs and that the
 * first load refreshes a stored login. It also covers an offline start that falls back to the
 * cache until the cached thumbnails are over a day old, and pull-to-refresh reloading after a
 * failed load.
 */
package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FeedTest extends AppTestBase {
    @Test
    public void startShowsTheFeedOfThePortal() {
        MainActivity home = start();
        GridView feed = home.findViewById(R.id.gridView);
        assertEquals(5, feed.getAdapter().getCount());
        View lecture = card(home, 0);
        assertEquals("Lecture 1:The purpose of knowledge", text(lecture, R.id.overlayText));
        assertNotNull(((ImageView) lecture.findViewById(R.id.lectureImage)).getDrawable());
        assertEquals("Registrations for the new session are open.", text(card(home, 2), R.id.notify_text));
        assertEquals("GO TO QUIZ", text(card(home, 3), R.id.notify_button));
        assertEquals("VIEW RESULTS", text(card(home, 4), R.id.notify_button));
        assertEquals("Sign in", home.unameText.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.main_error_text).getVisibility());
    }

    @Test
    public void startDoesNotWaitForASlowPortal() throws Exception {
        // Every AsyncTask gets its own thread, held on the latch until start has returned. If
        // begun is still false afterwards, start did not run any task body itself.
        CountDownLatch shown = new CountDownLatch(1);
        AtomicBoolean begun = new AtomicBoolean();
        List<Thread> loads = new ArrayList<>();
        // Replaces the base class's run-in-place executor for this test only.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread load = new Thread(() -> {
                try {
                    shown.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                begun.set(true);
                task.run();
            });
            loads.add(load);
            load.start();
        });
        MainActivity home = start();
        assertFalse(begun.get());
        // Releasing the latch lets the held loads run; the five-second wait caps any stall.
        // Joining each thread before idling makes sure every result is posted.
        shown.countDown();
        for (Thread load : loads) load.join();
        idle();
        assertEquals(5, home.gridView.getAdapter().getCount());
    }

    @Test
    public void startRefreshesTheStoredLogin() throws Exception {
        loggedIn(ALI);
        // Registering the same number again under a new name makes the portal's record differ from
        // the stored login, and start's load has to pick it up.
        portalRegister(ALI, "Ali Raza Khan");
        MainActivity home = start();
        assertEquals("Ali Raza Khan", home.unameText.getText().toString());
        assertEquals(ALI, home.phnText.getText().toString());
        // The refreshed login also carries the current session, so ENROLL is hidden.
        assertEquals(View.GONE, card(home, 2).findViewById(R.id.notify_button).getVisibility());
    }

    @Test
    public void offlineStartUsesTheCacheOrShowsTheError() {
        // The first start fills the cache; the second runs offline, reads that cache and toasts.
        start();
        portalDown();
        MainActivity home = start();
        assertEquals("No internet connection. Cache used...", toast());
        assertEquals(5, ((GridView) home.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void cachedThumbnailsExpireAfterADay() {
        MainActivity home = start();
        for (File cached : home.getCacheDir().listFiles()) {
            // Twenty-five hours back is past the 24-hour CACHE_MAX_AGE, so the offline start finds
            // no usable thumbnails and shows the error.
            cached.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        }
        portalDown();
        home = start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_error_text).getVisibility());
    }

    @Test
    public void pullToRefreshLoadsAgainOnceThePortalAnswers() throws Exception {
        portalDown();
        MainActivity home = start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_error_text).getVisibility());
        portalUp();
        // Calling the private mListener takes the place of the pull gesture, and
        // setRefreshing(true) sets the spinner that the reload must clear.
        home.refreshLayout.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(home.refreshLayout, "mListener").onRefresh();
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.main_error_text).getVisibility());
        assertTrue(!home.refreshLayout.isRefreshing());
        assertEquals(5, ((GridView) home.findViewById(R.id.gridView)).getAdapter().getCount());
    }
}
