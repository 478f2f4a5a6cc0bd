/*
 * Exercises the navigation drawer and the enrolment card on the home feed. Logout clears the login
 * and locks results and courses. ENROLL registers the logged-in user for the current session and
 * then hides. A failed enrolment returns to the feed, and one made while logged out opens the
 * login screen.
 */
package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class DrawerTest extends AppTestBase {
    /**
     * Idling after each item lets its toast, header change or started screen take effect before
     * the test checks it.
     */
    static void choose(MainActivity home, int item) {
        home.navigationView.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void logoutSignsOutAndLocksResultsAndCourses() {
        loggedIn(ALI);
        MainActivity home = start();
        // The header shows the stored name; after logout it reads "Sign in" and the login item is
        // visible again.
        assertEquals("Ali Raza", home.unameText.getText().toString());
        choose(home, R.id.nav_logout);
        assertEquals("Logged out...", toast());
        assertEquals("Sign in", home.unameText.getText().toString());
        assertEquals(true, home.navigationView.getMenu().findItem(R.id.nav_login).isVisible());
        choose(home, R.id.nav_results);
        assertEquals("Login first...", toast());
        choose(home, R.id.nav_courses);
        assertEquals("Login first...", toast());
    }

    @Test
    public void enrolRegistersTheUserInTheCurrentSession() {
        loggedIn(ALI);
        MainActivity home = start();
        // Position 2 holds the portal's registration notice.
        View enrolment = card(home, 2);
        assertEquals("ENROLL", text(enrolment, R.id.notify_button));
        enrolment.findViewById(R.id.notify_button).performClick();
        idle();
        // lastSession moves to 2, the portal's current session, which hides the button and turns a
        // tap into a toast.
        assertEquals(2, home.userInformation.lastSession);
        // A new view from the adapter reflects the enrolment; the earlier one was built before it.
        enrolment = card(home, 2);
        assertEquals(View.GONE, enrolment.findViewById(R.id.notify_button).getVisibility());
        enrolment.performClick();
        assertEquals("You are already enrolled.", toast());
    }

    @Test
    public void oneWordNameIsShownWholeAndEnrols() {
        // Calls the private writeFile to store a login whose name is a single word and whose
        // session is 1, without going through the portal.
        UserService service = new UserService(Robolectric.buildActivity(LoginActivity.class).setup().get());
        ReflectionHelpers.callInstanceMethod(service, "writeFile", ClassParameter.from(String.class, "udata.dat"), ClassParameter.from(String.class,
                "{\"PhoneNumber\": \"923009998877\", \"Name\": \"Bilal\", \"Id\": 9, \"SessionId\": 1, \"Education\": \"BA\", \"Address\": \"Lahore\"}"));
        MainActivity home = start();
        assertEquals("Bilal", home.unameText.getText().toString());
        card(home, 2).findViewById(R.id.notify_button).performClick();
        idle();
        assertEquals(2, home.userInformation.lastSession);
        // The single-word name is still shown whole after enrolment.
        assertEquals("Bilal", home.unameText.getText().toString());
    }

    @Test
    public void failedEnrolmentShowsTheFeedAgain() {
        loggedIn(ALI);
        MainActivity home = start();
        // The portal stops after the feed has loaded, so only the enrolment request fails. The
        // progress bar must give way to the grid again.
        portalDown();
        card(home, 2).findViewById(R.id.notify_button).performClick();
        idle();
        assertEquals("An error occurred while registration.", toast());
        assertEquals(View.VISIBLE, home.gridView.getVisibility());
        assertEquals(View.GONE, home.progressBar.getVisibility());
    }

    @Test
    public void enrolWhenLoggedOutOpensTheLogin() {
        // With no stored login, ENROLL starts LoginActivity instead of registering.
        MainActivity home = start();
        card(home, 2).findViewById(R.id.notify_button).performClick();
        next(home, LoginActivity.class);
    }
}
