/*
 * These tests drive the quiz through the app's own screens. openQuiz registers NEW and logs it in,
 * then taps the notify button on feed card 3. It checks the info dialog, accepts it, and returns
 * the QuizActivity that starts. Each test then picks answers on views built from the quiz grid's
 * adapter. The quiz is submitted in one of three ways: with the submit button, by the timer
 * running out, or by resubmitting from home after an offline attempt. Marks are read back from the
 * first row of the Results screen. The dialog reports three questions, so every mark is a whole
 * number of thirds rounded to a per cent.
 */
package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class QuizTest extends AppTestBase {
    static final String NEW = "+923451234567";

    /** A user of the current session opens its quiz from the announcement. */
    QuizActivity openQuiz() throws Exception {
        portalRegister(NEW, "Usman Ali");
        loggedIn(NEW);
        MainActivity home = start();
        // The notify button of card 3 is the quiz entry; the same card later shows the submission
        // state.
        card(home, 3).findViewById(R.id.notify_button).performClick();
        View details = dialog().findViewById(R.id.qinfo_heading).getRootView();
        assertEquals("Session 2026 Quiz", text(details, R.id.qinfo_heading));
        assertEquals("Complete quiz in 15 minutes", text(details, R.id.qinfo_lbl_time));
        assertEquals("There are 3 questions", text(details, R.id.qinfo_lbl_questions));
        // Accepting the dialog leads to QuizActivity. idle() lets the queued work and the activity
        // start finish before next() looks for it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return next(home, QuizActivity.class);
    }

    /**
     * Builds the item view for a grid position straight from the adapter, with no view to reuse.
     * Positions 0 to 2 hold the questions, and the submit button the tests press sits at position
     * 3.
     */
    static View question(QuizActivity quiz, int position) {
        GridView grid = quiz.findViewById(R.id.quizGrid);
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Opens Results from the drawer menu and reads the marks text of row 0, which is the quiz row.
     */
    static String marks(MainActivity home) {
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_results, 0);
        ResultsActivity results = next(home, ResultsActivity.class);
        return text(results.resultsList.getAdapter().getView(0, null, results.resultsList), R.id.results_marks);
    }

    @Test
    public void chosenAnswersAreSubmitted() throws Exception {
        QuizActivity quiz = openQuiz();
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quizDetails).getVisibility());
        // The timer reads "MM : SS" and starts from the 15-minute limit, so it shows 15 or, once a
        // second has passed, 14.
        assertTrue(quiz.timerText.getText().toString().matches("1[45] : [0-5][0-9]"));
        ((RadioGroup) question(quiz, 0).findViewById(R.id.quizOptions)).check(R.id.choice2);
        ((RadioGroup) question(quiz, 1).findViewById(R.id.quizOptions)).check(R.id.choice3);
        // Pressing back during the quiz must not close it; the next line checks that the activity
        // is not finishing.
        quiz.onBackPressed();
        assertFalse(quiz.isFinishing());
        question(quiz, 3).findViewById(R.id.quizSubmit).performClick();
        idle();
        MainActivity home = next(quiz, MainActivity.class);
        assertEquals("Quiz successfully submitted.", toast());
        assertEquals("The quiz of your session is open. Your quiz has been submitted.", text(card(home, 3), R.id.notify_text));
        // Two of three right: 2 * 100 / 3 = 66.67, which rounds to 67%. The third question is left
        // unanswered.
        assertEquals("67%", marks(home));
    }

    @Test
    public void quizSubmitsItselfWhenTimeRunsOut() throws Exception {
        QuizActivity quiz = openQuiz();
        ((RadioGroup) question(quiz, 2).findViewById(R.id.quizOptions)).check(R.id.choice4);
        // Moving the main looper clock one second past the 15-minute limit fires the timed
        // submission without any click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1));
        MainActivity home = next(quiz, MainActivity.class);
        assertEquals("Quiz successfully submitted.", toast());
        // Only the third question is answered and it is right: 100 / 3 = 33.33, which rounds to
        // 33%.
        assertEquals("33%", marks(home));
    }

    @Test
    public void answersKeptOfflineAreSentOnceThePortalAnswers() throws Exception {
        QuizActivity quiz = openQuiz();
        // With the portal down, the submit attempt fails, and home afterwards offers to send the
        // answers again.
        portalDown();
        question(quiz, 3).findViewById(R.id.quizSubmit).performClick();
        idle();
        MainActivity home = next(quiz, MainActivity.class);
        assertEquals("No internet connection. Submit quiz again ensuring internet connection.", toast());
        portalUp();
        // Setting refreshing and calling loadData acts as a pull-to-refresh once the portal
        // answers again.
        home.refreshLayout.setRefreshing(true);
        home.loadData();
        idle();
        View announcement = card(home, 3);
        assertEquals("The quiz of your session is open. Your quiz was not submitted.", text(announcement, R.id.notify_text));
        assertEquals("Submit Quiz", text(announcement, R.id.notify_button));
        announcement.findViewById(R.id.notify_button).performClick();
        idle();
        assertEquals("Quiz has been submitted.", toast());
        assertEquals(View.GONE, card(home, 3).findViewById(R.id.notify_button).getVisibility());
        // No choice was checked in this test, so no answer matches and the mark is 0%.
        assertEquals("0%", marks(home));
    }

    @Test
    public void startedQuizCannotOpenAgain() throws Exception {
        openQuiz();
        // A second QuizActivity opened after openQuiz has already started the quiz. It is refused,
        // shows a toast, finishes and returns to MainActivity.
        QuizActivity again = Robolectric.buildActivity(QuizActivity.class).setup().get();
        idle();
        next(again, MainActivity.class);
        assertEquals("Cannot open quiz.", toast());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loggedOutQuizAsksToLogIn() {
        // There is no loggedIn call here, so tapping the quiz button only shows the login toast.
        card(start(), 3).findViewById(R.id.notify_button).performClick();
        assertEquals("Please ensure that you are logged in and check internet connection.", toast());
    }
}
