/*
 * openResults logs a phone number in and opens ResultsActivity from the notify button of feed card
 * 4. The tests cover three phone numbers. For ALI there are two rows: the quiz, which opens its
 * answers, and the course, which opens a certificate. For SARA the course row is shown as failed.
 * A newly registered number has no results at all. The no-connection cases check the answers grid
 * and the results error text.
 */
package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;

import org.junit.Test;

public class ResultsTest extends AppTestBase {
    static ResultsActivity openResults(String phone) {
        loggedIn(phone);
        MainActivity home = start();
        card(home, 4).findViewById(R.id.notify_button).performClick();
        return next(home, ResultsActivity.class);
    }

    static View row(ResultsActivity results, int position) {
        return results.resultsList.getAdapter().getView(position, null, results.resultsList);
    }

    /**
     * Resolves a colour resource to its int value, so it can be compared with
     * getCurrentTextColor().
     */
    static int colour(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void resultsListTheQuizAndTheCourseAndOpenTheAnswers() {
        ResultsActivity results = openResults(ALI);
        // Row 0 is the quiz result and row 1 is the course result; both show the same 67%.
        assertEquals(2, results.resultsList.getAdapter().getCount());
        assertEquals("Session 2025 Quiz", text(row(results, 0), R.id.result_title));
        assertEquals("67%", text(row(results, 0), R.id.results_marks));
        assertEquals("Session 2025", text(row(results, 1), R.id.result_title));
        assertEquals("67%", text(row(results, 1), R.id.results_marks));
        assertEquals(results.getString(R.string.description_get_certificate), text(row(results, 1), R.id.result_msg));

        row(results, 0).performClick();
        AnswersActivity answers = next(results, AnswersActivity.class);
        assertEquals("Session 2025 Quiz", answers.getSupportActionBar().getTitle());
        GridView grid = answers.findViewById(R.id.answers_grid);
        assertEquals(3, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("How many pillars does the course rest on?", text(first, R.id.questionText));
        // On the answers sheet, choice3 of the first question is drawn in the success colour and
        // choice1 in the error colour.
        assertEquals(colour(R.color.colorSuccess), ((RadioButton) first.findViewById(R.id.choice3)).getCurrentTextColor());
        assertEquals(colour(R.color.colorError), ((RadioButton) first.findViewById(R.id.choice1)).getCurrentTextColor());

        // With the portal down, the answers screen still opens, but its grid has no items.
        portalDown();
        row(results, 0).performClick();
        grid = next(results, AnswersActivity.class).findViewById(R.id.answers_grid);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void passedCourseRowOpensTheCertificate() {
        CoursesTest.grantStorage();
        ResultsActivity results = openResults(ALI);
        row(results, 1).performClick();
        idle();
        // Tapping the passed course row leads, after idle(), to an ACTION_VIEW intent for the
        // certificate.
        assertEquals("android.intent.action.VIEW", org.robolectric.Shadows.shadowOf(results).getNextStartedActivity().getAction());
    }

    @Test
    public void failedCourseHasNoCertificate() {
        View course = row(openResults(SARA), 1);
        // A failed course shows its marks in the error colour and offers no certificate.
        assertEquals(colour(R.color.colorError), ((android.widget.TextView) course.findViewById(R.id.results_marks)).getCurrentTextColor());
        assertEquals("No certificate.", text(course, R.id.result_msg));
    }

    @Test
    public void noResultsAndNoConnectionAreTold() throws Exception {
        // This number is registered but has no submitted answers, so the results list is empty.
        portalRegister("+923451234567", "Usman Ali");
        ResultsActivity results = openResults("+923451234567");
        assertEquals("No results found.", text(results.getWindow().getDecorView(), R.id.results_error));
        portalDown();
        // A new ResultsActivity built while the portal is down reports no connection instead of no
        // results.
        results = org.robolectric.Robolectric.buildActivity(ResultsActivity.class).setup().get();
        idle();
        assertEquals("No internet connection.", text(results.getWindow().getDecorView(), R.id.results_error));
    }
}
