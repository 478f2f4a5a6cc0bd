package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class DrawerTest extends AppTestBase {
    static void choose(MainActivity home, int item) {
        home.navigationView.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void logoutSignsOutAndLocksResultsAndCourses() {
        loggedIn(ALI);
        MainActivity home = start();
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
        View enrolment = card(home, 2);
        assertEquals("ENROLL", text(enrolment, R.id.notify_button));
        enrolment.findViewById(R.id.notify_button).performClick();
        idle();
        assertEquals(2, home.userInformation.lastSession);
        enrolment = card(home, 2);
        assertEquals(View.GONE, enrolment.findViewById(R.id.notify_button).getVisibility());
        enrolment.performClick();
        assertEquals("You are already enrolled.", toast());
    }

    @Test
    public void enrolWhenLoggedOutOpensTheLogin() {
        MainActivity home = start();
        card(home, 2).findViewById(R.id.notify_button).performClick();
        next(home, LoginActivity.class);
    }
}
