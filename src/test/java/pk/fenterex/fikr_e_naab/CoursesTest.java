/*
 * Drives the courses screen from the home drawer with a stored login and checks it against the
 * local portal server. It covers a passed row and a failed row, the certificate download into
 * external storage and its hand-off to an image viewer, and the paths where storage permission,
 * the connection or the download itself fails. Each test stores the login before start, so the
 * home screen's first load already sees it.
 */
package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class CoursesTest extends AppTestBase {
    /**
     * loggedIn has to come before start. The drawer item starts CoursesActivity, and next builds
     * it and idles the looper so that its load has finished.
     */
    static CoursesActivity openCourses(String phone) {
        loggedIn(phone);
        MainActivity home = start();
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_courses, 0);
        return next(home, CoursesActivity.class);
    }

    static View row(CoursesActivity courses, int position) {
        return courses.listView.getAdapter().getView(position, null, courses.listView);
    }

    /**
     * Grants the permission to the application itself, which is what both the certificate and
     * audio downloads check.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void passedCourseOpensItsCertificate() {
        grantStorage();
        CoursesActivity courses = openCourses(ALI);
        assertEquals(1, courses.listView.getAdapter().getCount());
        assertEquals("Session 2025", text(row(courses, 0), R.id.result_title));
        assertEquals("67.0%", text(row(courses, 0), R.id.results_marks));
        row(courses, 0).performClick();
        idle();
        // The certificate is saved as FikrENaab/<id>.jpg under external storage; a non-zero length
        // shows that bytes were written.
        File certificate = new File(Environment.getExternalStorageDirectory(), "FikrENaab/1.jpg");
        assertTrue(certificate.length() > 0);
        Intent view = shadowOf(courses).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The viewer gets a content URI from the app's FileProvider authority rather than a file
        // path.
        assertEquals("pk.fenterex.fikr_e_naab.pk.provider", view.getData().getAuthority());

        // With the portal stopped, a second tap still opens the same URI, so the saved file is
        // reused without a new download.
        portalDown();
        row(courses, 0).performClick();
        idle();
        assertEquals(view.getData(), shadowOf(courses).getNextStartedActivity().getData());
    }

    @Test
    public void failedCourseShowsItsMarksAsAnError() {
        View row = row(openCourses(SARA), 0);
        assertEquals("33.0%", text(row, R.id.results_marks));
        // A failed result shows its marks in the error colour and offers no certificate.
        assertEquals(ResultsTest.colour(R.color.colorError), ((TextView) row.findViewById(R.id.results_marks)).getCurrentTextColor());
        assertEquals("No certificate.", text(row, R.id.result_msg));
    }

    @Test
    public void certificateNeedsStorageAndADownload() throws Exception {
        CoursesActivity courses = openCourses(ALI);
        row(courses, 0).performClick();
        // Without the permission the tap only asks for it: a toast plus the permission request,
        // and no download.
        assertEquals("Please grant storage permissions.", toast());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(courses).getNextStartedActivity().getAction());
        grantStorage();
        portalDown();
        row(courses, 0).performClick();
        idle();
        assertEquals("No internet connection", toast());
        // A download that cannot connect opens no viewer.
        assertNull(shadowOf(courses).getNextStartedActivity());

        // The portal port now answers once with a 200 whose body is not an image, and no
        // certificate file may be left behind.
        answerOnce(portalPort(), "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nNot found");
        row(courses, 0).performClick();
        idle();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "FikrENaab/1.jpg").exists());
    }

    @Test
    public void unreachablePortalShowsTheError() {
        loggedIn(ALI);
        MainActivity home = start();
        // The portal stops only after home has loaded, so the courses request is the one that
        // fails and its error label shows.
        portalDown();
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_courses, 0);
        CoursesActivity courses = next(home, CoursesActivity.class);
        assertEquals(View.VISIBLE, courses.findViewById(R.id.courses_lbl_error).getVisibility());
    }
}
